/*
 * Builds one day of schedule entries on a background task and hands them to both the day view and
 * the agenda list. update starts a LoadDayTask stamped with the shared generation counter. The
 * task reads items through dataSource, turns each into a ScheduleEntry with its times, text and
 * color, then assigns overlap columns. On the main thread only the newest task's result is shown.
 * openAgenda and openSchedule switch which of the two views is visible and reload, and nothing
 * loads until setCurrentDate has given a date.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.ScheduleItem;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.aas_meetings.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Drives the two views of My Schedule for the day it is set to: the day view (ScheduleView in its
 * ScrollView) and the agenda list. Both show the day's bookmarked events, the user's own items and
 * meetings (or, with a friend's server id, that friend's items) in time order.
 */
public class ScheduleViewManager {
	/**
	 * dayEnd is dayStart plus this fixed length, so the window is always exactly 24 hours,
	 * whatever the local day's length.
	 */
	private static final long DAY_IN_MILLIS = 24L * 60 * 60 * 1000;

	/**
	 * Fallback colors by item type, used only when the item carries no color of its own.
	 */
	private static final int COLOR_EVENT = Color.parseColor("#1E6BB8");
	private static final int COLOR_CUSTOM = Color.parseColor("#2E7D32");
	private static final int COLOR_MEETING = Color.parseColor("#E65100");
	private static final int COLOR_FRIEND = Color.parseColor("#6A1B9A");

	Activity activity;
	View parentView;
	/**
	 * True shows the day view's scroll container and hides the agenda; false does the reverse.
	 */
	boolean showingSchedule;
	private Date currentDate;
	/**
	 * Setting friendServerId here switches the next load to that friend's items, because the task
	 * reads dataSource in doInBackground.
	 */
	public DataSource dataSource = new DataSource();

	ScheduleView scheduleView;
	View scrollView;
	ListView agendaView;
	AgendaAdapter agendaAdapter;
	/**
	 * Each update increments this and gives the number to its task; onPostExecute drops a result
	 * whose number no longer matches. For example, two quick updates make tasks 1 and 2, and if
	 * task 1 finishes last its entries are discarded.
	 */
	private int generation = 0;

	public ScheduleViewManager(Activity activity, View parentView, boolean openToSchedule) {
		this.activity = activity;
		this.parentView = parentView;
		this.showingSchedule = openToSchedule;
		scheduleView = (ScheduleView) parentView.findViewById(R.id.schedule);
		scrollView = parentView.findViewById(R.id.scrollview);
		agendaView = (ListView) parentView.findViewById(R.id.agendaView);
		agendaAdapter = new AgendaAdapter(activity);
		agendaView.setAdapter(agendaAdapter);
		// Only sets visibility: currentDate is still null, so the caller must set a date and call
		// update before anything is shown.
		showCurrentView();
	}

	public Date getCurrentDate() {
		return currentDate;
	}

	public void setCurrentDate(Date date) {
		currentDate = date;
	}

	/** Reloads the current day's items off the main thread and shows them in both views. */
	public void update() {
		if (currentDate == null || activity == null) {
			return;
		}
		// The increment comes first so this task carries the newest number.
		new LoadDayTask(++generation, currentDate).execute();
	}

	/** Arrows and a caption pick the day when enabled, a row of day buttons otherwise. */
	public void enableScrollPicker(boolean enabled) {
		View dateLayout = parentView.findViewById(R.id.dateLayout);
		View dayButtons = parentView.findViewById(R.id.day_button_container);
		dateLayout.setVisibility(enabled ? View.VISIBLE : View.GONE);
		dayButtons.setVisibility(enabled ? View.GONE : View.VISIBLE);
	}

	public void openAgenda() {
		showingSchedule = false;
		showCurrentView();
		// Reloads so the view just made visible gets entries; with no date set, update returns and
		// the view keeps its old content.
		update();
	}

	public void openSchedule() {
		showingSchedule = true;
		showCurrentView();
		update();
	}

	private void showCurrentView() {
		scrollView.setVisibility(showingSchedule ? View.VISIBLE : View.GONE);
		agendaView.setVisibility(showingSchedule ? View.GONE : View.VISIBLE);
	}

	/**
	 * dayStart and timeFormatter are written in doInBackground and read in onPostExecute, which
	 * AsyncTask runs after it.
	 */
	private class LoadDayTask extends AsyncTask<Void, Void, List<ScheduleEntry>> {
		final int taskGeneration;
		final Date day;
		Date dayStart;
		SimpleDateFormat timeFormatter;

