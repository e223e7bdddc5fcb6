package com.talnora.android.followme.Conveniences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The user's schedule and the device calendar: whether a calendar app is there to take an event,
 * and whether a time overlaps something already in the user's schedule.
 */
public class Scheduling {

	/**
	 * Context passed with every localized caption of this class.
	 */
	private static final String CAPTION_CONTEXT = "Events";

	/** True when some app on the device can insert an event into a calendar. */
	public static boolean isCalendarInstalled(Context ctx) {
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setType("vnd.android.cursor.item/event");
		// An empty result means no calendar app, so there is nothing to add an event to.
		return !ctx.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	/**
	 * Shows a notice when the time overlaps items already in the user's schedule. The item
	 * with rowid ignoreRowId is not counted.
	 */
	public static void scheduleConflictCheck(Date start, Date end, String ignoreRowId, Context ctx) {
		// The bookmark filter is null here, so every bookmarked event counts.
		List<String> conflicts = getScheduleConflicts(ctx, start, end, ignoreRowId, null);
		if (conflicts.isEmpty()) {
			return;
		}
		new AlertDialog.Builder(ctx)
				.setTitle(SyncEngine.localizeString(ctx, "scheduleConflictTitle", "Schedule Conflict", CAPTION_CONTEXT))
				.setMessage(conflictMessage(ctx, conflicts))
				.setPositiveButton(SyncEngine.localizeString(ctx, "OK"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setCancelable(true)
				.show();
	}

	/**
	 * True when the time overlaps an item of the user's schedule, leaving out the item with
	 * rowid ignoreRowId and the bookmark of event ignoreServerId.
	 */
	public static boolean hasScheduleConflict(Context ctx, Date start, Date end, String ignoreRowId, String ignoreServerId) {
		return !getScheduleConflicts(ctx, start, end, ignoreRowId, ignoreServerId).isEmpty();
	}

	/**
	 * Asks whether to keep a time that overlaps items of the user's schedule; onConfirm runs on
	 * yes, onCancel (if any) on no.
	 */
	public static void displayScheduleConflictDialog(Context ctx, Date start, Date end, String ignoreRowId, String ignoreServerId, final Runnable onConfirm, final Runnable onCancel) {
		List<String> conflicts = getScheduleConflicts(ctx, start, end, ignoreRowId, ignoreServerId);
		new AlertDialog.Builder(ctx)
				.setTitle(SyncEngine.localizeString(ctx, "scheduleConflictTitle", "Schedule Conflict", CAPTION_CONTEXT))
				.setMessage(conflictMessage(ctx, conflicts) + "\n\n" + SyncEngine.localizeString(ctx, "scheduleConflictQuestion", "Save anyway?", CAPTION_CONTEXT))
				.setPositiveButton(SyncEngine.localizeString(ctx, "Yes"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (onConfirm != null) onConfirm.run();
					}
				})
				.setNegativeButton(SyncEngine.localizeString(ctx, "No"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (onCancel != null) onCancel.run();
					}
				})
				.setCancelable(false)
				.show();
	}

	private static String conflictMessage(Context ctx, List<String> conflicts) {
		StringBuilder message = new StringBuilder(SyncEngine.localizeString(ctx, "scheduleConflictMessage",
				"This time overlaps with the following items in your schedule:", CAPTION_CONTEXT));
		for (String name : conflicts) {
			message.append("\n• ").append(name);
		}
		return message.toString();
	}

	/**
	 * The names of the schedule items that overlap the time. Bookmarked events take their time
	 * and title from the show database when the item does not carry them.
	 */
	static List<String> getScheduleConflicts(Context ctx, Date start, Date end, String ignoreRowId, String ignoreServerId) {
		List<String> names = new ArrayList<String>();
		// Converted to epoch seconds, the unit of the date columns it is compared with.
		long startSeconds = start.getTime() / 1000;
		long endSeconds = end.getTime() / 1000;
		Cursor c = null;
		try {
			c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid, name, date, duration, scheduleServerId FROM userScheduleItems "
					+ "WHERE isDeleted IS NULL OR isDeleted <> 1", null);
			while (c.moveToNext()) {
				String rowId = c.getString(0);
				String serverId = c.isNull(4) ? null : c.getString(4);
				if (ignoreRowId != null && ignoreRowId.equals(rowId)) continue;
				if (ignoreServerId != null && ignoreServerId.equals(serverId)) continue;
				String name = c.isNull(1) ? null : c.getString(1);
				boolean hasTime = !c.isNull(2);
				long itemStart = c.getLong(2);
				double itemMinutes = c.getDouble(3);
				// The show's events row is read only for a bookmark that lacks a time or a name.
				// Values the item carries itself take precedence.
				if ((!hasTime || name == null) && serverId != null) {
					QueryResults qr = FMDatabase.getDatabase(ctx).rawQuery("SELECT title, date, duration FROM events WHERE serverId = ?", new String[] { serverId });
					try {
						if (qr.moveToFirst()) {
							if (name == null) name = qr.getString(0);
							if (!hasTime) {
								itemStart = qr.getLong(1);
								itemMinutes = qr.getDouble(2);
								hasTime = true;
							}
						}
					} finally {
						qr.close();
					}
				}
				// An item with no time from either source cannot overlap and is skipped.
				if (!hasTime) continue;
				// The duration is in minutes: 90 minutes from start 1000 ends at 6400. A fraction
				// of a minute is cut to whole seconds.
				long itemEnd = itemStart + (long) (itemMinutes * 60);
				// The overlap test is open at both ends, so an item ending exactly when this time
				// starts (10:00 and 10:00) is no conflict.
				if (itemStart < endSeconds && itemEnd > startSeconds) {
					// An unnamed item still counts and is listed with an empty name.
					names.add(name != null ? name : "");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) c.close();
		}
		return names;
	}
}
