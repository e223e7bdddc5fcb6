/*
 * Tests of SyncEngine and the show and user databases. They check that a sync from ShowServer
 * fills the show record and database, and that a later show version arrives on a later sync. A
 * failed sync must keep what is already stored, and a bookmark must last after the user database
 * is closed. Cleanup is the same as in the other test classes.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.showserver.ShowServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ShowDataTest {
	/**
	 * Stopped after each test unless the test stopped it and set it back to null.
	 */
	private ShowServer server;

	@After
	public void stopServer() throws Exception {
		ShowFixture.finishBackgroundWork();
		ShowFixture.forgetEarlierTestsReceivers();
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void syncFillsTheShowRecordAndDatabase() throws Exception {
		Context ctx = ShowFixture.app();
		server = ShowFixture.syncedShow();

		assertEquals("aas", SyncEngine.abbreviation(ctx));
		assertEquals("aas", SyncEngine.urlscheme(ctx));
		QueryResults events = FMDatabase.getDatabase(ctx).rawQuery("SELECT title FROM events WHERE serverId = ?", new String[]{"E2"});
		assertTrue(events.moveToFirst());
		assertEquals("Exoplanet Atmospheres", events.getString(0));
	}

	@Test
	public void aNewShowVersionBringsItsNewRows() throws Exception {
		Context ctx = ShowFixture.app();
		server = ShowFixture.syncedShow();
		// Adds a row to the running server's show, so the next sync finds a newer version that
		// holds T9.
		server.addRows("tracks", new JSONArray().put(new JSONObject().put("serverId", "T9").put("title", "Late Breaking")));

		// The new version's database can't be stored this time, so the next sync fetches it.
		File blocked = new File(ShowDatabase.getDatabasePath(ctx).getPath() + ".download");
		// A directory at the download path blocks writing the new database there, so this sync has
		// to report failure.
		assertTrue(blocked.mkdirs());
		assertFalse(SyncEngine.syncNow(ctx, false));
		assertTrue(blocked.delete());
		// With the block gone, the next sync fetches the version it could not store before.
		assertTrue(SyncEngine.syncNow(ctx, false));
		assertTrue(FMDatabase.getDatabase(ctx).queryHasResults("SELECT 1 FROM tracks WHERE serverId = ?", new String[]{"T9"}));
	}

	@Test
	public void aFailedSyncKeepsTheShowAndSaysSo() throws Exception {
		Context ctx = ShowFixture.app();
		server = ShowFixture.syncedShow();
		server.stop();
		// Nulled so stopServer does not stop the server a second time.
		server = null;

		assertFalse(SyncEngine.syncNow(ctx, true));
		// The show record and its rows stay as they were after the failed sync.
		assertEquals("aas", SyncEngine.abbreviation(ctx));
		assertTrue(FMDatabase.getDatabase(ctx).queryHasResults("SELECT 1 FROM events WHERE serverId = ?", new String[]{"E1"}));
	}

	@Test
	public void aBookmarkOutlivesReopeningTheUserDatabase() throws Exception {
		Context ctx = ShowFixture.app();
		server = ShowFixture.syncedShow();
		UserDatabase.toggleEventBookmark(ctx, "E2");
		// The checks below run after the database has been closed, so the bookmark must come from
		// stored data.
		UserDatabase.getDatabase(ctx).close();

		assertTrue(UserDatabase.isEventBookmarked(ctx, "E2"));
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT count(*) FROM userScheduleItems", null);
		c.moveToFirst();
		// Exactly one row in userScheduleItems, for E2's bookmark.
		assertEquals(1, c.getInt(0));
		c.close();

		// A second toggle removes the bookmark.
		UserDatabase.toggleEventBookmark(ctx, "E2");
		assertFalse(UserDatabase.isEventBookmarked(ctx, "E2"));
	}
}
