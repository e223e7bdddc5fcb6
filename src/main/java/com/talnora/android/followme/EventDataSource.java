package com.talnora.android.followme;

import android.content.Context;

import com.talnora.android.followme.Conveniences.FMDatabaseConveniences;
import com.talnora.android.followme.Conveniences.FMDatabaseConveniences.Where;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.BoothWrapper;
import com.talnora.android.followme.EventGrid.EventGroup;
import com.talnora.android.followme.Utils.Translation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the show's events for the events list and the calendar grid: the days that have events,
 * the track, room and location groups of a day, child tracks and the sessions that cannot be
 * rated.
 */
public class EventDataSource {

	/** Every descendant of the track (children, their children ...), in display order. */
	public static ArrayList<String> getChildTracks(Context ctx, String trackId) {
		@SuppressWarnings("unchecked")
		HashMap<String, ArrayList<String>> hierarchy = (HashMap<String, ArrayList<String>>) FMDatabaseConveniences.cachedTrackHierarchy(ctx).get("tracks");
		ArrayList<String> descendants = new ArrayList<String>();
		addDescendants(trackId, hierarchy, descendants);
		return descendants;
	}

	private static void addDescendants(String trackId, HashMap<String, ArrayList<String>> hierarchy, ArrayList<String> descendants) {
		List<String> children = hierarchy.get(trackId);
		// A track with no entry has no children, so the result is empty.
		if (children == null) return;
		for (String child : children) {
			// Tracks already listed, and a track naming itself, are skipped, so a cycle in the
			// hierarchy cannot recurse without end.
			if (!descendants.contains(child) && !child.equals(trackId)) {
				descendants.add(child);
				addDescendants(child, hierarchy, descendants);
			}
		}
	}

	/**
	 * The days, floored in the show's time zone, that have top-level events of the type in every
	 * selected track, in the booth and overlapping duringEvent when those are given.
	 */
	public static ArrayList<Calendar> getEventDays(Context ctx, String boothId, String duringEvent, String type, Map<String, String> selectedTracks) {
		// When no type is given but duringEvent is, events of any type count; in every other case
		// listedEvents chooses by type.
		Where w = type == null && duringEvent != null ? FMDatabaseConveniences.listedEventsOfAnyType() : FMDatabaseConveniences.listedEvents(type, false);
		if (selectedTracks != null) {
			// Each selected track narrows the set, so events must be in all of them. Null values
			// are skipped. Here the map's values are the track ids, while getGroupsForDay uses the
			// keys of displayTracks.
			for (String trackId : selectedTracks.values()) {
				if (trackId != null) w.and(FMDatabaseConveniences.inTrack(trackId));
			}
		}
		if (boothId != null) {
			w.and(FMDatabaseConveniences.inBooth(boothId));
		}
		if (duringEvent != null) {
			w.and(FMDatabaseConveniences.concurrentWith(duringEvent));
		}
		return FMDatabaseConveniences.eventDaysWhere(ctx, w);
	}

