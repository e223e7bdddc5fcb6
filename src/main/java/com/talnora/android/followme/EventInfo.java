package com.talnora.android.followme;

/**
 * What is known of an event being copied to the device calendar: the rowid of its item in the
 * user's schedule, 0 when it has none.
 */
public class EventInfo {
	/**
	 * A new EventInfo defaults to 0, which means no schedule item.
	 */
	public long rowid;
}
