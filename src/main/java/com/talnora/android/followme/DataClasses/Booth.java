package com.talnora.android.followme.DataClasses;

/**
 * A row of the show's booths table: a booth on the map (place) placeId. requiredCaption, when set, is how the booth is named instead of its number.
 */
public class Booth {
	public String serverId;
	public String placeId;
	public String number;
	/**
	 * Null when the column is NULL.
	 */
	public String requiredCaption;
}