	/**
	 * The groups of a day for the calendar grid. With "track", one group per track that has
	 * events that day; with "room", one per booth that has events that day. displayTracks, when
	 * given, keeps only those tracks, or only rooms holding events of those tracks. Groups come
	 * in display order, numbered by sortOrder; the list may be added to.
	 */
	public static List<EventGroup> getGroupsForDay(Context ctx, Calendar day, String groupType, Map<String, String> displayTracks) {
		List<EventGroup> groups = new ArrayList<EventGroup>();
		Where dayEvents = FMDatabaseConveniences.listedEventsOfAnyType();
		dayEvents.and(FMDatabaseConveniences.onDay(ctx, day.getTime()));
		String language = SyncEngine.getLanguage(ctx);

		if ("track".equals(groupType)) {
			Where w = new Where();
			// Links marked deleted = 1 are left out; a null deleted counts as a live link.
			w.and("eventTracks.deleted IS NULL OR eventTracks.deleted <> 1");
			// dayEvents' arguments are bound inside this subquery, so its clause and its arguments
			// must stay together.
			w.and("eventTracks.eventId IN (SELECT events.serverId FROM events" + dayEvents.clause() + ")", dayEvents.argArray());
			if (displayTracks != null && !displayTracks.isEmpty()) {
				String[] ids = displayTracks.keySet().toArray(new String[0]);
				w.and("tracks.serverId IN (" + FMDatabaseConveniences.placeholders(ids.length) + ")", ids);
			}
			// Tracks without sortText sort by their lowercased title.
			QueryResults qr = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT tracks.serverId, tracks.title, "
					+ "case when tracks.sortText is null then lower(tracks.title) else tracks.sortText end AS trackSort FROM tracks "
					+ "INNER JOIN eventTracks ON eventTracks.trackId = tracks.serverId" + w.clause() + " ORDER BY trackSort", w.argArray());
			while (qr.moveToNext()) {
				EventGroup group = new EventGroup();
				group.serverId = qr.getString(0);
				group.title = Translation.getTranslation(ctx, "title", qr.getString(1), language, group.serverId);
				group.groupType = "track";
				// sortOrder is the group's position in the list, starting at 0.
				group.sortOrder = groups.size();
				groups.add(group);
			}
		} else if ("room".equals(groupType)) {
			Where w = new Where().and(dayEvents);
			if (displayTracks != null && !displayTracks.isEmpty()) {
				w.and(FMDatabaseConveniences.inAnyTrack(displayTracks.keySet()));
			}
			Map<String, EventGroup> rooms = new LinkedHashMap<String, EventGroup>();
			// A room is a booth that is the location of one of the day's events, or that has one
			// of them assigned through boothAssignments.
			QueryResults qr = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT booths.serverId, booths.number FROM booths "
					+ "WHERE booths.serverId IN (SELECT events.locationBoothId FROM events" + w.clause() + ") "
					+ "OR booths.serverId IN (SELECT boothAssignments.boothId FROM boothAssignments WHERE boothAssignments.assignedType = 'event' "
					+ "AND boothAssignments.assignedId IN (SELECT events.serverId FROM events" + w.clause() + ")) "
					+ "ORDER BY booths.number COLLATE NOCASE", concat(w.argArray(), w.argArray()));
			while (qr.moveToNext()) {
				String boothId = qr.getString(0);
				// A booth id already seen is skipped, and the booth keeps its first position.
				if (rooms.containsKey(boothId)) continue;
				EventGroup group = new EventGroup();
				group.serverId = boothId;
				group.boothId = boothId;
				group.title = qr.getString(1);
				// When the booth can be looked up, its full caption with the map name replaces the
				// bare number.
				BoothWrapper booth = BoothWrapper.getBoothMatching(ctx, "serverId = ?", new String[] { boothId });
				if (booth != null && booth.fullCaption != null) {
					group.title = booth.fullCaption;
				}
				group.groupType = "room";
				group.sortOrder = rooms.size();
				rooms.put(boothId, group);
			}
			groups.addAll(rooms.values());
		}
		return groups;
	}

	/**
	 * One group per distinct free-text location of the day's events that are in no booth,
	 * ordered by location. displayTracks, when given, keeps only events of those tracks.
	 */
	public static List<EventGroup> getLocationGroupsForDay(Context ctx, Calendar day, Map<String, String> displayTracks) {
		Where w = FMDatabaseConveniences.listedEventsOfAnyType();
		w.and("events.locationDescription IS NOT NULL AND events.locationDescription <> ''");
		// An empty string or '0' in locationBoothId counts as no booth.
		w.and("events.locationBoothId IS NULL OR events.locationBoothId = '' OR events.locationBoothId = '0'");
		w.and(FMDatabaseConveniences.onDay(ctx, day.getTime()));
		if (displayTracks != null && !displayTracks.isEmpty()) {
			w.and(FMDatabaseConveniences.inAnyTrack(displayTracks.keySet()));
		}
		List<EventGroup> groups = new ArrayList<EventGroup>();
		QueryResults qr = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT events.locationDescription FROM events" + w.clause()
				+ " ORDER BY events.locationDescription COLLATE NOCASE", w.argArray());
		while (qr.moveToNext()) {
			EventGroup group = new EventGroup();
			group.title = qr.getString(0);
			// All location groups share one sortOrder, larger than any index that getGroupsForDay
			// gives.
			group.sortOrder = Integer.MAX_VALUE - 1;
			groups.add(group);
		}
		return groups;
	}

	/** The events whose "ratable" attribute is "false" (in any case). */
	public static List<String> generateUnratableSessions(Context ctx) {
		List<String> ids = new ArrayList<String>();
		QueryResults qr = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT objectId FROM objectAttributes "
				+ "WHERE lower(name) = 'ratable' AND lower(value) = 'false'", null);
		while (qr.moveToNext()) {
			ids.add(qr.getString(0));
		}
		return ids;
	}

	private static String[] concat(String[] a, String[] b) {
		// The items of a come first, then those of b.
		String[] all = new String[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}
}
