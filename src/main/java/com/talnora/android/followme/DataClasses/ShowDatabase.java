/*
 * Wraps one SQLite connection that the whole process shares through static fields, for the show
 * database file named after the app's abbreviation or slug. Each query method takes the static
 * fair `queryLock`, gets the connection through `getDb` and `getLoader`, runs the statement, and
 * closes its cursor before releasing the lock. `loadDatabase` and `getLoader` open a `DBLoader`
 * for the file, while `swapDatabase` and `copyDatabase` replace or copy the file under the same
 * lock. `lock` and `unlock` let a caller hold the lock across several calls; because the lock is
 * reentrant, that thread can still run queries meanwhile.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.talnora.android.followme.DBLoader;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Utils.FileSys;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ShowDatabase {
	private Context ctx;
	private File db;
	private String abbr;
	
	private static DBLoader dbLoader;
	private static SQLiteDatabase mDB;
	private static String dbAbbr;
	private static final Lock queryLock = new ReentrantLock(true);
	private static boolean locked = false;
	
	/**
	 * Prefers the abbreviation and falls back to the slug, so abbreviation "abc" gives the file
	 * name "abc_db.sqlite3".
	 */
	public static File getDatabasePath(Context ctx) {
		String dbAbbr = (null != SyncEngine.abbreviation(ctx)) ? 
				SyncEngine.abbreviation(ctx) : SyncEngine.slug(ctx);
		return ShellUtils.getDatabasePath(ctx, dbAbbr + "_db.sqlite3");
	}
	
	/**
	 * Holding the lock means no query runs while the file is replaced. `freeDatabase` closes the
	 * open connection before the old file is deleted and the new one is renamed into its place.
	 */
	public static void swapDatabase(Context ctx, File newDb) {
		File oldDb = FMDatabase.getDatabasePath(ctx);
		queryLock.lock();
		try {
			freeDatabase();
			oldDb.delete();
			newDb.renameTo(oldDb);
		} finally {
			queryLock.unlock();
		}
	}
	
	public static void copyDatabase(Context ctx, File newDb) throws IOException {
		File oldDb = FMDatabase.getDatabasePath(ctx);
		queryLock.lock();
		try{
			FileSys.copyDirectory(oldDb, newDb);
		} finally {
			queryLock.unlock();
		}
	}
	
	/**
	 * Returns early when a loader already exists for the current abbreviation or slug, unless
	 * `force` is set. Otherwise it closes the old connection and opens the given file, or the
	 * default path when `newDb` is null.
	 */
	public static void loadDatabase(Context ctx, File newDb, boolean force) {
		queryLock.lock();
		try {
			if ((null != dbLoader && null != dbAbbr && 
					(dbAbbr.equals(SyncEngine.abbreviation(ctx)) || dbAbbr.equals(SyncEngine.slug(ctx)))) && !force){
				//db already loaded.
				return;
			}
			//drop old db
			if (null != mDB && mDB.isOpen()) {
				mDB.close();
			}
			// With no file given, the existing loader is kept, so if the default file is missing
			// the code below reopens through the old loader. With an explicit file, the loader is
			// dropped first, so a missing file leaves `mDB` unset.
			if (null == newDb) {
				newDb = getDatabasePath(ctx);
			} else {
				dbLoader = null;
			}
			if (newDb.exists()){
				dbLoader = new DBLoader(ctx, newDb.getAbsolutePath());
				dbAbbr = (null != SyncEngine.abbreviation(ctx)) ? 
						SyncEngine.abbreviation(ctx) : SyncEngine.slug(ctx);
			}
			if (null != dbLoader) {
				mDB = dbLoader.getWritableDatabase();
			}
		} finally {
			queryLock.unlock();
		}
	}
	
	/**
	 * Takes no lock itself; `swapDatabase` calls it while already holding `queryLock`.
	 */
	public static void freeDatabase() {
		if (null != dbLoader)
			dbLoader.close();
		if (null != mDB) {
			if (mDB.isOpen())
				mDB.close();
			mDB = null;
		}
		// `dbAbbr` is cleared together with the loader, so the next `getLoader` call rebuilds
		// both.
		if (null != dbLoader) {
			dbLoader = null;
			dbAbbr = null;
		}
	}
	
	/**
	 * `locked` is one static flag, not tracked per thread. `unlock` releases only when the flag is
	 * set, so an unmatched `unlock` does nothing.
	 */
	public static void lock() {
		queryLock.lock();
		locked = true;
	}
	
	public static void unlock() {
		if (locked)
			queryLock.unlock();
		locked = false;
	}
	
	public static boolean isLocked() {
		return locked;
	}
	/**
	 * Records this instance's abbreviation (or slug), which `getLoader` later compares against the
	 * loaded one to decide whether to reopen.
	 */
	public ShowDatabase(Context context, File database) {
		ctx = context;
		db = database;
		abbr = (null != SyncEngine.abbreviation(ctx)) ? 
				SyncEngine.abbreviation(ctx) : SyncEngine.slug(ctx);
		loadDatabase(ctx, database, false);
	}
	
	/**
	 * Reports only whether the shared static connection is set, not whether it is open.
	 */
	public boolean isDatabaseLoaded() {
		return mDB != null;
	}
	
	/**
	 * Returns false when there is no open connection; otherwise returns true if at least one row
	 * comes back.
	 */
	public boolean queryHasResults(String sql, String[] params){
		boolean hasResults = false;
		queryLock.lock();
		Cursor c = null;
		try {
			SQLiteDatabase db = getDb();
			if (db == null || !db.isOpen()) {
				return false;
			}
			c = db.rawQuery(sql, params);
			hasResults = c.moveToFirst();
		} finally {
			if (null != c && !c.isClosed()) {
				c.close();
			}
			queryLock.unlock();
		}
		return hasResults;
	}
	
	/**
	 * Looks the name up in `sqlite_master`. An `SQLiteException` is printed and the method returns
	 * false.
	 */
	public boolean hasTable(String tableName){
		boolean hasTable = false;
		queryLock.lock();
		Cursor c = null;
		try {
			SQLiteDatabase db = getDb();
			if (db == null){
				return false;
			}
			 c = db.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master" +
					" WHERE tbl_name = ?", new String[]{tableName});
			 if (c.getCount() > 0) {
				 hasTable = true;
			 }
		} catch (SQLiteException e){
			e.printStackTrace();
		} finally {
			if (null != c && !c.isClosed()){
				c.close();
			}
			queryLock.unlock();
		}
		return hasTable;
	}
	
	/**
	 * The `QueryResults` is built from the cursor before the `finally` block closes it, so its
	 * constructor must take everything it needs from the cursor. Returns null when no database is
	 * available.
	 */
	public QueryResults rawQuery(String sql, String[] params ) {
		queryLock.lock();
		Cursor c = null;
		QueryResults results;
		try {
			
			SQLiteDatabase db = getDb();
			if (db == null){
				return null;
			}
			c = db.rawQuery(sql, params);
			results = new QueryResults(c);
		} finally {
			if (null != c && !c.isClosed()){
				c.close();
			}
			queryLock.unlock();
		}
		return results;
	}
	
	/**
	 * Does nothing when no database is available; an `SQLException` thrown by SQLite reaches the
	 * caller.
	 */
	public void execSQL(String sql) throws SQLException {
		queryLock.lock();
		try {
			SQLiteDatabase db = getDb();
			if (db == null){
				return;
			}
			db.execSQL(sql);
		} finally {
			queryLock.unlock();
		}
	}
	
	public void execSQL (String sql, Object[] bindArgs) throws SQLException {
		queryLock.lock();
		try {
			SQLiteDatabase db = getDb();
			if (db == null){
				return;
			}
			db.execSQL(sql, bindArgs);
		} finally {
			queryLock.unlock();
		}
	}
	
	/**
	 * Same pattern as `rawQuery`: results are built inside the lock, the cursor is closed
	 * afterwards, and the method returns null without a database.
	 */
	public QueryResults query (String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, String limit) {
		queryLock.lock();
		Cursor c = null;
		QueryResults results;
		try {
			
			SQLiteDatabase db = getDb();
			if (db == null) {
				return null;
			}
			c = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
			results = new QueryResults(c);
		} finally {
			if (null != c && !c.isClosed()){
				c.close();
			}
			queryLock.unlock();
		}
		return results;
	}
	
	public QueryResults query (String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		queryLock.lock();
		Cursor c = null;
		QueryResults results;
		try {
			
			SQLiteDatabase db = getDb();
			if (db == null) {
				return null;
			}
			c = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
			results = new QueryResults(c);
		} finally {
			if (null != c && !c.isClosed()){
				c.close();
			}
			queryLock.unlock();
		}
		return results;
	}
	
	/**
	 * Returns -1 without a database, the same value `SQLiteDatabase.insert` uses for a failed
	 * insert.
	 */
	public long insert(String table, String nullColumnHack, ContentValues values) {
		queryLock.lock();
		try {
			SQLiteDatabase db = getDb();
			if (db == null) {
				return -1;
			}
			return db.insert(table, nullColumnHack, values);
		} finally {
			queryLock.unlock();
		}
	}
	
	/**
	 * Returns 0 rows affected when no database is available.
	 */
	public int update(String table, ContentValues values, String where, String[] whereArgs) {
		queryLock.lock();
		try {
			SQLiteDatabase db = getDb();
			if (db == null) {
				return 0;
			}
			return db.update(table, values, where, whereArgs);
		} finally {
			queryLock.unlock();
		}
	}
	
	public int delete(String table, String where, String[] whereArgs) {
		queryLock.lock();
		try {
			SQLiteDatabase db = getDb();
			if (db == null){
				return 0;
			}
			return db.delete(table, where, whereArgs);
		} finally {
			queryLock.unlock();
		}
	}
	
	/**
	 * Hands out the connection without taking `queryLock`; callers can bracket their use with
	 * `lock()` and `unlock()`.
	 */
	public SQLiteDatabase getRawDb() {
		return getDb();
	}
		
	/**
	 * Rebuilds the loader when none exists, no abbreviation is recorded, or the loaded
	 * abbreviation differs from this instance's. If the file does not exist, the previous loader
	 * (possibly null) is returned unchanged.
	 */
	protected DBLoader getLoader(){
		if (null == dbLoader || null == dbAbbr || !dbAbbr.equals(abbr)){
			if (null != mDB && mDB.isOpen()){
				mDB.close();
			}
			if (null == db) {
				db = ShowDatabase.getDatabasePath(ctx);
			}
			if (db.exists()){
				dbLoader = new DBLoader(ctx, db.getAbsolutePath());
				dbAbbr =  (null != SyncEngine.abbreviation(ctx)) ? 
						SyncEngine.abbreviation(ctx) : SyncEngine.slug(ctx);
			}
		}
		
		return dbLoader;
	}

	/**
	 * Asks the loader for a writable database on every call, so a connection closed in `getLoader`
	 * is reopened here.
	 */
	protected SQLiteDatabase getDb() {
		return (null != getLoader()) ? dbLoader.getWritableDatabase() : null;
	}

}
