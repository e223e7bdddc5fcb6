package com.talnora.android.followme.Suggest;

import java.util.Date;

/** A suggested event: when it starts and how long it lasts (minutes); location is its room. */
public class SelectedEvent extends SelectedEntity {
	public Date date;
	/**
	 * In minutes; 0, not null, when the event has none.
	 */
	public Double duration;

	public SelectedEvent() {
		type = "event";
	}
}
