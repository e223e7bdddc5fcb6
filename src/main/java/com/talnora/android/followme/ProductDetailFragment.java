/*
 * Shows one product as an HTML page in the template web view. onActivityCreated reads the "id"
 * argument and starts LoadProductTask. The task loads the product and fills the template in the
 * background, then loads the finished page on the UI thread. The task also sets product and
 * productName, which the bookmark star and the picture link both need. The star only appears after
 * the page loads, because rebuildActionBarMenuItems is called then. Page links whose host is
 * PICTURE_HOST are caught in shouldOverrideUrlLoading and open the full picture.
 */
package com.talnora.android.followme;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Product;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Utils.Translation;
import com.talnora.android.followme.aas_meetings.R;

import java.util.HashMap;
import java.util.List;

/**
 * A product's page (argument "id"): its picture, name, description and exhibitor, with a
 * bookmark star in the action bar. Tapping the picture opens it whole (ProductPictureFragment).
 */
public class ProductDetailFragment extends FMTemplateFragment {

	public static final String TAG = "ProductDetailFragment";
	private static final String CAPTION_CONTEXT = "Products";
	/**
	 * Host of the link the page puts on the product image (see BTNURL below);
	 * shouldOverrideUrlLoading matches on it to open the picture screen instead of following the
	 * link.
	 */
	private static final String PICTURE_HOST = "productPicture";

	/**
	 * These four are set by LoadProductTask and the menu code; product stays null until the load
	 * succeeds, and while it is null neither the star nor the picture link does anything.
	 */
	String productId;
	Product product;
	String productName;
	ImageView bookmarkButton;

	public ProductDetailFragment() {
		super();
		fragmentTag = TAG;
	}

	/** The page of the product of a scheme://product?product=ID link, or null without an id. */
	public static TimedFragment handleProductAction(HashMap<String, String> parameters) {
		// No screen is made for a link with a missing or empty product id; the caller gets null.
		String id = parameters.get("product");
		if (id == null || id.length() == 0) {
			return null;
		}
		ProductDetailFragment detail = new ProductDetailFragment();
		Bundle args = new Bundle();
		args.putString("id", id);
		detail.setArguments(args);
		return detail;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Product Detail");
		setUseActiveFragmentMenuOnly(true);
		// productId is null when the fragment was created without arguments.
		productId = getArguments() != null ? getArguments().getString("id") : null;
		setTimedId(productId);
		new LoadProductTask().execute();
	}

	private class LoadProductTask extends AsyncTask<Void, Void, String> {
		@Override
		public void onPreExecute() {
			showLoadingDialog();
		}

		@Override
		protected String doInBackground(Void... params) {
			String language = SyncEngine.getLanguage(activity);
			try {
				// A failed load is reported silently and leaves product null, so the task returns
				// null and the page falls back to the generic title.
				product = CoreAppsDatabase.getInstance(activity).load(Product.class, "serverId = ?", new String[]{productId});
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
			if (product == null) {
				return null;
			}
			// The translated name is used both for the page heading and, in onPostExecute, for the
			// action bar title.
			productName = Translation.getTranslation(activity, "name", product.name, language, product.serverId);

			Template tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, null, product.serverId);
			tpl.assign("DETAILTYPE", "product");
			tpl.assign("ENTITYID", product.serverId);
			tpl.assign("NAME", TextUtils.htmlEncode(productName != null ? productName : ""));
			// Each inner template block is parsed before the block that contains it: heading
			// before header, then each item's content before the item, and the items before
			// section and content.
			tpl.parse("main.header.heading");
			tpl.parse("main.header");

			if (product.imageUrl != null && product.imageUrl.length() > 0) {
				String imageUrl = product.imageUrl;
				// A cached local copy is shown when one exists; otherwise the remote URL is shown
				// and caching is started so the image can be found locally later.
				Uri local = ImageCaching.localURLForURL(activity, product.imageUrl, false);
				if (local != null) {
					imageUrl = local.toString();
				} else {
					ImageCaching.cacheURL(activity, product.imageUrl, null);
				}
				tpl.assign("IMAGEURL", imageUrl);
				tpl.assign("BTNURL", SyncEngine.urlscheme(activity) + "://" + PICTURE_HOST + "?product=" + Uri.encode(product.serverId));
				tpl.parse("main.content.section.item.image_link");
				tpl.parse("main.content.section.item");
			}

			// The description goes into the page as raw HTML, while the name and exhibitor name
			// are HTML-encoded.
			String description = Translation.getTranslation(activity, "description", product.description, language, product.serverId);
			if (description != null && description.length() > 0) {
				tpl.assign("HTML", description);
				tpl.parse("main.content.section.item.raw");
				tpl.parse("main.content.section.item");
			}

			if (product.exhibitorId != null) {
				// The exhibitor button is added only when a row with that exhibitor id exists.
				QueryResults qr = FMDatabase.getDatabase(activity).rawQuery("SELECT name FROM exhibitors WHERE serverId = ?", new String[]{product.exhibitorId});
				if (qr.moveToFirst()) {
					String exhibitorName = Translation.getTranslation(activity, "name", qr.getString(0), language, product.exhibitorId);
					tpl.assign("BTNCLASS", "exhibitor");
					tpl.assign("BTNURL", SyncEngine.urlscheme(activity) + "://exhibitor?exhibitor=" + Uri.encode(product.exhibitorId));
					tpl.assign("BTNTEXT", TextUtils.htmlEncode(exhibitorName != null ? exhibitorName : ""));
					tpl.parse("main.content.section.item.link");
					tpl.parse("main.content.section.item");
				}
				qr.close();
			}

			tpl.assign("SECTIONCLASS", "section-product");
			tpl.parse("main.content.section");
			tpl.parse("main.content");
			// Returns the finished page HTML, which onPostExecute loads on the UI thread.
			return finishParsingTemplate(tpl);
		}

