package com.talnora.android.followme;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.aas_meetings.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows when one staff member of an exhibitor can still be met: the meeting blocks of the staff
 * member given as "attendeeid", read from the meeting data that SyncEngine.downloadMeetingJSON
 * stored for the exhibitor given as "exhibitorserverid". "name" is the staff member's name, shown
 * as the title.
 */
public class MeetingScheduleFragment extends TimedFragment {
	public static final String TAG = "MeetingScheduleFragment";
	private static final String CAPTION_CONTEXT = "Exhibitors";

	String exhibitorId;
	String attendeeId;

	/**
	 * A stretch of time in which a staff member is available for a meeting.
	 */
	public static class MeetingBlock {
		/**
		 * Both are instants in milliseconds, converted from the slot's epoch seconds.
		 */
		public Date start;
		public Date end;
	}

	public MeetingScheduleFragment() {
		leftPaneFragment = false;
		fragmentTag = TAG;
	}

	/**
	 * Turns a staff member's "meeting_slots" into the blocks that can still be requested, in the
	 * slots' order. Each slot is an object {"start": ..., "end": ...} in epoch seconds; a slot that
	 * has already ended gives no block, so an empty list means the staff member cannot be asked for
	 * a meeting any more. A slot without start or end throws.
	 */
	public static List<MeetingBlock> convertToMeetingBlock(JSONArray slots, String attendeeId) throws JSONException {
		List<MeetingBlock> blocks = new ArrayList<MeetingBlock>();
		// The time is read once, so every slot is compared with the same instant.
		long now = new Date().getTime();
		for (int i = 0; i < slots.length(); i++) {
			JSONObject slot = slots.getJSONObject(i);
			MeetingBlock block = new MeetingBlock();
			// Seconds become milliseconds, e.g. 3600 becomes 3,600,000.
			block.start = new Date(slot.getLong("start") * 1000);
			block.end = new Date(slot.getLong("end") * 1000);
			// A slot that has started but not ended is kept. One ending exactly now is dropped.
			if (block.end.getTime() > now) {
				blocks.add(block);
			}
		}
		return blocks;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_meeting_schedule);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Meeting Schedule");

		Bundle args = getArguments();
		exhibitorId = args.getString("exhibitorserverid");
		attendeeId = args.getString("attendeeid");
		setTimedId(exhibitorId);
		setActionBarTitle(args.getString("name"));

		new LoadMeetingBlocksTask().execute();
	}

	private class LoadMeetingBlocksTask extends AsyncTask<Void, Void, List<String>> {

		@Override
		protected List<String> doInBackground(Void... params) {
			List<String> rows = new ArrayList<String>();

			// Both formats use the show's time zone, not the device's, so times read as at the
			// show. A row shows the start with its date and the end as a time only.
			SimpleDateFormat startFormat = Temporal.getDateTimeFormat(activity);
			startFormat.setTimeZone(FMDatabase.getTimeZone(activity));
			DateFormat endFormat = android.text.format.DateFormat.getTimeFormat(activity);
			endFormat.setTimeZone(FMDatabase.getTimeZone(activity));

			JSONArray values = SyncEngine.getMeetingJSON(activity, exhibitorId);
			if (values == null) {
				return rows;
			}
			for (int i = 0; i < values.length(); i++) {
				try {
					JSONObject staff = values.getJSONObject(i);
					// The "attendeeid" argument must be set; a null one throws here.
					if (!attendeeId.equals(staff.getString("attendee_id"))) {
						continue;
					}
					// If the attendee appears in more than one entry, the blocks of all of them
					// are listed.
					for (MeetingBlock block : convertToMeetingBlock(staff.getJSONArray("meeting_slots"), attendeeId)) {
						rows.add(startFormat.format(block.start) + " - " + endFormat.format(block.end));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return rows;
		}

		@Override
		protected void onPostExecute(List<String> rows) {
			// The view is gone if the fragment was torn down while loading; the rows are dropped.
			if (parentView == null) return;

			ListView list = (ListView) parentView.findViewById(android.R.id.list);
			TextView empty = (TextView) parentView.findViewById(android.R.id.empty);
			empty.setText(SyncEngine.localizeString(activity, "noMeetingTimesAvailable", "No meeting times are currently available.", CAPTION_CONTEXT));
			list.setEmptyView(empty);
			list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
		}
	}
}
