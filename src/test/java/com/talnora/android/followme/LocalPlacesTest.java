package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.talnora.android.followme.aas_meetings.R;
import com.talnora.showserver.ShowServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class LocalPlacesTest {
	/**
	 * Started before every test and stopped after it; the link test adds rows to it and syncs
	 * again.
	 */
	private ShowServer server;

	@Before
	public void startShow() throws Exception {
		server = ShowFixture.syncedShow();
	}

	@After
	public void stopServer() throws Exception {
		// Background work is finished and earlier receivers forgotten before the server is
		// stopped.
		ShowFixture.finishBackgroundWork();
		ShowFixture.forgetEarlierTestsReceivers();
		server.stop();
	}

	@Test
	public void theDashboardOpensTheCategories() {
		// A null link opens the first screen; its screen_items children are scanned for the one
		// whose texts mention Local Places.
		ScreenRendererActivity activity = ShowFixture.launch(null);
		ViewGroup items = (ViewGroup) ShowFixture.activeFragment(activity).getView().findViewById(R.id.screen_items);
		for (int i = 0; i < items.getChildCount(); i++) {
			if (ShowFixture.texts(items.getChildAt(i)).contains("Local Places")) {
				items.getChildAt(i).performClick();
				// Only the first match is clicked; if none matches, nothing is clicked and the
				// instanceof check below fails.
				break;
			}
		}
		// Lets the navigation finish before the active fragment is read.
		ShowFixture.settle(activity);

		Fragment screen = ShowFixture.activeFragment(activity);
		assertTrue(screen instanceof LocalPlaceCategoriesFragment);
		String texts = ShowFixture.texts(screen.getView());
		// The screen's texts serve as the failure message, so a mismatch shows everything that was
		// rendered.
		assertTrue(texts, texts.contains("All Listings\nBrowse by Category\nHotels\nRestaurants\n"));
	}

	@Test
	public void aCategoryListsItsPlacesSortedAndSearchNarrowsThem() {
		ScreenRendererActivity activity = ShowFixture.launch("aas://localplaces");
		tapRow(activity, "Restaurants");

		Fragment list = ShowFixture.activeFragment(activity);
		assertTrue(list instanceof LocalPlacesListFragment);
		// A header line comes first, then the places in name order.
		assertEquals("Restaurants\nCafe Aurora\nDeep Dish House\nRiverwalk Grill\n", listTexts(activity));

		ShowFixture.search(activity, "grill");
		assertEquals("Restaurants\nRiverwalk Grill\n", listTexts(activity));
		// Search is also logged; moveToLast reads the newest LocalSearch row, since earlier
		// searches may have left rows behind.
		Cursor logged = UserDatabase.getDatabase(ShowFixture.app()).rawQuery(
				"SELECT objectId FROM actionLog WHERE action = 'LocalSearch'", null);
		assertTrue(logged.moveToLast());
		assertEquals("grill", logged.getString(0));
		logged.close();
	}

	@Test
	public void aPlaceShowsItsDetailsAndItsPointOnAnOfflineMap() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ScreenRendererActivity activity = ShowFixture.launch("aas://localplaces?type=Restaurants");
		tapRow(activity, "Riverwalk Grill");

		Fragment detail = ShowFixture.activeFragment(activity);
		assertTrue(detail instanceof LocalPlaceDetailFragment);
		String texts = ShowFixture.texts(detail.getView());
		assertTrue(texts, texts.contains("Riverwalk Grill"));
		// Each detail row renders as its label, two empty texts and then the value, hence the
		// three newlines in every expected string.
		assertTrue(texts, texts.contains("Website\n\n\nhttp://riverwalkgrill.example.com"));
		assertTrue(texts, texts.contains("Phone\n\n\n(312) 555-0140"));
		assertTrue(texts, texts.contains("Address\n\n\n200 N Riverside Plaza, Chicago, IL 60606"));

		// The page reports that it has loaded, as a device's WebView would; then the map shows.
		WebView page = (WebView) detail.getView().findViewById(R.id.webview);
		shadowOf(page).getWebViewClient().onPageFinished(page, null);
		ShowFixture.settle(activity);

		FixedPointMapView map = (FixedPointMapView) detail.getView().findViewById(R.id.mapview);
		assertEquals(View.VISIBLE, map.getVisibility());
		// Coordinates are compared to within 1e-4 degrees.
		assertEquals(41.8853, map.getMapCenter().getLatitude(), 1e-4);
		assertEquals(-87.6392, map.getMapCenter().getLongitude(), 1e-4);
		OverlayItem marker = ((ItemizedIconOverlay<?>) map.getOverlays().get(0)).getItem(0);
		assertEquals("Riverwalk Grill", marker.getSnippet());
		assertEquals(41.8853, marker.getPoint().getLatitude(), 1e-4);
		// osmdroid's useDataConnection is false, so the map takes its tiles from local storage
		// rather than the network.
		assertFalse(map.useDataConnection());
	}

	@Test
	public void aLinkOpensTheCategoriesOrAListByTypeAndSubtype() throws Exception {
		// Two Art museums, one Science museum and one place with null type and subtype; the sync
		// below must pull them in before any link is resolved.
		server.addRows("localPlaces", new JSONArray()
				.put(place("LP6", "Museums", "Science", "Museum of Flight"))
				.put(place("LP7", "Museums", "Art", "Modern Wing"))
				.put(place("LP8", "Museums", "Art", "Art Institute"))
				.put(place("LP9", null, null, "Food Truck")));
		assertTrue(SyncEngine.syncNow(ShowFixture.app(), false));

		// No arguments, or a type that has subtypes (Museums), lead to the categories screen; a
		// type without subtypes goes straight to its list, with the type in the fragment's
		// arguments.
		assertTrue(linkFor(null, null) instanceof LocalPlaceCategoriesFragment);
		assertTrue(linkFor("type", "Museums") instanceof LocalPlaceCategoriesFragment);
		Fragment restaurants = linkFor("type", "Restaurants");
		assertTrue(restaurants instanceof LocalPlacesListFragment);
		assertEquals("Restaurants", restaurants.getArguments().getString("type"));

		// Each type is one category, in order; a place without a type makes none.
		ScreenRendererActivity activity = ShowFixture.launch("aas://localplaces");
		assertEquals("Hotels\nMuseums\nRestaurants\n", listTexts(activity));

		// With subtypes in the show, each list is sectioned by type and subtype.
		activity = ShowFixture.launch("aas://localplaces?subtype=Art");
		assertTrue(ShowFixture.activeFragment(activity) instanceof LocalPlacesListFragment);
		// Only the Art museums are listed, under a "type - subtype" header and sorted by name.
		assertEquals("Museums - Art\nArt Institute\nModern Wing\n", listTexts(activity));
	}

	@Test
	public void searchMatchesNamesByItsTermsAndABlankSearchShowsAll() {
		ScreenRendererActivity activity = ShowFixture.launch("aas://localplaces?type=Restaurants");

		// Matching ignores case, OR joins alternatives, a leading minus excludes a term, and plain
		// terms must all match, so "aurora grill" leaves nothing, not even the header.
		ShowFixture.search(activity, "GRILL");
		assertEquals("Restaurants\nRiverwalk Grill\n", listTexts(activity));
		ShowFixture.search(activity, "cafe OR house");
		assertEquals("Restaurants\nCafe Aurora\nDeep Dish House\n", listTexts(activity));
		ShowFixture.search(activity, "-grill");
		assertEquals("Restaurants\nCafe Aurora\nDeep Dish House\n", listTexts(activity));
		ShowFixture.search(activity, "aurora grill");
		assertEquals("", listTexts(activity));
		// A search of spaces only counts as blank and brings back the full list.
		ShowFixture.search(activity, "   ");
		assertEquals("Restaurants\nCafe Aurora\nDeep Dish House\nRiverwalk Grill\n", listTexts(activity));
	}

	private static JSONObject place(String id, String type, String subType, String name) throws Exception {
		// sortText is set to the name, so these places sort by name.
		return new JSONObject().put("serverId", id).put("type", type).put("subType", subType).put("name", name).put("sortText", name);
	}

	private static Fragment linkFor(String key, String value) {
		HashMap<String, String> args = new HashMap<String, String>();
		if (key != null) {
			args.put(key, value);
		}
		// Resolves the arguments as a link would, without launching an activity.
		return LocalPlacesListFragment.handleLocalPlacesFragmentAction(ShowFixture.app(), args);
	}

	/** The texts of the list's rows, headers included, one line each without the empty ones. */
	private static String listTexts(ScreenRendererActivity activity) {
		ListView list = ShowFixture.list(activity);
		StringBuilder rows = new StringBuilder();
		// Every adapter position is rendered, not only the attached children, so rows off screen
		// count too; a null adapter yields an empty string.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			rows.append(ShowFixture.texts(list.getAdapter().getView(i, null, list)));
		}
		// Runs of newlines collapse to one and a leading newline is dropped, so "\nA\n\n\nB\n"
		// becomes "A\nB\n".
		return rows.toString().replaceAll("\n+", "\n").replaceFirst("^\n", "");
	}

	/**
	 * Clicks the first laid-out row whose texts start with the title and a newline, so a longer
	 * title with the same start does not match; the adapter position is the first visible position
	 * plus the child index.
	 */
	private static void tapRow(ScreenRendererActivity activity, String title) {
		ListView list = ShowFixture.list(activity);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (ShowFixture.texts(list.getChildAt(i)).startsWith(title + "\n")) {
				int position = list.getFirstVisiblePosition() + i;
				list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
				ShowFixture.settle(activity);
				return;
			}
		}
		// Reached when no laid-out row matches, including a row that exists but is scrolled out of
		// view.
		throw new AssertionError(title + " is not in the list");
	}
}
