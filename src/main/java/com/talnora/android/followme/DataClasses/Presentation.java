package com.talnora.android.followme.DataClasses;

/**
 * A row of the show's presentations table: the slides of event eventId.
 */
public class Presentation {
	public String serverId;
	public String eventId;
}
