package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnora.android.followme.Conveniences.FMDatabaseConveniences;
import com.talnora.android.followme.Conveniences.FMDatabaseConveniences.Where;
import com.talnora.android.followme.DataClasses.QueryResults;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The event filters a user chose for one events list (a session type with its preselected
 * tracks), kept in the show's preferences. Filters are grouped by track type: an event matches
 * when, for every type with filters, it is in one of that type's chosen tracks or in one of their
 * sub-tracks. The preselected tracks of the list always apply.
 */
public class EventFilterCache {

	/**
	 * Name of the preferences file. Each entry's key comes from cacheKey and its value is the JSON
	 * from getJson.
	 */
	private static final String PREFERENCES = "EventFilterCache";

	/** The chosen tracks of one track type. */
	public static class TypeFilters {
		public final String trackType;
		public final LinkedHashSet<String> tracks = new LinkedHashSet<String>();

		public TypeFilters(String trackType) {
			this.trackType = trackType;
		}

		public int filterCount() {
			return tracks.size();
		}
	}

	/**
	 * Preferences key of this list. A copy keeps the same key, so saving the copy overwrites the
	 * original's saved filters.
	 */
	public final String key;
	public String sessionType;
	public String parentTrack;
	public String trackType;
	/**
	 * Every matching event must be in each of these tracks. They are the distinct non-null values
	 * of the map given to getCache.
	 */
	public List<String> selectedTracks = new ArrayList<String>();
	/** The filters by track type ("track" for tracks without a type). */
	public final Map<String, TypeFilters> caches = new LinkedHashMap<String, TypeFilters>();

	public EventFilterCache(String key) {
		this.key = key;
	}

	/**
	 * The lists and sets are new, so editing the copy leaves the other cache unchanged.
	 * LinkedHashMap keeps the order of the types.
	 */
	public EventFilterCache(EventFilterCache other) {
		this.key = other.key;
		this.sessionType = other.sessionType;
		this.parentTrack = other.parentTrack;
		this.trackType = other.trackType;
		this.selectedTracks = new ArrayList<String>(other.selectedTracks);
		for (TypeFilters filters : other.caches.values()) {
			TypeFilters copy = new TypeFilters(filters.trackType);
			copy.tracks.addAll(filters.tracks);
			caches.put(copy.trackType, copy);
		}
	}

	/**
	 * Tracks without a type share one entry under NULL_TRACK_TYPE. Every lookup into caches must
	 * go through this.
	 */
	private static String typeKey(String trackType) {
		return trackType != null ? trackType : FMDatabaseConveniences.NULL_TRACK_TYPE;
	}

	/**
	 * The type's set is created on first use. Adding a track that is already there changes
	 * nothing.
	 */
	public void addFilter(String trackType, String trackId) {
		String type = typeKey(trackType);
		TypeFilters filters = caches.get(type);
		if (filters == null) {
			filters = new TypeFilters(type);
			caches.put(type, filters);
		}
		filters.tracks.add(trackId);
	}

	/**
	 * Removing a type's last track leaves an empty entry. The counts, matching and getJson all
	 * treat an empty entry as no filters.
	 */
	public void removeFilter(String trackType, String trackId) {
		TypeFilters filters = caches.get(typeKey(trackType));
		if (filters != null) {
			filters.tracks.remove(trackId);
		}
	}

	public boolean containsFilter(String trackType, String trackId) {
		TypeFilters filters = caches.get(typeKey(trackType));
		return filters != null && filters.tracks.contains(trackId);
	}

	public void clearAllFilters() {
		caches.clear();
	}

	public void clearFilters(String trackType) {
		caches.remove(typeKey(trackType));
	}

	public boolean hasFilters() {
		return filterCount() > 0;
	}

	public boolean hasTypeFilters(String trackType) {
		TypeFilters filters = caches.get(typeKey(trackType));
		return filters != null && filters.filterCount() > 0;
	}

	/**
	 * A type that is present but has no tracks does not count as filtered.
	 */
	public boolean hasFiltersExcludingType(String trackType) {
		String excluded = typeKey(trackType);
		for (TypeFilters filters : caches.values()) {
			if (!filters.trackType.equals(excluded) && filters.filterCount() > 0) {
				return true;
			}
		}
		return false;
	}

	/** The number of chosen tracks over all types. */
	public int filterCount() {
		int count = 0;
		for (TypeFilters filters : caches.values()) {
			count += filters.filterCount();
		}
		return count;
	}

	/**
	 * Only "filters" is read back by getCache. The other fields are written, but a list is
	 * identified by its key. Empty types are left out. On an exception the partly built object is
	 * returned.
	 */
	public JSONObject getJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("sessionType", sessionType != null ? sessionType : JSONObject.NULL);
			json.put("parentTrack", parentTrack != null ? parentTrack : JSONObject.NULL);
			json.put("trackType", trackType != null ? trackType : JSONObject.NULL);
			json.put("selectedTracks", new JSONArray(selectedTracks));
			JSONObject filters = new JSONObject();
			for (TypeFilters typeFilters : caches.values()) {
				if (typeFilters.filterCount() > 0) {
					filters.put(typeFilters.trackType, new JSONArray(typeFilters.tracks));
				}
			}
			json.put("filters", filters);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	public Set<String> getMatchingEventIds(Context ctx, String sessionType, boolean includeSubsessions) {
		return getMatchingEventIds(ctx, sessionType, includeSubsessions, null);
	}

