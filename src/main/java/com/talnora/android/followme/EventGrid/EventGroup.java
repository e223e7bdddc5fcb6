package com.talnora.android.followme.EventGrid;

import java.util.List;

/**
 * A column (or row, with a horizontal time axis) of the calendar grid: a track, a room or a
 * free-text location. Each inner list of itemRows holds events that do not overlap, so a group
 * is as thick as its number of rows.
 */
public class EventGroup implements Comparable<EventGroup> {
	public String serverId;
	public String boothId;
	public String title;
	/** "track" or "room" when the header links to that record, null otherwise. */
	public String groupType;
	public int sortOrder;
	public int headerColor;
	public int headerTextColor;
	public int defaultItemColor;
	public int defaultItemTextColor;
	public List<List<EventItem>> itemRows;

	/**
	 * Ascending sortOrder, then title ignoring case, with null as empty. The explicit comparison
	 * avoids overflow from subtracting.
	 */
	@Override
	public int compareTo(EventGroup another) {
		if (sortOrder != another.sortOrder) {
			return sortOrder < another.sortOrder ? -1 : 1;
		}
		String a = title != null ? title : "";
		String b = another.title != null ? another.title : "";
		return a.compareToIgnoreCase(b);
	}
}
