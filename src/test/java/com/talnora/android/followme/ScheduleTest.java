/*
 * Exercises My Schedule on a 1500dp-tall screen: the day view's blocks for bookmarked show events
 * and personal items, adding, editing and deleting personal events through EditEventFragment,
 * overlap layout, conflict confirmation and the date-last-opened dialog. Personal items are
 * inserted straight into userScheduleItems with times in seconds built from MONDAY, HOUR and DAY,
 * while the UI is driven by tapping day buttons, action bar items and agenda rows and then
 * settling until the expected state appears. The local launch helper pins any schedule to the Mon
 * 15 button, so tests do not depend on the current date. Each test syncs its own show, and
 * teardown stops it only if it was started.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.talnora.android.followme.aas_meetings.R;
import com.talnora.showserver.ShowServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** My Schedule: the day's items, adding, editing and deleting personal events, the last-open date. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class ScheduleTest {
	/** Monday 15 March 2027, 00:00 in the show's time zone (America/Chicago). */
	private static final long MONDAY = 1805086800L;
	/**
	 * Times are in seconds, as the date column stores them: HOUR is 3600 and DAY is 86400.
	 */
	private static final long HOUR = 3600L;
	private static final long DAY = 24 * HOUR;

	private ShowServer server;

	@Before
	public void newBroadcasts() throws Exception {
		// Receivers are forgotten before each test as well as after, so a test starts with none
		// left by an earlier one.
		ShowFixture.forgetEarlierTestsReceivers();
	}

	@After
	public void stopServer() throws Exception {
		ShowFixture.finishBackgroundWork();
		ShowFixture.forgetEarlierTestsReceivers();
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Launches the app with the link. A schedule, once it has loaded, is turned to the show's first
	 * day (it opens on today's date within the show).
	 */
	private static ScreenRendererActivity launch(String uri) {
		final ScreenRendererActivity launched = ShowFixture.launch(uri);
		if (ShowFixture.activeFragment(launched) instanceof MyScheduleFragment) {
			// Waits until the view manager holds a current date before tapping the Monday button.
			ShowFixture.settleUntil(launched, () -> ((MyScheduleFragment) ShowFixture.activeFragment(launched)).viewManager.getCurrentDate() != null);
			tapDay(launched, "Mon 15");
		}
		return launched;
	}

	@Test
	public void theScheduleShowsTheDaysBookmarkedAndPersonalEventsInTimeOrder() throws Exception {
		server = ShowFixture.syncedShow();
		UserDatabase.toggleEventBookmark(ShowFixture.app(), "E2");
		UserDatabase.toggleEventBookmark(ShowFixture.app(), "E1");
		// One item on the first day at 10:00 for 30 minutes and one the next day at 19:00 for 90.
		addItem("Coffee with Ada", MONDAY + 10 * HOUR, 30);
		addItem("Dinner", MONDAY + DAY + 19 * HOUR, 90);

		final ScreenRendererActivity activity = launch("aas://myschedule");
		assertTrue(ShowFixture.activeFragment(activity) instanceof MyScheduleFragment);
		ShowFixture.settleUntil(activity, () -> !entries(activity).isEmpty());
		// The bookmark order does not matter: blocks run by start time, with the personal item
		// falling between the two show events.
		assertEquals("[Opening Keynote: The Next Decade of Surveys, Coffee with Ada, Exoplanet Atmospheres]", entries(activity).toString());

		tapDay(activity, "Tue 16");
		ShowFixture.settleUntil(activity, () -> entries(activity).contains("Dinner"));
		assertEquals("[Dinner]", entries(activity).toString());

		// A date set from elsewhere, hours before the day shown, turns back to its own day.
		tapDay(activity, "Wed 17");
		ShowFixture.settleUntil(activity, () -> entries(activity).isEmpty());
		// The seconds value is multiplied by 1000 because this call takes milliseconds.
		MyScheduleFragment.setMyScheduleDate(ShowFixture.app(), (MONDAY + DAY + 19 * HOUR) * 1000);
		ShowFixture.settleUntil(activity, () -> entries(activity).contains("Dinner"));
		assertEquals("[Dinner]", entries(activity).toString());
	}

	@Test
	public void aPersonalEventAddedWithTitleStartAndEndIsStoredAndShown() throws Exception {
		server = ShowFixture.syncedShow();
		final ScreenRendererActivity activity = launch("aas://myschedule");
		MyScheduleFragment schedule = (MyScheduleFragment) ShowFixture.activeFragment(activity);
		tapLastBarItem(activity, schedule);
		assertTrue(ShowFixture.activeFragment(activity) instanceof EditEventFragment);

		field(activity, R.id.name).setText("Lunch with Carl");
		field(activity, R.id.location).setText("Cafe");
		// Month is Calendar.MARCH (zero-based); the picked start is 12:30 on the day after MONDAY.
		pickStart(activity, 2027, Calendar.MARCH, 16, 12, 30);
		field(activity, R.id.eventLength).setText("45");
		tapBarText(activity, "Done");

		Cursor c = UserDatabase.getDatabase(ShowFixture.app()).rawQuery("SELECT name, location, date, duration FROM userScheduleItems", null);
		assertTrue(c.moveToFirst());
		assertEquals("Lunch with Carl", c.getString(0));
		assertEquals("Cafe", c.getString(1));
		// 12:30 the next day is MONDAY + 86400 + 43200 + 1800 seconds.
		assertEquals(MONDAY + DAY + 12 * HOUR + 30 * 60, c.getLong(2));
		// The duration is read as a number of minutes.
		assertEquals(45.0, c.getDouble(3), 0.001);
		c.close();
		assertTrue(ShowFixture.activeFragment(activity) instanceof MyScheduleFragment);
		ShowFixture.settleUntil(activity, () -> entries(activity).contains("Lunch with Carl"));
		assertEquals("[Lunch with Carl]", entries(activity).toString());
	}

	@Test
	public void savingWithNoTitleOrUnderFifteenMinutesIsRefused() throws Exception {
		server = ShowFixture.syncedShow();
		ScreenRendererActivity activity = launch("aas://myschedule");
		tapLastBarItem(activity, ShowFixture.activeFragment(activity));

		// Saving an empty form triggers the title check first.
		tapBarText(activity, "Done");
		assertEquals("Your event must have a title", ShadowToast.getTextOfLatestToast());

		field(activity, R.id.name).setText("Quick call");
		field(activity, R.id.eventLength).setText("14");
		tapBarText(activity, "Done");
		// 14 minutes is refused; the minimum is 15.
		assertEquals("Events must be at least 15 minutes long", ShadowToast.getTextOfLatestToast());

		assertTrue(ShowFixture.activeFragment(activity) instanceof EditEventFragment);
		// Neither refused save stored a row, and the form stays open.
		assertEquals(0, ShowFixture.count("SELECT count(*) FROM userScheduleItems"));
	}

	@Test
	public void aPersonalEventCanBeEditedAndDeleted() throws Exception {
		server = ShowFixture.syncedShow();
		addItem("Coffee with Ada", MONDAY + 10 * HOUR, 30);
		final ScreenRendererActivity activity = launch("aas://agenda");
		ShowFixture.settleUntil(activity, () -> agendaTexts(activity).contains("Coffee with Ada"));

		tapAgendaRow(activity, "Coffee with Ada");
		assertTrue(ShowFixture.activeFragment(activity) instanceof EditEventFragment);
		ShowFixture.settleUntil(activity, () -> field(activity, R.id.name).getText().toString().equals("Coffee with Ada"));
		// Opened from the agenda, the form is read-only until Edit is tapped.
		assertFalse(field(activity, R.id.name).isFocusable());
		tapBarText(activity, "Edit");
		field(activity, R.id.name).setText("Coffee with Ada and Carl");
		field(activity, R.id.eventLength).setText("60");
		tapBarText(activity, "Done");
		assertEquals(1, ShowFixture.count("SELECT count(*) FROM userScheduleItems WHERE name = 'Coffee with Ada and Carl' AND duration = 60"));
		ShowFixture.settleUntil(activity, () -> agendaTexts(activity).contains("Coffee with Ada and Carl"));

		tapAgendaRow(activity, "Coffee with Ada and Carl");
		ShowFixture.activeFragment(activity).getView().findViewById(R.id.delete_btn).performClick();
		ShowFixture.settle(activity);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to delete this item?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShowFixture.settleUntil(activity, () -> ShowFixture.activeFragment(activity) instanceof MyScheduleFragment
				&& agendaTexts(activity).contains("Nothing is scheduled"));
		// Deleting keeps the row, flagged isDeleted = 1 with synced = 0, rather than removing it.
		assertEquals(1, ShowFixture.count("SELECT count(*) FROM userScheduleItems WHERE isDeleted = 1 AND synced = 0"));
		assertFalse(agendaTexts(activity).contains("Coffee"));
	}

	@Test
	public void theLastOpenOverrideStoresThePickedDate() throws Exception {
		server = ShowFixture.syncedShow();
		ScreenRendererActivity activity = launch(null);
		LastOpenOverrideDialog dialog = new LastOpenOverrideDialog();
		dialog.show(activity.getFragmentManager(), "lastOpen");
		ShowFixture.settle(activity);
		View view = dialog.getView();
		assertEquals("Date Last Opened", ((TextView) view.findViewById(R.id.title)).getText().toString());
		assertEquals("Force show after 14 days", ((TextView) view.findViewById(R.id.caption)).getText().toString());

		((DatePicker) view.findViewById(R.id.date_picker)).updateDate(2026, Calendar.NOVEMBER, 2);
		view.findViewById(R.id.set).performClick();
		ShowFixture.settle(activity);

		// The pick is stored in the forcedShowData preferences as lastOpenedTime in milliseconds,
		// and is checked through Calendar fields in the default time zone.
		long stored = ShellUtils.getShellSharedPreferences(ShowFixture.app(), "forcedShowData", Context.MODE_PRIVATE).getLong("lastOpenedTime", 0);
		Calendar picked = Calendar.getInstance();
		picked.setTimeInMillis(stored);
		assertEquals(2026, picked.get(Calendar.YEAR));
		assertEquals(Calendar.NOVEMBER, picked.get(Calendar.MONTH));
		assertEquals(2, picked.get(Calendar.DAY_OF_MONTH));
		// Tapping Set also dismisses the dialog.
		assertFalse(dialog.isAdded());
	}

	@Test
	public void itemsRunByStartLongerFirstAndOverlappingOnesShareTheWidth() throws Exception {
		server = ShowFixture.syncedShow();
		UserDatabase.toggleEventBookmark(ShowFixture.app(), "E2");
		addItem("Short", MONDAY + 11 * HOUR, 30);
		addItem("Walk", MONDAY + 11 * HOUR + 30 * 60, 30);
		addItem("Evening", MONDAY + 18 * HOUR, 60);
		addItem("Deleted", MONDAY + 18 * HOUR, 60);
		// The row flagged as deleted must not be drawn, which is why four entries are awaited
		// rather than five.
		UserDatabase.getDatabase(ShowFixture.app()).execSQL("UPDATE userScheduleItems SET isDeleted = 1 WHERE name = 'Deleted'");

		final ScreenRendererActivity activity = launch("aas://myschedule");
		ShowFixture.settleUntil(activity, () -> entries(activity).size() == 4);
		// E2 runs 11:00 to 12:30: it and Short start together (the longer first); Walk starts as
		// Short ends and takes its column, so the three share two columns; Evening overlaps nothing.
		assertEquals("[Exoplanet Atmospheres 0/2, Short 1/2, Walk 1/2, Evening 0/1]", layout(activity).toString());
	}

	@Test
	public void aTimeOverlappingTheScheduleIsSavedOnlyWhenConfirmed() throws Exception {
		server = ShowFixture.syncedShow();
		UserDatabase.toggleEventBookmark(ShowFixture.app(), "E2");
		final ScreenRendererActivity activity = launch("aas://myschedule");
		tapLastBarItem(activity, ShowFixture.activeFragment(activity));
		// A new event starts at 12:00 on the day shown, while E2 runs until 12:30.
		field(activity, R.id.name).setText("Lunch");

		tapBarText(activity, "Done");
		AlertDialog conflict = ShadowAlertDialog.getLatestAlertDialog();
		String message = ((TextView) conflict.findViewById(android.R.id.message)).getText().toString();
		assertTrue(message, message.contains("Exoplanet Atmospheres"));
		// The negative button cancels the save, so no row is stored.
		conflict.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShowFixture.settle(activity);
		assertEquals(0, ShowFixture.count("SELECT count(*) FROM userScheduleItems WHERE name = 'Lunch'"));

		tapBarText(activity, "Done");
		// Saving again and confirming with the positive button stores the event despite the
		// overlap.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShowFixture.settleUntil(activity, () -> entries(activity).contains("Lunch"));
		assertEquals(1, ShowFixture.count("SELECT count(*) FROM userScheduleItems WHERE name = 'Lunch'"));
		assertEquals("[Exoplanet Atmospheres, Lunch]", entries(activity).toString());
	}

	/**
	 * Writes a personal item straight to the database, bypassing the form: date in seconds,
	 * duration as the float's text, so 30 becomes "30.0".
	 */
	private static void addItem(String name, long date, float minutes) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("date", date);
		values.put("duration", Float.toString(minutes));
		UserDatabase.getDatabase(ShowFixture.app()).insert("userScheduleItems", null, values);
	}

	private static ScheduleView scheduleView(ScreenRendererActivity activity) {
		return (ScheduleView) ShowFixture.activeFragment(activity).getView().findViewById(R.id.schedule);
	}

	/** The titles of the blocks of the day view, in the order drawn. */
	private static List<String> entries(ScreenRendererActivity activity) {
		List<String> titles = new ArrayList<String>();
		// Off the schedule screen the list is empty, so settleUntil conditions can be polled while
		// navigation is still under way.
		if (ShowFixture.activeFragment(activity) instanceof MyScheduleFragment) {
			for (ScheduleEntry entry : scheduleView(activity).getEntries()) {
				titles.add(entry.title);
			}
		}
		return titles;
	}

	private static List<String> layout(ScreenRendererActivity activity) {
		List<String> out = new ArrayList<String>();
		for (ScheduleEntry entry : scheduleView(activity).getEntries()) {
			out.add(entry.title + " " + entry.column + "/" + entry.columnCount);
		}
		return out;
	}

	private static String agendaTexts(ScreenRendererActivity activity) {
		Fragment screen = ShowFixture.activeFragment(activity);
		// Returns an empty string while another screen is active, for the same polling reason.
		if (!(screen instanceof MyScheduleFragment)) {
			return "";
		}
		return ShowFixture.texts(screen.getView().findViewById(R.id.agendaView));
	}

	private static void tapAgendaRow(ScreenRendererActivity activity, String title) {
		ListView list = (ListView) ShowFixture.activeFragment(activity).getView().findViewById(R.id.agendaView);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Matches the title followed by a newline, so a title that only begins with it does
			// not match; only laid-out rows are searched.
			if (ShowFixture.texts(list.getChildAt(i)).contains(title + "\n")) {
				int position = list.getFirstVisiblePosition() + i;
				list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
				ShowFixture.settle(activity);
				return;
			}
		}
		throw new AssertionError(title + " is not in the agenda");
	}

	private static void tapDay(ScreenRendererActivity activity, String caption) {
		ViewGroup days = (ViewGroup) ShowFixture.activeFragment(activity).getView().findViewById(R.id.day_button_container);
		for (int i = 0; i < days.getChildCount(); i++) {
			// The caption must equal the button text exactly, for example "Mon 15".
			if (caption.equals(((TextView) days.getChildAt(i)).getText().toString())) {
				days.getChildAt(i).performClick();
				ShowFixture.settle(activity);
				return;
			}
		}
		throw new AssertionError("no day button " + caption);
	}

	/** The add button is the last of My Schedule's action bar items; the form it opens fills in the background. */
	private static void tapLastBarItem(final ScreenRendererActivity activity, Fragment screen) {
		List<View> items = ((TimedFragment) screen).actionbarMenuItems;
		items.get(items.size() - 1).performClick();
		// Waits until the edit screen is active and its length field has been filled in.
		ShowFixture.settleUntil(activity, () -> ShowFixture.activeFragment(activity) instanceof EditEventFragment
				&& field(activity, R.id.eventLength).length() > 0);
	}

	private static void tapBarText(ScreenRendererActivity activity, String text) {
		View bar = activity.findViewById(R.id.action_bar_default_module);
		// Searches the whole action bar, because its items are nested views rather than direct
		// children.
		View item = find(bar, text);
		if (item == null) {
			throw new AssertionError("no " + text + " in the action bar: " + ShowFixture.texts(bar));
		}
		item.performClick();
		ShowFixture.settle(activity);
	}

	private static View find(View view, String text) {
		// Depth-first; the view must be a shown TextView with exactly this text, and the first one
		// in child order wins.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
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

	private static EditText field(ScreenRendererActivity activity, int id) {
		return (EditText) ShowFixture.activeFragment(activity).getView().findViewById(id);
	}

	/** Touches the start field and turns the date and time pickers it opens, then closes them. */
	private static void pickStart(ScreenRendererActivity activity, int year, int month, int day, int hour, int minute) {
		View form = ShowFixture.activeFragment(activity).getView();
		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at (10, 10) on the start field opens the date and time panel.
		form.findViewById(R.id.fromDate).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		ShowFixture.settle(activity);
		assertTrue(form.findViewById(R.id.date_select).isShown());
		((DatePicker) form.findViewById(R.id.date_picker)).updateDate(year, month, day);
		TimePicker time = (TimePicker) form.findViewById(R.id.time_picker);
		// TimePicker.setHour and setMinute need API level 23 or later.
		time.setHour(hour);
		time.setMinute(minute);
		// Closing the panel writes the picked date and time back into the form.
		form.findViewById(R.id.close_date_time_button).performClick();
		ShowFixture.settle(activity);
	}
}