		LoadDayTask(int taskGeneration, Date day) {
			this.taskGeneration = taskGeneration;
			this.day = day;
		}

		@Override
		protected List<ScheduleEntry> doInBackground(Void... params) {
			// Flooring makes any time within the chosen day give the same window.
			dayStart = FMDatabase.floorDateToDay(activity, day);
			Date dayEnd = new Date(dayStart.getTime() + DAY_IN_MILLIS);
			timeFormatter = Temporal.getTimeFormat(activity);
			timeFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
			List<ScheduleEntry> entries = new ArrayList<ScheduleEntry>();
			// If getItems throws, the list stays empty; if a conversion throws midway, the entries
			// made so far are still shown. Either way the error is only reported.
			try {
				for (ScheduleItem item : dataSource.getItems(activity, dayStart, dayEnd)) {
					entries.add(makeEntry(item, timeFormatter));
				}
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
			// The column layout relies on the start order that getItems sorts into.
			layoutColumns(entries);
			return entries;
		}

		@Override
		protected void onPostExecute(List<ScheduleEntry> entries) {
			// A stale generation or a closing activity leaves the views untouched.
			if (taskGeneration != generation || activity.isFinishing()) {
				return;
			}
			scheduleView.setEntries(dayStart, entries, timeFormatter);
			// Copied so the placeholder below reaches only the agenda, while the day view gets the
			// real (possibly empty) list.
			List<ScheduleEntry> agendaEntries = new ArrayList<ScheduleEntry>(entries);
			if (agendaEntries.isEmpty()) {
				agendaEntries.add(new ScheduleEntry(SyncEngine.localizeString(activity, "Nothing is scheduled for this day")));
			}
			agendaAdapter.setEntries(agendaEntries);
		}
	}

	private ScheduleEntry makeEntry(ScheduleItem item, SimpleDateFormat timeFormatter) {
		ScheduleEntry entry = new ScheduleEntry(item);
		entry.start = item.date;
		// duration is in minutes: 90 gives 90 × 60 × 1000 = 5,400,000 ms, an end 1.5 hours after
		// the start.
		entry.end = new Date(item.date.getTime() + (long) (item.duration * 60 * 1000));
		entry.title = item.name;
		entry.location = item.location;
		entry.timeText = timeFormatter.format(entry.start) + " - " + timeFormatter.format(entry.end);
		if (item.color != null) {
			// Forces full alpha, so a stored 0x1E6BB8 draws as opaque 0xFF1E6BB8.
			entry.color = item.color | 0xFF000000;
		} else if (item.type == ScheduleItem.TYPE_EVENT) {
			entry.color = COLOR_EVENT;
		} else if (item.type == ScheduleItem.TYPE_MEETING) {
			entry.color = COLOR_MEETING;
		} else if (item.type == ScheduleItem.TYPE_FRIEND) {
			entry.color = COLOR_FRIEND;
		} else {
			entry.color = COLOR_CUSTOM;
		}
		return entry;
	}

	/**
	 * Entries arrive sorted by start. Each group of entries that overlap one another is laid out
	 * side by side: an entry takes the first column whose last entry has ended, and every entry of
	 * the group gets the group's column count.
	 */
	static void layoutColumns(List<ScheduleEntry> entries) {
		List<ScheduleEntry> group = new ArrayList<ScheduleEntry>();
		List<Long> columnEnds = new ArrayList<Long>();
		// Starting at Long.MIN_VALUE makes the first entry open a group; finishing the empty group
		// does nothing.
		long groupEnd = Long.MIN_VALUE;
		for (ScheduleEntry entry : entries) {
			long start = entry.start.getTime();
			long end = entry.end.getTime();
			// Uses >=, so an entry starting exactly when the group ends (10:00 after 9:00–10:00)
			// opens a new group.
			if (start >= groupEnd) {
				finishGroup(group, columnEnds.size());
				group.clear();
				columnEnds.clear();
			}
			int column = 0;
			// A column is busy while its last end is after this start. Example: A 9:00–10:00 takes
			// column 0 and B 9:30–10:30 takes column 1. C 10:00–11:00 stays in the group (whose
			// end is 10:30), reuses column 0 and leaves a count of 2.
			while (column < columnEnds.size() && columnEnds.get(column) > start) {
				column++;
			}
			if (column == columnEnds.size()) {
				columnEnds.add(end);
			} else {
				columnEnds.set(column, end);
			}
			entry.column = column;
			group.add(entry);
			// The first entry of a new group sets groupEnd outright, replacing the previous
			// group's end.
			groupEnd = group.size() == 1 ? end : Math.max(groupEnd, end);
		}
		// The last group has no following entry to close it, so it is finished here.
		finishGroup(group, columnEnds.size());
	}

