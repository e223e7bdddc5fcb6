/*
 * Replaces the user database's personalActivities rows with the friends' activity feed fetched
 * from the show's server, for the user's server id. With no id the table is left alone. The table
 * is created if absent, then cleared and refilled in one transaction.
 */
package com.talnora.android.followme.Sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;

import org.json.JSONArray;
import org.json.JSONObject;


/**
 * Fetches the activity feed of the user's friends and keeps it in the user database table
 * personalActivities (serverId, personId, name, action, message, objectType, objectId, imageUrl,
 * date in epoch seconds), replacing what was there.
 */
public class PersonalActivitySync implements SyncManager.Syncable {

	static final String CREATE = "CREATE TABLE IF NOT EXISTS personalActivities (serverId TEXT, personId TEXT, "
			+ "name TEXT, action TEXT, message TEXT, objectType TEXT, objectId TEXT, imageUrl TEXT, date INTEGER)";
	/**
	 * date is left out because it is stored as a number, apart from these text columns.
	 */
	private static final String[] COLUMNS = {"serverId", "personId", "name", "action", "message", "objectType", "objectId", "imageUrl"};

	@Override
	public void sync(Context ctx) throws Exception {
		String fmid = SyncEngine.getFmid(ctx);
		if (fmid == null) {
			return;
		}
		JSONArray activities = new JSONArray(SyncEngine.httpGet(SyncEngine.getServerUrl(ctx) + "/"
				+ SyncEngine.abbreviation(ctx) + "/friends/activity?myid=" + Uri.encode(fmid)));

		SQLiteDatabase db = UserDatabase.getDatabase(ctx);
		// Creating the table outside the transaction lets the first sync run before any table
		// exists.
		db.execSQL(CREATE);
		db.beginTransaction();
		try {
			db.delete("personalActivities", null, null);
			for (int i = 0; i < activities.length(); i++) {
				JSONObject a = activities.getJSONObject(i);
				ContentValues values = new ContentValues();
				for (String column : COLUMNS) {
					// isNull is true for a missing key and for JSON null; both become SQL NULL,
					// and numbers are stored as text.
					values.put(column, a.isNull(column) ? null : a.optString(column, null));
				}
				// A missing or non-numeric date is stored as 0.
				values.put("date", a.optLong("date"));
				db.insert("personalActivities", null, values);
			}
			// Without this, as when getJSONObject throws on a non-object entry, endTransaction
			// rolls back and the old rows stay.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
