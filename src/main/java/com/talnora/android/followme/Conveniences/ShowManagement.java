package com.talnora.android.followme.Conveniences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.talnora.android.followme.PermLockFragment;

/**
 * What happens to the app as a whole when the show's server says so.
 */
public class ShowManagement {

	/**
	 * When the server has answered that the user's data was deleted (PermLockPrefs
	 * "deleteRequestId", stored by SyncEngine), the app is locked for good: "permLock" in Prefs
	 * keeps the lock screen up on every start, and it is shown now.
	 */
	public static void checkUserDeleted(Activity activity) {
		String requestId = activity.getSharedPreferences("PermLockPrefs", Context.MODE_PRIVATE).getString("deleteRequestId", null);
		if (requestId == null) {
			return;
		}
		SharedPreferences prefs = activity.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		// Only the first call after the deletion writes the lock and shows the screen. commit
		// writes it synchronously, before the screen appears.
		if (!prefs.contains("permLock")) {
			prefs.edit().putString("permLock", requestId).commit();
			PermLockFragment.showPermLock(activity);
		}
	}
}