	private static void finishGroup(List<ScheduleEntry> group, int columnCount) {
		for (ScheduleEntry entry : group) {
			entry.columnCount = columnCount;
		}
	}

	/**
	 * Reads the schedule items of one day: from the user's schedule (bookmarked events, own items,
	 * meetings), or from friendScheduleItems when friendServerId is set.
	 */
	public static class DataSource {
		/**
		 * When non-null, only that friend's rows are read; own items and bookmarks are skipped.
		 */
		public String friendServerId;

		public List<ScheduleItem> getItems(Context ctx, Date dayStart, Date dayEnd) {
			// Dates are stored in Unix seconds; the query keeps the half-open range [start, end).
			String[] range = new String[]{Long.toString(dayStart.getTime() / 1000), Long.toString(dayEnd.getTime() / 1000)};
			List<ScheduleItem> items = new ArrayList<ScheduleItem>();
			if (friendServerId != null) {
				Cursor c = UserDatabase.getDatabase(ctx).rawQuery(
						"SELECT rowid, scheduleServerId, name, date, duration, location FROM friendScheduleItems " +
						"WHERE friendId = ? AND date >= ? AND date < ? ORDER BY date",
						new String[]{friendServerId, range[0], range[1]});
				try {
					while (c.moveToNext()) {
						ScheduleItem item = new ScheduleItem();
						item.type = ScheduleItem.TYPE_FRIEND;
						item.rowid = c.getLong(0);
						item.serverId = c.isNull(1) ? null : c.getString(1);
						item.name = c.getString(2);
						item.date = new Date(c.getLong(3) * 1000);
						item.duration = c.getFloat(4);
						item.location = c.getString(5);
						items.add(item);
					}
				} finally {
					c.close();
				}
			} else {
				addOwnItems(ctx, range, items);
				addBookmarkedEvents(ctx, range, items);
			}
			// Needed because items come from separate queries. Ties put the longer item first, so
			// at 9:00 a 60-minute item takes column 0 before a 30-minute one.
			Collections.sort(items, new Comparator<ScheduleItem>() {
				@Override
				public int compare(ScheduleItem a, ScheduleItem b) {
					int byStart = a.date.compareTo(b.date);
					if (byStart != 0) {
						return byStart;
					}
					return Float.compare(b.duration, a.duration);
				}
			});
			return items;
		}

		/** The user's own items and meetings: the rows with no event. */
		private void addOwnItems(Context ctx, String[] range, List<ScheduleItem> items) {
			// Rows with a scheduleServerId are bookmarks, read separately; a NULL isDeleted counts
			// as not deleted.
			Cursor c = UserDatabase.getDatabase(ctx).rawQuery(
					"SELECT rowid, name, date, duration, location, color, serverId, type FROM userScheduleItems " +
					"WHERE scheduleServerId IS NULL AND (isDeleted IS NULL OR isDeleted <> 1) AND date >= ? AND date < ?",
					range);
			try {
				while (c.moveToNext()) {
					ScheduleItem item = new ScheduleItem();
					item.rowid = c.getLong(0);
					item.name = c.getString(1);
					item.date = new Date(c.getLong(2) * 1000);
					item.duration = c.getFloat(3);
					item.location = c.getString(4);
					item.color = c.isNull(5) ? null : c.getInt(5);
					item.serverId = c.isNull(6) ? null : c.getString(6);
					// A NULL type is read as custom.
					item.type = c.isNull(7) ? ScheduleItem.TYPE_CUSTOM : c.getInt(7);
					// A row with a serverId is a meeting's, whatever type it was stored with.
					if (item.type == ScheduleItem.TYPE_CUSTOM && item.serverId != null) {
						item.type = ScheduleItem.TYPE_MEETING;
					}
					items.add(item);
				}
			} finally {
				c.close();
			}
		}

