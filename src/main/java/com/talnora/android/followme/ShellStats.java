package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Usage statistics of the shell (screens shown while no show is open): timed actions are kept in
 * the shell's preferences ("ShellStats", key "actions") until they are sent.
 */
public class ShellStats {

	private static final String PREFS = "ShellStats", ACTIONS = "actions";
	/**
	 * Start times are kept only in memory, by key. Calling timeAction again with the same key
	 * replaces the earlier start.
	 */
	private static final Map<String, Long> started = new HashMap<String, Long>();

	private static String key(String action, String id, String subId) {
		// Example: ("View", "12", null) gives "View|12|null".
		return action + "|" + id + "|" + subId;
	}

	public static void timeAction(Context ctx, String action, String id, String subId) {
		synchronized (started) {
			started.put(key(action, id, subId), System.currentTimeMillis());
		}
	}

	/** Records the action started by timeAction with the seconds it lasted. */
	public static void stopTimingAction(Context ctx, String action, String id, String subId) {
		Long start;
		synchronized (started) {
			start = started.remove(key(action, id, subId));
		}
		// A stop with no matching start, or a second stop, records nothing.
		if (start == null) {
			return;
		}
		SharedPreferences prefs = ShellUtils.getShellSharedPreferences(ctx, PREFS, Context.MODE_PRIVATE);
		// Serialises the read-append-write of the stored array, so two stops in this process do
		// not drop an entry.
		synchronized (ShellStats.class) {
			try {
				JSONArray actions = new JSONArray(prefs.getString(ACTIONS, "[]"));
				JSONObject entry = new JSONObject();
				entry.put("action", action);
				entry.put("objectId", id);
				entry.put("subObjectId", subId);
				entry.put("date", start);
				// The date is in milliseconds, the duration in whole seconds, rounded down: 2999
				// ms gives 2.
				entry.put("duration", (System.currentTimeMillis() - start) / 1000);
				actions.put(entry);
				prefs.edit().putString(ACTIONS, actions.toString()).apply();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
