package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.aas_meetings.R;
import com.talnora.showserver.ShowServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The abstracts: launcher, list, categories and types, search, detail and bookmarks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class AbstractsTest {
	/**
	 * Set by each test and stopped after it; it stays null if a test fails before starting a
	 * server, hence the null check at teardown.
	 */
	private ShowServer server;

	@Before
	public void newBroadcasts() throws Exception {
		// Each test starts without the receivers left registered by earlier tests.
		ShowFixture.forgetEarlierTestsReceivers();
	}

	@After
	public void stopServer() throws Exception {
		// Background work finishes before the server it may talk to is stopped.
		ShowFixture.finishBackgroundWork();
		ShowFixture.forgetEarlierTestsReceivers();
		if (server != null) {
			server.stop();
		}
	}

	/** The example show, which locks its abstracts, as a show that locks nothing. */
	private static JSONObject showThatLocksNothing() throws Exception {
		JSONObject show = ShowFixture.exampleShow();
		// With the show's "locks" entry removed, the abstracts open without asking for a code.
		show.getJSONObject("show").remove("locks");
		return show;
	}

	@Test
	public void whileTheShowLocksAbstractsTheirItemAsksForTheCodeAndOpensNothing() throws Exception {
		// The example show as it is, so the abstracts stay locked.
		server = ShowFixture.syncedShow();
		ScreenRendererActivity activity = ShowFixture.launch(null);
		ShowFixture.tapDashboardItem(activity, "Abstracts");

		final AlertDialog unlock = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Enter the attendee code from your badge to read the abstracts.", shadowOf(unlock).getMessage().toString());
		((EditText) shadowOf(unlock).getView()).setText("0000");
		unlock.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The error dialog replaces the unlock dialog as the latest dialog, possibly after the
		// check finishes in the background, so the wait is for any other dialog.
		ShowFixture.settleUntil(activity, () -> ShadowAlertDialog.getLatestAlertDialog() != unlock);
		assertEquals("The code is not valid.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The dashboard's fragment is still active, so nothing was opened.
		assertTrue(ShowFixture.activeFragment(activity) instanceof ScreenRendererFragment);
	}

	@Test
	public void theLauncherOpensAllAbstractsAndBrowsingByCategoryAndByType() throws Exception {
		server = ShowFixture.syncedShow(showThatLocksNothing());
		ScreenRendererActivity activity = ShowFixture.launch(null);
		ShowFixture.tapDashboardItem(activity, "Abstracts");
		assertTrue(ShowFixture.activeFragment(activity) instanceof AbstractsLauncherFragment);
		assertRows(activity, "[All Abstracts, Browse by Category, Browse by Type]");

		tapRow(activity, "All Abstracts");
		assertTrue(ShowFixture.activeFragment(activity) instanceof AbstractsListFragment);
		assertRows(activity, "[A Catalogue of Eclipsing Binaries, Dust Devils on Mars from Orbit, Haze in Warm Neptune Atmospheres, Pulsations of Delta Scuti Stars]");
		// Back returns to the launcher, and settling lets that change finish before the next row
		// is looked up.
		activity.onBackPressed();
		ShowFixture.settle(activity);

		tapRow(activity, "Browse by Category");
		assertTrue(ShowFixture.activeFragment(activity) instanceof AbstractCategoriesFragment);
		assertRows(activity, "[Planetary Science, Stellar Astrophysics]");
		activity.onBackPressed();
		ShowFixture.settle(activity);

		tapRow(activity, "Browse by Type");
		assertTrue(ShowFixture.activeFragment(activity) instanceof AbstractTypesFragment);
		assertRows(activity, "[Oral, Poster]");
	}

	@Test
	public void aCategoryOrATypeNarrowsTheList() throws Exception {
		server = ShowFixture.syncedShow(showThatLocksNothing());
		// The link opens the launcher directly, without going through the dashboard.
		ScreenRendererActivity activity = ShowFixture.launch("aas://abstracts");
		tapRow(activity, "Browse by Category");
		tapRow(activity, "Planetary Science");
		assertRows(activity, "[Dust Devils on Mars from Orbit, Haze in Warm Neptune Atmospheres]");
		// A category's list takes the category's name as its action bar title.
		assertEquals("Planetary Science", ((TimedFragment) ShowFixture.activeFragment(activity)).getActionBarTitle());

		// Two steps back: from the list to the categories, then to the launcher.
		activity.onBackPressed();
		activity.onBackPressed();
		ShowFixture.settle(activity);
		tapRow(activity, "Browse by Type");
		tapRow(activity, "Poster");
		assertRows(activity, "[A Catalogue of Eclipsing Binaries, Dust Devils on Mars from Orbit]");
	}

	@Test
	public void searchFiltersTheListByTitleAndKeywords() throws Exception {
		server = ShowFixture.syncedShow(showThatLocksNothing());
		ScreenRendererActivity activity = ShowFixture.launch("aas://abstracts");
		tapRow(activity, "All Abstracts");

		// "haze" matches a title, while "aeolian" is in none of the titles, so that match comes
		// from the keywords. An empty search restores all four rows.
		ShowFixture.search(activity, "haze");
		assertRows(activity, "[Haze in Warm Neptune Atmospheres]");
		ShowFixture.search(activity, "aeolian");
		assertRows(activity, "[Dust Devils on Mars from Orbit]");
		ShowFixture.search(activity, "");
		assertRows(activity, "[A Catalogue of Eclipsing Binaries, Dust Devils on Mars from Orbit, Haze in Warm Neptune Atmospheres, Pulsations of Delta Scuti Stars]");
	}

	@Test
	public void anAbstractOpensItsDetail() throws Exception {
		server = ShowFixture.syncedShow(showThatLocksNothing());
		final ScreenRendererActivity activity = ShowFixture.launch("aas://abstracts");
		tapRow(activity, "All Abstracts");
		tapRow(activity, "Pulsations of Delta Scuti Stars");

		assertTrue(ShowFixture.activeFragment(activity) instanceof AbstractDetailFragment);
		// The detail fills in after the fragment is shown, so the check waits for its title.
		ShowFixture.settleUntil(activity, () -> ShowFixture.screenTexts(activity).contains("Pulsations"));
		String texts = ShowFixture.screenTexts(activity);
		// The expected order is title, then type · category · subcategory, then author, body and
		// keywords.
		assertTrue(texts, texts.contains("Pulsations of Delta Scuti Stars\nOral · Stellar Astrophysics · Asteroseismology\nP. Raman\n"
				+ "Mode identification from space photometry...\nKeywords: asteroseismology, photometry"));
	}

	@Test
	public void aBookmarkIsStoredAndTheFavoritesFilterShowsIt() throws Exception {
		server = ShowFixture.syncedShow(showThatLocksNothing());
		final ScreenRendererActivity activity = ShowFixture.launch("aas://abstracts");
		tapRow(activity, "All Abstracts");
		// The row's own button bookmarks it. AB1 is the serverId of this abstract, and its
		// bookmark row stores the abstract's name.
		row(activity, "Haze in Warm Neptune Atmospheres").findViewById(R.id.button).performClick();
		assertTrue(UserDatabase.isAbstractBookmarked(ShowFixture.app(), "AB1"));
		Cursor c = UserDatabase.getDatabase(ShowFixture.app()).rawQuery("SELECT name FROM userAbstractTags WHERE serverId = 'AB1'", null);
		assertTrue(c.moveToFirst());
		assertEquals("Haze in Warm Neptune Atmospheres", c.getString(0));
		c.close();

		AbstractsListFragment list = (AbstractsListFragment) ShowFixture.activeFragment(activity);
		// The favorites filter leaves only bookmarked abstracts in the list.
		list.favoriteFilter.performClick();
		ShowFixture.settle(activity);
		assertRows(activity, "[Haze in Warm Neptune Atmospheres]");

		tapRow(activity, "Haze in Warm Neptune Atmospheres");
		final AbstractDetailFragment detail = (AbstractDetailFragment) ShowFixture.activeFragment(activity);
		// bookmarkButton is set only once the detail is built.
		ShowFixture.settleUntil(activity, () -> detail.bookmarkButton != null);
		// The content description names the action the button would take, so it flips when the
		// bookmark is removed.
		assertEquals("Remove Bookmark", detail.bookmarkButton.getContentDescription());
		detail.bookmarkButton.performClick();
		assertFalse(UserDatabase.isAbstractBookmarked(ShowFixture.app(), "AB1"));
		assertEquals("Bookmark", detail.bookmarkButton.getContentDescription());
	}

	@Test
	public void aTypeLinkOpensItsCategoriesAndEachLevelKeepsTheType() throws Exception {
		server = ShowFixture.syncedShow(showThatLocksNothing());
		// A type parameter opens the categories rather than the launcher, with the type applied at
		// each level.
		ScreenRendererActivity activity = ShowFixture.launch("aas://abstracts?type=Poster");
		assertTrue(ShowFixture.activeFragment(activity) instanceof AbstractCategoriesFragment);
		assertRows(activity, "[Planetary Science, Stellar Astrophysics]");

		tapRow(activity, "Planetary Science");
		// Only one of the two planetary abstracts is a poster, compared with two rows without the
		// type filter.
		assertRows(activity, "[Dust Devils on Mars from Orbit]");
		activity.onBackPressed();
		ShowFixture.settle(activity);

		// Stellar Astrophysics has subcategories: only those with posters are offered.
		tapRow(activity, "Stellar Astrophysics");
		assertTrue(ShowFixture.activeFragment(activity) instanceof AbstractCategoriesFragment);
		// Asteroseismology is left out because it holds no poster.
		assertRows(activity, "[Binary Stars]");
		tapRow(activity, "Binary Stars");
		assertRows(activity, "[A Catalogue of Eclipsing Binaries]");
	}

	@Test
	public void aCategoryWithSubcategoriesListsThemAndAllOfItsAbstracts() throws Exception {
		server = ShowFixture.syncedShow(showThatLocksNothing());
		ScreenRendererActivity activity = ShowFixture.launch("aas://abstracts");
		tapRow(activity, "Browse by Category");
		tapRow(activity, "Stellar Astrophysics");
		assertRows(activity, "[Asteroseismology, Binary Stars]");
		tapRow(activity, "Asteroseismology");
		assertRows(activity, "[Pulsations of Delta Scuti Stars]");
		activity.onBackPressed();
		ShowFixture.settle(activity);

		// The all button lists every abstract of the category and its subcategories.
		ShowFixture.activeFragment(activity).getView().findViewById(R.id.allButton).performClick();
		ShowFixture.settle(activity);
		assertRows(activity, "[A Catalogue of Eclipsing Binaries, Pulsations of Delta Scuti Stars]");
	}

	@Test
	public void aTypeWithoutCategoriesOpensStraightToItsList() throws Exception {
		server = ShowFixture.startServer(showThatLocksNothing());
		// This abstract has a type of its own and no category.
		server.addRows("abstracts", new JSONArray().put(new JSONObject().put("serverId", "AB9").put("name", "Late-Breaking Results")
				.put("alpha", "L").put("type", "Special")));
		// The new row reaches the app only through this sync, which must succeed before launching.
		assertTrue(SyncEngine.syncNow(ShowFixture.app(), false));

		ScreenRendererActivity activity = ShowFixture.launch("aas://abstracts?type=Special");
		// With no categories for the type, the link goes straight to the list.
		assertTrue(ShowFixture.activeFragment(activity) instanceof AbstractsListFragment);
		assertRows(activity, "[Late-Breaking Results]");
	}

	/** Settles until the list shows the rows (it fills in the background), then checks them. */
	private static void assertRows(final ScreenRendererActivity activity, final String expected) {
		// The exact match is awaited first; if the wait ends without one, assertEquals reports the
		// rows actually shown.
		ShowFixture.settleUntil(activity, () -> expected.equals(rows(activity).toString()));
		assertEquals(expected, rows(activity).toString());
	}

	/** The titles of the list's rows (headers left out). */
	private static List<String> rows(ScreenRendererActivity activity) {
		ListView list = ShowFixture.list(activity);
		List<String> titles = new ArrayList<String>();
		// Only child views the ListView has laid out are read; the tall screen set for this class
		// keeps every row of these short lists on screen.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.list_complex_title);
			// Headers lack the title view and are skipped.
			if (title != null) {
				titles.add(title.getText().toString());
			}
		}
		return titles;
	}

	/** The row with the title, once the list shows it. */
	private static View row(final ScreenRendererActivity activity, final String title) {
		ShowFixture.settleUntil(activity, () -> rows(activity).contains(title));
		ListView list = ShowFixture.list(activity);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.list_complex_title);
			if (t != null && title.equals(t.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		// Reached only when the wait ended without the row appearing.
		throw new AssertionError(title + " is not in " + rows(activity));
	}

	private static void tapRow(ScreenRendererActivity activity, String title) {
		ListView list = ShowFixture.list(activity);
		View row = row(activity, title);
		// The position counts headers too, and performItemClick runs the list's item click
		// handling as a tap would.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		ShowFixture.settle(activity);
	}
}
