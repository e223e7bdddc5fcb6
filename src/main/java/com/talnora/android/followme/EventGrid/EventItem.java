package com.talnora.android.followme.EventGrid;

import java.util.Calendar;

/**
 * One event placed on the calendar grid. Start and end are in the show's time zone; duration is
 * in minutes and may have been trimmed to the end of the shown day.
 */
public class EventItem {
	public String serverId;
	public long rowid;
	public String name;
	public String location;
	public int duration;
	public Calendar startDate;
	public Calendar endDate;
	/**
	 * When set, the grid draws the bookmark drawable in the item's top-right corner, if there is
	 * one.
	 */
	public boolean bookmarked;
	public int itemColor;
	public int itemTextColor;
}
