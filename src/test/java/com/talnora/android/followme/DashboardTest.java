package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import com.talnora.showserver.ShowServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
	/**
	 * Set by each test. It stays null if a test fails before a server starts, hence the null check
	 * in stopServer.
	 */
	private ShowServer server;

	@After
	public void stopServer() throws Exception {
		// Background work and leftover receivers are dealt with first, while the server is still
		// running, and only then is it stopped.
		ShowFixture.finishBackgroundWork();
		ShowFixture.forgetEarlierTestsReceivers();
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void theLauncherShowsTheDashboardScreen() throws Exception {
		server = ShowFixture.syncedShow();
		ScreenRendererActivity activity = ShowFixture.launch(null);

		Fragment screen = ShowFixture.activeFragment(activity);
		assertTrue(screen instanceof ScreenRendererFragment);
		// The show name is looked for in the whole decor view, which reaches past the fragment's
		// own views.
		assertTrue(ShowFixture.texts(activity.getWindow().getDecorView()).contains("AAS Spring Meeting 2027"));
		String texts = ShowFixture.texts(screen.getView());
		// texts gives one line per text, so an item's title and subtitle sit on adjacent lines.
		assertTrue(texts, texts.contains("Calendar\nSessions by room and hour"));
		assertTrue(texts, texts.contains("My Profile"));
	}

	@Test
	public void tappingAnItemOpensItsTarget() throws Exception {
		server = ShowFixture.syncedShow();
		ScreenRendererActivity activity = ShowFixture.launch(null);

		ViewGroup items = (ViewGroup) ShowFixture.activeFragment(activity).getView().findViewById(com.talnora.android.followme.aas_meetings.R.id.screen_items);
		// The first child of the items container is expected to be the schedule item, so this
		// depends on the show's item order.
		View schedule = items.getChildAt(0);
		schedule.performClick();
		// Settling lets the screen change started by the click finish before the active fragment
		// is read.
		ShowFixture.settle(activity);

		assertTrue(ShowFixture.activeFragment(activity) instanceof EventsListFragment);
	}

	@Test
	public void aNamedScreenIsRenderedFromTheScreensTable() throws Exception {
		server = ShowFixture.startServer();
		server.addRows("screens", new JSONArray().put(new JSONObject().put("name", "sponsors")
				.put("json", new JSONObject().put("title", "Our Sponsors").put("content", new JSONArray()
						.put(new JSONObject().put("title", "Gold").put("url", "aas://exhibitors"))
						.put(new JSONObject().put("title", "Silver").put("url", "aas://exhibitors"))).toString())));
		assertTrue(SyncEngine.syncNow(ShowFixture.app(), false));

		ScreenRendererActivity activity = ShowFixture.launch("aas://sponsors");
		String texts = ShowFixture.texts(ShowFixture.activeFragment(activity).getView());
		// Each trailing newline checks that the title ends its own line.
		assertTrue(texts, texts.contains("Gold\n") && texts.contains("Silver\n"));
	}

	@Test
	public void aDeepLinkOpensItsScreenWithItsArguments() throws Exception {
		server = ShowFixture.syncedShow();
		final ScreenRendererActivity activity = ShowFixture.launch("aas://event?event=E2");
		// The detail fills in later, so the test waits until the event's title appears.
		ShowFixture.settleUntil(activity, () -> ShowFixture.texts(ShowFixture.activeFragment(activity).getView()).contains("Exoplanet"));

		Fragment screen = ShowFixture.activeFragment(activity);
		assertTrue(screen instanceof EventDetailFragment);
		String texts = ShowFixture.texts(screen.getView());
		assertTrue(texts, texts.contains("Exoplanet Atmospheres"));

		// The shell listens for its broadcasts after a deep link too.
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("outOfSpace"));
		ShowFixture.settle(activity);
		// The broadcast should raise a dialog, and ShadowDialog returns the most recent one shown.
		String alert = ShowFixture.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertTrue(alert, alert.contains("Cannot download file"));
	}

	@Test
	public void aPermLockedInstallShowsOnlyTheLock() throws Exception {
		server = ShowFixture.syncedShow();
		// commit writes the flag synchronously, so it is stored before the launch reads it.
		ShowFixture.app().getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("permLock", "locked").commit();
		ScreenRendererActivity activity = ShowFixture.launch(null);

		assertNotNull(activity.getFragmentManager().findFragmentByTag("dialog"));
		assertTrue(activity.getFragmentManager().findFragmentByTag("dialog") instanceof PermLockFragment);
		// The lock sits in the framework fragment manager under the tag dialog, and no support
		// fragment is active beside it.
		assertEquals(null, ShowFixture.activeFragment(activity));
	}

	@Test
	public void aDeletedUsersSyncLocksTheAppAndItsPageNamesTheDeletionRequest() throws Exception {
		JSONObject show = ShowFixture.exampleShow();
		// Marks this test's device as deleted, with the request id that the lock page must show.
		show.put("deleted_devices", new JSONObject().put(ShowFixture.DEVICE_ID, "DEL-88213"));
		server = ShowFixture.startServer(show);
		assertTrue(SyncEngine.syncNow(ShowFixture.app(), false));
		SyncEngine.sendUserInformation(ShowFixture.app());

		ShowFixture.launch("aas://sync");
		ScreenRendererActivity activity = ShowFixture.launch(null);
		android.app.Fragment lock = activity.getFragmentManager().findFragmentByTag("dialog");
		assertTrue(lock instanceof PermLockFragment);
		String page = ShowFixture.texts(lock.getView());
		assertTrue(page, page.contains("(request DEL-88213)"));
	}
}
