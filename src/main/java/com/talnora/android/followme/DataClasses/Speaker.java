package com.talnora.android.followme.DataClasses;

/**
 * A row of the show's speakers table.
 */
public class Speaker {
	public String serverId;
	public String name;
	/**
	 * A blank sortText counts as none where SortableListData orders by it, so the name is used
	 * instead.
	 */
	public String sortText;
	public String company;
	public String title;
	public String bio;
	public String imageUrl;
}
