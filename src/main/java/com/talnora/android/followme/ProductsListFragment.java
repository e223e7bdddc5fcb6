/*
 * Shows a searchable, sectioned list of products from the local database, optionally narrowed by
 * up to three category levels passed as arguments and by the user's bookmarks. onActivityCreated
 * calls init, which reads theme metrics and icons and then calls filterList. filterList starts a
 * RefreshProductsListTask that builds the query in getProductsCursor, groups the resulting
 * Products into sections, and fills the shared bookmarked, productNames and exhibitorNames fields.
 * ProductListAdapter reads those fields as it draws each row. A local "productUpdated" broadcast
 * runs UpdateProductTask, which reloads the bookmark ids and redraws the visible rows; the static
 * handlers choose which fragment a product or category action opens.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.ProductCategory;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.Translation;
import com.talnora.android.followme.Utils.Units;
import com.talnora.android.followme.aas_meetings.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ProductsListFragment extends TimedSearchableListFragment implements AdapterView.OnItemClickListener {

	public static final String TAG = "ProductListFragment";
	/**
	 * Drawable resources for the action-bar favorites toggle; the rows use the themed URL paths
	 * below instead.
	 */
	int bookmarkIconPath = R.drawable.android_star_unfilled_white;
	int bookmarkIconActivePath = R.drawable.android_star_filled_white;
	/**
	 * Theme resource URLs resolved in init and given to the image loader for the row bookmark
	 * buttons and disclosure arrows.
	 */
	String bookmarkIconPathList;
	String bookmarkIconActivePathList;
	String disclosureIconPath;
	/**
	 * In init these become local cache URIs when a cached copy exists; otherwise they stay remote
	 * URLs.
	 */
	String handoutIconPath;
	String videoIconPath;
	/**
	 * When true, getProductsCursor limits the query to bookmarked products; the action-bar button
	 * flips it.
	 */
	boolean filterFavorites = false;
	/**
	 * Server ids of bookmarked products. The background tasks replace the whole list, and a row's
	 * bookmark button changes it in place.
	 */
	ArrayList<String> bookmarked = new ArrayList<String>();
	/**
	 * Product server id to translated name; when drawing a row, an entry here takes precedence
	 * over the name from the query.
	 */
	Map<String, String> productNames = new HashMap<String, String>();
	/**
	 * Exhibitor server id to display name, used as the row caption; rebuilt on every refresh.
	 */
	Map<String, String> exhibitorNames = new HashMap<String, String>();

    /**
     * Category names from the arguments, most general first; each one filters the matching
     * category column, and the last one is the title.
     */
    ArrayList<String> categories;

	protected ImageView filterMenuItem;
	/**
	 * The current refresh task; filterList replaces it on every call because an AsyncTask can run
	 * only once.
	 */
	RefreshProductsListTask st;
	/**
	 * First visible list position, saved on pause and on item click and restored on resume.
	 */
	int index = 0;

	/**
	 * Registered in onActivityCreated and unregistered in onDestroy, so updates arrive only while
	 * the fragment exists.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("productUpdated")) {
                new UpdateProductTask(context).execute();
			}
		}
	};

	DisplayImageOptions defaultOptions;
	DisplayImageOptions productOptions;
	ImageLoader imageLoader;
	/**
	 * Pixel sizes computed once in init from 30dp and 16dp and reused by every row.
	 */
	int imageSize;
	int adornmentSize;
	int listItemMaxTitleLines;
	/**
	 * tableMetrics and rowMetrics come from listMetrics through optJSONObject, so they are null
	 * when the theme lacks those keys.
	 */
	JSONObject tableMetrics;
	JSONObject rowMetrics;
	JSONObject listMetrics;

	public ProductsListFragment() {
		super();
		fragmentTag = TAG;
	}

    /**
     * Builds the category path from category1 to category3; the later keys are read only when
     * category1 exists. With fewer than three levels it looks up subcategories and opens the
     * product list only when there are none. Example: {category1:"Food"} with no subcategories
     * under "Food" gives a ProductsListFragment with ["Food"]. Without category1 it opens the
     * category browser if any categories exist, else the full product list if any product exists,
     * else returns null.
     */
    public static TimedFragment handleProductAction(Context context, HashMap<String, String> parameters) {
        if(parameters.containsKey("category1")) {
            ArrayList<String> categories = new ArrayList<String>();
            categories.add(parameters.get("category1"));
            if(parameters.containsKey("category2")) {
                categories.add(parameters.get("category2"));
            }
            if(parameters.containsKey("category3")) {
                categories.add(parameters.get("category3"));
            }
            TimedFragment list = null;
            if(categories.size() < 3) {
                List<ProductCategory> lowerCategories = ProductCategoryFragment.getCategories(context, categories);
                if(lowerCategories == null || lowerCategories.size() <= 0) {
                    list = new ProductsListFragment();
                } else {
                    list = new ProductCategoryFragment();
                }
            } else {
                list = new ProductsListFragment();
            }

            Bundle args = new Bundle();
            args.putSerializable("categories", categories);
            list.setArguments(args);
            return list;
        } else {
            if(FMDatabase.queryHasResults(context, "SELECT serverId FROM productCategories", null)) {
                return new ProductCategoryFragment();
            } else if(FMDatabase.getDatabase(context).rawQuery("SELECT serverId FROM products LIMIT 0,1", null).moveToFirst()) {
                return new ProductsListFragment();
            } else {
                return null;
            }
        }
    }

    /**
     * Unlike handleProductAction, this always opens the product list for the given path, without
     * checking for subcategories, and logs the path joined by "'". It returns null when category1
     * is absent.
     */
    public static TimedFragment handleProductCategories(Context context, HashMap<String, String> parameters) {
        if(parameters.containsKey("category1")) {
            ArrayList<String> categories = new ArrayList<String>();
            categories.add(parameters.get("category1"));
            if(parameters.containsKey("category2")) {
                categories.add(parameters.get("category2"));
            }
            if(parameters.containsKey("category3")) {
                categories.add(parameters.get("category3"));
            }
            TimedFragment list = null;
            list = new ProductsListFragment();
            Bundle args = new Bundle();
            args.putSerializable("categories", categories);
            list.setArguments(args);
            UserDatabase.logAction(context, "Product Categories", Units.join(categories, "'"));
            return list;
        }

        return null;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Products");
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
				new IntentFilter("productUpdated"));
        searchHelp.setVisibility(View.VISIBLE);
        searchHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				helpManager.forceTrigger("ch_tmpl_search_local");
			}
		});
		init();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll position so onResume can restore it after returning from a detail pane.
		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		index = lv.getFirstVisiblePosition();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Position 0 is already the default; otherwise setSelectionFromTop puts the saved row
		// flush with the top of the list.
		if (index > 0) {
			ListView lv = (ListView) parentView.findViewById(android.R.id.list);
			lv.setSelectionFromTop(index, 0);
		}
		initializationComplete();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
	}

	@Override
	protected void populateActionBarMenuItems(List<View> out) {
		// setup actionbar items
		filterMenuItem = new ImageView(activity);
		filterMenuItem.setClickable(true);
		// The icon follows the current filterFavorites, so a rebuilt action bar keeps showing the
		// active state.
		int iconRes = (filterFavorites) ? bookmarkIconActivePath : bookmarkIconPath;
		filterMenuItem.setImageDrawable(activity.getResources().getDrawable(iconRes));
		filterMenuItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The search text is cleared before the filter flips, so the reload that follows
				// shows all favorites or all products, not a leftover search.
				resetSearchText();
				filterFavorites = !filterFavorites;
				UserDatabase.logAction(activity, "Products Bookmark View Toggle", (filterFavorites ? "ON" : "OFF"));
				filterList();
				toggleBookmark();
			}

		});
		out.add(filterMenuItem);
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		// Saves the scroll position here too, because leaving for the detail pane may not pass
		// through onPause first.
		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		index = lv.getFirstVisiblePosition();

		TimedFragment detail = new ProductDetailFragment();
		Bundle args = new Bundle();
		// The adapter here is the SeparatedListAdapter set by the refresh task, which maps the
		// list position to a Product.
		Product item = (Product) l.getAdapter().getItem(position);
		args.putString("id", item.serverId);
		detail.setArguments(args);

		if (activity != null && activity instanceof FragmentLauncher) {
			((PanesActivity) activity).addFragment(this, detail);
		}
	}

	/**
	 * Static, so it is shared by all instances; init sets it and the refresh task reads it for
	 * translations.
	 */
	private static String language;

	protected void init() {
		language = SyncEngine.getLanguage(activity);

        Bundle args = getArguments();
        // Categories arrive as a serialized ArrayList from the static handlers.
        if (args != null && args.containsKey("categories")) {
			categories = (ArrayList<String>) args.getStringArrayList("categories");
		}
		if (categories != null && categories.size() > 0) {
			setActionBarTitle(categories.get(categories.size() - 1));
		} else {
			setActionBarTitle(SyncEngine.localizeString(activity, "Products"));
		}

		// The title and search hint are the deepest category, or the localized "Products".
		// Example: ["Food","Snacks"] gives "Snacks".
		String title = SyncEngine.localizeString(activity, "Products");
		if (categories != null && categories.size() > 0) {
			title = categories.get(categories.size() - 1);
		}
		setActionBarTitle(title);
		setSearchBoxHint(title);


		listMetrics = SyncEngine.getListMetrics(activity, "default");
		tableMetrics = listMetrics.optJSONObject("table");
		rowMetrics = listMetrics.optJSONObject("row");

		initSearchUI(listMetrics);

		imageLoader = ImageLoader.getInstance();
		bookmarkIconPathList = SyncEngine.getThemeResourceUrl(activity, "img-list-item-star");
		bookmarkIconActivePathList = SyncEngine.getThemeResourceUrl(activity, "img-list-item-selected-star");
		disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
		// The theme may set a maximum number of title lines for product rows; its value is parsed
		// as an int, and without it the title is limited to one line.
		if (SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-products") != null) {
			listItemMaxTitleLines = Integer.parseInt(SyncEngine.getThemeVariable(activity,
					"list-item-max-title-lines-products").value);
		} else {
			listItemMaxTitleLines = 1;
		}
		handoutIconPath = SyncEngine.getThemeResourceUrl(activity, "handout-adornment-icon");
		videoIconPath = SyncEngine.getThemeResourceUrl(activity, "video-adornment-icon");

		// A cached local copy is used when present; otherwise caching starts and the remote URL is
		// used for now.
		Uri localUrl = ImageCaching.localURLForURL(activity, handoutIconPath, false);
		if (localUrl != null) {
			handoutIconPath = localUrl.toString();
		} else {
			ImageCaching.cacheURL(activity, handoutIconPath, null);
		}
		localUrl = ImageCaching.localURLForURL(activity, videoIconPath, false);
		if (localUrl != null) {
			videoIconPath = localUrl.toString();
		} else {
			ImageCaching.cacheURL(activity, videoIconPath, null);
		}

		defaultOptions = ListUtils.getListDisplayImageOptions();
		// Product rows get their own options built with the products drawable, separate from the
		// options used for icons.
		productOptions = ListUtils.getListDisplayImageOptions(R.drawable.products, R.drawable.products);

		String text = SyncEngine.localizeString(activity, "emptyProducts", "There are no products available at this time.");
		setEmptyText(text);

		imageSize = Graphics.dpToPx(activity, 30);
		adornmentSize = Graphics.dpToPx(activity, 16);

		// The search box's disclosure arrow is themed once here; each row loads its own arrow in
		// the adapter.
		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		lv.setOnItemClickListener(this);
		lv.setFastScrollEnabled(false);

		// disclosure arrow of the search box
		View resultsLayout = (View) parentView.findViewById(R.id.search_layout);
		ImageView image = (ImageView) resultsLayout.findViewById(R.id.arrow);
		imageLoader.displayImage(disclosureIconPath, image, defaultOptions);

		// The theme's table padding becomes top and bottom margins on the list, and its background
		// color is parsed from a color string.
		if (tableMetrics != null) {
			JSONObject padding = tableMetrics.optJSONObject("padding");
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			p.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
			lv.setLayoutParams(p);
			lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
		}

		helpManager.trigger("ch_tmpl_products_list");

		// Starts the first load; later loads come from search changes and the favorites toggle.
		filterList();
	}

	// retrieve the product rows from the database
	private QueryResults getProductsCursor() {

		String searchText = etSearchText.getText() != null ? etSearchText.getText().toString() : null;
		// Whitespace-only search text becomes null, so BooleanSearch yields no terms and no text
		// filter is added.
		if (searchText != null && searchText.trim().length() < 1) {
			searchText = null;
		}

		// The left outer joins keep products that have no handouts or videos, with a count of 0.
		// Because both joins multiply rows, the counts can be inflated (2 handouts and 3 videos
		// count 6 each), but only whether a count is above 0 is used.
		QueryBuilder q = new QueryBuilder(
				"SELECT p.name, p.imageUrl, p.exhibitorId, p.serverId, p.sortText, count(handouts.serverId) AS handoutCount, count(videos.serverId) AS videoCount");
		q.addFrom("products p");
		q.addJoin("LEFT OUTER JOIN handouts ON handouts.assignedId = p.serverId ");
		q.addJoin("LEFT OUTER JOIN videos ON videos.assignedId = p.serverId ");
		List<String> args = new ArrayList<String>();

		// Each level binds one column in order. Example: ["Food","Snacks"] adds pc.category1 = ?
		// and pc.category2 = ? with the arguments "Food" and "Snacks".
		if (categories != null && !categories.isEmpty()) {
			q.addFrom("productCategories pc ");
			q.appendAnd("p.serverId = pc.productId ");

			if (categories.size() >= 1) {
				q.appendAnd("pc.category1 = ?");
				args.add(categories.get(0));
			}
			if (categories.size() >= 2) {
				q.appendAnd("pc.category2 = ? ");
				args.add(categories.get(1));
			}
			if (categories.size() >= 3) {
				q.appendAnd("pc.category3 = ?");
				args.add(categories.get(2));
			}
		}

		if (filterFavorites) {
			Cursor favoritesCursor = null;
			try {
				// Bookmarks live in the user database, so they cannot be joined. Their ids are
				// read first and bound through one placeholder per row.
				String query = "SELECT serverId FROM userProductBookmarks WHERE isDeleted IS NOT NULL AND isDeleted <> 1";
				favoritesCursor = UserDatabase.getDatabase(activity).rawQuery(query, null);
				q.appendAnd("p.serverId IN (" + QueryBuilder.createQueryPlaceholders(favoritesCursor.getCount()) + ")");
				while (favoritesCursor.moveToNext()) {
					args.add(favoritesCursor.getString(0));
				}
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			} finally {
				if (favoritesCursor != null) {
					favoritesCursor.close();
				}
			}
		}

		// BooleanSearch splits the text into terms, and getQuery turns the template with its [[@]]
		// markers into the clause that is ANDed in. Handout titles are searched unless the
		// productsSearchHandouts feature is turned off (it defaults to on).
		BooleanSearch searcher = new BooleanSearch(activity);
		searcher.setSearchString(searchText);
		List<String> searchTerms = searcher.getSearchTerms();

		if (searchTerms.size() > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append("(");
			sb.append("IfNull(lower(p.name), '') LIKE '%[[@]]%' OR IfNull(lower(p.description), '') LIKE '%[[@]]%'");
			if (SyncEngine.isFeatureEnabled(activity, "productsSearchHandouts", true)) {
				sb.append("OR IfNull(lower(handouts.title), '') LIKE '%[[@]]%'");
			}
			sb.append(")");
			q.appendAnd(searcher.getQuery(sb.toString()));
		}

		// Grouping by p.serverId collapses the join rows to one row per product so the counts are
		// per product.
		q.addOrder("p.sortText, upper(p.name)");
		q.addGroup("p.serverId");

		return FMDatabase.getDatabase(activity).rawQuery(q.toString(), args.toArray(new String[args.size()]));
	}

	/**
	 * Adapter for a single section's products; it reads the fragment's bookmark list, name maps
	 * and icon paths at draw time.
	 */
	private class ProductListAdapter extends BaseAdapter {

		private Context ctx;
		private List<Product> items;
		private ContentDescriptionManager bookmarkButtonCdm;

		public ProductListAdapter(Context ctx, List<Product> items) {
			this.ctx = ctx;
			this.items = items;
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ListViewHolder holder;

			// New rows get their holder, sizes and unchanging icons (arrow, adornments, default
			// product image) once. Recycled rows skip this setup and only rebind the fields for
			// the product.
			if (convertView == null) {
				convertView = ListUtils.getListLayout(activity);
				holder = new ListViewHolder();
				holder.listTitle = (TextView) convertView.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView) convertView.findViewById(R.id.list_complex_caption);
				holder.listImage = (ImageView) convertView.findViewById(R.id.button2);
				holder.listImage2 = (ImageView) convertView.findViewById(R.id.button);
				holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
				holder.adornmentPdf = (ImageView) convertView.findViewById(R.id.adornmentPdf);
				holder.adornmentVideo = (ImageView) convertView.findViewById(R.id.adornmentVideo);

				holder.listImage2.setVisibility(View.VISIBLE);

				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.listImage.getLayoutParams();
				params.width = imageSize;
				params.height = imageSize;
				holder.listImage.setLayoutParams(params);

				params = (LinearLayout.LayoutParams) holder.listImage2.getLayoutParams();
				params.width = imageSize;
				params.height = imageSize;
				holder.listImage2.setLayoutParams(params);

				imageLoader.displayImage(disclosureIconPath, holder.arrow, defaultOptions);

				params = (LinearLayout.LayoutParams) holder.adornmentPdf.getLayoutParams();
				params.width = adornmentSize;
				params.height = adornmentSize;
				holder.adornmentPdf.setLayoutParams(params);

                params = (LinearLayout.LayoutParams) holder.adornmentVideo.getLayoutParams();
                params.width = adornmentSize;
                params.height = adornmentSize;
                holder.adornmentVideo.setLayoutParams(params);

                imageLoader.displayImage(videoIconPath, holder.adornmentVideo, defaultOptions);
                imageLoader.displayImage(handoutIconPath, holder.adornmentPdf, defaultOptions);

                holder.listImage.setVisibility(View.VISIBLE);
				holder.listImage.setImageResource(R.drawable.products);

				convertView.setTag(holder);

			} else {
				holder = (ListViewHolder) convertView.getTag();
			}

			final Product item = this.items.get(position);
			ContentDescriptionManager cdm = new ContentDescriptionManager(ctx, convertView);

			String name = item.name;
			// A translated name, if present, replaces the queried name.
			if (productNames.containsKey(item.serverId)) {
				name = productNames.get(item.serverId);
			}

			ListUtils.setMaxLinesParams(convertView, holder.listTitle, listItemMaxTitleLines);
			holder.listTitle.setText(name);
			holder.listTitle.setEllipsize(TextUtils.TruncateAt.END);
			cdm.add(name);

			cdm.complete();

			Uri uri = null;

			// The URL is switched to https in the item itself, so later redraws reuse it. Image
			// sources are tried in order: cached local copy, remote URL, then an empty URI handled
			// through productOptions.
			if (item.imageUrl != null) {
				item.imageUrl = item.imageUrl.replace("http://", "https://");
				uri = ImageCaching.localURLForURL(activity, item.imageUrl, false);
			}

			if (uri != null) {
				imageLoader.displayImage(ImageCaching.makeUrlLoadable(uri), holder.listImage, productOptions);
			} else {
				if (item.imageUrl != null) {
					imageLoader.displayImage(item.imageUrl, holder.listImage, productOptions);
				} else {
					imageLoader.displayImage("", holder.listImage, productOptions);
				}
			}

			// Adornments are shown only when the query counted at least one video or handout; GONE
			// also removes their space.
			if (item.hasVideo) {
                holder.adornmentVideo.setVisibility(View.VISIBLE);
            } else {
                holder.adornmentVideo.setVisibility(View.GONE);
            }

            if (item.hasHandout) {
                holder.adornmentPdf.setVisibility(View.VISIBLE);
            } else {
				holder.adornmentPdf.setVisibility(View.GONE);
			}

			// caption
			String exhibitorName = null;
			// The caption comes only from exhibitorNames and is hidden when there is no name or it
			// is empty.
			if (item.exhibitorId != null && exhibitorNames.containsKey(item.exhibitorId)) {
				exhibitorName = exhibitorNames.get(item.exhibitorId);
			}
			if (exhibitorName != null && exhibitorName.length() > 0) {
				holder.listCaption.setText(exhibitorName);
				holder.listCaption.setVisibility(View.VISIBLE);
			} else {
				holder.listCaption.setVisibility(View.GONE);
			}

			final ImageView button = holder.listImage2;
			button.setVisibility(View.VISIBLE);
			// The same check runs in setupButtons so the icon can change on click without
			// rebinding the whole row.
			if (bookmarked.contains(item.serverId)) { //check if bookmarked so correct button shows up
				imageLoader.displayImage(bookmarkIconActivePathList, button, defaultOptions);
				cdm.addBookmarked();
			} else {
				imageLoader.displayImage(bookmarkIconPathList, button, defaultOptions);
				cdm.addNotBookmarked();
			}

			// If bookmarking needs a login, a login dialog is shown instead. Otherwise the
			// bookmark is saved and announced, and the local list is toggled at once so the icon
			// and spoken text match before any reload finishes.
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (BookmarkManager.requireLoginToBookmark(activity, "RequireLoginToBookmarkProducts")) {
						BookmarkManager.displayLoginRequiredDialog(activity, ProductsListFragment.this,
								"RequireLoginToBookmarkProducts");
                    } else {
						UserDatabase.toggleProductBookmark(ctx, item.serverId);
						FMPanesActivity.onProductUpdated(activity, item.serverId);

						if (bookmarked.contains(item.serverId)) {
							bookmarked.remove(item.serverId);
						} else {
							bookmarked.add(item.serverId);
						}
						setupButtons(ctx, item, button);

						if (bookmarked.contains(item.serverId)) {
							speakText("Product Bookmarked");
						} else {
							speakText("Product Unbookmarked");
						}
					}
				}
			});
			return convertView;
		}

		/**
		 * One content-description manager per adapter is reused for each clicked button and
		 * cleared before the new state is added. invalidate redraws the button with its new icon.
		 */
		public void setupButtons(final Context context, final Product item, final ImageView button) {
			if (bookmarkButtonCdm == null) {
				bookmarkButtonCdm = new ContentDescriptionManager(context, button);
			} else {
				bookmarkButtonCdm.clear();
			}
			if (bookmarked.contains(item.serverId)) { //check if bookmarked so correct button shows up
				imageLoader.displayImage(bookmarkIconActivePathList, button, defaultOptions);

				bookmarkButtonCdm.addBookmarked();
				bookmarkButtonCdm.complete();
				button.invalidate();
			} else {
				imageLoader.displayImage(bookmarkIconPathList, button, defaultOptions);
				bookmarkButtonCdm.addNotBookmarked();
				bookmarkButtonCdm.complete();
				button.invalidate();
			}
		}
	}

	@Override
	public void filterList() {
		if ((st == null) || (st.getStatus() == AsyncTask.Status.FINISHED)) {
			st = new RefreshProductsListTask();
		}
		if ((st.getStatus() == AsyncTask.Status.RUNNING) || (st.getStatus() == AsyncTask.Status.PENDING)) {
			st.cancel(true);
			st = new RefreshProductsListTask();
		}
		st.execute();
	}

	@Override
	public void cancelSearch() {
		super.cancelSearch();
		// Only an unfinished task is cancelled; a finished one has already applied its adapter.
		if ((st != null)
				&& ((st.getStatus() == AsyncTask.Status.RUNNING) || (st.getStatus() == AsyncTask.Status.PENDING))) {
			st.cancel(true);
		}
	}

	class RefreshProductsListTask extends AsyncTask<Void, Void, ListAdapter> {
		@Override
		public void onPreExecute() {
			// Shows the progress and cancel controls in place of search help, and logs non-empty
			// search text as a local search.
			searchProgress.setVisibility(View.VISIBLE);
			searchCancel.setVisibility(View.VISIBLE);
			searchHelp.setVisibility(View.GONE);
			String searchText = etSearchText.getText().toString();
			if (searchText != null && !searchText.isEmpty()) {
				UserDatabase.logAction(activity, "LocalSearch", searchText, "Products");
			}
		}

		@Override
		public ListAdapter doInBackground(Void... params) {
			SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
			ArrayList<Product> productList = new ArrayList<Product>();
			StringBuilder exhibitorIds = new StringBuilder();

			try {
				QueryResults results = getProductsCursor();
				while (results.moveToNext()) {
					Product product = new Product(activity);
					product.name = results.getString(0);
					product.imageUrl = results.getString(1);
					product.exhibitorId = results.getString(2);
					product.serverId = results.getString(3);
					product.sortText = results.getString(4);
					product.hasHandout = results.getInt(5) > 0;
                    product.hasVideo = results.getInt(6) > 0;

					if (product.exhibitorId != null && product.exhibitorId.length() > 0) {
						if (exhibitorIds.length() > 0) {
							exhibitorIds.append(",");
						}
						exhibitorIds.append("'");
						exhibitorIds.append(product.exhibitorId.replace("'", "''"));
						exhibitorIds.append("'");
                    }

					productList.add(product);
				}
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}

			// don't generate the list if the list adapter is empty.
			if (productList.isEmpty()) {
				return adapter;
			}

			// Uses the ordering Product inherits from SortableListData, so the sections follow
			// that order and not the SQL ORDER BY.
			Collections.sort(productList);

			List<Product> section = new LinkedList<Product>();
			// currentSection, previousSection and the section helpers are inherited state. When a
			// product starts a new section, the collected products are added under the section
			// title and a new list begins; the last section is added after the loop.
			resetPreviousSection();

			// organize list into separated list adapter w/sections
			for (Product product : productList) {

				currentSection = product.getSection();
				boolean newSection = isListItemInNewSection();

				if (newSection) {
					adapter.addSection(getSectionTitle(), new ProductListAdapter(activity, section));
					section = new LinkedList<Product>();
				}
				previousSection = currentSection;

				section.add(product);
			}
			adapter.addSection(getSectionTitle(), new ProductListAdapter(activity, section));
			// The shared fields are replaced here, before onPostExecute sets the adapter, so the
			// first draw sees current bookmarks and names.
			bookmarked = UserDatabase.getBookmarkedProducts(activity);

			// cache names, in case they are overridden by a translation.
			productNames = Translation.getAllTranslationsForField(activity, "name", "product", language);

			// Remove exhibitor translations if they are no longer in use
			if (exhibitorIds.length() <= 0) {
				exhibitorNames = new HashMap<String, String>();
			} else {
				exhibitorNames = Translation.getAllTranslationsForField(activity, "name", "exhibitor", language);

				/*
                 * Add any exhibitors we haven't gotten a translation for
                 */
				try {
					String query = "SELECT serverId, name FROM exhibitors WHERE serverId IN ("
							+ exhibitorIds.toString() + ")";
					QueryResults c = FMDatabase.getDatabase(activity).rawQuery(query, null);
					while (c.moveToNext()) {
						String key = c.getString(0);
						if (!exhibitorNames.containsKey(key)) {
							exhibitorNames.put(key, c.getString(1));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return adapter;
		}

		@Override
		public void onPostExecute(ListAdapter result) {
			// Runs on the main thread, swaps in the new sectioned adapter and restores the search
			// controls.
			setListAdapter(result);
			searchProgress.setVisibility(View.GONE);
			searchCancel.setVisibility(View.GONE);
			searchHelp.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * One row of the product query; name and sortText come from SortableListData, and the flags
	 * come from the handout and video counts.
	 */
	private class Product extends SortableListData {
		public Product(Context context) {
			super(context);
		}

		String serverId;
		String imageUrl;
		String exhibitorId;
		boolean hasHandout;
        boolean hasVideo;
    }

	private void toggleBookmark() {
		// The menu item is null until populateActionBarMenuItems runs; the icon then follows
		// filterFavorites.
		if (filterMenuItem != null) {
			if (filterFavorites) {
				filterMenuItem.setImageDrawable(activity.getResources().getDrawable(bookmarkIconActivePath));
			} else {
				filterMenuItem.setImageDrawable(activity.getResources().getDrawable(bookmarkIconPath));
			}
		}
	}

    // Reloads the bookmark state when a product update is broadcast.
    class UpdateProductTask extends AsyncTask<Void, Void, Void> {
        Context ctx;

        public UpdateProductTask(Context ctx) {
            this.ctx =ctx;
        }

        @Override
        public Void doInBackground(Void... voids) {
            // Only the bookmark ids are reloaded; the product query is not run again.
            bookmarked = UserDatabase.getBookmarkedProducts(ctx);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            ListView list = getListView();
            // invalidateViews makes the visible rows rebind, so their bookmark icons update
            // without a new adapter.
            list.invalidateViews();
        }
    }
}
