package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's own data for the current show (schedule, bookmarks, notes, downloads, visits, alerts,
 * friends, meetings and the action log), in a database file of its own per show. Dates are epoch
 * seconds unless a column says otherwise; rows that sync with the server carry synced = 0 until
 * sent. Deleted bookmarks stay as rows with isDeleted (or deleted) = 1, so the deletion syncs too.
 */
public class UserDatabase extends SQLiteOpenHelper {
	private static final int VERSION = 1;

	private static final String[] TABLES = {
		"CREATE TABLE IF NOT EXISTS userScheduleItems (serverId TEXT, scheduleServerId TEXT, type INTEGER DEFAULT 0, "
				+ "name TEXT, date INTEGER, duration REAL, notes TEXT, location TEXT, exhibitorServerId TEXT, color INTEGER, "
				+ "isDeleted INTEGER DEFAULT 0, synced INTEGER DEFAULT 0)",
		"CREATE TABLE IF NOT EXISTS userNotes (linkedName TEXT, linkedId TEXT, noteType TEXT, notes TEXT, date INTEGER, "
				+ "evernoteRef TEXT, synced INTEGER DEFAULT 0)",
		"CREATE TABLE IF NOT EXISTS userMapNotes (placeId TEXT, notes TEXT, x REAL, y REAL, date INTEGER, evernoteRef TEXT, "
				+ "synced INTEGER DEFAULT 0)",
		"CREATE TABLE IF NOT EXISTS userHandoutNotes (handoutId TEXT, type TEXT, owningId TEXT, notes TEXT, date INTEGER, "
				+ "synced INTEGER DEFAULT 0)",
		"CREATE TABLE IF NOT EXISTS userSlideData (presentationId TEXT, slideId TEXT, notes TEXT, date INTEGER, "
				+ "synced INTEGER DEFAULT 0)",
		"CREATE TABLE IF NOT EXISTS userDownloads (id TEXT, owningServerId TEXT, url TEXT, name TEXT, localPath TEXT, "
				+ "completed INTEGER DEFAULT 0, status INTEGER, date INTEGER)",
		"CREATE TABLE IF NOT EXISTS userAssets (url TEXT, name TEXT)",
		"CREATE TABLE IF NOT EXISTS userAbstractTags (serverId TEXT, name TEXT, date INTEGER, deleted INTEGER DEFAULT 0, "
				+ "synced INTEGER DEFAULT 0)",
		"CREATE TABLE IF NOT EXISTS userAbstractVisits (serverId TEXT, date INTEGER)",
		"CREATE TABLE IF NOT EXISTS userExhibitorTags (exhibitorServerId TEXT, date INTEGER, isDeleted INTEGER DEFAULT 0, "
				+ "synced INTEGER DEFAULT 0)",
		"CREATE TABLE IF NOT EXISTS userExhibitorVisits (exhibitorServerId TEXT, date INTEGER, isDeleted INTEGER DEFAULT 0, "
				+ "synced INTEGER DEFAULT 0)",
		"CREATE TABLE IF NOT EXISTS userProductBookmarks (serverId TEXT, date INTEGER, isDeleted INTEGER DEFAULT 0, "
				+ "synced INTEGER DEFAULT 0)",
		"CREATE TABLE IF NOT EXISTS userPersonBookmarks (serverId TEXT, date INTEGER, isDeleted INTEGER DEFAULT 0, "
				+ "synced INTEGER DEFAULT 0)",
		"CREATE TABLE IF NOT EXISTS userScheduleRatings (scheduleId TEXT, rating INTEGER, date INTEGER, synced INTEGER DEFAULT 0)",
		"CREATE TABLE IF NOT EXISTS userMessages (serverId TEXT, meetingId TEXT, message TEXT, date INTEGER)",
		"CREATE TABLE IF NOT EXISTS triggeredBeaconAlerts (serverId TEXT, triggerDate INTEGER, read INTEGER DEFAULT 0)",
		"CREATE TABLE IF NOT EXISTS qrHistory (value TEXT, date INTEGER)",
		"CREATE TABLE IF NOT EXISTS leads (code TEXT, date INTEGER)",
		"CREATE TABLE IF NOT EXISTS completedGoals (huntId TEXT, goalId TEXT, goalCode TEXT, date INTEGER)",
		"CREATE TABLE IF NOT EXISTS friends (serverId TEXT, firstName TEXT, lastName TEXT, status TEXT, profileThumbUrl TEXT, "
				+ "encryptedAsJson TEXT, shareSchedule INTEGER DEFAULT 0)",
		"CREATE TABLE IF NOT EXISTS friendRequests (attendeeId TEXT, key TEXT, firstName TEXT, lastName TEXT, "
				+ "profileThumbUrl TEXT, ignored INTEGER DEFAULT 0)",
		"CREATE TABLE IF NOT EXISTS friendScheduleItems (friendId TEXT, scheduleServerId TEXT, name TEXT, date INTEGER, "
				+ "duration REAL, notes TEXT, location TEXT, exhibitorId TEXT)",
		"CREATE TABLE IF NOT EXISTS meetings (serverId TEXT, status TEXT)",
		"CREATE TABLE IF NOT EXISTS meetingResponses (meetingId TEXT)",
		"CREATE TABLE IF NOT EXISTS meetingComments (meetingId TEXT)",
		"CREATE TABLE IF NOT EXISTS meetingAttendees (meetingId TEXT)",
		"CREATE TABLE IF NOT EXISTS survey_responses (otherId TEXT, subOtherId TEXT)",
		"CREATE TABLE IF NOT EXISTS rejectedSuggestions (serverId TEXT, type TEXT, date INTEGER)",
		"CREATE TABLE IF NOT EXISTS customScreenCache (serverId TEXT, name TEXT, title TEXT, body TEXT)",
		"CREATE TABLE IF NOT EXISTS actionLog (action TEXT, objectId TEXT, subObjectId TEXT, date INTEGER, duration INTEGER, "
				+ "synced INTEGER DEFAULT 0)",
	};

