package com.talnora.android.followme.DataTypes;

import com.talnora.android.followme.DataClasses.Place;

/**
 * A point on one of the show's maps: x and y in the map's own coordinates.
 */
public class MapLocation {
	public Place place;
	public float x;
	public float y;
}
