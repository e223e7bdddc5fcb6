package com.talnora.android.followme.DataClasses;

/**
 * A video of the show's videos table, with the URL of its mp4 format as sourceUrl.
 */
public class Video {
	public String serverId;
	public String title;
	public String sourceUrl;
	public String thumbnail;
}
