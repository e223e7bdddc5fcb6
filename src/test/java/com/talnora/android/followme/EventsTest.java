/*
 * Tests the events features under Robolectric: the events list with its day buttons and search,
 * event detail, bookmarking, the calendar grid, track filters, and browsing by track. Each test
 * syncs the example show or seeds extra rows on the ShowServer, launches ScreenRendererActivity
 * and moves through the app by clicking views. It calls settleUntil to wait for asynchronous loads
 * before reading anything. The private helpers turn views into string lists, such as list rows,
 * day buttons, calendar labels, filter rows and menu rows, so expectations compare as a list's
 * toString. The tap helpers find a view by its text, click it and settle. star identifies a row's
 * bookmark image by matching its bitmap against what the image loader has cached for the two theme
 * image names.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.talnora.android.followme.EventGrid.EventGridView;
import com.talnora.android.followme.aas_meetings.R;
import com.talnora.showserver.ShowServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The tall h1500dp screen lets the ListView attach child views for more rows, and star only looks
 * at attached children.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class EventsTest {
	/**
	 * Theme variable names of the two bookmark images; star returns one of these or null.
	 */
	private static final String PLAIN_STAR = "img-list-item-star";
	private static final String SELECTED_STAR = "img-list-item-selected-star";
	/**
	 * Set by each test and stopped in stopServer after background work is finished.
	 */
	private ShowServer server;

	@After
	public void stopServer() throws Exception {
		ShowFixture.finishBackgroundWork();
		ShowFixture.forgetEarlierTestsReceivers();
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void theEventsListShowsTheEventsByDayAndFiltersBySearch() throws Exception {
		server = ShowFixture.syncedShow();
		final ScreenRendererActivity activity = ShowFixture.launch(null);
		ShowFixture.tapDashboardItem(activity, "Schedule");
		final Fragment list = ShowFixture.activeFragment(activity);
		assertTrue(list instanceof EventsListFragment);
		// Rows load asynchronously, so reading them earlier would give an empty list.
		ShowFixture.settleUntil(activity, () -> rows(list).size() > 0);

		assertEquals("[Mon 15, Tue 16, Wed 17]", dayButtons(list).toString());
		// rows flattens hour headers and event titles into one list, so each hour is followed by
		// the events that start in it.
		assertEquals("[9:00 am, Opening Keynote: The Next Decade of Surveys, 11:00 am, Exoplanet Atmospheres]", rows(list).toString());
		// Index 1 is the second day button, Tue 16.
		tapDay(activity, list, 1);
		assertEquals("[10:00 am, Variable Stars in the Time-Domain Era, 2:00 pm, Detector Calibration Hands-On]", rows(list).toString());

		// With text in the search box, matches come from every day and the day buttons are hidden,
		// as the next line checks.
		assertEquals("[Exoplanet Atmospheres]", search(activity, list, "spectra").toString());
		assertEquals(View.GONE, list.getView().findViewById(R.id.day_button_container).getVisibility());
		// An event without a colour of its own is drawn on the list's background.
		ListView view = (ListView) list.getView().findViewById(android.R.id.list);
		// The expected colour comes from the synced metrics of the default list, under row and
		// then background-color.
		int background = Color.parseColor(SyncEngine.getListMetrics(ShowFixture.app(), "default").optJSONObject("row").optString("background-color"));
		assertEquals(background, ((ColorDrawable) view.getAdapter().getView(0, null, view).getBackground()).getColor());

		// A star toggled on the list reloads the dashboard beneath, which leaves the bar to the list.
		String title = barTitle(activity);
		// Clicks the star button on the first attached row, the same button id that star reads.
		view.getChildAt(0).findViewById(R.id.button).performClick();
		ShowFixture.settle(activity);
		assertEquals(title, barTitle(activity));
		// After back, the dashboard owns the bar again, so its title is the show name from
		// SyncEngine.
		activity.onBackPressed();
		ShowFixture.settle(activity);
		assertEquals(SyncEngine.getShowName(ShowFixture.app()), barTitle(activity));
		assertTrue(ShowFixture.screenTexts(activity).contains("Schedule"));

		// The list's survey icon is fetched again once its stored copy is older than a week.
		String surveyIcon = SyncEngine.getThemeResourceUrl(ShowFixture.app(), "survey_adornment_icon");
		// The icon must first have a local cached file, whose path comes from the local URL.
		ShowFixture.settleUntil(activity, () -> ImageCaching.localURLForURL(ShowFixture.app(), surveyIcon, true) != null);
		File survey = new File(ImageCaching.localURLForURL(ShowFixture.app(), surveyIcon, true).getPath());
		// Backdating by 2 * MAX_AGE puts the file past the age limit, so reopening the list must
		// fetch it again. The later checks see this as a modification time within MAX_AGE of now.
		survey.setLastModified(System.currentTimeMillis() - 2 * ImageCaching.MAX_AGE);
		ShowFixture.tapDashboardItem(activity, "Schedule");
		ShowFixture.settleUntil(activity, () -> System.currentTimeMillis() - survey.lastModified() < ImageCaching.MAX_AGE);
		assertTrue(System.currentTimeMillis() - survey.lastModified() < ImageCaching.MAX_AGE);
	}

	/**
	 * Reads the title text from the flexible action bar's module named Default.
	 */
	private static String barTitle(ScreenRendererActivity activity) {
		return ((TextView) activity.getFlexibleActionBar().getModule("Default").getModuleView().findViewById(R.id.action_bar_title)).getText().toString();
	}

	@Test
	public void anEventOpensItsDetail() throws Exception {
		server = ShowFixture.syncedShow();
		final ScreenRendererActivity activity = ShowFixture.launch("aas://events");
		final Fragment list = ShowFixture.activeFragment(activity);
		ShowFixture.settleUntil(activity, () -> rows(list).size() > 0);

		tapRow(activity, list, "Exoplanet Atmospheres");
		final Fragment detail = ShowFixture.activeFragment(activity);
		assertTrue(detail instanceof EventDetailFragment);
		// The description loads after the fragment appears, so the test waits for it before
		// reading all texts.
		ShowFixture.settleUntil(activity, () -> ShowFixture.texts(detail.getView()).contains("Transmission spectra"));
		String texts = ShowFixture.texts(detail.getView());
		assertTrue(texts, texts.contains("Exoplanet Atmospheres") && texts.contains("Transmission spectra of warm Neptunes.")
				&& texts.contains("Room 101") && texts.contains("Jonas Lindqvist") && texts.contains("Planetary Science"));

		// A mail link goes to the system; the directions button opens the locate screen routed from here.
		ShowFixture.tapLink(activity, detail, "mailto:program@aas.example");
		// The mail link leaves the app, and Robolectric records it as the next started activity
		// rather than a fragment change.
		assertEquals("mailto:program@aas.example", shadowOf(activity).getNextStartedActivity().getDataString());
		ShowFixture.tapLink(activity, detail, "aas://exhibitorSearch?destinationRoom=Room%20101");
		Fragment locate = ShowFixture.activeFragment(activity);
		assertTrue(locate instanceof LocateFragment);
		// The locate screen's arguments carry the flag saying it was opened from a session detail.
		assertTrue(locate.getArguments().getBoolean("routingFromSessionDetail"));
	}

	@Test
	public void bookmarkingFromTheDetailAddsTheEventToTheScheduleAndStarsItInTheList() throws Exception {
		server = ShowFixture.syncedShow();
		final ScreenRendererActivity activity = ShowFixture.launch("aas://events");
		final Fragment list = ShowFixture.activeFragment(activity);
		ShowFixture.settleUntil(activity, () -> rows(list).size() > 0);
		// star gives null until the image loader has a cached bitmap matching the row's image, so
		// the test waits for that first.
		ShowFixture.settleUntil(activity, () -> star(list, "Exoplanet Atmospheres") != null);
		assertEquals(PLAIN_STAR, star(list, "Exoplanet Atmospheres"));

		tapRow(activity, list, "Exoplanet Atmospheres");
		final Fragment detail = ShowFixture.activeFragment(activity);
		ShowFixture.settleUntil(activity, () -> ShowFixture.texts(detail.getView()).contains("Transmission spectra"));
		// The toggleBookmark link is expected to write the bookmark, which is checked straight in
		// the user database below.
		ShowFixture.tapLink(activity, detail, "aas://toggleBookmark");

		Cursor c = UserDatabase.getDatabase(ShowFixture.app()).rawQuery(
				"SELECT name FROM userScheduleItems WHERE scheduleServerId = ? AND isDeleted <> 1", new String[] { "E2" });
		assertTrue(c.moveToFirst());
		assertEquals("Exoplanet Atmospheres", c.getString(0));
		c.close();

		activity.onBackPressed();
		// Waits both for the list to be on top again and for its row to redraw with the selected
		// star.
		ShowFixture.settleUntil(activity, () -> ShowFixture.activeFragment(activity) == list
				&& SELECTED_STAR.equals(star(list, "Exoplanet Atmospheres")));
		assertEquals(SELECTED_STAR, star(list, "Exoplanet Atmospheres"));
		// The event that was not bookmarked keeps the plain star, so the change applies to one row
		// only.
		assertEquals(PLAIN_STAR, star(list, "Opening Keynote: The Next Decade of Surveys"));
	}

	@Test
	public void theCalendarGridLaysOutTheDaysEventsByTrack() throws Exception {
		server = ShowFixture.syncedShow();
		final ScreenRendererActivity activity = ShowFixture.launch(null);
		ShowFixture.tapDashboardItem(activity, "Calendar");
		final Fragment calendar = ShowFixture.activeFragment(activity);
		assertTrue(calendar instanceof EventCalendarFragment);
		// grid returns null until the EventGridView has been added to the inner scroll view.
		ShowFixture.settleUntil(activity, () -> grid(calendar) != null);

		// The show's calendar screen runs time across, an hour before the first event to an hour after the last.
		ViewGroup hours = (ViewGroup) calendar.getView().findViewById(R.id.columnLabelLayout);
		// Columns are half-hour steps: a first event at 9:00 gives 8:00 AM, and a last one ending
		// at 12:30 gives 1:30 PM as the final column.
		assertEquals("[8:00 AM, 8:30 AM, 9:00 AM, 9:30 AM, 10:00 AM, 10:30 AM, 11:00 AM, 11:30 AM, 12:00 PM, 12:30 PM, 1:00 PM, 1:30 PM]",
				labels(hours).toString());
		ViewGroup groups = (ViewGroup) calendar.getView().findViewById(R.id.rowLabelLayout);
		// Row labels are the day's tracks, and events without a track are gathered under No Track.
		assertEquals("[Planetary Science, No Track]", labels(groups).toString());

		// Exoplanet Atmospheres, 11:00 to 12:30, sits in the Planetary Science row, the keynote at 9:00 under No Track.
		tapGrid(activity, calendar, "Planetary Science", "11:30 AM");
		Fragment detail = ShowFixture.activeFragment(activity);
		assertTrue(detail instanceof EventDetailFragment);
		assertEquals("E2", ((EventDetailFragment) detail).getArguments().getString("id"));
		activity.onBackPressed();
		// After back, the test waits both for the calendar to be active and for its grid to be
		// rebuilt before tapping again.
		ShowFixture.settleUntil(activity, () -> ShowFixture.activeFragment(activity) == calendar && grid(calendar) != null);
		// Nothing sits in Planetary Science at 9:30, so this tap leaves the calendar active.
		tapGrid(activity, calendar, "Planetary Science", "9:30 AM");
		assertTrue(ShowFixture.activeFragment(activity) == calendar);
		tapGrid(activity, calendar, "No Track", "9:30 AM");
		// The keynote still runs at 9:30 in the No Track row and opens as E1.
		assertEquals("E1", ShowFixture.activeFragment(activity).getArguments().getString("id"));
	}

	@Test
	public void choosingATrackInTheFilterNarrowsTheList() throws Exception {
		server = ShowFixture.syncedShow();
		final ScreenRendererActivity activity = ShowFixture.launch("aas://events");
		final Fragment list = ShowFixture.activeFragment(activity);
		ShowFixture.settleUntil(activity, () -> rows(list).size() > 0);
		// The filter controls become visible only once filter data is ready, and the caption is
		// read after that.
		ShowFixture.settleUntil(activity, () -> list.getView().findViewById(R.id.filter_controls).getVisibility() == View.VISIBLE);
		assertEquals("Tap To Filter Events", filterCaption(list));

		// The quick bar is shown on the list, hidden on the filter screen, and back again after
		// Apply.
		assertTrue(quickBarShown(activity));
		list.getView().findViewById(R.id.filter_button).performClick();
		ShowFixture.settle(activity);
		final Fragment filters = ShowFixture.activeFragment(activity);
		assertTrue(filters instanceof EventFilterSelectionFragment);
		assertFalse(quickBarShown(activity));
		ShowFixture.settleUntil(activity, () -> filterRows(filters).size() > 0);
		// Each track row shows its number of events in brackets.
		assertEquals("[Instrumentation (1), Planetary Science (2), Stellar Astrophysics (2)]", filterRows(filters).toString());
		// Position 1 is Planetary Science (2).
		tapFilterRow(activity, filters, 1);
		tapActionBarText(activity, "Apply");

		ShowFixture.settleUntil(activity, () -> ShowFixture.activeFragment(activity) == list && filterCaption(list).startsWith("1 Active"));
		// The word follows the number of events shown.
		assertEquals("1 Active Filters: Displaying 2/5 Events", filterCaption(list));
		assertEquals("[Mon 15, Wed 17]", dayButtons(list).toString());
		assertEquals("[11:00 am, Exoplanet Atmospheres]", rows(list).toString());
		assertTrue("the list's quick bar is back", quickBarShown(activity));
	}

	/** Whether the quick bar's buttons (the example show's) are shown. */
	private static boolean quickBarShown(ScreenRendererActivity activity) {
		// The quick bar counts as shown when its My Schedule label appears on a line of its own
		// anywhere in the window.
		return ShowFixture.texts(activity.getWindow().getDecorView()).contains("My Schedule\n");
	}

	@Test
	public void tracksLeadThroughTheirTypesToTheEventsInThem() throws Exception {
		server = ShowFixture.startServer();
		// Adds two tracks of type Format beside the show's tracks, linked to E2 and E5 by the
		// eventTracks rows.
		server.addRows("tracks", new JSONArray()
				.put(new JSONObject().put("serverId", "F1").put("title", "Talk").put("sortText", "Talk").put("trackType", "Format"))
				.put(new JSONObject().put("serverId", "F2").put("title", "Hands-on").put("sortText", "Hands-on").put("trackType", "Format")));
		server.addRows("eventTracks", new JSONArray()
				.put(new JSONObject().put("eventId", "E2").put("trackId", "F1"))
				.put(new JSONObject().put("eventId", "E5").put("trackId", "F2")));
		assertTrue(SyncEngine.syncNow(ShowFixture.app(), false));
		final ScreenRendererActivity activity = ShowFixture.launch(null);
		ShowFixture.tapDashboardItem(activity, "Tracks");

		Fragment tracks = ShowFixture.activeFragment(activity);
		assertTrue(tracks instanceof TracksListFragment);
		// The Tracks menu is sorted by title and mixes tracks of both types.
		assertEquals("[Hands-on, Instrumentation, Planetary Science, Stellar Astrophysics, Talk]", menuRows(activity, tracks).toString());
		tapRow(activity, tracks, "Planetary Science");

		Fragment browse = ShowFixture.activeFragment(activity);
		assertTrue(browse instanceof TracksFilterFragment);
		// Planetary Science offers browsing by day and by the other track type, Format.
		assertEquals("[Browse by Day, Browse by Format]", menuRows(activity, browse).toString());
		tapRow(activity, browse, "Browse by Format");

		Fragment formats = ShowFixture.activeFragment(activity);
		assertTrue(formats instanceof TracksListFragment);
		// Only Format tracks that have events within Planetary Science are offered, E2 in Talk and
		// E5 in Hands-on.
		assertEquals("[Hands-on, Talk]", menuRows(activity, formats).toString());
		tapRow(activity, formats, "Hands-on");

		final Fragment list = ShowFixture.activeFragment(activity);
		assertTrue(list instanceof EventsListFragment);
		ShowFixture.settleUntil(activity, () -> rows(list).size() > 0);
		// dateCaptions reads whichever day picker is visible, so the single matching day is
		// checked either way.
		assertEquals("[Wednesday, March 17]", dateCaptions(list).toString());
		// Following the path narrows the list to events in both Planetary Science and Hands-on,
		// which leaves only E5.
		assertEquals("[1:00 pm, Poster Session]", rows(list).toString());
	}

	@Test
	public void theSearchWordsCombineWithOrNotAndQuotes() throws Exception {
		server = ShowFixture.syncedShow();
		final ScreenRendererActivity activity = ShowFixture.launch("aas://events");
		final Fragment list = ShowFixture.activeFragment(activity);
		ShowFixture.settleUntil(activity, () -> rows(list).size() > 0);

		// Words must all match, in the title, the description or the location.
		assertEquals("[Variable Stars in the Time-Domain Era]", search(activity, list, "room 102").toString());
		// OR joins alternatives, so each title matches one of the two words.
		assertEquals("[Exoplanet Atmospheres, Detector Calibration Hands-On]", search(activity, list, "atmospheres OR calibration").toString());
		// A leading minus excludes a word, the same as NOT in the next line.
		assertEquals("[Opening Keynote: The Next Decade of Surveys]", search(activity, list, "hall -exhibit").toString());
		assertEquals("[Opening Keynote: The Next Decade of Surveys]", search(activity, list, "hall NOT exhibit").toString());
		// A quoted phrase must match its words in order, so the reversed phrase finds nothing.
		assertEquals("[Exoplanet Atmospheres]", search(activity, list, "\"warm neptunes\"").toString());
		assertEquals("[]", search(activity, list, "\"neptunes warm\"").toString());
		// A quote in a word is searched for like any other character.
		assertEquals("[]", search(activity, list, "keynote's").toString());
	}

	@Test
	public void eventsAreGroupedByTheShowsDayAndTheirStartHour() throws Exception {
		server = ShowFixture.startServer();
		server.addRows("events", new JSONArray()
				// 9:30 and 23:30 on March 15 in Chicago; the second is already March 16 in UTC.
				.put(new JSONObject().put("serverId", "E6").put("title", "Coffee").put("date", 1805121000).put("duration", 30))
				.put(new JSONObject().put("serverId", "E7").put("title", "Night Observing").put("date", 1805171400).put("duration", 60))
				// Neither a sub-session nor an unlisted event is listed.
				.put(new JSONObject().put("serverId", "E8").put("title", "Keynote Q&A").put("parentId", "E1").put("date", 1805121000).put("duration", 15))
				.put(new JSONObject().put("serverId", "E9").put("title", "Staff Meeting").put("unlisted", 1).put("date", 1805392800).put("duration", 60)));
		assertTrue(SyncEngine.syncNow(ShowFixture.app(), false));
		final ScreenRendererActivity activity = ShowFixture.launch("aas://events");
		final Fragment list = ShowFixture.activeFragment(activity);
		ShowFixture.settleUntil(activity, () -> rows(list).size() > 0);

		// E7 stays on Mon 15 because days follow the show's time zone, so no extra day button
		// appears.
		assertEquals("[Mon 15, Tue 16, Wed 17]", dayButtons(list).toString());
		// Coffee at 9:30 comes under the 9:00 am header because rows are grouped by start hour,
		// and E8 and E9 are absent.
		assertEquals("[9:00 am, Opening Keynote: The Next Decade of Surveys, Coffee, 11:00 am, Exoplanet Atmospheres, 11:00 pm, Night Observing]",
				rows(list).toString());
	}

	@Test
	public void trackFiltersMatchAnyTrackOfATypeAndEveryTypeAndIncludeSubTracks() throws Exception {
		server = ShowFixture.startServer();
		// T4 is a sub-track of T1, and F1 is a track of type Format.
		server.addRows("tracks", new JSONArray()
				.put(new JSONObject().put("serverId", "T4").put("parentId", "T1").put("title", "Exoplanets").put("sortText", "Exoplanets"))
				.put(new JSONObject().put("serverId", "F1").put("title", "Talk").put("sortText", "Talk").put("trackType", "Format")));
		server.addRows("eventTracks", new JSONArray()
				.put(new JSONObject().put("eventId", "E1").put("trackId", "T4"))
				.put(new JSONObject().put("eventId", "E2").put("trackId", "F1"))
				.put(new JSONObject().put("eventId", "E3").put("trackId", "F1")));
		assertTrue(SyncEngine.syncNow(ShowFixture.app(), false));

		// A cache with no fixed filters, so only addFilter narrows it.
		EventFilterCache filters = EventFilterCache.getCache(ShowFixture.app(), null, null, null, null);
		filters.addFilter("track", "T1");
		// Track T1 matches its own events plus E1, which comes in through its sub-track T4.
		assertEquals("[E1, E2, E5]", filters.getMatchingEventIds(ShowFixture.app(), null, false).toString());
		filters.addFilter("track", "T3");
		// A second filter of the same type widens the match: T3 adds E4.
		assertEquals("[E1, E2, E4, E5]", filters.getMatchingEventIds(ShowFixture.app(), null, false).toString());
		filters.addFilter("Format", "F1");
		// A filter of another type narrows the match: of those events, only E2 is also in F1,
		// while E3 is in F1 but in neither track.
		assertEquals("[E2]", filters.getMatchingEventIds(ShowFixture.app(), null, false).toString());

		// A list opened on a track keeps to it whatever is chosen.
		HashMap<String, String> stellar = new HashMap<String, String>();
		stellar.put("T2", "T2");
		// The map passed fifth holds the list to track T2, and chosen filters combine with it.
		EventFilterCache inStellar = EventFilterCache.getCache(ShowFixture.app(), null, null, null, stellar);
		inStellar.addFilter("track", "T1");
		// Adding T1 leaves E5, the only event in both T1 and T2.
		assertEquals("[E5]", inStellar.getMatchingEventIds(ShowFixture.app(), null, false).toString());
	}

	/**
	 * Returns the calendar's EventGridView once it is the first child of the inner scroll view,
	 * else null, which callers treat as not ready.
	 */
	private static Object grid(Fragment calendar) {
		ViewGroup inner = (ViewGroup) calendar.getView().findViewById(R.id.innerScrollView);
		return inner.getChildCount() > 0 && inner.getChildAt(0) instanceof EventGridView ? inner.getChildAt(0) : null;
	}

	/** The texts of a label strip of the calendar, in order. */
	private static List<String> labels(ViewGroup strip) {
		List<String> labels = new ArrayList<String>();
		// Empty lines from the split are dropped.
		for (String text : ShowFixture.texts(strip).split("\n")) {
			if (text.length() > 0) labels.add(text);
		}
		return labels;
	}

	/** Taps the grid where the hour's column meets the group's row. */
	private static void tapGrid(ScreenRendererActivity activity, Fragment calendar, String group, String hour) {
		View column = labelView(calendar.getView().findViewById(R.id.columnLabelLayout), hour);
		// The label's parent spans the whole row, so its top and height give the row's band.
		View row = (View) labelView(calendar.getView().findViewById(R.id.rowLabelLayout), group).getParent();
		// The tap point is the centre of the hour column across and the centre of the group row
		// down, taken from the label strips' coordinates.
		float x = column.getLeft() + column.getWidth() / 2f;
		float y = row.getTop() + row.getHeight() / 2f;
		View grid = (View) grid(calendar);
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart, make a tap for the grid's touch
		// handling.
		grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShowFixture.settle(activity);
	}

	/**
	 * Depth-first search for the first TextView whose text equals text exactly; null if there is
	 * none.
	 */
	private static View labelView(View strip, String text) {
		if (strip instanceof TextView && text.equals(((TextView) strip).getText().toString())) {
			return strip;
		}
		if (strip instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) strip).getChildCount(); i++) {
				View found = labelView(((ViewGroup) strip).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The rows of the events list: hour headers and titles. */
	@SuppressWarnings("unchecked")
	private static List<String> rows(Fragment list) {
		ListView view = (ListView) list.getView().findViewById(android.R.id.list);
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = view.getAdapter();
		// Returns an empty list while the adapter is missing or the list is hidden, which
		// settleUntil callers read as not loaded yet.
		if (adapter == null || view.getVisibility() != View.VISIBLE) return rows;
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// Event rows are maps with a title entry, and hour headers are turned into strings
			// with String.valueOf.
			rows.add(item instanceof Map ? ((Map<String, String>) item).get("title") : String.valueOf(item));
		}
		return rows;
	}

	/** Types the text into the list's search box and returns the titles found. */
	private static List<String> search(ScreenRendererActivity activity, final Fragment list, String text) {
		final ListView view = (ListView) list.getView().findViewById(android.R.id.list);
		// The adapter from before typing is kept, so the wait ends only when the search has set a
		// new one.
		final ListAdapter before = view.getAdapter();
		((EditText) list.getView().findViewById(R.id.searchText)).setText(text);
		ShowFixture.settleUntil(activity, () -> view.getAdapter() != before && view.getAdapter() != null);
		return rows(list);
	}

	/** The first text of each row of a menu list (tracks, track types), once it is filled in. */
	private static List<String> menuRows(ScreenRendererActivity activity, Fragment screen) {
		final ListView view = (ListView) screen.getView().findViewById(android.R.id.list);
		// The menu fills in asynchronously, so the test waits for its adapter before reading rows.
		ShowFixture.settleUntil(activity, () -> view.getAdapter() != null);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			// Each row is built fresh from the adapter with no convertView, so rows outside the
			// screen are read too.
			rows.add(((TextView) view.getAdapter().getView(i, null, view).findViewById(R.id.list_complex_title)).getText().toString());
		}
		return rows;
	}

	private static List<String> dayButtons(Fragment list) {
		ViewGroup days = (ViewGroup) list.getView().findViewById(R.id.day_button_container);
		List<String> captions = new ArrayList<String>();
		for (int i = 0; i < days.getChildCount(); i++) {
			captions.add(((TextView) days.getChildAt(i)).getText().toString());
		}
		return captions;
	}

	/** The day picker as shown: the day buttons, or the one date of the arrow picker. */
	private static List<String> dateCaptions(Fragment list) {
		if (list.getView().findViewById(R.id.day_button_container).getVisibility() == View.VISIBLE) {
			return dayButtons(list);
		}
		List<String> captions = new ArrayList<String>();
		captions.add(((TextView) list.getView().findViewById(R.id.dateText)).getText().toString());
		return captions;
	}

	private static void tapDay(ScreenRendererActivity activity, final Fragment list, int index) {
		final ListView view = (ListView) list.getView().findViewById(android.R.id.list);
		((ViewGroup) list.getView().findViewById(R.id.day_button_container)).getChildAt(index).performClick();
		ShowFixture.settleUntil(activity, () -> view.getAdapter() != null);
	}

	private static String filterCaption(Fragment list) {
		return ((TextView) list.getView().findViewById(R.id.filter_button_text)).getText().toString();
	}

	private static List<String> filterRows(Fragment filters) {
		ListView view = (ListView) filters.getView().findViewById(R.id.primary_filter_pane).findViewById(R.id.filter_list);
		List<String> rows = new ArrayList<String>();
		// Returns an empty list until the filter list has an adapter, so settleUntil can poll it.
		if (view.getAdapter() == null) return rows;
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			rows.add(((TextView) view.getAdapter().getView(i, null, view).findViewById(R.id.list_complex_title)).getText().toString());
		}
		return rows;
	}

	private static void tapFilterRow(ScreenRendererActivity activity, Fragment filters, int position) {
		ListView view = (ListView) filters.getView().findViewById(R.id.primary_filter_pane).findViewById(R.id.filter_list);
		// Clicks with a freshly built row view for that position, passing the position as the id
		// as well.
		view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
		ShowFixture.settle(activity);
	}

	private static void tapActionBarText(ScreenRendererActivity activity, String text) {
		// Finds the button by its exact text anywhere in the window, which takes in the action
		// bar.
		View button = labelView(activity.getWindow().getDecorView(), text);
		button.performClick();
		ShowFixture.settle(activity);
	}

	/** The theme image (its variable) that the star of the shown row with that title shows, or null. */
	private static String star(Fragment list, String title) {
		ListView view = (ListView) list.getView().findViewById(android.R.id.list);
		// Only rows attached to the ListView are checked, so a row out of view gives null.
		for (int i = 0; i < view.getChildCount(); i++) {
			View row = view.getChildAt(i);
			TextView rowTitle = (TextView) row.findViewById(R.id.list_complex_title);
			if (rowTitle != null && title.equals(rowTitle.getText().toString())) {
				Drawable shown = ((ImageView) row.findViewById(R.id.button)).getDrawable();
				for (String image : new String[] { PLAIN_STAR, SELECTED_STAR }) {
					// Every bitmap held in memory for the theme image URL is collected, and the
					// row's drawable matches if its bitmap is among them.
					List<Bitmap> loaded = MemoryCacheUtils.findCachedBitmapsForImageUri(
							SyncEngine.getThemeResourceUrl(ShowFixture.app(), image), ImageLoader.getInstance().getMemoryCache());
					if (shown instanceof BitmapDrawable && loaded.contains(((BitmapDrawable) shown).getBitmap())) return image;
				}
			}
		}
		return null;
	}

	private static void tapRow(ScreenRendererActivity activity, Fragment screen, String title) {
		ListView view = (ListView) screen.getView().findViewById(android.R.id.list);
		// Builds each row through the adapter to read its title, clicks the first match with that
		// row's item id and settles. If no row has the title, the test fails.
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			View row = view.getAdapter().getView(i, null, view);
			TextView rowTitle = (TextView) row.findViewById(R.id.list_complex_title);
			if (rowTitle != null && title.equals(rowTitle.getText().toString())) {
				view.performItemClick(row, i, view.getAdapter().getItemId(i));
				ShowFixture.settle(activity);
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}
}
