package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v4.app.Fragment;

/**
 * A show can require attendees to link their registration (log in) before they bookmark some kind
 * of record; each kind has its own feature flag, e.g. "RequireLoginToBookmarkEvents".
 */
public class BookmarkManager {

	/** True when the feature asks for a login and the user has not linked a registration. */
	public static boolean requireLoginToBookmark(Context ctx, String feature) {
		// The flag defaults to off, so a show that does not set it never asks for a login.
		if (!SyncEngine.isFeatureEnabled(ctx, feature, false)) {
			return false;
		}
		// A registration counts as linked only when the stored id is non-null and non-empty.
		String registrationId = SyncEngine.getMdsId(ctx);
		return registrationId == null || registrationId.length() == 0;
	}

	/** Tells the user to log in first, and offers to open the profile screen to do it. */
	public static void displayLoginRequiredDialog(final Activity activity, final Fragment fragment, String feature) {
		new AlertDialog.Builder(activity)
				.setTitle(SyncEngine.localizeString(activity, "loginRequiredTitle", "Login Required"))
				.setMessage(SyncEngine.localizeString(activity, "loginRequiredMessage", "Please log in to bookmark items."))
				.setPositiveButton(SyncEngine.localizeString(activity, "Log In"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// "Log In" opens the show's profile link through the panes launcher, with
						// this fragment as the one it comes from.
						PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://profile"), fragment);
					}
				})
				.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setCancelable(true)
				.show();
	}
}
