package com.talnora.android.followme.DataClasses;

/**
 * A row of the show's products table.
 */
public class Product {
	public String serverId;
	public String exhibitorId;
	public String name;
	public String description;
	public String imageUrl;
}
