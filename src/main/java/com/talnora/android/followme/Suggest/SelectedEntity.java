package com.talnora.android.followme.Suggest;

/**
 * A suggested record: its id and type ("event", "exhibitor", "product"), title, where it is
 * (booths of an exhibitor, exhibitor of a product) and its picture URL, if any.
 */
public class SelectedEntity {
	/**
	 * The record's serverId. Id and type together name a record, and reject matches on both.
	 */
	public String id;
	public String type;
	public String title;
	public String location;
	public String image;
	/** How strongly the user's bookmarks point at it; higher comes first. */
	public int score;
}
