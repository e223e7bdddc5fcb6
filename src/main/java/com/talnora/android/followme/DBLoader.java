package com.talnora.android.followme;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens the show's database file at a given path. The open handle of a file is shared by every
 * loader of that path and handed out until it is closed; a closed handle is opened again on the
 * next request. close closes the file's handle for all of them.
 */
public class DBLoader {
	/**
	 * Shared by every loader and keyed by path. All access is synchronized on this map.
	 */
	private static final Map<String, SQLiteDatabase> openDatabases = new HashMap<String, SQLiteDatabase>();

	private final String path;

	public DBLoader(Context ctx, String path) {
		this.path = path;
	}

	public SQLiteDatabase getWritableDatabase() {
		synchronized (openDatabases) {
			SQLiteDatabase db = openDatabases.get(path);
			// A handle that was closed elsewhere is replaced by a newly opened one.
			if (db == null || !db.isOpen()) {
				db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
				openDatabases.put(path, db);
			}
			return db;
		}
	}

	public void close() {
		synchronized (openDatabases) {
			// It is removed before closing so that the next request opens a new handle. This
			// closes the file for every loader of the path.
			SQLiteDatabase db = openDatabases.remove(path);
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}
}
