package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * The sponsor splash screen. Queue remembers, across activities, that the app went to the
 * background, so that the splash is shown again when it comes back.
 */
public class SplashScreenFragment extends Fragment {

	public static class Queue {
		private static final String QUEUED = "splashScreenQueued";

		public static void enqueue(Context ctx) {
			// Stored in preferences, so the flag outlives the activity that set it.
			ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().putBoolean(QUEUED, true).apply();
		}

		public static void clear(Context ctx) {
			// Removing the key is enough, because isQueued reads a missing key as false.
			ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().remove(QUEUED).apply();
		}

		static boolean isQueued(Context ctx) {
			return ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getBoolean(QUEUED, false);
		}
	}

	/**
	 * On an activity's resume: a splash queued while the app was away is due now. The show names
	 * no sponsor graphic for it, so it is taken off the queue without drawing anything.
	 */
	public static void handleResume(Activity activity) {
		// The flag is cleared only when set, which spares a write on every resume.
		if (Queue.isQueued(activity)) {
			Queue.clear(activity);
		}
	}
}
