package com.talnora.android.followme;

import android.content.Context;

/**
 * Sponsor graphics shown on the splash screen; each app open is counted for the sponsors' stats.
 */
public class SponsorGraphics {

	public static void logAppOpen(Context ctx) {
		android.content.SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
		prefs.edit()
				.putInt("appOpenCount", prefs.getInt("appOpenCount", 0) + 1)
				.putLong("lastAppOpen", System.currentTimeMillis())
				.apply();
	}
}