		@Override
		public void onPostExecute(String html) {
			// No web view means the view is gone, so there is nothing to update.
			if (webView == null) {
				return;
			}
			// A product that was not found gets the generic localized "Product" title and no page.
			if (html == null) {
				dismissProgressDialog();
				setActionBarTitle(SyncEngine.localizeString(activity, "Product", "Product", CAPTION_CONTEXT));
				return;
			}
			setActionBarTitle(productName);
			// The asset base URL lets relative references in the page resolve from the app's
			// assets.
			webView.loadDataWithBaseURL("file:///android_asset/index.html", html, "text/html", "UTF-8", null);
			// Runs populateActionBarMenuItems again now that product is set, so the star appears.
			rebuildActionBarMenuItems();
		}
	}

	@Override
	protected void populateActionBarMenuItems(List<View> items) {
		// No star until the product has loaded.
		if (product == null) {
			return;
		}
		bookmarkButton = new ImageView(activity);
		bookmarkButton.setClickable(true);
		updateBookmarkButton();
		bookmarkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When bookmarking products needs a login, a prompt is shown instead of toggling.
				if (BookmarkManager.requireLoginToBookmark(activity, "RequireLoginToBookmarkProducts")) {
					BookmarkManager.displayLoginRequiredDialog(activity, ProductDetailFragment.this, "RequireLoginToBookmarkProducts");
					return;
				}
				UserDatabase.toggleProductBookmark(activity, product.serverId);
				// Tells the rest of the app the product's bookmark changed, then refreshes the
				// icon.
				FMPanesActivity.onProductUpdated(activity, product.serverId);
				updateBookmarkButton();
				// The spoken text is chosen from the state after the toggle.
				speakText(UserDatabase.isProductBookmarked(activity, product.serverId) ? "Product Bookmarked" : "Product Unbookmarked");
			}
		});
		items.add(bookmarkButton);
	}

	private void updateBookmarkButton() {
		// Reads the stored bookmark state each time, so the icon and accessibility text match the
		// database after a toggle.
		boolean bookmarked = UserDatabase.isProductBookmarked(activity, product.serverId);
		bookmarkButton.setImageResource(bookmarked ? R.drawable.android_star_filled_white : R.drawable.android_star_unfilled_white);
		bookmarkButton.setContentDescription(SyncEngine.localizeString(activity, bookmarked ? "Bookmarked" : "Not Bookmarked"));
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		// Only the picture link of a loaded product is handled here; every other URL goes to the
		// superclass.
		if (PICTURE_HOST.equals(uri.getHost()) && product != null) {
			ProductPictureFragment picture = new ProductPictureFragment();
			Bundle args = new Bundle();
			args.putString("url", product.imageUrl);
			args.putString("title", productName);
			picture.setArguments(args);
			if (activity instanceof FragmentLauncher) {
				((PanesActivity) activity).addFragment(this, picture);
			}
			// Returning true stops the WebView from loading the picture link itself.
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}
}
