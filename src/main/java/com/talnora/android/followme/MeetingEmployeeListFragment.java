/*
 * Reads the exhibitor id from the arguments in onActivityCreated, then parses the stored meeting
 * JSON on a background AsyncTask and fills a plain ListView on the main thread. The exhibitor id
 * is shared by the task and the click handler. The handler passes it, with the chosen staff
 * member's id and name, to MeetingScheduleFragment, which applies the same convertToMeetingBlock
 * filter.
 */
package com.talnora.android.followme;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.aas_meetings.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the staff of the exhibitor given as "exhibitorserverid" who can still be asked for a
 * meeting, and opens the chosen one's MeetingScheduleFragment. It reads the meeting data that
 * SyncEngine.downloadMeetingJSON stored for the exhibitor: an array with one object per staff
 * member, holding "attendee_id", "name" and "meeting_slots". Staff members without a block that
 * has not ended are left out.
 */
public class MeetingEmployeeListFragment extends TimedFragment implements AdapterView.OnItemClickListener {
	public static final String TAG = "MeetingEmployeeListFragment";
	private static final String CAPTION_CONTEXT = "Exhibitors";

	String exhibitorId;

	/**
	 * Holds only what the schedule screen needs; toString gives the name, so ArrayAdapter shows it
	 * as the row text.
	 */
	private static class Employee {
		String attendeeId;
		String name;

		@Override
		public String toString() {
			return name;
		}
	}

	public MeetingEmployeeListFragment() {
		leftPaneFragment = false;
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_meeting_employee_list);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Meeting Employee List");

		// Arguments must be set before this runs, and exhibitorId must be ready before the task
		// starts below, since the task reads it.
		exhibitorId = getArguments().getString("exhibitorserverid");
		setTimedId(exhibitorId);
		setActionBarTitle(SyncEngine.localizeString(activity, "Request Meeting", "Request Meeting", CAPTION_CONTEXT));

		new LoadEmployeesTask().execute();
	}

	private class LoadEmployeesTask extends AsyncTask<Void, Void, List<Employee>> {

		@Override
		protected List<Employee> doInBackground(Void... params) {
			List<Employee> employees = new ArrayList<Employee>();
			JSONArray values = SyncEngine.getMeetingJSON(activity, exhibitorId);
			// No stored meeting data for this exhibitor gives an empty list, which shows the "no
			// staff" text.
			if (values == null) {
				return employees;
			}
			for (int i = 0; i < values.length(); i++) {
				try {
					JSONObject staff = values.getJSONObject(i);
					String attendeeId = staff.getString("attendee_id");
					// A staff member with, say, two slots of which one has ended still has one
					// block and is listed; with both ended it is skipped.
					if (MeetingScheduleFragment.convertToMeetingBlock(staff.getJSONArray("meeting_slots"), attendeeId).size() > 0) {
						Employee employee = new Employee();
						employee.attendeeId = attendeeId;
						// A missing name becomes an empty string rather than an error, unlike a
						// missing attendee_id or meeting_slots.
						employee.name = staff.optString("name");
						employees.add(employee);
					}
				} catch (JSONException e) {
					// A malformed entry drops only that staff member; the loop goes on.
					e.printStackTrace();
				}
			}
			return employees;
		}

		@Override
		protected void onPostExecute(List<Employee> employees) {
			// The view may be gone by the time the task finishes.
			if (parentView == null) return;

			ListView list = (ListView) parentView.findViewById(android.R.id.list);
			TextView empty = (TextView) parentView.findViewById(android.R.id.empty);
			empty.setText(SyncEngine.localizeString(activity, "noStaffAvailableToast", "No staff is currently available for a meeting request.", CAPTION_CONTEXT));
			list.setEmptyView(empty);
			list.setAdapter(new ArrayAdapter<Employee>(activity, android.R.layout.simple_list_item_1, employees));
			list.setOnItemClickListener(MeetingEmployeeListFragment.this);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Employee employee = (Employee) parent.getItemAtPosition(position);

		Fragment fragment = new MeetingScheduleFragment();
		Bundle args = new Bundle();
		args.putString("exhibitorserverid", exhibitorId);
		args.putString("attendeeid", employee.attendeeId);
		args.putString("name", employee.name);
		fragment.setArguments(args);

		// Without a FragmentLauncher activity the tap does nothing.
		if (activity != null && activity instanceof FragmentLauncher) {
			((PanesActivity) activity).addFragment(this, fragment);
		}
	}
}
