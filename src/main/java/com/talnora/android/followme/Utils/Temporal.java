package com.talnora.android.followme.Utils;

import android.content.Context;
import android.text.format.DateFormat;

import com.talnora.android.followme.SyncEngine;

import java.text.SimpleDateFormat;

/**
 * Date and time formats for the show's screens. Each call returns a new formatter, so callers may
 * set their own time zone on it. The patterns can be replaced by the show's translations.
 */
public class Temporal {

	/** A full day caption, e.g. "Tuesday, March 4". */
	public static SimpleDateFormat getDateFormat(Context ctx) {
		// A translated pattern must be a valid SimpleDateFormat pattern, or the constructor throws
		// IllegalArgumentException.
		return new SimpleDateFormat(SyncEngine.localizeString(ctx, "dateFormatString", "EEEE, MMMM d"));
	}

	/** A time of day in the device's 12 or 24 hour style, e.g. "9:30 AM" or "09:30". */
	public static SimpleDateFormat getTimeFormat(Context ctx) {
		// Follows the device's 24 hour setting. Each style has its own translation key.
		if (DateFormat.is24HourFormat(ctx)) {
			return new SimpleDateFormat(SyncEngine.localizeString(ctx, "timeFormatString24", "HH:mm"));
		}
		return new SimpleDateFormat(SyncEngine.localizeString(ctx, "timeFormatString", "h:mm a"));
	}

	/** A short day label for the day picker buttons, e.g. "Tue 4". */
	public static SimpleDateFormat getDayFormat(Context ctx) {
		return new SimpleDateFormat(SyncEngine.localizeString(ctx, "dayFormatString", "EEE d"));
	}

	/** A date with its time, e.g. "Mar 4, 2025 9:30 AM". */
	public static SimpleDateFormat getDateTimeFormat(Context ctx) {
		if (DateFormat.is24HourFormat(ctx)) {
			return new SimpleDateFormat(SyncEngine.localizeString(ctx, "dateTimeFormatString24", "MMM d, yyyy HH:mm"));
		}
		return new SimpleDateFormat(SyncEngine.localizeString(ctx, "dateTimeFormatString", "MMM d, yyyy h:mm a"));
	}

	/**
	 * A duration given in minutes as words, e.g. 90 gives "1 hour 30 minutes" and 45 gives
	 * "45 minutes".
	 */
	public static String getDurationAsString(Context ctx, long minutes) {
		// Example: 125 gives 2 and 5, "2 hours 5 minutes"; 120 gives only "2 hours".
		long hours = minutes / 60;
		long rest = minutes % 60;
		StringBuilder text = new StringBuilder();
		if (hours > 0) {
			text.append(hours).append(" ").append(SyncEngine.localizeString(ctx, hours == 1 ? "hour" : "hours"));
		}
		// Minutes are shown when some are left or when there are no hours, so 0 gives "0 minutes".
		if (rest > 0 || hours == 0) {
			if (text.length() > 0) {
				text.append(" ");
			}
			text.append(rest).append(" ").append(SyncEngine.localizeString(ctx, rest == 1 ? "minute" : "minutes"));
		}
		return text.toString();
	}

	/** A date relative to now, e.g. "5 minutes ago" or "in 2 days". */
	public static String formatDateRelativeToNow(Context ctx, java.util.Date date) {
		// With minute resolution, spans under a minute aren't shown in seconds.
		return android.text.format.DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
				android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
	}
}
