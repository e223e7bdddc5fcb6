package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;

import org.json.JSONObject;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The current show's database, and the show's calendar.
 *
 * The show's days and time zone come from the show record (SyncEngine.getShowRecord): "timezone"
 * (a time zone id such as "America/Chicago"), "start_date" and "end_date" (the first and last day,
 * "yyyy-MM-dd"). Without them the events in the show database give the days, and the device's
 * time zone is used. Event dates in the show database are epoch seconds.
 */
public class FMDatabase extends ShowDatabase {
	private static FMDatabase instance;
	private static String instanceAbbr;

	public FMDatabase(Context context, File database) {
		super(context, database);
	}

	/**
	 * One instance per show: a new one is made when the show's abbreviation (or slug) changes.
	 */
	public static synchronized FMDatabase getDatabase(Context ctx) {
		// The show's abbreviation is the key; the slug is used only when there is no abbreviation.
		String abbr = (null != SyncEngine.abbreviation(ctx)) ? SyncEngine.abbreviation(ctx) : SyncEngine.slug(ctx);
		// A null key matches only a null stored key. Any other change of show replaces the
		// instance, so callers never keep a database of the previous show.
		if (instance == null || (abbr == null ? instanceAbbr != null : !abbr.equals(instanceAbbr))) {
			// Keeps the application context, so the static instance does not hold on to an
			// activity.
			Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
			instance = new FMDatabase(app, null);
			instanceAbbr = abbr;
		}
		return instance;
	}

	public static boolean queryHasResults(Context ctx, String sql, String[] params) {
		return getDatabase(ctx).queryHasResults(sql, params);
	}

	public static TimeZone getTimeZone(Context ctx) {
		JSONObject show = SyncEngine.getShowRecord(ctx);
		if (show != null) {
			// With a null fallback, a missing key gives null; an empty id also falls through to
			// the device's zone. An id TimeZone does not know gives GMT.
			String id = show.optString("timezone", null);
			if (id != null && id.length() > 0) {
				return TimeZone.getTimeZone(id);
			}
		}
		return TimeZone.getDefault();
	}

	/** Midnight, in the show's time zone, of the day that holds date. */
	public static Date floorDateToDay(Context ctx, Date date) {
		// The calendar is in the show's zone so that midnight is the show's midnight. An event at
		// 23:30 in a zone six hours behind UTC is 05:30 UTC next day; floored in a UTC device
		// zone, it would land on the next day.
		Calendar cal = new GregorianCalendar(getTimeZone(ctx));
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/** Midnight of the show's first day. */
	public static Date getShowStartDate(Context ctx) {
		Date d = showRecordDay(ctx, "start_date");
		if (d == null) {
			// "date > 0" leaves out events stored without a date.
			d = eventsBound(ctx, "SELECT MIN(date) FROM events WHERE date > 0");
		}
		if (d == null) {
			// With no record dates and no dated events, the show is today.
			d = new Date();
		}
		return floorDateToDay(ctx, d);
	}

	/** Midnight of the show's last day. */
	public static Date getShowEndDate(Context ctx) {
		Date d = showRecordDay(ctx, "end_date");
		if (d == null) {
			d = eventsBound(ctx, "SELECT MAX(date) FROM events WHERE date > 0");
		}
		Date start = getShowStartDate(ctx);
		// A missing end day, or one before the start, makes a one-day show.
		if (d == null || d.before(start)) {
			return start;
		}
		return floorDateToDay(ctx, d);
	}

	/** Midnight of the earliest day of the show or of any of its events. */
	public static Date getEarliestDate(Context ctx) {
		Date start = getShowStartDate(ctx);
		// Events dated before the show's first day widen the range back to their day.
		Date firstEvent = eventsBound(ctx, "SELECT MIN(date) FROM events WHERE date > 0");
		if (firstEvent != null && firstEvent.before(start)) {
			return floorDateToDay(ctx, firstEvent);
		}
		return start;
	}

	/**
	 * Midnight of the earliest day a schedule can show: getEarliestDate, or the day of the user's
	 * earliest own schedule item when that comes before it.
	 */
	public static Date getEarliestScheduleDate(Context ctx) {
		Date earliest = getEarliestDate(ctx);
		Cursor c = null;
		try {
			c = UserDatabase.getDatabase(ctx).rawQuery(
					"SELECT MIN(date) FROM userScheduleItems WHERE date > 0 AND (isDeleted IS NULL OR isDeleted <> 1)", null);
			if (c.moveToFirst() && !c.isNull(0)) {
				// Epoch seconds to milliseconds; the long product cannot overflow for real dates.
				Date first = new Date(c.getLong(0) * 1000);
				if (first.before(earliest)) {
					earliest = floorDateToDay(ctx, first);
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return earliest;
	}

	/** The days from getEarliestDate through the show's last day, both counted; at least 1. */
	public static int getNumberOfDays(Context ctx) {
		Calendar cal = new GregorianCalendar(getTimeZone(ctx));
		cal.setTime(getEarliestDate(ctx));
		Date end = getShowEndDate(ctx);
		// Counts by stepping calendar days instead of dividing milliseconds, so 23- or 25-hour
		// days at a DST change still count as one. Example: earliest Monday midnight, end
		// Wednesday midnight: Tuesday and Wednesday pass the test, giving 3.
		int days = 1;
		cal.add(Calendar.DAY_OF_MONTH, 1);
		// The end is itself a midnight, so equal counts and the last day is included.
		while (!cal.getTime().after(end)) {
			days++;
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		return days;
	}

	/**
	 * The date screens open on: now while the show runs; before it, midnight of its first day;
	 * after it, midnight of its last day.
	 */
	public static Date getEffectiveDate(Context ctx) {
		Date now = new Date();
		Date first = getEarliestDate(ctx);
		Date last = getShowEndDate(ctx);
		if (now.before(first)) {
			return first;
		}
		// The last day's midnight plus one day is the end of the last day. Until then "now" is
		// returned, so the whole last day is live.
		Calendar afterLast = new GregorianCalendar(getTimeZone(ctx));
		afterLast.setTime(last);
		afterLast.add(Calendar.DAY_OF_MONTH, 1);
		if (!now.before(afterLast.getTime())) {
			return last;
		}
		return now;
	}

	private static Date showRecordDay(Context ctx, String key) {
		JSONObject show = SyncEngine.getShowRecord(ctx);
		if (show == null) {
			return null;
		}
		String value = show.optString(key, null);
		// Shorter text cannot be yyyy-MM-dd. Longer text, such as a date with a time after it, is
		// cut to its first 10 characters.
		if (value == null || value.length() < 10) {
			return null;
		}
		// Locale.US keeps digit parsing independent of the device's language.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		// Parsed in the show's zone, the result is that day's midnight there.
		format.setTimeZone(getTimeZone(ctx));
		try {
			return format.parse(value.substring(0, 10));
		} catch (ParseException e) {
			return null;
		}
	}

	private static Date eventsBound(Context ctx, String sql) {
		QueryResults qr = getDatabase(ctx).rawQuery(sql, null);
		if (qr != null && qr.moveToFirst() && !qr.isNull(0)) {
			// Epoch seconds to milliseconds.
			return new Date(qr.getLong(0) * 1000);
		}
		return null;
	}
}
