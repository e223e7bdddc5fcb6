package com.talnora.android.followme;

import android.content.Context;

/**
 * Sponsor graphics shown on the splash screen; each app open goes into the action log for the
 * sponsors' stats.
 */
public class SponsorGraphics {

	public static void logAppOpen(Context ctx) {
		// Each call logs one open, so call it once per app open.
		UserDatabase.logAction(ctx, "App Open");
	}
}
