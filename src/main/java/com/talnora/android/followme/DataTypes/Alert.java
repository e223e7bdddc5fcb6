package com.talnora.android.followme.DataTypes;

/**
 * An alert shown to the user.
 */
public abstract class Alert extends FMUserData {
	public String serverId;
	public String title;
	public String description;
}
