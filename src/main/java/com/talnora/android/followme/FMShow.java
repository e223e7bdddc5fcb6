package com.talnora.android.followme;

import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A show of the show picker: an installed one, or one the server offers, in its group
 * ("installed", "featured", "current", "upcoming", "past").
 */
public class FMShow {
	public String abbreviation;
	public String name;
	public String shortName;
	public String description;
	public String icon;
	/** One of the group constants' own instances (interned), so groups compare by reference. */
	public String group;
	public Calendar startDate;
	public Calendar endDate;
	public boolean locked;

	/**
	 * From a show record or a show list entry: abbreviation, name, short_name, description, icon,
	 * start_date and end_date (yyyy-MM-dd), locked; the group is given.
	 */
	public static FMShow fromJson(JSONObject json, String group) {
		FMShow show = new FMShow();
		// optString without a fallback gives "" for a missing key, so abbreviation and name are
		// never null.
		show.abbreviation = json.optString("abbreviation");
		show.name = json.optString("name");
		// isNull is checked first: optString returns the text "null" for a JSON null, which is not
		// wanted here.
		show.shortName = json.isNull("short_name") ? null : json.optString("short_name", null);
		show.description = json.isNull("description") ? null : json.optString("description", null);
		show.icon = json.isNull("icon") ? null : json.optString("icon", null);
		// group must not be null. Interning makes equal group names the same instance.
		show.group = group.intern();
		show.startDate = day(json.optString("start_date", null));
		show.endDate = day(json.optString("end_date", null));
		show.locked = json.optBoolean("locked", false);
		return show;
	}

	private static Calendar day(String text) {
		if (text == null || text.length() == 0) {
			return null;
		}
		try {
			// Parsed in the device's default zone, not the show's zone that FMDatabase uses.
			Calendar c = Calendar.getInstance();
			// parse(String) reads from the start and ignores trailing text, such as a time after
			// the date.
			c.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(text));
			return c;
		} catch (ParseException e) {
			return null;
		}
	}
}