		/** Bookmarked events, with their title, time and place read from the show's database. */
		private void addBookmarkedEvents(Context ctx, String[] range, List<ScheduleItem> items) {
			// Maps each bookmarked serverId to its userScheduleItems rowid; a duplicate serverId
			// keeps the last rowid read.
			Map<String, Long> rowids = new HashMap<String, Long>();
			// No date filter here, because the dates live in the events table and are filtered in
			// the query below.
			Cursor c = UserDatabase.getDatabase(ctx).rawQuery(
					"SELECT rowid, scheduleServerId FROM userScheduleItems " +
					"WHERE scheduleServerId IS NOT NULL AND (isDeleted IS NULL OR isDeleted <> 1)", null);
			try {
				while (c.moveToNext()) {
					rowids.put(c.getString(1), c.getLong(0));
				}
			} finally {
				c.close();
			}
			List<String> ids = new ArrayList<String>(rowids.keySet());
			// SQLite takes at most 999 parameters, so long lists are asked for in parts.
			for (int from = 0; from < ids.size(); from += 500) {
				// Each query binds at most 500 ids plus the two range values, 502 parameters.
				List<String> part = ids.subList(from, Math.min(ids.size(), from + 500));
				StringBuilder placeholders = new StringBuilder();
				for (int i = 0; i < part.size(); i++) {
					placeholders.append(i == 0 ? "?" : ",?");
				}
				List<String> args = new ArrayList<String>(part);
				args.add(range[0]);
				args.add(range[1]);
				// A bookmark whose event is missing, deleted or outside the day yields no item.
				Cursor e = FMDatabase.getDatabase(ctx).rawQuery(
						"SELECT serverId, title, date, duration, locationDescription FROM events " +
						"WHERE serverId IN (" + placeholders + ") AND date >= ? AND date < ? AND (deleted IS NULL OR deleted <> 1)",
						args.toArray(new String[args.size()]));
				try {
					while (e.moveToNext()) {
						ScheduleItem item = new ScheduleItem();
						item.type = ScheduleItem.TYPE_EVENT;
						item.serverId = e.getString(0);
						// Links the event back to the user's bookmark row.
						item.rowid = rowids.get(item.serverId);
						item.name = e.getString(1);
						item.date = new Date(e.getLong(2) * 1000);
						item.duration = e.getFloat(3);
						item.location = e.isNull(4) ? null : e.getString(4);
						items.add(item);
					}
				} finally {
					e.close();
				}
			}
		}
	}

	/** The agenda: one row per entry with its time, title and place, or a placeholder text. */
	class AgendaAdapter extends BaseAdapter {
		LayoutInflater inflater;
		List<ScheduleEntry> entries = new ArrayList<ScheduleEntry>();

		AgendaAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		/**
		 * The adapter keeps the given list itself rather than a copy.
		 */
		void setEntries(List<ScheduleEntry> entries) {
			this.entries = entries;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public Object getItem(int position) {
			return entries.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they don't stay with an entry across setEntries.
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// Only the text-only placeholder lacks a scheduleItem, so its row can't be selected.
			return entries.get(position).scheduleItem != null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so each branch below sets every visibility, or a row could keep
			// another entry's state.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.schedule_agenda_row, parent, false);
			}
			ScheduleEntry entry = entries.get(position);
			TextView time = (TextView) convertView.findViewById(R.id.agenda_time);
			TextView title = (TextView) convertView.findViewById(R.id.agenda_title);
			TextView location = (TextView) convertView.findViewById(R.id.agenda_location);
			View color = convertView.findViewById(R.id.agenda_color);
			title.setText(entry.title);
			if (entry.scheduleItem == null) {
				time.setVisibility(View.GONE);
				location.setVisibility(View.GONE);
				// INVISIBLE keeps the color bar's space, so the placeholder text stays aligned
				// with real titles.
				color.setVisibility(View.INVISIBLE);
				return convertView;
			}
			time.setVisibility(View.VISIBLE);
			time.setText(entry.timeText);
			color.setVisibility(View.VISIBLE);
			color.setBackgroundColor(entry.color);
			// An empty location hides the line, the same as null.
			if (entry.location != null && entry.location.length() > 0) {
				location.setVisibility(View.VISIBLE);
				location.setText(entry.location);
			} else {
				location.setVisibility(View.GONE);
			}
			return convertView;
		}
	}
}
