package com.talnora.android.followme;

import android.database.Cursor;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The schedule a friend shares (argument "friendserverid"): the friend's rows of the user
 * database's friendScheduleItems, in time order, as "day time: name (location)".
 */
public class FriendScheduleFragment extends TimedFragment {
	public static final String TAG = "FriendScheduleFragment";

	private String friendServerId;

	public FriendScheduleFragment() {
		fragmentTag = TAG;
		leftPaneFragment = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_friend_schedule);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Friend Schedule");
		friendServerId = getArguments().getString("friendserverid");
		setTimedId(friendServerId);
		setActionBarTitle(SyncEngine.localizeString(activity, "Schedule", "Schedule", "Friends"));

		new AsyncTask<Void, Void, List<String>>() {
			@Override
			protected List<String> doInBackground(Void... params) {
				List<String> rows = new ArrayList<String>();
				SimpleDateFormat dayFormat = Temporal.getDateFormat(activity);
				SimpleDateFormat timeFormat = Temporal.getTimeFormat(activity);
				dayFormat.setTimeZone(FMDatabase.getTimeZone(activity));
				timeFormat.setTimeZone(FMDatabase.getTimeZone(activity));
				Cursor c = UserDatabase.getDatabase(activity).rawQuery(
						"SELECT name, date, location FROM friendScheduleItems WHERE friendId = ? ORDER BY date",
						new String[]{friendServerId});
				try {
					while (c.moveToNext()) {
						Date date = new Date(c.getLong(1) * 1000);
						String row = dayFormat.format(date) + " " + timeFormat.format(date)
								+ ": " + c.getString(0);
						if (!c.isNull(2) && c.getString(2).length() > 0) {
							row += " (" + c.getString(2) + ")";
						}
						rows.add(row);
					}
				} finally {
					c.close();
				}
				return rows;
			}

			@Override
			protected void onPostExecute(List<String> rows) {
				if (activity == null) {
					return;
				}
				ListView list = (ListView) findViewById(R.id.friend_schedule_list);
				list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
				TextView empty = (TextView) findViewById(android.R.id.empty);
				empty.setText(SyncEngine.localizeString(activity, "No schedule items", "No schedule items", "Friends"));
				list.setEmptyView(empty);
			}
		}.execute();
	}
}
