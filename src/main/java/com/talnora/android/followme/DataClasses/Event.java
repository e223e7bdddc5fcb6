package com.talnora.android.followme.DataClasses;

import java.util.Date;

/**
 * A row of the show's events table (CoreAppsDatabase fills it). date is the start; duration is in minutes.
 */
public class Event {
	public String serverId;
	public String parentId;
	public String title;
	public String description;
	public String type;
	/**
	 * Null when the column is NULL; otherwise built from epoch seconds.
	 */
	public Date date;
	/**
	 * Minutes. A NULL column reads as 0.
	 */
	public int duration;
	public String locationDescription;
	public String locationBoothId;
	public String exhibitorId;
	public String sponsorImageUrl;
	public String sponsorLinkUrl;
	public int allowAddToSchedule;
	public int audienceResponseEnabled;
	public int questionsEnabled;
	public int checkInEnabled;
}
