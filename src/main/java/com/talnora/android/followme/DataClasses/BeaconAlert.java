package com.talnora.android.followme.DataClasses;

/**
 * A row of the show's beaconAlerts table: an alert given when the device comes near a beacon
 * (beaconId, a row of beacons). Times are epoch seconds; repeatDuration is in minutes.
 */
public class BeaconAlert {
	public String serverId;
	public String code;
	public String type;
	public String title;
	public String description;
	public String actionUrl;
	public String filterList;
	/**
	 * Epoch seconds. A NULL column reads as 0.
	 */
	public long startTime;
	public long endTime;
	/**
	 * Minutes. A NULL column reads as 0.
	 */
	public int repeatDuration;
}
