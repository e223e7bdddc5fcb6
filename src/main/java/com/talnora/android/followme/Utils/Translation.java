package com.talnora.android.followme.Utils;

import android.content.Context;

import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.DataClasses.QueryResults;

import java.util.HashMap;
import java.util.Map;

/**
 * Translations of the show's records. A record's field FIELD in language LANG is the object
 * attribute named FIELD_LANG of that record; without one the field's own value stands.
 */
public class Translation {

	/**
	 * Returns value when any key is null, no row matches, or the query fails. Empty values and
	 * deleted rows don't count.
	 */
	public static String getTranslation(Context ctx, String column, String value, String language, String objectId) {
		if (column == null || language == null || objectId == null) {
			return value;
		}
		try {
			// The attribute name joins field and language, e.g. "title" and "fr" give "title_fr".
			// LIMIT 1 takes one row if there are several.
			QueryResults qr = FMDatabase.getDatabase(ctx).rawQuery(
					"SELECT value FROM objectAttributes WHERE objectId = ? AND name = ? AND value IS NOT NULL AND value <> '' "
							+ "AND (deleted IS NULL OR deleted <> 1) LIMIT 1",
					new String[] { objectId, column + "_" + language });
			if (qr.moveToFirst()) {
				return qr.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/** objectId -> translation of field, for every object of objectType that has one. */
	public static Map<String, String> getAllTranslationsForField(Context ctx, String field, String objectType, String language) {
		Map<String, String> translations = new HashMap<String, String>();
		// Without a language the map is empty.
		if (language == null) {
			return translations;
		}
		QueryResults qr = FMDatabase.getDatabase(ctx).rawQuery(
				"SELECT objectId, value FROM objectAttributes WHERE name = ? AND objectType = ? AND value IS NOT NULL AND value <> '' "
						+ "AND (deleted IS NULL OR deleted <> 1)",
				new String[] { field + "_" + language, objectType });
		while (qr.moveToNext()) {
			// A second row for the same object overwrites the first.
			translations.put(qr.getString(0), qr.getString(1));
		}
		return translations;
	}

	/** The screen's JSON in language, from the screen's "json_LANG" attribute, or json itself. */
	public static String getScreenTranslation(Context ctx, String screenName, String json, String language) {
		// The screen name serves as the object id.
		return getTranslation(ctx, "json", json, language, screenName);
	}

	/** The show's caption for a track type ("Track", "Poster Session" ...). */
	public static String getTrackTypeTranslation(Context ctx, String trackType) {
		return SyncEngine.localizeString(ctx, trackType, trackType, "Tracks");
	}
}
