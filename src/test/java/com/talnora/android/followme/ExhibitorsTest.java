package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.aas_meetings.R;
import com.talnora.showserver.ShowServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.fotoapparat.view.CameraView;

/** A tall screen, so that every row of the example show's lists is laid out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class ExhibitorsTest {
	/**
	 * JUnit builds a new instance for every test, so this starts null and only ever holds the
	 * running test's server; stopServer skips stopping it if the test failed before assigning it.
	 */
	private ShowServer server;

	/**
	 * Runs after every test, passed or failed: the fixture's background work is finished and its
	 * receivers dropped while the server is still running, and only then is the server stopped.
	 */
	@After
	public void stopServer() throws Exception {
		ShowFixture.finishBackgroundWork();
		ShowFixture.forgetEarlierTestsReceivers();
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Launching with no link opens the start screen; its Exhibitors item must lead to the
	 * launcher, and All Exhibitors to the full list. The expected order puts a name with a leading
	 * article before one starting with D, so the list is not sorted by the raw name.
	 */
	@Test
	public void theListShowsAllExhibitorsSortedAndSearchNarrowsIt() throws Exception {
		server = ShowFixture.syncedShow();
		ScreenRendererActivity activity = ShowFixture.launch(null);
		ViewGroup items = (ViewGroup) ShowFixture.activeFragment(activity).getView().findViewById(R.id.screen_items);
		for (int i = 0; i < items.getChildCount(); i++) {
			// The texts of a row are joined with newlines, so the prefix with a trailing newline
			// matches only an item whose first text is exactly the heading; every such item is
			// clicked.
			if (ShowFixture.texts(items.getChildAt(i)).startsWith("Exhibitors\n")) {
				items.getChildAt(i).performClick();
			}
		}
		// Settling lets the click's navigation finish before the active fragment is read.
		ShowFixture.settle(activity);
		assertTrue(ShowFixture.activeFragment(activity) instanceof ExhibitorLauncherFragment);

		tap(activity, R.id.allExhibitorsButton);
		Fragment list = ShowFixture.activeFragment(activity);
		assertTrue(list instanceof ExhibitorsListFragment);
		assertInOrder(ShowFixture.texts(list.getView()), "The Comet Company", "Deep Sky Instruments", "Orbital Optics", "Starlight Press");

		((EditText) list.getView().findViewById(R.id.searchText)).setText("mirrors");
		ShowFixture.settle(activity);
		String texts = ShowFixture.texts(list.getView());
		assertTrue(texts, texts.contains("Orbital Optics"));
		assertFalse(texts, texts.contains("Deep Sky Instruments") || texts.contains("Starlight Press") || texts.contains("The Comet Company"));
	}

	/**
	 * Each category row shows its name and its exhibitor count in parentheses, in name order;
	 * picking the category counted as one leaves only its single exhibitor.
	 */
	@Test
	public void aCategoryNarrowsTheList() throws Exception {
		server = ShowFixture.syncedShow();
		ScreenRendererActivity activity = ShowFixture.launch("aas://exhibitors");

		tap(activity, R.id.allCategoriesButton);
		Fragment categories = ShowFixture.activeFragment(activity);
		assertTrue(categories instanceof ExhibitorCategoryFragment);
		assertInOrder(ShowFixture.texts(categories.getView()), "Instruments (3)", "Publishing (1)");

		tapRow(activity, "Publishing (1)");
		String texts = ShowFixture.texts(ShowFixture.activeFragment(activity).getView());
		assertTrue(texts, texts.contains("Starlight Press"));
		assertFalse(texts, texts.contains("Deep Sky Instruments") || texts.contains("Orbital Optics") || texts.contains("The Comet Company"));
	}

	/**
	 * Locations are listed by name, and picking one keeps only the exhibitors assigned to it.
	 */
	@Test
	public void aLocationNarrowsTheList() throws Exception {
		server = ShowFixture.syncedShow();
		ScreenRendererActivity activity = ShowFixture.launch("aas://exhibitors");

		tap(activity, R.id.allLocationsButton);
		Fragment locations = ShowFixture.activeFragment(activity);
		assertTrue(locations instanceof ExhibitorLocationsFragment);
		assertInOrder(ShowFixture.texts(locations.getView()), "Exhibit Hall", "North Hall");

		tapRow(activity, "North Hall");
		String texts = ShowFixture.texts(ShowFixture.activeFragment(activity).getView());
		assertTrue(texts, texts.contains("The Comet Company"));
		assertFalse(texts, texts.contains("Deep Sky Instruments") || texts.contains("Orbital Optics") || texts.contains("Starlight Press"));
	}

	/**
	 * The detail is opened straight from its link with the exhibitor's id. The expected order is
	 * name, then each attribute label followed by its value, then booth number and description;
	 * the last assertion names an attribute and value the page must leave out.
	 */
	@Test
	public void theDetailShowsNameBoothDescriptionAndVisibleAttributes() throws Exception {
		server = ShowFixture.syncedShow();
		ScreenRendererActivity activity = ShowFixture.launch("aas://exhibitor?exhibitor=EX1");

		Fragment detail = ShowFixture.activeFragment(activity);
		assertTrue(detail instanceof ExhibitorDetailFragment);
		String texts = ShowFixture.texts(detail.getView());
		assertInOrder(texts, "Deep Sky Instruments", "Founded", "1998", "Products", "CCD cameras and spectrographs", "101", "Cameras and detectors for observatories.");
		assertFalse(texts, texts.contains("Sales Code") || texts.contains("DS-77"));
	}

	/**
	 * The toggle links flip flags that UserDatabase keeps per exhibitor id. Only the open
	 * exhibitor changes, and a second bookmark toggle clears the bookmark without touching the
	 * visited flag.
	 */
	@Test
	public void bookmarkAndVisitedTogglesAreStored() throws Exception {
		server = ShowFixture.syncedShow();
		ScreenRendererActivity activity = ShowFixture.launch("aas://exhibitor?exhibitor=EX2");
		Context ctx = ShowFixture.app();

		follow(activity, "aas://toggleBookmark");
		follow(activity, "aas://toggleVisit");
		assertTrue(UserDatabase.isExhibitorBookmarked(ctx, "EX2"));
		assertTrue(UserDatabase.isExhibitorVisited(ctx, "EX2"));
		assertFalse(UserDatabase.isExhibitorBookmarked(ctx, "EX1"));

		follow(activity, "aas://toggleBookmark");
		assertFalse(UserDatabase.isExhibitorBookmarked(ctx, "EX2"));
		assertTrue(UserDatabase.isExhibitorVisited(ctx, "EX2"));
	}

	/**
	 * Before the login the device is not an exhibitor device and the detail page offers a meeting
	 * request; both checks are repeated after the link to show the change.
	 */
	@Test
	public void staffLoginLinksTheDeviceToTheExhibitorAndOpensLeadCapture() throws Exception {
		server = ShowFixture.syncedShow();
		Context ctx = ShowFixture.app();
		assertFalse(SyncEngine.isExhibitorDevice(ctx));
		assertTrue(exhibitorPage("EX1").contains("Request Meeting"));
		ScreenRendererActivity activity = ShowFixture.launch("aas://exhibitorlogin");

		logIn(activity, "staff@deepsky.example", "booth101");
		assertEquals("Your account has been linked successfully", ShadowToast.getTextOfLatestToast());
		assertEquals("staff@deepsky.example", ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("linkedStaffEmail", null));

		// A successful login restarts the app through LaunchScreen with force_sync set, and that
		// intent is run by hand here.
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(LaunchScreen.class.getName(), restart.getComponent().getClassName());
		assertTrue(restart.getBooleanExtra("force_sync", false));
		LaunchScreen launch = Robolectric.buildActivity(LaunchScreen.class, restart).setup().get();
		Intent start = null;
		// The loop polls at most 100 times, each time advancing the main looper by 100 ms and
		// sleeping 50 ms of real time, about 5 s in all. The forced sync is given that long to
		// finish and make LaunchScreen start the renderer.
		for (int i = 0; i < 100 && start == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
			start = shadowOf(launch).getNextStartedActivity();
		}
		assertEquals(ScreenRendererActivity.class.getName(), start.getComponent().getClassName());
		assertTrue(SyncEngine.isExhibitorDevice(ctx));

		// The app knows the linked account: its login screen shows it, its exhibitor asks for no meeting.
		View login = ShowFixture.activeFragment(ShowFixture.launch("aas://exhibitorlogin")).getView();
		assertEquals("staff@deepsky.example", ((EditText) login.findViewById(R.id.username)).getText().toString());
		// A linked device is expected to show the schedule block on the login screen.
		assertEquals(View.VISIBLE, login.findViewById(R.id.scheduleBlock).getVisibility());
		assertFalse(exhibitorPage("EX1").contains("Request Meeting"));

		// Leads: a typed code and a scanned attendee code are each kept once.
		activity = ShowFixture.launch("aas://scanner?leadsCapture=1");
		// The button is searched from the window's decor view, so it is found wherever it sits in
		// the activity and not only inside the fragment's view.
		findText(activity.getWindow().getDecorView(), "Enter Code").performClick();
		ShowFixture.settle(activity);
		// The code-entry dialog's custom view is an EditText; the typed code is confirmed with the
		// positive button.
		AlertDialog entry = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(entry).getView()).setText("A1001");
		entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShowFixture.settle(activity);
		assertEquals("Lead captured.", ShadowToast.getTextOfLatestToast());
		CameraView camera = (CameraView) ShowFixture.activeFragment(activity).getView().findViewById(R.id.camera_view);
		// ScannerTest.qrCode builds a camera frame holding the given code, and showing it feeds
		// the scanner as a real frame would. The same code shown a second time must be refused, so
		// the leads table ends with two rows: one typed and one scanned.
		camera.showFrame(ScannerTest.qrCode("A1002"));
		ShowFixture.settle(activity);
		assertEquals("Lead captured.", ShadowToast.getTextOfLatestToast());
		camera.showFrame(ScannerTest.qrCode("A1002"));
		ShowFixture.settle(activity);
		assertEquals("This lead was already captured.", ShadowToast.getTextOfLatestToast());
		assertEquals(2, ShowFixture.count("SELECT COUNT(*) FROM leads"));
	}

	/**
	 * The server starts unsynced so that a handout can be added first. It is assigned to one
	 * exhibitor and points at a file the same server serves. The sync then brings it into the app
	 * before the detail opens.
	 */
	@Test
	public void anExhibitorsHandoutLinkOffersItsMenuAndDownloadStoresTheFile() throws Exception {
		server = ShowFixture.startServer();
		String url = server.getUrl() + "/aas/theme/handout.png";
		server.addRows("handouts", new JSONArray().put(new JSONObject().put("serverId", "HE1").put("assignedId", "EX1")
				.put("assignedType", "exhibitor").put("title", "Detector Catalogue").put("url", url).put("type", "pdf")));
		assertTrue(SyncEngine.syncNow(ShowFixture.app(), false));
		ScreenRendererActivity activity = ShowFixture.launch("aas://exhibitor?exhibitor=EX1");
		String page = page(activity);
		Matcher link = Pattern.compile("href=\"(aas://handout\\?type=exhibitor[^\"]*)\"").matcher(page);
		assertTrue(page, link.find());

		follow(activity, link.group(1).replace("&amp;", "&"));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Arrays.toString gives the menu items as one string, such as "[Download, Email, Take
		// Notes]".
		assertEquals("[Download, Email, Take Notes]", java.util.Arrays.toString(shadowOf(menu).getItems()));
		// Item 0 is Download; the loop below waits until one completed row exists in
		// userDownloads.
		shadowOf(menu).clickOnItem(0);
		ShowFixture.settleUntil(activity, () -> ShowFixture.count("SELECT COUNT(*) FROM userDownloads WHERE completed = 1") == 1);
		// The download row's id is the handout's serverId; its stored local file must be
		// non-empty.
		Cursor download = UserDatabase.getDatabase(ShowFixture.app()).rawQuery("SELECT localPath FROM userDownloads WHERE id = 'HE1'", null);
		assertTrue(download.moveToFirst());
		assertTrue(new File(download.getString(0)).length() > 0);
		download.close();

		// Take Notes opens the notes screen though the host can't draw the pages; leaving it stores them.
		follow(activity, link.group(1).replace("&amp;", "&"));
		// Item 2 is Take Notes. The notes screen still opens when the handout can't be shown, and
		// reports that with a toast.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		ShowFixture.settle(activity);
		assertTrue(ShowFixture.activeFragment(activity) instanceof PDFViewer);
		assertEquals("The handout could not be opened.", ShadowToast.getTextOfLatestToast());
		((EditText) ShowFixture.activeFragment(activity).getView().findViewById(R.id.pdf_notes)).setText("Ask about the CMOS line.");
		// Leaving the notes screen with back is what writes the typed notes to userHandoutNotes.
		activity.onBackPressed();
		ShowFixture.settle(activity);
		assertEquals(1, ShowFixture.count("SELECT COUNT(*) FROM userHandoutNotes WHERE handoutId = 'HE1' AND notes = 'Ask about the CMOS line.'"));
		follow(activity, link.group(1).replace("&amp;", "&"));
		// Once the handout has been downloaded and given notes, its menu offers Open and Edit
		// Notes in place of Download and Take Notes.
		assertEquals("[Open, Email, Edit Notes]", java.util.Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
	}

	/**
	 * A refused login shows the error in a dialog and stores no staff email. A full sync
	 * afterwards still leaves the device as a plain attendee device.
	 */
	@Test
	public void staffLoginWithAWrongPasswordSaysSo() throws Exception {
		server = ShowFixture.syncedShow();
		ScreenRendererActivity activity = ShowFixture.launch("aas://exhibitorlogin");

		logIn(activity, "staff@deepsky.example", "wrong");
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Invalid email address or password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(null, ShowFixture.app().getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("linkedStaffEmail", null));
		assertTrue(SyncEngine.syncNow(ShowFixture.app(), false));
		assertFalse(SyncEngine.isExhibitorDevice(ShowFixture.app()));
	}

	/**
	 * With empty parameters, handleExhibitorsFragmentAction picks the screen the Exhibitors link
	 * opens. Each database change below switches its choice. The full example data gives the
	 * launcher, and dropping the assignments at booth B401 gives the category screen. Hiding every
	 * top-level category then gives the plain list, and moving the assignments at B310 onto B401
	 * gives the locations screen.
	 */
	@Test
	public void theExhibitorsLinkOpensTheScreenTheCategoriesAndPlacesCallFor() throws Exception {
		server = ShowFixture.syncedShow();
		Context ctx = ShowFixture.app();
		HashMap<String, String> none = new HashMap<String, String>();

		assertTrue(ExhibitorCategoryFragment.handleExhibitorsFragmentAction(ctx, none) instanceof ExhibitorLauncherFragment);
		FMDatabase.getDatabase(ctx).delete("boothAssignments", "boothId = ?", new String[]{"B401"});
		assertTrue(ExhibitorCategoryFragment.handleExhibitorsFragmentAction(ctx, none) instanceof ExhibitorCategoryFragment);
		FMDatabase.getDatabase(ctx).execSQL("UPDATE categories SET hidden = 1 WHERE parentId IS NULL");
		assertTrue(ExhibitorCategoryFragment.handleExhibitorsFragmentAction(ctx, none) instanceof ExhibitorsListFragment);
		FMDatabase.getDatabase(ctx).execSQL("UPDATE boothAssignments SET boothId = ? WHERE boothId = ?", new Object[]{"B401", "B310"});
		assertTrue(ExhibitorCategoryFragment.handleExhibitorsFragmentAction(ctx, none) instanceof ExhibitorLocationsFragment);
	}

	/**
	 * A category link shows a Sub-Categories heading, each subcategory with its count, and then
	 * the category's own exhibitors. An exhibitor outside the category is absent.
	 */
	@Test
	public void aCategoryHoldsItsSubcategoriesAndTheirExhibitors() throws Exception {
		server = ShowFixture.syncedShow();
		ScreenRendererActivity activity = ShowFixture.launch("aas://exhibitors?category=C1");

		String texts = ShowFixture.texts(ShowFixture.activeFragment(activity).getView());
		assertInOrder(texts, "Sub-Categories", "Cameras (1)", "The Comet Company", "Deep Sky Instruments", "Orbital Optics");
		assertFalse(texts, texts.contains("Starlight Press"));
	}

	/**
	 * A hidden category and one with an item count of 0 are left off the category screen. The
	 * assertion also expects a subcategory name not to appear at the top level.
	 */
	@Test
	public void hiddenAndEmptyCategoriesAreNotOffered() throws Exception {
		server = ShowFixture.syncedShow();
		FMDatabase.getDatabase(ShowFixture.app()).execSQL("UPDATE categories SET hidden = 1 WHERE serverId = ?", new Object[]{"C2"});
		FMDatabase.getDatabase(ShowFixture.app()).execSQL("INSERT INTO categories (serverId, name, sortText, categoryType, itemCount) VALUES ('C9', 'Empty', 'Empty', 'exhibitor', 0)");
		ScreenRendererActivity activity = ShowFixture.launch("aas://exhibitors");
		tap(activity, R.id.allCategoriesButton);

		String texts = ShowFixture.texts(ShowFixture.activeFragment(activity).getView());
		assertTrue(texts, texts.contains("Instruments (3)"));
		assertFalse(texts, texts.contains("Publishing") || texts.contains("Empty") || texts.contains("Cameras"));
	}

	/**
	 * A booth 105 in place P1 is added for exhibitor EX4, and the show's booth-sort feature is
	 * turned on before syncing. numericTxt switches the list to booth order, grouped by hundreds:
	 * 105 falls under "100 - 199". Within a group, booth 101 comes before 105. An exhibitor with
	 * booths in two groups is listed under each.
	 */
	@Test
	public void byBoothTheListGoesByHundredsAndNamesAnExhibitorAtEachBooth() throws Exception {
		server = ShowFixture.startServer();
		server.addRows("booths", new JSONArray().put(new JSONObject().put("serverId", "B105").put("placeId", "P1").put("number", "105")));
		server.addRows("boothAssignments", new JSONArray().put(new JSONObject().put("serverId", "BA5").put("boothId", "B105")
				.put("assignedId", "EX4").put("assignedType", "exhibitor")));
		server.updateShowRecord("features", server.getShowRecord().getJSONObject("features").put("exhibitorsSortByBooth", true));
		assertTrue(SyncEngine.syncNow(ShowFixture.app(), false));
		ScreenRendererActivity activity = ShowFixture.launch("aas://exhibitors");
		tap(activity, R.id.allExhibitorsButton);

		tap(activity, R.id.numericTxt);
		assertInOrder(ShowFixture.texts(ShowFixture.activeFragment(activity).getView()),
				"100 - 199", "Deep Sky Instruments", "The Comet Company", "200 - 299", "Orbital Optics",
				"300 - 399", "Starlight Press", "400 - 499", "The Comet Company");
		// Filtering by place P1 now lists both exhibitors, because the new booth 105 belongs to
		// P1.
		String both = ShowFixture.texts(ShowFixture.launch("aas://exhibitors?location=P1").getWindow().getDecorView());
		assertTrue(both, both.contains("The Comet Company") && both.contains("Deep Sky Instruments"));
	}

	/** The page of the exhibitor's detail. */
	private static String exhibitorPage(String id) {
		// Each call launches a new activity, so the page reflects state changed since an earlier
		// call, such as the staff link.
		return page(ShowFixture.launch("aas://exhibitor?exhibitor=" + id));
	}

	/** The page the active screen gave its WebView. */
	private static String page(ScreenRendererActivity activity) {
		// Robolectric's WebView shadow records the last HTML given to loadDataWithBaseURL, and
		// that HTML is what is returned.
		return shadowOf(findWebView(ShowFixture.activeFragment(activity).getView())).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * Looks the id up in the active fragment's view, then settles so that the next activeFragment
	 * call sees the screen the click opened.
	 */
	private static void tap(ScreenRendererActivity activity, int id) {
		ShowFixture.activeFragment(activity).getView().findViewById(id).performClick();
		ShowFixture.settle(activity);
	}

	/**
	 * Only laid-out child rows are scanned. A child index becomes an adapter position by adding
	 * the first visible position, so child 1 with first visible 0 is position 1. The test fails if
	 * no row contains the text.
	 */
	private static void tapRow(ScreenRendererActivity activity, String text) {
		ListView list = (ListView) ShowFixture.activeFragment(activity).getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (ShowFixture.texts(row).contains(text)) {
				int position = list.getFirstVisiblePosition() + i;
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
				ShowFixture.settle(activity);
				return;
			}
		}
		fail("no row " + text);
	}

	/** Follows a link of the detail's page as a tap in it would. */
	private static void follow(ScreenRendererActivity activity, String url) {
		WebView page = findWebView(ShowFixture.activeFragment(activity).getView());
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url));
		ShowFixture.settle(activity);
	}

	/**
	 * Depth-first search in child order that returns the first WebView found, or null when the
	 * tree has none.
	 */
	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = findWebView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Fills the login fragment's two fields and clicks the view that shows "Done", then settles so
	 * the login's reply has been handled.
	 */
	private static void logIn(ScreenRendererActivity activity, String email, String password) {
		View screen = ShowFixture.activeFragment(activity).getView();
		((EditText) screen.findViewById(R.id.username)).setText(email);
		((EditText) screen.findViewById(R.id.password)).setText(password);
		findText(activity.getWindow().getDecorView(), "Done").performClick();
		ShowFixture.settle(activity);
	}

	/**
	 * Depth-first search for a TextView whose text equals the given one exactly. isShown requires
	 * the view and all its ancestors to be visible, so hidden views with the same text are
	 * skipped.
	 */
	private static View findText(View view, String text) {
		if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Each part is searched from one past where the previous part began, with at starting at -1 so
	 * the first search starts at 0. With texts "A\nB\nA" and parts A, B: A is found at 0 and B at
	 * 2. A missing part gives -1, which is never greater than at, so the assertion fails.
	 */
	private static void assertInOrder(String texts, String... parts) {
		int at = -1;
		for (String part : parts) {
			int next = texts.indexOf(part, at + 1);
			assertTrue(part + " not after the one before it in:\n" + texts, next > at);
			at = next;
		}
	}
}
