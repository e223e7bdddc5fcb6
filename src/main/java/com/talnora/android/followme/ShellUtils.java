package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;

import com.talnora.android.followme.aas_meetings.R;
import com.rollbar.notifier.PermissionResponseHandler;

/**
 * Storage shared by the show and the shell around it. In this single-show build the show's and the
 * shell's preference files are the app's own files of the same name.
 */
public class ShellUtils {

	public static SharedPreferences getSharedPreferences(Context ctx, String name, int mode) {
		return ctx.getSharedPreferences(name, mode);
	}

	public static SharedPreferences getShellSharedPreferences(Context ctx, String name, int mode) {
		return ctx.getSharedPreferences(name, mode);
	}

	/**
	 * Asks whether errors may be reported, stores the answer as acceptErrorReporting in GlobalPrefs
	 * and hands it on. With no activity to ask from, nothing is asked and nothing is reported.
	 */
	public static void requestErrorReporting(final Activity activity, final PermissionResponseHandler handler) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						boolean accepted = which == DialogInterface.BUTTON_POSITIVE;
						getShellSharedPreferences(activity, "GlobalPrefs", Context.MODE_PRIVATE).edit()
								.putBoolean("acceptErrorReporting", accepted).apply();
						if (accepted) {
							handler.onGranted();
						} else {
							handler.onDenied();
						}
					}
				};
				new AlertDialog.Builder(activity)
						.setMessage(R.string.error_reporting_request)
						.setPositiveButton(R.string.yes, answer)
						.setNegativeButton(R.string.no, answer)
						.show();
			}
		});
	}
}
