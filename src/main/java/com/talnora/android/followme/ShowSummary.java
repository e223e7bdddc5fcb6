/*
 * Builds a plain-text summary of the user's schedule, bookmarked exhibitors and notes from the
 * user and show databases. emailShowSummary hands it, with a subject, to a share chooser.
 * getSummary can also be used on its own and needs only a context.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.Utils.Temporal;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * The user's summary of the show: the schedule, the bookmarked exhibitors and the notes, as plain
 * text for an email the user sends from a mail app of their choice.
 */
public class ShowSummary {
	private static final String TAG = "ShowSummary";

	public static void emailShowSummary(Activity activity) {
		UserDatabase.logAction(activity, "Email Show Summary");
		String subject = SyncEngine.getShowName(activity) + " - " + SyncEngine.localizeString(activity, "My Show Summary");
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, getSummary(activity));
		// If no app can take the text, the failure is only logged.
		try {
			activity.startActivity(Intent.createChooser(intent, SyncEngine.localizeString(activity, "Email My Show Summary")));
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "No app sends email", e);
		}
	}

	/** The summary's text: one section per kind, each line one item. */
	public static String getSummary(Context ctx) {
		StringBuilder out = new StringBuilder();
		SimpleDateFormat format = Temporal.getDateTimeFormat(ctx);
		// Times are shown in the show's time zone, not the device's.
		format.setTimeZone(FMDatabase.getTimeZone(ctx));

		// Each section header is written even when its section is empty, and a blank line
		// separates sections.
		out.append(SyncEngine.localizeString(ctx, "My Schedule")).append('\n');
		// isDeleted is tested for NULL explicitly because NULL <> 1 is not true in SQL, which
		// would otherwise drop rows never marked either way.
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT name, date, location FROM userScheduleItems "
				+ "WHERE isDeleted IS NULL OR isDeleted <> 1 ORDER BY date", null);
		while (c.moveToNext()) {
			// Dates are stored in seconds and turned into milliseconds. A line reads like "- <date
			// and time> Keynote (Hall A)", with the location added only when it is non-empty.
			out.append("- ").append(format.format(new Date(c.getLong(1) * 1000))).append(' ').append(c.getString(0));
			if (!c.isNull(2) && c.getString(2).length() > 0) {
				out.append(" (").append(c.getString(2)).append(')');
			}
			out.append('\n');
		}
		c.close();

		out.append('\n').append(SyncEngine.localizeString(ctx, "Bookmarked Exhibitors")).append('\n');
		List<String> exhibitors = UserDatabase.getBookmarkedExhibitors(ctx);
		// A bookmark whose exhibitor is not found in the show database adds no line.
		for (String id : exhibitors) {
			QueryResults rs = FMDatabase.getDatabase(ctx).rawQuery("SELECT name, boothNumbers FROM exhibitors WHERE serverId = ?", new String[] { id });
			if (rs.moveToFirst()) {
				out.append("- ").append(rs.getString(0));
				if (!rs.isNull(1) && rs.getString(1).length() > 0) {
					out.append(" (").append(SyncEngine.localizeString(ctx, "Booth")).append(' ').append(rs.getString(1)).append(')');
				}
				out.append('\n');
			}
			rs.close();
		}

		out.append('\n').append(SyncEngine.localizeString(ctx, "Notes")).append('\n');
		c = UserDatabase.getDatabase(ctx).rawQuery("SELECT linkedName, notes FROM userNotes WHERE notes IS NOT NULL AND notes <> '' ORDER BY date", null);
		while (c.moveToNext()) {
			// Notes without a linked name are listed under the localized "General Note".
			String name = c.isNull(0) || c.getString(0).length() == 0 ? SyncEngine.localizeString(ctx, "General Note") : c.getString(0);
			out.append("- ").append(name).append(": ").append(c.getString(1)).append('\n');
		}
		c.close();
		return out.toString();
	}
}
