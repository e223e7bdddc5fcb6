package com.talnora.android.followme.DataClasses;

/**
 * A row of the show's places table: a map (a hall, a floor ...).
 */
public class Place {
	/**
	 * The value Booth.placeId refers to.
	 */
	public String serverId;
	public String name;
}
