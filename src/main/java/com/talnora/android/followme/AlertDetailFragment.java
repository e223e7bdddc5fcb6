/*
 * Shows one alert through SimpleWebTextFragment: getTitle and getText both call load, which
 * queries the row once and builds HTML from an italic, escaped time line followed by the stored
 * description.
 */
package com.talnora.android.followme;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.Utils.Temporal;

import java.util.Date;

/** An alert of the show's conferenceAlerts table (argument "id"): its title, time and text. */
public class AlertDetailFragment extends SimpleWebTextFragment {
	public static final String TAG = "AlertDetailFragment";

	private String title;
	private String text;

	public AlertDetailFragment() {
		fragmentTag = TAG;
	}

	private void load() {
		// text is set to "" before querying, so a missing row is not queried again; it then yields
		// empty text and a null title.
		if (text != null) {
			return;
		}
		text = "";
		QueryResults rs = FMDatabase.getDatabase(activity).rawQuery("SELECT title, date, description FROM conferenceAlerts WHERE serverId = ?",
				new String[] { getArguments().getString("id") });
		if (rs.moveToFirst()) {
			title = rs.getString(0);
			java.text.SimpleDateFormat format = Temporal.getDateTimeFormat(activity);
			format.setTimeZone(FMDatabase.getTimeZone(activity));
			// date is in seconds since the epoch and is formatted in the show's time zone; a null
			// description adds nothing.
			text = "<p><i>" + html(format.format(new Date(rs.getLong(1) * 1000))) + "</i></p>" + (rs.isNull(2) ? "" : rs.getString(2));
		}
		rs.close();
	}

	@Override
	protected String getTitle() {
		load();
		return title;
	}

	/** The description is the show's HTML. */
	@Override
	protected String getText() {
		load();
		return text;
	}
}
