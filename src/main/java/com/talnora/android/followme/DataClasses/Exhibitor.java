/*
 * Each public field takes the exhibitors column of the same name; hideNameIfLogo is an Integer so
 * a NULL column stays null, while meetingsApproved reads NULL as 0.
 */
package com.talnora.android.followme.DataClasses;

/**
 * A row of the show's exhibitors table (CoreAppsDatabase fills it).
 */
public class Exhibitor {
	public String serverId;
	public String name;
	public String description;
	public String logoUrl;
	public Integer hideNameIfLogo;
	public int meetingsApproved;
	public String contactName;
	public String contactTitle;
	public String address;
	public String city;
	public String state;
	public String zip;
	public String country;
	public String phone;
	public String fax;
	public String email;
	public String website;
}
