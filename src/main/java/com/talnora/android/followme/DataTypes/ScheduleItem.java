package com.talnora.android.followme.DataTypes;

import java.util.Date;

/**
 * An entry of the user's schedule. type says what it is: TYPE_EVENT (1, or 2) a show event
 * (opened by serverId), TYPE_FRIEND a friend's entry and TYPE_MEETING a meeting (both opened by
 * rowid), TYPE_CUSTOM (or any other) the user's own entry (rowid in userScheduleItems).
 * duration is in minutes; color, when set, is an RGB colour.
 */
public class ScheduleItem {
	public static final int TYPE_CUSTOM = 0;
	public static final int TYPE_EVENT = 1;
	public static final int TYPE_FRIEND = 3;
	public static final int TYPE_MEETING = 5;

	public Long rowid;
	public String serverId;
	public int type;
	public String name;
	public Date date;
	/**
	 * Minutes as a float, e.g. 90 for an hour and a half.
	 */
	public float duration;
	public String location;
	/**
	 * Integer so that null can mean that no colour was set.
	 */
	public Integer color;
}
