package com.talnora.android.followme.Suggest;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.QueryBuilder;
import com.talnora.android.followme.UserDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Suggests records related to what the user bookmarked: events that share a track or a speaker
 * with a bookmarked event, exhibitors that share a category with a bookmarked exhibitor, and
 * products of the exhibitors of bookmarked products and of bookmarked exhibitors. A suggestion
 * scores one point per link to a bookmark; the highest score comes first, then events before
 * exhibitors before products, events by start time and the rest by title. Bookmarked records,
 * rejected ones (kept in the user database's rejectedSuggestions), events that are over and
 * hidden events are never suggested. The list is kept until the bookmarks or a bookmarked record
 * change, or an update is asked for.
 */
public class SuggestionManager {
	private static final String[] TYPE_ORDER = { "event", "exhibitor", "product" };

	private static SuggestionManager instance;

	private final Context ctx;
	private List<SelectedEntity> suggestions;
	/** The bookmarks the list was worked out from. */
	private String builtFor;

	private SuggestionManager(Context ctx) {
		this.ctx = ctx;
	}

	public static synchronized SuggestionManager getInstance(Context ctx) {
		// Holds the application context, not an activity. A different application context gets a
		// new instance.
		Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		if (instance == null || instance.ctx != app) {
			instance = new SuggestionManager(app);
		}
		return instance;
	}

	public List<SelectedEntity> getSuggestions() {
		return getSuggestions(false);
	}

	/** update: work the list out again even when nothing is known to have changed. */
	public synchronized List<SelectedEntity> getSuggestions(boolean update) {
		List<String> events = bookmarkedEvents();
		List<String> exhibitors = UserDatabase.getBookmarkedExhibitors(ctx);
		List<String> products = UserDatabase.getBookmarkedProducts(ctx);
		// Built from the lists' toString. The same ids read in another order count as a change and
		// cause a rebuild.
		String bookmarks = events + "|" + exhibitors + "|" + products;
		// Rebuilt when asked for, after a change dropped the list, or when the bookmarks differ
		// from those it was built for.
		if (update || suggestions == null || !bookmarks.equals(builtFor)) {
			suggestions = build(events, exhibitors, products);
			builtFor = bookmarks;
		}
		// A copy, so callers can change it without touching the kept list.
		return new ArrayList<SelectedEntity>(suggestions);
	}

	/** The user bookmarked or unbookmarked the record: suggestions follow the new bookmarks. */
	public synchronized void addBookmark(String id, String type) {
		// Any change drops the whole list, and the next getSuggestions rebuilds it.
		suggestions = null;
	}

	/** The bookmarked record changed (its tracks, speakers, categories ...): suggestions drawn from it are redone. */
	public synchronized void replace(String id, String type) {
		suggestions = null;
	}

	/** The user does not want the record suggested; it stays out from now on. */
	public synchronized void reject(String id, String type) {
		ContentValues values = new ContentValues();
		values.put("serverId", id);
		values.put("type", type);
		// Seconds since the epoch.
		values.put("date", System.currentTimeMillis() / 1000);
		UserDatabase.getDatabase(ctx).insert("rejectedSuggestions", null, values);
		if (suggestions != null) {
			// Going backward keeps removals from shifting the items still to visit.
			for (int i = suggestions.size() - 1; i >= 0; i--) {
				SelectedEntity entity = suggestions.get(i);
				// Both id and type must match, since records of different types may share an id.
				if (entity.id.equals(id) && entity.type.equals(type)) {
					suggestions.remove(i);
				}
			}
		}
	}

	private List<SelectedEntity> build(List<String> events, List<String> exhibitors, List<String> products) {
		List<SelectedEntity> list = new ArrayList<SelectedEntity>();

		// Each query runs only with bookmarks to draw from, since its IN lists need at least one
		// id.
		if (!events.isEmpty()) {
			addEvents(list, events, rejected("event"));
		}
		if (!exhibitors.isEmpty()) {
			addExhibitors(list, exhibitors, rejected("exhibitor"));
		}
		// Products come from bookmarked exhibitors as well as bookmarked products, so either list
		// is enough.
		if (!exhibitors.isEmpty() || !products.isEmpty()) {
			addProducts(list, exhibitors, products, rejected("product"));
		}

		Collections.sort(list, new Comparator<SelectedEntity>() {
			@Override
			public int compare(SelectedEntity a, SelectedEntity b) {
				if (a.score != b.score) {
					// Scores are row counts, so the subtraction cannot overflow; higher scores
					// sort first.
					return b.score - a.score;
				}
				if (!a.type.equals(b.type)) {
					return typeRank(a.type) - typeRank(b.type);
				}
				// Only two events compare by start time; ties and other types fall through to
				// title.
				if (a instanceof SelectedEvent && b instanceof SelectedEvent) {
					int byDate = ((SelectedEvent) a).date.compareTo(((SelectedEvent) b).date);
					if (byDate != 0) {
						return byDate;
					}
				}
				// String.valueOf turns a null title into "null", so the sort does not throw.
				return String.valueOf(a.title).compareToIgnoreCase(String.valueOf(b.title));
			}
		});
		return list;
	}

	private static int typeRank(String type) {
		for (int i = 0; i < TYPE_ORDER.length; i++) {
			if (TYPE_ORDER[i].equals(type)) {
				return i;
			}
		}
		// Unknown types rank after all known ones.
		return TYPE_ORDER.length;
	}

	private List<String> bookmarkedEvents() {
		List<String> ids = new ArrayList<String>();
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery(
				"SELECT DISTINCT scheduleServerId FROM userScheduleItems WHERE type = 1 AND scheduleServerId IS NOT NULL "
						+ "AND (isDeleted IS NULL OR isDeleted <> 1)", null);
		try {
			while (c.moveToNext()) {
				ids.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return ids;
	}

	private Set<String> rejected(String type) {
		Set<String> ids = new HashSet<String>();
		// Rejections are read per type and filtered out in Java after each query.
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM rejectedSuggestions WHERE type = ?", new String[] { type });
		try {
			while (c.moveToNext()) {
				ids.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return ids;
	}

	/** ids twice over: once for the links, once to leave the bookmarked records out. */
	private static String[] twice(List<String> ids) {
		// [a, b] gives [a, b, a, b], matching the two IN lists in order.
		List<String> args = new ArrayList<String>(ids);
		args.addAll(ids);
		return args.toArray(new String[args.size()]);
	}

	private void addEvents(List<SelectedEntity> list, List<String> bookmarked, Set<String> rejected) {
		String in = QueryBuilder.createQueryPlaceholders(bookmarked.size());
		// Arguments follow the placeholders in order: track IN, speaker IN, NOT IN, then now in
		// seconds. Two bookmarks give 7 arguments.
		List<String> args = new ArrayList<String>(bookmarked);
		args.addAll(bookmarked);
		args.addAll(bookmarked);
		args.add(Long.toString(System.currentTimeMillis() / 1000));
		// UNION ALL keeps every link, so each shared track or speaker adds one to COUNT(*). A
		// bookmarked event links to itself, but NOT IN drops it. An event counts as over once date
		// + duration × 60 has passed: date 1000 with 30 minutes ends at 2800.
		QueryResults rs = FMDatabase.getDatabase(ctx).rawQuery(
				"SELECT e.serverId, e.title, e.date, e.duration, e.locationDescription, COUNT(*) AS score FROM events e INNER JOIN ("
						+ "SELECT other.eventId AS eventId FROM eventTracks mine INNER JOIN eventTracks other ON other.trackId = mine.trackId "
						+ "WHERE mine.eventId IN (" + in + ") AND IfNull(mine.deleted, 0) <> 1 AND IfNull(other.deleted, 0) <> 1 "
						+ "UNION ALL "
						+ "SELECT other.eventId FROM eventSpeakers mine INNER JOIN eventSpeakers other ON other.speakerId = mine.speakerId "
						+ "WHERE mine.eventId IN (" + in + ") AND IfNull(mine.deleted, 0) <> 1 AND IfNull(other.deleted, 0) <> 1"
						+ ") link ON link.eventId = e.serverId "
						+ "WHERE e.serverId NOT IN (" + in + ") AND IfNull(e.deleted, 0) <> 1 AND IfNull(e.unlisted, 0) <> 1 "
						+ "AND e.date + IfNull(e.duration, 0) * 60 > CAST(? AS INTEGER) "
						+ "GROUP BY e.serverId",
				args.toArray(new String[args.size()]));
		while (rs.moveToNext()) {
			// Rejected events are skipped here, not in SQL.
			if (rejected.contains(rs.getString(0))) {
				continue;
			}
			SelectedEvent event = new SelectedEvent();
			event.id = rs.getString(0);
			event.title = rs.getString(1);
			event.date = new Date(rs.getLong(2) * 1000);
			// A null duration is read as 0 minutes.
			event.duration = rs.isNull(3) ? 0d : rs.getDouble(3);
			event.location = rs.getString(4);
			event.score = rs.getInt(5);
			list.add(event);
		}
		rs.close();
	}

	private void addExhibitors(List<SelectedEntity> list, List<String> bookmarked, Set<String> rejected) {
		String in = QueryBuilder.createQueryPlaceholders(bookmarked.size());
		// The score is the number of category matches with bookmarked exhibitors. Bookmarked
		// exhibitors themselves are left out.
		QueryResults rs = FMDatabase.getDatabase(ctx).rawQuery(
				"SELECT x.serverId, x.name, x.boothNumbers, x.logoUrl, COUNT(*) AS score FROM exhibitors x "
						+ "INNER JOIN categoryAssignments other ON other.assignedId = x.serverId AND other.assignedType = 'exhibitor' "
						+ "INNER JOIN categoryAssignments mine ON mine.categoryId = other.categoryId AND mine.assignedType = 'exhibitor' "
						+ "WHERE mine.assignedId IN (" + in + ") AND x.serverId NOT IN (" + in + ") "
						+ "GROUP BY x.serverId",
				twice(bookmarked));
		addEntities(list, "exhibitor", rs, rejected);
	}

	private void addProducts(List<SelectedEntity> list, List<String> exhibitors, List<String> products, Set<String> rejected) {
		List<String> args = new ArrayList<String>();
		StringBuilder links = new StringBuilder();
		// A product gets one point for its exhibitor being bookmarked and one for each bookmarked
		// product of the same exhibitor.
		if (!exhibitors.isEmpty()) {
			links.append("SELECT serverId AS exhibitorId FROM exhibitors WHERE serverId IN (")
					.append(QueryBuilder.createQueryPlaceholders(exhibitors.size())).append(")");
			args.addAll(exhibitors);
		}
		if (!products.isEmpty()) {
			if (links.length() > 0) {
				links.append(" UNION ALL ");
			}
			links.append("SELECT exhibitorId FROM products WHERE serverId IN (")
					.append(QueryBuilder.createQueryPlaceholders(products.size())).append(")");
			args.addAll(products);
		}
		// NOT IN is added only with bookmarked products. Its arguments go last because it comes
		// after the link subquery.
		String notIn = "";
		if (!products.isEmpty()) {
			notIn = " WHERE p.serverId NOT IN (" + QueryBuilder.createQueryPlaceholders(products.size()) + ")";
			args.addAll(products);
		}
		QueryResults rs = FMDatabase.getDatabase(ctx).rawQuery(
				"SELECT p.serverId, p.name, x.name, p.imageUrl, COUNT(*) AS score FROM products p "
						+ "INNER JOIN (" + links + ") link ON link.exhibitorId = p.exhibitorId "
						+ "LEFT JOIN exhibitors x ON x.serverId = p.exhibitorId"
						+ notIn + " GROUP BY p.serverId",
				args.toArray(new String[args.size()]));
		addEntities(list, "product", rs, rejected);
	}

	/**
	 * Adds the rows of rs (id, title, location, image, score) that were not rejected as
	 * suggestions of the type, and closes rs.
	 */
	private static void addEntities(List<SelectedEntity> list, String type, QueryResults rs, Set<String> rejected) {
		while (rs.moveToNext()) {
			if (rejected.contains(rs.getString(0))) {
				continue;
			}
			SelectedEntity entity = new SelectedEntity();
			entity.type = type;
			entity.id = rs.getString(0);
			entity.title = rs.getString(1);
			entity.location = rs.getString(2);
			// An empty image becomes null, so callers test only for null.
			entity.image = emptyToNull(rs.getString(3));
			entity.score = rs.getInt(4);
			list.add(entity);
		}
		rs.close();
	}

	private static String emptyToNull(String s) {
		return s == null || s.length() == 0 ? null : s;
	}
}
