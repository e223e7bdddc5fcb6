package com.talnora.android.followme;

import android.content.Context;

import com.talnora.android.followme.DataClasses.QueryResults;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads speaker data for the screens that list speakers.
 */
public class SpeakerDataSource {

	/**
	 * The detail text of each speaker of the event that has one (the speaker's "detail_text"
	 * attribute), by speaker serverId.
	 */
	public static Map<String, String> getEventSpeakersDetailText(Context ctx, String eventId) {
		Map<String, String> texts = new HashMap<String, String>();
		QueryResults qr = FMDatabase.getDatabase(ctx).rawQuery("SELECT oa.objectId, oa.value FROM objectAttributes oa "
				+ "INNER JOIN eventSpeakers es ON es.speakerId = oa.objectId "
				+ "WHERE es.eventId = ? AND (es.deleted IS NULL OR es.deleted <> 1) "
				+ "AND oa.objectType = 'speaker' AND oa.name = 'detail_text' AND oa.value IS NOT NULL AND oa.value <> '' "
				+ "AND (oa.deleted IS NULL OR oa.deleted <> 1)", new String[] { eventId });
		while (qr.moveToNext()) {
			texts.put(qr.getString(0), qr.getString(1));
		}
		return texts;
	}
}
