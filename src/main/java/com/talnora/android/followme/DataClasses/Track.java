package com.talnora.android.followme.DataClasses;

/**
 * A row of the show's tracks table.
 */
public class Track {
	public String trackType;
}
