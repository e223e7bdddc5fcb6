/*
 * Each public field is filled from the persons column of the same name when read through
 * CoreAppsDatabase; all are strings, so a NULL column stays null.
 */
package com.talnora.android.followme.DataClasses;

/**
 * A row of the show's persons table.
 */
public class Person {
	public String serverId;
	public String attendeeId;
	public String name;
	public String title;
	public String companyName;
	public String bio;
	public String pictureUrl;
	public String email;
	public String phoneNumber;
	public String address1;
	public String address2;
	public String city;
	public String state;
	public String zip;
	public String country;
	public String facebook;
	public String twitter;
	public String linkedIn;
}
