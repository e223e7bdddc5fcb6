package com.talnora.android.followme.DataTypes;

import android.content.Context;

/**
 * An alert shown to the user; markAsRead records that it has been seen.
 */
public abstract class Alert extends FMUserData {
	public String serverId;
	public String title;
	public String description;

	public abstract void markAsRead(Context ctx);
}