	/**
	 * The events of the session type that pass the list's tracks and the filters, leaving out the
	 * filters of excludedType when one is given.
	 */
	public Set<String> getMatchingEventIds(Context ctx, String sessionType, boolean includeSubsessions, String excludedType) {
		return FMDatabaseConveniences.eventIdsWhere(ctx, matching(ctx, sessionType, includeSubsessions, excludedType));
	}

	/** The matching top-level events of a day, with the columns of FMDatabaseConveniences.eventsOnDay. */
	public QueryResults eventsOnDay(Context ctx, Date day, String type, String boothId) {
		Where w = matching(ctx, type, false, null);
		if (boothId != null) {
			w.and(FMDatabaseConveniences.inBooth(boothId));
		}
		return FMDatabaseConveniences.eventsOnDayWhere(ctx, day, w);
	}

	/** The days that have matching top-level events, in the booth when one is given. */
	public ArrayList<Calendar> getEventDays(Context ctx, String boothId, String type) {
		Where w = matching(ctx, type, false, null);
		if (boothId != null) {
			w.and(FMDatabaseConveniences.inBooth(boothId));
		}
		return FMDatabaseConveniences.eventDaysWhere(ctx, w);
	}

	/**
	 * Preselected tracks are ANDed. Within one type any chosen track or sub-track matches, and the
	 * types are ANDed. Example: selected [T1] with filters {room:[R1,R2], track:[A]} means in T1,
	 * in R1, R2 or their children, and in A or its children.
	 */
	private Where matching(Context ctx, String sessionType, boolean includeSubsessions, String excludedType) {
		Where w = FMDatabaseConveniences.listedEvents(sessionType, includeSubsessions);
		for (String trackId : selectedTracks) {
			w.and(FMDatabaseConveniences.inTrack(trackId));
		}
		// A null excludedType excludes nothing. It does not mean the NULL_TRACK_TYPE entry,
		// because trackType is never null.
		String excluded = excludedType != null ? typeKey(excludedType) : null;
		for (TypeFilters filters : caches.values()) {
			if (filters.filterCount() == 0 || filters.trackType.equals(excluded)) continue;
			// Starts from the chosen tracks so that they match as well as their children.
			Set<String> tracks = new LinkedHashSet<String>(filters.tracks);
			for (String trackId : filters.tracks) {
				tracks.addAll(EventDataSource.getChildTracks(ctx, trackId));
			}
			w.and(FMDatabaseConveniences.inAnyTrack(tracks));
		}
		return w;
	}

	/**
	 * Only the map's values count, and they are sorted so the map's order does not matter.
	 * Example: session "talk", no parent and tracks {b, a} give "talk||a,b,".
	 */
	private static String cacheKey(String sessionType, String parentTrack, Map<String, String> selectedTracks) {
		List<String> tracks = trackValues(selectedTracks);
		Collections.sort(tracks);
		StringBuilder key = new StringBuilder();
		key.append(sessionType != null ? sessionType : "").append("|").append(parentTrack != null ? parentTrack : "").append("|");
		for (String track : tracks) {
			key.append(track).append(",");
		}
		return key.toString();
	}

	/**
	 * Distinct non-null values, in the map's iteration order.
	 */
	private static List<String> trackValues(Map<String, String> selectedTracks) {
		List<String> tracks = new ArrayList<String>();
		if (selectedTracks != null) {
			for (String track : selectedTracks.values()) {
				if (track != null && !tracks.contains(track)) tracks.add(track);
			}
		}
		return tracks;
	}

	private static SharedPreferences preferences(Context ctx) {
		return ShellUtils.getSharedPreferences(ctx, PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * The saved filters of the list given by the session type, parent track and preselected
	 * tracks, or an empty set of filters for it. The track type only records which type the
	 * list was opened with.
	 */
	public static EventFilterCache getCache(Context ctx, String sessionType, String parentTrack, String trackType, Map<String, String> selectedTracks) {
		// trackType is not part of the key, so opening the same list with another type finds the
		// same saved filters.
		EventFilterCache cache = new EventFilterCache(cacheKey(sessionType, parentTrack, selectedTracks));
		cache.sessionType = sessionType;
		cache.parentTrack = parentTrack;
		cache.trackType = trackType;
		cache.selectedTracks = trackValues(selectedTracks);
		// When nothing is saved, the list starts with no filters.
		String saved = preferences(ctx).getString(cache.key, null);
		if (saved != null) {
			try {
				// Malformed JSON is reported silently. Filters added before the failure are kept,
				// and the cache is still returned.
				JSONObject filters = new JSONObject(saved).optJSONObject("filters");
				if (filters != null) {
					Iterator<String> types = filters.keys();
					while (types.hasNext()) {
						String type = types.next();
						JSONArray ids = filters.getJSONArray(type);
						for (int i = 0; i < ids.length(); i++) {
							cache.addFilter(type, ids.getString(i));
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
		}
		return cache;
	}

	public static void saveCache(Context ctx, EventFilterCache cache) {
		// commit() writes synchronously before returning.
		preferences(ctx).edit().putString(cache.key, cache.getJson().toString()).commit();
	}

	/**
	 * Builds the key the way getCache does, so this removes the saved filters of that list.
	 */
	public static void deleteCache(Context ctx, String parentTrack, String sessionType, String trackType, Map<String, String> selectedTracks) {
		preferences(ctx).edit().remove(cacheKey(sessionType, parentTrack, selectedTracks)).commit();
	}
}
