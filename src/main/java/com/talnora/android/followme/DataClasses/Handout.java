package com.talnora.android.followme.DataClasses;

/**
 * A row of the show's handouts table: a document of the exhibitor, event or product assignedId.
 */
public class Handout {
	public String serverId;
	public String assignedId;
	public String title;
	public String url;
}
