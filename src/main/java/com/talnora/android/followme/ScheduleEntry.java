package com.talnora.android.followme;

import android.graphics.RectF;

import com.talnora.android.followme.DataTypes.ScheduleItem;

import java.util.Date;

/**
 * One row of My Schedule: a schedule item placed on the day (its start, end, the column it takes
 * among the items it overlaps), or, with no item, a placeholder row that only shows its text.
 */
public class ScheduleEntry {
	/**
	 * Null for a placeholder row, which ScheduleView does not open on a tap.
	 */
	public ScheduleItem scheduleItem;
	public Date start;
	public Date end;
	public String title;
	public String location;
	public String timeText;
	public int color;
	/** Column of this entry among the entries it overlaps, from 0. */
	public int column;
	/** Number of columns of the group of overlapping entries this entry belongs to. */
	public int columnCount = 1;
	/** Where the schedule view last drew the entry, for finding the entry under a tap. */
	public RectF bounds;

	/**
	 * start, end, the texts and the columns are filled in by the caller. columnCount starts at 1,
	 * which gives the full width.
	 */
	public ScheduleEntry(ScheduleItem scheduleItem) {
		this.scheduleItem = scheduleItem;
	}

	/** A placeholder row with only a text, e.g. for a day with nothing scheduled. */
	public ScheduleEntry(String title) {
		this.title = title;
	}
}
