package com.talnora.android.followme.DataClasses;

/**
 * A row of the show's localPlaces table: a restaurant, hotel ... near the show, in the category
 * type (and subType), with where it is (latitude and longitude in degrees, null when unknown).
 */
public class LocalPlace {
	public String serverId;
	public String name;
	public String type;
	public String subType;
	public String description;
	public String address;
	public String phone;
	public String website;
	/**
	 * Boxed so an unknown place keeps null instead of reading as 0, 0.
	 */
	public Double latitude;
	public Double longitude;
}
