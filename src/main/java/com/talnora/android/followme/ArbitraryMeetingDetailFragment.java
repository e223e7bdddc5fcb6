/*
 * Shows one meeting from the user database. onActivityCreated starts LoadMeetingTask only when
 * "id" is present; otherwise the views keep the layout's defaults. The task joins the
 * userScheduleItems row with meetings to get the status, and formats the time span. onPostExecute
 * then fills the views, hiding the empty ones.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.aas_meetings.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A meeting with another attendee as it stands on My Schedule (argument "id": the rowid of its
 * userScheduleItems row): title, day and time, place, the meeting's status and the notes.
 */
public class ArbitraryMeetingDetailFragment extends TimedFragment {
	public static final String TAG = "ArbitraryMeetingDetailFragment";

	public ArbitraryMeetingDetailFragment() {
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.arbitrary_meeting_detail);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		// Absent arguments or an absent flag mean the screen is not in the sidebar.
		inSidebar = args != null && args.getBoolean("inSidebar", false);
		setTimedAction("Meeting Detail");
		setActionBarTitle(SyncEngine.localizeString(activity, "Meeting"));
		if (args != null && args.containsKey("id")) {
			setTimedId(Long.toString(args.getLong("id")));
			new LoadMeetingTask(args.getLong("id")).execute();
		}
	}

	private class LoadMeetingTask extends AsyncTask<Void, Void, Boolean> {
		final long rowid;
		String title;
		String time;
		String location;
		String status;
		String notes;

		LoadMeetingTask(long rowid) {
			this.rowid = rowid;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// LEFT OUTER JOIN keeps items with no meetings row; their status is null and its view
			// is hidden.
			Cursor c = UserDatabase.getDatabase(activity).rawQuery(
					"SELECT userScheduleItems.name, userScheduleItems.date, userScheduleItems.duration, userScheduleItems.location, " +
					"userScheduleItems.notes, meetings.status FROM userScheduleItems " +
					"LEFT OUTER JOIN meetings ON meetings.serverId = userScheduleItems.serverId " +
					"WHERE userScheduleItems.rowid = ?", new String[]{Long.toString(rowid)});
			try {
				if (!c.moveToFirst()) {
					return false;
				}
				title = c.getString(0);
				Date start = new Date(c.getLong(1) * 1000);
				// duration is in minutes and may be fractional; e.g. 30.5 adds 1,830,000 ms to the
				// start.
				Date end = new Date(start.getTime() + (long) (c.getFloat(2) * 60 * 1000));
				SimpleDateFormat dateFormatter = Temporal.getDateFormat(activity);
				dateFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
				SimpleDateFormat timeFormatter = Temporal.getTimeFormat(activity);
				timeFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
				// The day and both times use the show's time zone, so the shown hours match the
				// venue, not the device.
				time = dateFormatter.format(start) + ", " + timeFormatter.format(start) + " - " + timeFormatter.format(end);
				location = c.isNull(3) ? null : c.getString(3);
				notes = c.isNull(4) ? null : c.getString(4);
				if (!c.isNull(5) && c.getString(5).length() > 0) {
					String s = c.getString(5);
					// The first letter is capitalized before localizing, so "accepted" is looked
					// up as "Accepted".
					status = SyncEngine.localizeString(activity, s.substring(0, 1).toUpperCase() + s.substring(1));
				}
				return true;
			} finally {
				// The cursor is closed on every path, including the early not-found return.
				c.close();
			}
		}

		@Override
		protected void onPostExecute(Boolean found) {
			// The fragment may have been detached while the query ran.
			if (!isAdded()) {
				return;
			}
			if (!found) {
				setText(R.id.meeting_title, SyncEngine.localizeString(activity, "This meeting is no longer on your schedule"));
				return;
			}
			setText(R.id.meeting_title, title);
			setText(R.id.meeting_time, time);
			setText(R.id.meeting_location, location);
			setText(R.id.meeting_status, status);
			setText(R.id.meeting_notes, notes);
		}
	}

	private void setText(int id, String text) {
		TextView view = (TextView) findViewById(id);
		view.setText(text);
		// Null or empty text hides the view, so a meeting without a location or notes leaves no
		// blank rows.
		view.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
	}
}
