package com.talnora.android.followme.ContextualHelp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;

import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;

import org.json.JSONObject;

/**
 * Contextual help: the first time a screen shows, its tip (the show record's "contextualHelp"
 * object, keyed by the screen's help key, each {"title", "text"}) is shown once. Shown keys are
 * remembered in the show's "ContextualHelp" preferences.
 */
public class HelpManager {

	private static HelpManager instance;

	private Activity activity;

	private HelpManager(Activity activity) {
		this.activity = activity;
	}

	public static synchronized HelpManager getInstance(Activity activity) {
		if (instance == null) {
			instance = new HelpManager(activity);
		} else {
			instance.activity = activity;
		}
		return instance;
	}

	private SharedPreferences prefs() {
		return ShellUtils.getSharedPreferences(activity, "ContextualHelp", Context.MODE_PRIVATE);
	}

	/** Shows the tip of the key unless it was shown before or help is off. */
	public void trigger(String key) {
		if (!SyncEngine.isFeatureEnabled(activity, "contextualHelp", true) || prefs().getBoolean(key, false)) {
			return;
		}
		show(key);
	}

	/** Shows the tip of the key, shown before or not. */
	public void forceTrigger(String key) {
		show(key);
	}

	private void show(String key) {
		JSONObject record = SyncEngine.getShowRecord(activity);
		JSONObject help = record != null ? record.optJSONObject("contextualHelp") : null;
		final JSONObject tip = help != null ? help.optJSONObject(key) : null;
		if (tip == null || activity.isFinishing()) {
			return;
		}
		prefs().edit().putBoolean(key, true).apply();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity)
						.setTitle(SyncEngine.localizeString(activity, tip.optString("title")))
						.setMessage(SyncEngine.localizeString(activity, tip.optString("text")))
						.setPositiveButton(SyncEngine.localizeString(activity, "OK"), null)
						.show();
			}
		});
	}
}
