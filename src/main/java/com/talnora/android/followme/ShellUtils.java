package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.talnora.android.followme.aas_meetings.R;
import com.rollbar.notifier.PermissionResponseHandler;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;
import java.util.Map;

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

	public static File getDatabasePath(Context ctx, String name) {
		return ctx.getDatabasePath(name);
	}

	public static File getFilesDir(Context ctx) {
		return ctx.getFilesDir();
	}

	/** The shell's own files (shell.json, show icons ...). */
	public static File getShellFilesDir(Context ctx) {
		File dir = new File(ctx.getFilesDir(), "shell");
		// Created on every call when missing; the result of mkdirs is not checked.
		dir.mkdirs();
		return dir;
	}

	/** The shell's data (settings, strings ...) kept in shell.json of the shell's files; null when there is none. */
	public static JSONObject getShellData(Context ctx) {
		File f = new File(getShellFilesDir(ctx), "shell.json");
		if (!f.exists()) {
			return null;
		}
		try {
			// Any failure to read, decode or parse ends the same as a missing file: null.
			return new JSONObject(new String(SyncEngine.readAll(new FileInputStream(f)), "UTF-8"));
		} catch (Exception e) {
			Log.w("ShellUtils", "Unreadable shell data", e);
			return null;
		}
	}

	/** Opens a URI of the app's own schemes (scheme://settings ...) in this app. */
	public static void launchUri(Activity activity, Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// Restricted to this app's package, so no other app receives the link.
		intent.setPackage(activity.getPackageName());
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w("ShellUtils", "Nothing opens " + uri);
		}
	}

	/**
	 * Opens a link that an activity of this app declares (other than a screen of the show, which
	 * PanesURILauncher opens) and tells the callback; other links are left alone.
	 */
	public static void launchUri(Activity activity, Fragment from, Uri uri, Callback callback) {
		String scheme = uri.getScheme();
		// String.valueOf keeps a null scheme from SyncEngine from throwing. Links of the show's
		// own schemes are left to PanesURILauncher.
		if (scheme == null || scheme.equalsIgnoreCase(String.valueOf(SyncEngine.urlscheme(activity)))
				|| scheme.equalsIgnoreCase(String.valueOf(SyncEngine.slug(activity)))) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setPackage(activity.getPackageName());
		// Checked before starting, so an unknown link does nothing and the callback is not called.
		if (intent.resolveActivity(activity.getPackageManager()) != null) {
			activity.startActivity(intent);
			if (callback != null) {
				callback.onComplete();
			}
		}
	}

	public static String getLocale(Context ctx) {
		// Only the language code, such as "en" for English (US), so strings are looked up per
		// language, not per region.
		return Locale.getDefault().getLanguage();
	}

	/** The shell's text for key in the device's language (shell data "strings"), else the key. */
	public static String localizeString(Context ctx, String key) {
		// shell.json is read and parsed again on every call.
		JSONObject shell = getShellData(ctx);
		JSONObject strings = shell != null ? shell.optJSONObject("strings") : null;
		JSONObject language = strings != null ? strings.optJSONObject(getLocale(ctx)) : null;
		// A missing language or key gives the key itself.
		return (language != null && language.has(key)) ? language.optString(key) : key;
	}

	/**
	 * Sends the shared profile (FM_Shared_Profile) to the show's server in the background; done is
	 * called on the main thread afterwards, when given.
	 */
	public static void syncStats(Context ctx, final SyncEngine.Delegate done) {
		// The application context, so the thread holds no activity.
		final Context app = ctx.getApplicationContext();
		new Thread(new Runnable() {
			public void run() {
				try {
					JSONObject body = new JSONObject();
					body.put("device_id", SyncEngine.getDeviceId(app));
					body.put("install_id", Installation.id(app));
					JSONObject profile = new JSONObject();
					for (Map.Entry<String, ?> entry : getShellSharedPreferences(app, "FM_Shared_Profile", Context.MODE_PRIVATE).getAll().entrySet()) {
						profile.put(entry.getKey(), entry.getValue());
					}
					body.put("profile", profile);
					// The server's answer is not checked.
					SyncEngine.httpPost(SyncEngine.getServerUrl(app) + "/shell/stats", body.toString());
				} catch (Exception e) {
					Log.w("ShellUtils", "Sending stats failed", e);
				}
				// done runs on the main thread whether or not sending succeeded.
				if (done != null) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							done.syncDone();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Asks whether errors may be reported, stores the answer as acceptErrorReporting in GlobalPrefs
	 * and hands it on. With no activity to ask from, nothing is asked and nothing is reported.
	 */
	public static void requestErrorReporting(final Activity activity, final PermissionResponseHandler handler) {
		// In this case the handler is called neither way.
		if (activity == null || activity.isFinishing()) {
			return;
		}
		// The dialog must be built on the UI thread; the caller may be on any thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Any button other than yes counts as a refusal. Dismissing the dialog
						// without a button stores nothing and calls neither.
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
