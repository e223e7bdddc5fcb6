package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.talnora.android.followme.DataClasses.ProductCategory;
import com.talnora.android.followme.aas_meetings.R;
import com.talnora.showserver.ShowServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProductsTest {
	/**
	 * Set by each test and read only by stopServer; it stays null if a test fails before starting
	 * a server, which is why the cleanup checks it.
	 */
	private ShowServer server;

	@After
	public void stopServer() throws Exception {
		// Cleanup runs even after a failed test: background work is finished and receivers are
		// forgotten first, and the server is stopped last.
		ShowFixture.finishBackgroundWork();
		ShowFixture.forgetEarlierTestsReceivers();
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void theDashboardLeadsToTheProductsOfSeveralExhibitors() throws Exception {
		server = ShowFixture.syncedShow();
		// With no link the activity opens on the dashboard, so the first tap reaches Products from
		// there.
		ScreenRendererActivity activity = ShowFixture.launch(null);

		tapText(activity, "Products");
		assertTrue(ShowFixture.activeFragment(activity) instanceof ProductCategoryFragment);
		tapText(activity, "All Products");

		assertTrue(ShowFixture.activeFragment(activity) instanceof ProductsListFragment);
		String texts = screenTexts(activity);
		// Each expected entry is a product name with its exhibitor name as the next text, joined
		// by a newline.
		assertTrue(texts, texts.contains("DS-4000 Camera\nDeep Sky Instruments"));
		assertTrue(texts, texts.contains("Dielectric Mirror Coating\nOrbital Optics"));
		assertTrue(texts, texts.contains("Deep Sky Atlas\nStarlight Press"));
	}

	@Test
	public void categoriesAndSearchNarrowTheList() throws Exception {
		server = ShowFixture.syncedShow();
		ScreenRendererActivity activity = ShowFixture.launch("aas://products");

		tapText(activity, "Cameras");
		String texts = screenTexts(activity);
		// Cameras shows its own subcategories (CMOS, Accessories) but not Mirrors, which sits
		// under Optics.
		assertTrue(texts, texts.contains("CMOS") && texts.contains("Accessories") && !texts.contains("Mirrors"));
		tapText(activity, "CMOS");
		assertTrue(ShowFixture.activeFragment(activity) instanceof ProductsListFragment);
		texts = screenTexts(activity);
		assertTrue(texts, texts.contains("DS-4000 Camera") && !texts.contains("FW-7 Filter Wheel"));

		// A direct link to the Optics category opens the list at once, and the search then narrows
		// that list.
		activity = ShowFixture.launch("aas://productCategories?category1=Optics");
		ShowFixture.search(activity, "broadband");
		texts = screenTexts(activity);
		assertTrue(texts, texts.contains("Dielectric Mirror Coating") && !texts.contains("Ritchey-Chretien"));
	}

	@Test
	public void aProductOpensItsDetailAndItsPictureFromTheCache() throws Exception {
		// Starts a server without syncing so that only the rows added here, plus whatever else the
		// server serves, reach the app.
		server = ShowFixture.startServer();
		String picture = server.getUrl() + "/aas/theme/star.png";
		server.addRows("products", new JSONArray().put(new JSONObject().put("serverId", "PR9").put("exhibitorId", "EX3")
				.put("name", "Guide Camera").put("description", "Autoguider for small telescopes.").put("imageUrl", picture)));
		server.addRows("productCategories", new JSONArray().put(new JSONObject().put("serverId", "PC9").put("productId", "PR9")
				.put("category1", "Publications")));
		// The sync must succeed so that PR9 and its Publications category exist before the list is
		// opened.
		assertTrue(SyncEngine.syncNow(ShowFixture.app(), false));
		// The picture is stored before launch so the row can be drawn from the local copy.
		cache(picture);

		ScreenRendererActivity activity = ShowFixture.launch("aas://products?category1=Publications");
		// The list row shows the stored picture, not the placeholder.
		String stored = ImageCaching.makeUrlLoadable(ImageCaching.localURLForURL(ShowFixture.app(), picture, false));
		Drawable rowImage = ((ImageView) rowWithText(activity, "Guide Camera").findViewById(R.id.button2)).getDrawable();
		// Passes only if the row's bitmap is one the image loader cached under the local file URI,
		// which proves the stored copy was used.
		assertTrue(String.valueOf(rowImage), rowImage instanceof BitmapDrawable && MemoryCacheUtils.findCachedBitmapsForImageUri(
				stored, ImageLoader.getInstance().getMemoryCache()).contains(((BitmapDrawable) rowImage).getBitmap()));
		// A product without a picture shows the placeholder.
		Drawable placeholder = ((ImageView) rowWithText(activity, "Deep Sky Atlas").findViewById(R.id.button2)).getDrawable();
		// Robolectric records which resource a drawable came from, so the placeholder is
		// identified by its resource id.
		assertEquals(R.drawable.products, shadowOf(placeholder).getCreatedFromResId());
		tapText(activity, "Guide Camera");

		Fragment detail = ShowFixture.activeFragment(activity);
		assertTrue(detail instanceof ProductDetailFragment);
		String texts = ShowFixture.texts(detail.getView());
		assertTrue(texts, texts.contains("Autoguider for small telescopes.") && texts.contains("Starlight Press"));
		WebView page = (WebView) detail.getView().findViewById(R.id.webview);
		String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
		// The detail HTML must point at the picture through a file: URL, that is, the stored copy.
		assertTrue(html, html.contains("src=\"file:"));

		// Stands in for tapping the picture link in the page by calling the WebView client
		// directly; settle then lets the picture fragment replace the detail.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "aas://productPicture?product=PR9");
		ShowFixture.settle(activity);
		Fragment shown = ShowFixture.activeFragment(activity);
		assertTrue(shown instanceof ProductPictureFragment);
		String loaded = shadowOf((WebView) shown.getView().findViewById(R.id.webview)).getLastLoadedUrl();
		assertTrue(loaded, loaded.startsWith("file:") && loaded.endsWith(".png"));
	}

	@Test
	public void bookmarkingAProductIsStored() throws Exception {
		server = ShowFixture.syncedShow();
		ScreenRendererActivity activity = ShowFixture.launch("aas://productCategories?category1=Optics");

		View row = rowWithText(activity, "Dielectric Mirror Coating");
		// R.id.button in a product row is the bookmark control; PR4 is the id the assertions
		// expect for this product.
		row.findViewById(R.id.button).performClick();
		ShowFixture.settle(activity);

		assertTrue(UserDatabase.isProductBookmarked(ShowFixture.app(), "PR4"));
		assertEquals(Arrays.asList("PR4"), UserDatabase.getBookmarkedProducts(ShowFixture.app()));
		((ProductsListFragment) ShowFixture.activeFragment(activity)).filterMenuItem.performClick();
		// Once the filter item is clicked and work settles, only the bookmarked product stays in
		// the list.
		ShowFixture.settle(activity);
		String texts = screenTexts(activity);
		assertTrue(texts, texts.contains("Dielectric Mirror Coating") && !texts.contains("Ritchey-Chretien"));

		activity = ShowFixture.launch("aas://product?product=PR3");
		((ProductDetailFragment) ShowFixture.activeFragment(activity)).bookmarkButton.performClick();
		// The detail screen's bookmark button stores the bookmark with no settle needed.
		assertTrue(UserDatabase.isProductBookmarked(ShowFixture.app(), "PR3"));
	}

	@Test
	public void theRegistrationPageShowsTheStoredAssetsAndTheCheckinBarcode() throws Exception {
		server = ShowFixture.syncedShow();
		ScreenRendererActivity activity = ShowFixture.launch("aas://registration");

		// A last name that doesn't match is answered once the request is done, not on the click.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.email_address)).setText("1001");
		((EditText) dialog.findViewById(R.id.password)).setText("Smith");
		// The badge 1001 with a non-matching last name is submitted; one main looper task runs,
		// and the same dialog is still the latest, so no answer has been shown yet.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertSame(dialog, ShadowAlertDialog.getLatestDialog());
		// Only after pending work settles does an alert titled Error appear.
		ShowFixture.settle(activity);
		assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// Relaunching shows a fresh login dialog; the matching last name leads to the page with
		// one barcode and two assets.
		activity = ShowFixture.launch("aas://registration");
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull(dialog);
		((EditText) dialog.findViewById(R.id.email_address)).setText("1001");
		((EditText) dialog.findViewById(R.id.password)).setText("Rivera");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShowFixture.settle(activity);

		String html = registrationPage(activity);
		assertEquals(1, count(html, "class=\"barcode\""));
		assertEquals(2, count(html, "class=\"asset\""));
		assertTrue(html, html.contains("quick checkin kiosks"));
	}

	@Test
	public void theCheckinBarcodeShowsOnlyWhenTheShowHasOneAndIsNotListedAgain() throws Exception {
		server = ShowFixture.syncedShow();
		Context ctx = ShowFixture.app();
		String checkin = server.getUrl() + "/aas/theme/checkin_1001.png";
		// The badge id goes into the profile preferences, and two assets are stored directly: a
		// badge image and the check-in image.
		ShellUtils.getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE).edit().putString("BadgeId", "1001").commit();
		for (String url : new String[]{server.getUrl() + "/aas/theme/badge_1001.png", checkin}) {
			UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userAssets (url, name) VALUES (?, ?)", new Object[]{url, "Asset"});
		}

		// When QuickCheckinImage names a stored asset, that asset is shown as the barcode and left
		// out of the asset list, so one of each.
		ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().putString("QuickCheckinImage", checkin).commit();
		String html = registrationPage(ShowFixture.launch("aas://registration"));
		assertEquals(1, count(html, "class=\"barcode\""));
		assertEquals(1, count(html, "class=\"asset\""));

		// Without the preference there is no barcode and both assets are listed.
		ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().remove("QuickCheckinImage").commit();
		html = registrationPage(ShowFixture.launch("aas://registration"));
		assertFalse(html, html.contains("class=\"barcode\""));
		assertEquals(2, count(html, "class=\"asset\""));
	}

	@Test
	public void aProductLinkOpensSubcategoriesUntilALeafThenTheList() throws Exception {
		server = ShowFixture.syncedShow();
		Context ctx = ShowFixture.app();

		// An empty map and Optics, which has subcategories, give the category screen; Publications
		// has none and gives the list; handleProductCategories gives the list even for Optics.
		assertTrue(ProductsListFragment.handleProductAction(ctx, new HashMap<String, String>()) instanceof ProductCategoryFragment);
		assertTrue(ProductsListFragment.handleProductAction(ctx, params("category1", "Optics")) instanceof ProductCategoryFragment);
		assertTrue(ProductsListFragment.handleProductAction(ctx, params("category1", "Publications")) instanceof ProductsListFragment);
		assertTrue(ProductsListFragment.handleProductCategories(ctx, params("category1", "Optics")) instanceof ProductsListFragment);

		assertEquals(Arrays.asList("Cameras", "Optics", "Publications"), names(ProductCategoryFragment.getCategories(ctx, new ArrayList<String>()), 1));
		assertEquals(Arrays.asList("Coatings", "Mirrors"), names(ProductCategoryFragment.getCategories(ctx, new ArrayList<String>(Arrays.asList("Optics"))), 2));
		assertTrue(ProductCategoryFragment.getCategories(ctx, new ArrayList<String>(Arrays.asList("Publications"))).isEmpty());
		// A category holding an apostrophe yields an empty list rather than an error.
		assertTrue(ProductCategoryFragment.getCategories(ctx, new ArrayList<String>(Arrays.asList("O'Brien"))).isEmpty());
	}

	@Test
	public void searchMatchesHandoutTitlesAndHonoursExcludedTerms() throws Exception {
		server = ShowFixture.syncedShow();
		ScreenRendererActivity activity = ShowFixture.launch("aas://productCategories?category1=Cameras");

		// The search text matches DS-4000 Camera, so the list keeps it and drops FW-7.
		ShowFixture.search(activity, "spec sheet");
		String texts = screenTexts(activity);
		assertTrue(texts, texts.contains("DS-4000 Camera") && !texts.contains("FW-7"));

		// A term prefixed with minus excludes matches: "-wheel" removes FW-7, and DS-4000 doesn't
		// match "motorized", so neither remains.
		ShowFixture.search(activity, "motorized -wheel");
		texts = screenTexts(activity);
		assertFalse(texts, texts.contains("FW-7") || texts.contains("DS-4000"));
	}

	/**
	 * Asserts that the active screen is the assets fragment and returns the HTML last passed to
	 * its WebView through loadDataWithBaseURL.
	 */
	private static String registrationPage(ScreenRendererActivity activity) {
		Fragment page = ShowFixture.activeFragment(activity);
		assertTrue(page instanceof AssetsFragment);
		return shadowOf((WebView) page.getView().findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
	}

	private static HashMap<String, String> params(String key, String value) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(key, value);
		return params;
	}

	/**
	 * Level 1 reads category1; any other level reads category2.
	 */
	private static List<String> names(List<ProductCategory> categories, int level) {
		List<String> names = new ArrayList<String>();
		for (ProductCategory c : categories) {
			names.add(level == 1 ? c.category1 : c.category2);
		}
		return names;
	}

	/**
	 * Restarts the search one character after each hit, so overlaps count: "aa" occurs twice in
	 * "aaa".
	 */
	private static int count(String text, String part) {
		int n = 0;
		for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
			n++;
		}
		return n;
	}

	/** Stores a copy of url as the app would, and waits until it is there. */
	private static void cache(String url) throws InterruptedException {
		ImageCaching.cacheURL(ShowFixture.app(), url, null);
		// Polls up to 100 times at 50 ms, about five seconds, until the local URL exists, then
		// fails if it still doesn't.
		for (int i = 0; i < 100 && ImageCaching.localURLForURL(ShowFixture.app(), url, false) == null; i++) {
			Thread.sleep(50);
		}
		assertNotNull(ImageCaching.localURLForURL(ShowFixture.app(), url, false));
	}

	/** The texts of the active screen, with every row of its list (the test's screen is small). */
	private static String screenTexts(ScreenRendererActivity activity) {
		View root = ShowFixture.activeFragment(activity).getView();
		StringBuilder texts = new StringBuilder(ShowFixture.texts(root));
		ListView list = (ListView) root.findViewById(android.R.id.list);
		// Each row is built through the adapter with no recycled view, so rows outside the small
		// test screen are included; screens without a list or adapter add nothing.
		for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			texts.append(ShowFixture.texts(list.getAdapter().getView(i, null, list)));
		}
		return texts.toString();
	}

	/** Taps the list row, or the clickable view, of the active screen that shows the text. */
	private static void tapText(ScreenRendererActivity activity, String text) {
		View target = rowWithText(activity, text);
		// Direct list children are clicked through performItemClick so the list's item listener
		// runs with the right position and id; other views get performClick.
		if (target.getParent() instanceof ListView) {
			ListView list = (ListView) target.getParent();
			int position = list.getPositionForView(target);
			list.performItemClick(target, position, list.getItemIdAtPosition(position));
		} else {
			target.performClick();
		}
		ShowFixture.settle(activity);
	}

	/** The list row, or else the nearest clickable view, around the text shown on the active screen. */
	private static View rowWithText(ScreenRendererActivity activity, String text) {
		View root = ShowFixture.activeFragment(activity).getView();
		View view = find(root, text);
		assertNotNull("nothing shows " + text, view);
		// Climbs from the matched text to the first direct list child or view with a click
		// listener, stopping at the fragment's root if neither is found.
		while (view != root && !(view.getParent() instanceof ListView) && !view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		return view;
	}

	private static View find(View view, String text) {
		// Invisible or gone subtrees are skipped; the search is depth first in child order,
		// matches exact full text and returns the first hit.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