	private static UserDatabase helper;
	private static String helperName;
	/** The application the helper was opened for; a new application (process) opens its own. */
	private static Context helperContext;
	/** Start times (epoch ms) of the actions being timed, by action, id and sub id. */
	private static final Map<String, Long> timedActions = new HashMap<String, Long>();

	private UserDatabase(Context ctx, String name) {
		super(ctx, name, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String sql : TABLES) {
			db.execSQL(sql);
		}
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		if (!db.isReadOnly()) {
			onCreate(db);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}

	/** The file is named after the show: "abc_user.sqlite3" for abbreviation (or slug) "abc". */
	private static String databaseName(Context ctx) {
		String abbr = (null != SyncEngine.abbreviation(ctx)) ? SyncEngine.abbreviation(ctx) : SyncEngine.slug(ctx);
		return (abbr != null ? abbr : "show") + "_user.sqlite3";
	}

	public static synchronized SQLiteDatabase getDatabase(Context ctx) {
		String name = databaseName(ctx);
		Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		if (helper == null || !name.equals(helperName) || app != helperContext) {
			if (helper != null) {
				helper.close();
			}
			helper = new UserDatabase(app, name);
			helperName = name;
			helperContext = app;
		}
		return helper.getWritableDatabase();
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	public static boolean queryHasResults(Context ctx, String sql, String[] params) {
		Cursor c = getDatabase(ctx).rawQuery(sql, params);
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	private static ArrayList<String> stringList(Context ctx, String sql, String[] params) {
		ArrayList<String> list = new ArrayList<String>();
		Cursor c = getDatabase(ctx).rawQuery(sql, params);
		try {
			while (c.moveToNext()) {
				if (!c.isNull(0)) {
					list.add(c.getString(0));
				}
			}
		} finally {
			c.close();
		}
		return list;
	}

	// Action log

	public static void logAction(Context ctx, String action) {
		logAction(ctx, action, null, null);
	}

	public static void logAction(Context ctx, String action, String objectId) {
		logAction(ctx, action, objectId, null);
	}

	public static void logAction(Context ctx, String action, String objectId, String subObjectId) {
		insertAction(ctx, action, objectId, subObjectId, null);
	}

	private static void insertAction(Context ctx, String action, String objectId, String subObjectId, Long duration) {
		ContentValues values = new ContentValues();
		values.put("action", action);
		values.put("objectId", objectId);
		values.put("subObjectId", subObjectId);
		values.put("date", now());
		values.put("duration", duration);
		values.put("synced", 0);
		getDatabase(ctx).insert("actionLog", null, values);
	}

	private static String timedKey(String action, String objectId, String subObjectId) {
		return action + "\u0000" + objectId + "\u0000" + subObjectId;
	}

	/** Starts timing an action; stopTimingAction logs it with the seconds that passed. */
	public static void timeAction(Context ctx, String action, String objectId, String subObjectId) {
		synchronized (timedActions) {
			timedActions.put(timedKey(action, objectId, subObjectId), System.currentTimeMillis());
		}
	}

	/** Logs an action started with timeAction, with its duration in seconds; no-op if not started. */
	public static void stopTimingAction(Context ctx, String action, String objectId, String subObjectId) {
		Long start;
		synchronized (timedActions) {
			start = timedActions.remove(timedKey(action, objectId, subObjectId));
		}
		if (start != null) {
			insertAction(ctx, action, objectId, subObjectId, (System.currentTimeMillis() - start) / 1000);
		}
	}

	// Bookmarks kept as rows with an isDeleted flag

	private static boolean isFlagged(Context ctx, String table, String idColumn, String id) {
		if (id == null) {
			return false;
		}
		return queryHasResults(ctx, "SELECT rowid FROM " + table + " WHERE " + idColumn + " = ? AND (isDeleted IS NULL OR isDeleted <> 1)",
				new String[] { id });
	}

	/** Flips the row of id between live and deleted, adding it when missing; marks it unsynced. */
	private static void toggleFlag(Context ctx, String table, String idColumn, String id) {
		SQLiteDatabase db = getDatabase(ctx);
		ContentValues values = new ContentValues();
		values.put("isDeleted", isFlagged(ctx, table, idColumn, id) ? 1 : 0);
		values.put("synced", 0);
		values.put("date", now());
		if (db.update(table, values, idColumn + " = ?", new String[] { id }) == 0) {
			values.put(idColumn, id);
			db.insert(table, null, values);
		}
	}

	private static ArrayList<String> flaggedIds(Context ctx, String table, String idColumn) {
		return stringList(ctx, "SELECT " + idColumn + " FROM " + table + " WHERE isDeleted IS NOT NULL AND isDeleted <> 1", null);
	}

	public static boolean isExhibitorBookmarked(Context ctx, String exhibitorId) {
		return isFlagged(ctx, "userExhibitorTags", "exhibitorServerId", exhibitorId);
	}

	public static void toggleExhibitorBookmark(Context ctx, String exhibitorId) {
		toggleFlag(ctx, "userExhibitorTags", "exhibitorServerId", exhibitorId);
		logAction(ctx, isExhibitorBookmarked(ctx, exhibitorId) ? "Exhibitor Bookmarked" : "Exhibitor Unbookmarked", exhibitorId);
	}

	public static ArrayList<String> getBookmarkedExhibitors(Context ctx) {
		return flaggedIds(ctx, "userExhibitorTags", "exhibitorServerId");
	}

	public static boolean isExhibitorVisited(Context ctx, String exhibitorId) {
		return isFlagged(ctx, "userExhibitorVisits", "exhibitorServerId", exhibitorId);
	}

	public static void toggleExhibitorVisited(Context ctx, String exhibitorId) {
		toggleFlag(ctx, "userExhibitorVisits", "exhibitorServerId", exhibitorId);
		logAction(ctx, isExhibitorVisited(ctx, exhibitorId) ? "Exhibitor Visited" : "Exhibitor Unvisited", exhibitorId);
	}

	public static boolean isProductBookmarked(Context ctx, String productId) {
		return isFlagged(ctx, "userProductBookmarks", "serverId", productId);
	}

	public static void toggleProductBookmark(Context ctx, String productId) {
		toggleFlag(ctx, "userProductBookmarks", "serverId", productId);
		logAction(ctx, isProductBookmarked(ctx, productId) ? "Product Bookmarked" : "Product Unbookmarked", productId);
	}

	public static ArrayList<String> getBookmarkedProducts(Context ctx) {
		return flaggedIds(ctx, "userProductBookmarks", "serverId");
	}

	public static boolean isPersonBookmarked(Context ctx, String personId) {
		return isFlagged(ctx, "userPersonBookmarks", "serverId", personId);
	}

	public static void togglePersonBookmark(Context ctx, String personId) {
		toggleFlag(ctx, "userPersonBookmarks", "serverId", personId);
		logAction(ctx, isPersonBookmarked(ctx, personId) ? "Person Bookmarked" : "Person Unbookmarked", personId);
	}

	// Abstracts: userAbstractTags marks a removed bookmark with deleted = 1

	public static boolean isAbstractBookmarked(Context ctx, String abstractId) {
		if (abstractId == null) {
			return false;
		}
		return queryHasResults(ctx, "SELECT rowid FROM userAbstractTags WHERE serverId = ? AND (deleted IS NULL OR deleted = 0)",
				new String[] { abstractId });
	}

	public static void toggleAbstractBookmark(Context ctx, String abstractId) {
		toggleAbstractBookmark(ctx, null, abstractId);
	}

	/** name, when given, is stored with the bookmark. */
	public static void toggleAbstractBookmark(Context ctx, String name, String abstractId) {
		SQLiteDatabase db = getDatabase(ctx);
		boolean bookmarked = isAbstractBookmarked(ctx, abstractId);
		ContentValues values = new ContentValues();
		values.put("deleted", bookmarked ? 1 : 0);
		values.put("synced", 0);
		values.put("date", now());
		if (name != null) {
			values.put("name", name);
		}
		if (db.update("userAbstractTags", values, "serverId = ?", new String[] { abstractId }) == 0) {
			values.put("serverId", abstractId);
			db.insert("userAbstractTags", null, values);
		}
		logAction(ctx, bookmarked ? "Abstract Unbookmarked" : "Abstract Bookmarked", abstractId);
	}

	public static List<String> getBookmarkedAbstractIds(Context ctx) {
		return stringList(ctx, "SELECT serverId FROM userAbstractTags WHERE deleted IS NULL OR deleted = 0", null);
	}

	// Events: a bookmarked event is a userScheduleItems row of type 1 with its scheduleServerId

	public static boolean isEventBookmarked(Context ctx, String eventId) {
		if (eventId == null) {
			return false;
		}
		return queryHasResults(ctx, "SELECT rowid FROM userScheduleItems WHERE scheduleServerId = ? AND isDeleted <> 1",
				new String[] { eventId });
	}

	/**
	 * Events with allowAddToSchedule = 0 come onto (and off) the schedule only through the
	 * attendee's registration, so the app can neither add nor remove them.
	 */
	public static boolean canBookmarkEvent(Context ctx, String eventId) {
		return !FMDatabase.queryHasResults(ctx, "SELECT serverId FROM events WHERE serverId = ? AND allowAddToSchedule = 0",
				new String[] { eventId });
	}

	public static boolean canUnbookmarkEvent(Context ctx, String eventId) {
		return canBookmarkEvent(ctx, eventId);
	}

	/** Adds the event to the user's schedule with its title, date and duration, or takes it off. */
	public static void toggleEventBookmark(Context ctx, String eventId) {
		SQLiteDatabase db = getDatabase(ctx);
		if (isEventBookmarked(ctx, eventId)) {
			db.execSQL("UPDATE userScheduleItems SET isDeleted = 1, synced = 0 WHERE scheduleServerId = ?", new Object[] { eventId });
			logAction(ctx, "Event Unbookmarked", eventId);
			return;
		}
		ContentValues values = new ContentValues();
		values.put("scheduleServerId", eventId);
		values.put("type", 1);
		values.put("isDeleted", 0);
		values.put("synced", 0);
		QueryResults qr = FMDatabase.getDatabase(ctx).rawQuery("SELECT title, date, duration, locationDescription FROM events WHERE serverId = ?",
				new String[] { eventId });
		if (qr != null && qr.moveToFirst()) {
			values.put("name", qr.getString(0));
			values.put("date", qr.getLong(1));
			values.put("duration", qr.getDouble(2));
			values.put("location", qr.getString(3));
		}
		if (db.update("userScheduleItems", values, "scheduleServerId = ?", new String[] { eventId }) == 0) {
			db.insert("userScheduleItems", null, values);
		}
		logAction(ctx, "Event Bookmarked", eventId);
	}

	// Notes

	public static ArrayList<String> fetchAllNoteLinkedIds(Context ctx) {
		return stringList(ctx, "SELECT DISTINCT linkedId FROM userNotes WHERE notes IS NOT NULL AND notes <> ''", null);
	}

	/** evernote: the notes kept in Evernote (with an evernoteRef), else the notes kept here. */
	public static ArrayList<String> fetchAllNoteLinkedIds(Context ctx, boolean evernote) {
		return stringList(ctx, "SELECT DISTINCT linkedId FROM userNotes WHERE "
				+ (evernote ? "evernoteRef IS NOT NULL AND evernoteRef <> ''" : "(evernoteRef IS NULL OR evernoteRef = '') AND notes IS NOT NULL AND notes <> ''"),
				null);
	}

	public static ArrayList<String> getExhibitorsWithNotes(Context ctx, boolean evernote) {
		return stringList(ctx, "SELECT DISTINCT linkedId FROM userNotes WHERE noteType = 'exhibitor' AND "
				+ (evernote ? "evernoteRef IS NOT NULL AND evernoteRef <> ''" : "(evernoteRef IS NULL OR evernoteRef = '') AND notes IS NOT NULL AND notes <> ''"),
				null);
	}

	/** The handouts of the given owner type ("event", "exhibitor" ...) that have notes. */
	public static List<String> getHandoutIdsWithNotes(Context ctx, String type) {
		return stringList(ctx, "SELECT DISTINCT handoutId FROM userHandoutNotes WHERE type = ? AND notes IS NOT NULL AND notes <> ''",
				new String[] { type });
	}

	public static boolean handoutHasNotes(Context ctx, String handoutId, String type) {
		return queryHasResults(ctx, "SELECT rowid FROM userHandoutNotes WHERE handoutId = ? AND type = ? AND notes IS NOT NULL AND notes <> ''",
				new String[] { handoutId, type });
	}

	public static List<String> getAllHandoutNoteText(Context ctx, String handoutId, String type) {
		return stringList(ctx, "SELECT notes FROM userHandoutNotes WHERE handoutId = ? AND type = ? AND notes IS NOT NULL AND notes <> '' ORDER BY date",
				new String[] { handoutId, type });
	}

	/** The title of the handout in the show database, or null. */
	public static String getHandoutName(Context ctx, String handoutId, String type, ShowDatabase db) {
		QueryResults qr = db.rawQuery("SELECT title FROM handouts WHERE serverId = ?", new String[] { handoutId });
		if (qr != null && qr.moveToFirst()) {
			return qr.getString(0);
		}
		return null;
	}
}
