package com.talnora.android.followme;

import android.content.Context;

import com.talnora.android.followme.DataTypes.MapLocation;

/**
 * Where the user is on the show's maps, as last told (the Locate screen sets it). A location is
 * trusted for LOCATION_LIFETIME; after that the user may have moved and there is none.
 */
public class MapsLocationProvider {
	/**
	 * 15 minutes in milliseconds: 15 * 60 * 1000 = 900,000.
	 */
	public static final long LOCATION_LIFETIME = 15 * 60 * 1000;

	private static MapsLocationProvider instance;

	private MapLocation location;
	private long locationTime;

	private MapsLocationProvider() {
	}

	/**
	 * The context is not used. This is synchronized so that two threads cannot create two
	 * instances.
	 */
	public static synchronized MapsLocationProvider getInstance(Context ctx) {
		if (instance == null) {
			instance = new MapsLocationProvider();
		}
		return instance;
	}

	public synchronized void setCurrentLocation(MapLocation location) {
		this.location = location;
		this.locationTime = System.currentTimeMillis();
	}

	/** The user's location, or null when it is unknown or too old. */
	public synchronized MapLocation getCurrentLocation() {
		// With >, a location exactly LOCATION_LIFETIME old is still returned.
		if (location == null || System.currentTimeMillis() - locationTime > LOCATION_LIFETIME) {
			return null;
		}
		return location;
	}
}
