package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Translation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One entry of a friend's activity feed, as Sync.PersonalActivitySync keeps them in the user
 * database's personalActivities table: what the person (personId, name) did (action, message),
 * to which object of the show (objectType, objectId), with an optional image, and when.
 */
public class PersonalActivity {
	public String serverId;
	public String name;
	public String action;
	public String message;
	public String objectType;
	public String objectId;
	public String imageUrl;
	public Date date;

	/** The friend's activities, newest first; none before the feed was first synced. */
	public static List<PersonalActivity> getAllActivitiesFromId(Context ctx, String personId) {
		List<PersonalActivity> activities = new ArrayList<PersonalActivity>();
		Cursor c;
		try {
			c = UserDatabase.getDatabase(ctx).rawQuery(
					"SELECT serverId, personId, name, action, message, objectType, objectId, imageUrl, date " +
					"FROM personalActivities WHERE personId = ? ORDER BY date DESC", new String[]{personId});
		} catch (SQLiteException e) {
			// The table is made by the first sync of the feed.
			return activities;
		}
		// The cursor is closed even when reading a row throws.
		try {
			while (c.moveToNext()) {
				PersonalActivity pa = new PersonalActivity();
				pa.serverId = c.getString(0);
				pa.name = c.getString(2);
				pa.action = c.getString(3);
				pa.message = c.getString(4);
				pa.objectType = c.getString(5);
				pa.objectId = c.getString(6);
				pa.imageUrl = c.getString(7);
				// date is stored in seconds and Date takes milliseconds, so 1000 seconds become
				// 1000000 ms.
				pa.date = new Date(c.getLong(8) * 1000);
				activities.add(pa);
			}
		} finally {
			c.close();
		}
		return activities;
	}

	/**
	 * The name of the show object the activity is about, in the given language, or null when the
	 * type is not one of the show's objects or the object is not in the show's data.
	 */
	public String getObjectName(Context ctx, String language) {
		if (objectType == null || objectId == null) {
			return null;
		}
		String table;
		String field;
		// Only these five types map to a table; each one names the column that holds the object's
		// name.
		if (objectType.equals("event")) {
			table = "events";
			field = "title";
		} else if (objectType.equals("exhibitor")) {
			table = "exhibitors";
			field = "name";
		} else if (objectType.equals("speaker")) {
			table = "speakers";
			field = "name";
		} else if (objectType.equals("abstract")) {
			table = "abstracts";
			field = "name";
		} else if (objectType.equals("product")) {
			table = "products";
			field = "name";
		} else {
			return null;
		}
		// table and field come only from the fixed choices above, never from objectType itself;
		// objectId is bound as an argument.
		QueryResults qr = FMDatabase.getDatabase(ctx).rawQuery("SELECT " + field + " FROM " + table + " WHERE serverId = ?",
				new String[]{objectId});
		if (qr == null || !qr.moveToFirst() || qr.isNull(0)) {
			return null;
		}
		return Translation.getTranslation(ctx, field, qr.getString(0), language, objectId);
	}

	/** The link that opens the object in the app, e.g. scheme://event?event=ID. */
	public String createActivityUrl(Context ctx) {
		return SyncEngine.urlscheme(ctx) + "://" + objectType + "?" + objectType + "=" + Uri.encode(objectId);
	}
}
