package com.talnora.android.followme;

import android.content.Context;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.Speaker;

import java.util.HashMap;
import java.util.List;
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
		// Only links to the event that are not deleted count, and empty values are skipped. If a
		// speaker has several detail_text rows, the last one read wins.
		QueryResults qr = FMDatabase.getDatabase(ctx).rawQuery("SELECT oa.objectId, oa.value FROM objectAttributes oa "
				+ "INNER JOIN eventSpeakers es ON es.speakerId = oa.objectId "
				+ "WHERE es.eventId = ? AND (es.deleted IS NULL OR es.deleted <> 1) "
				+ "AND oa.objectType = 'speaker' AND oa.name = 'detail_text' AND oa.value IS NOT NULL AND oa.value <> '' "
				+ "AND (oa.deleted IS NULL OR oa.deleted <> 1)", new String[] { eventId });
		while (qr.moveToNext()) {
			texts.put(qr.getString(0), qr.getString(1));
		}
		qr.close();
		return texts;
	}

	/**
	 * The list caption of each of the speakers, by serverId: the speaker's "detail_text"
	 * attribute, or else the speaker's title and company.
	 */
	public static Map<String, String> getSpeakersDetailText(Context ctx, List<Speaker> speakers) {
		Map<String, String> attributes = new HashMap<String, String>();
		// One query reads every speaker's detail_text; the loop below then only looks values up in
		// the map.
		QueryResults qr = FMDatabase.getDatabase(ctx).rawQuery("SELECT objectId, value FROM objectAttributes "
				+ "WHERE objectType = ? AND name = ? AND value IS NOT NULL AND value <> '' "
				+ "AND (deleted IS NULL OR deleted <> 1)", new String[] { "speaker", "detail_text" });
		while (qr.moveToNext()) {
			attributes.put(qr.getString(0), qr.getString(1));
		}
		qr.close();
		Map<String, String> texts = new HashMap<String, String>();
		for (Speaker speaker : speakers) {
			// The detail_text attribute wins over title and company.
			String text = attributes.get(speaker.serverId);
			if (text == null) {
				StringBuilder line = new StringBuilder();
				if (speaker.title != null && speaker.title.trim().length() > 0) {
					line.append(speaker.title.trim());
				}
				if (speaker.company != null && speaker.company.trim().length() > 0) {
					if (line.length() > 0) {
						line.append(", ");
					}
					line.append(speaker.company.trim());
				}
				// Trimmed values are joined with ", ". Title " Director " and company "Lab" give
				// "Director, Lab"; company alone gives "Lab"; neither gives nothing.
				text = line.length() > 0 ? line.toString() : null;
			}
			// Speakers with nothing to show get no entry, so callers see null, never an empty
			// string.
			if (text != null) {
				texts.put(speaker.serverId, text);
			}
		}
		return texts;
	}
}
