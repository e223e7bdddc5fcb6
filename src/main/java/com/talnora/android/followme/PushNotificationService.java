package com.talnora.android.followme;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Push notifications, which come through Google Play Services.
 */
public class PushNotificationService {

	/** Whether the device has Google Play Services in a usable state. */
	public static boolean hasGooglePlayServices(Context ctx) {
		try {
			return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS;
		} catch (RuntimeException e) {
			return false;
		}
	}
}
