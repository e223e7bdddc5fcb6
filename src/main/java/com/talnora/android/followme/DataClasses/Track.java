package com.talnora.android.followme.DataClasses;

/**
 * A row of the show's tracks table.
 */
public class Track {
	public String serverId;
	public String parentId;
	public String title;
	public String trackType;
	public String sortText;
}
