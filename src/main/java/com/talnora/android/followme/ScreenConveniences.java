package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The show's screens (table screens: name, json), read once and cached. The cache receiver,
 * started by the panes activity, drops the cache when a sync completes and has the dashboard
 * drawn again.
 */
public class ScreenConveniences {

	/**
	 * Only screens that were found are cached. A missing or unparsable screen is queried again on
	 * every call.
	 */
	private static final Map<String, JSONObject> cache = new HashMap<String, JSONObject>();
	private static BroadcastReceiver cacheReceiver;

	/** The screen's JSON, or null when the show has no screen of that name. */
	public static JSONObject getScreenJson(Context ctx, String name) {
		// The lock is not held during the query. Two callers can both read the same screen, and
		// the last put wins.
		synchronized (cache) {
			if (cache.containsKey(name)) {
				return cache.get(name);
			}
		}
		JSONObject json = null;
		Cursor cursor = null;
		try {
			cursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT json FROM screens WHERE name = ?", new String[]{name});
			if (cursor != null && cursor.moveToFirst()) {
				json = new JSONObject(cursor.getString(0));
			}
		} catch (JSONException e) {
			FMApplication.handleSilentException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (json != null) {
			synchronized (cache) {
				cache.put(name, json);
			}
		}
		return json;
	}

	public static void clearCache() {
		synchronized (cache) {
			cache.clear();
		}
	}

	public static synchronized void startCacheReceiver(Context ctx) {
		// The synchronized check keeps at most one cache receiver registered.
		if (cacheReceiver != null) {
			return;
		}
		cacheReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				clearCache();
				ScreenRendererActivity.reloadDashboard(context);
			}
		};
		LocalBroadcastManager.getInstance(ctx).registerReceiver(cacheReceiver, new IntentFilter("sync_complete"));
	}

	public static synchronized void stopCacheReceiver(Context ctx) {
		if (cacheReceiver != null) {
			LocalBroadcastManager.getInstance(ctx).unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
	}
}
