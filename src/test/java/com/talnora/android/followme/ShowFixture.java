package com.talnora.android.followme;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.aas_meetings.R;
import com.talnora.showserver.ShowServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * For tests: the stand-in show server with the example show, the app synced from it, and the
 * launcher started as Android starts it.
 */
public final class ShowFixture {
	/**
	 * Relative to the working directory, as are the schema's path and the server's files.
	 */
	public static final String EXAMPLE_SHOW = "stubs/com/talnora/showserver/example_show.json";
	/** The device's Android id. */
	public static final String DEVICE_ID = "5a3d4e2f1b6c7d80";

	private ShowFixture() {
	}

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Starts the stand-in server with the example show and points the app (and its profile
	 * service) at it; stop it after. The device gets an Android id, as a device has one.
	 */
	public static ShowServer startServer() throws Exception {
		return startServer(new File(EXAMPLE_SHOW));
	}

	/** The example show's data, for a test to change and start the server with. */
	public static JSONObject exampleShow() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(new File(EXAMPLE_SHOW).toPath()), "UTF-8"));
	}

	/** As startServer(), with the given show data. */
	public static ShowServer startServer(JSONObject show) throws Exception {
		// Deleted when the JVM exits.
		File file = File.createTempFile("show", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), show.toString().getBytes("UTF-8"));
		return startServer(file);
	}

	private static ShowServer startServer(File data) throws Exception {
		// Receivers of earlier tests go before this server's sync can broadcast to them.
		forgetEarlierTestsReceivers();
		// Set before the app reads it during the sync.
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
		ShowServer server = new ShowServer(new File("src/main/assets/show_schema.sql"), data, 0);
		server.start();
		// commit() writes synchronously, so the URLs are stored before the sync reads them. The
		// profile service's URL ends in a slash.
		ShellUtils.getShellSharedPreferences(app(), "GlobalPrefs", Context.MODE_PRIVATE).edit()
				.putString("serverUrl", server.getUrl()).putString("profileServiceUrl", server.getUrl() + "/").commit();
		return server;
	}

	/** Starts the server and syncs the app from it. */
	public static ShowServer syncedShow() throws Exception {
		return synced(startServer());
	}

	/** As syncedShow(), with the given show data. */
	public static ShowServer syncedShow(JSONObject show) throws Exception {
		return synced(startServer(show));
	}

	private static ShowServer synced(ShowServer server) {
		// A failed sync fails the test here, rather than in some later assertion.
		if (!SyncEngine.syncNow(app(), false)) {
			throw new AssertionError("sync from the stand-in server failed");
		}
		return server;
	}

	/** Launches the launcher activity with the given deep link (or none) and lets it settle. */
	public static ScreenRendererActivity launch(String uri) {
		// The package's launch intent, so the manifest's launcher activity gets the deep link. A
		// null uri leaves the intent as the launcher sends it.
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		if (uri != null) {
			intent.setData(Uri.parse(uri));
		}
		ScreenRendererActivity activity = Robolectric.buildActivity(ScreenRendererActivity.class, intent).setup().get();
		settle(activity);
		return activity;
	}

	/**
	 * Runs the main looper while background work posts back, and reports each loaded page as
	 * finished, as a device's WebView would (Robolectric's loads nothing).
	 */
	public static void settle(ScreenRendererActivity activity) {
		// 20 rounds of 200 ms looper time and 50 ms real sleep give about 4 s of looper time and 1
		// s of real time. A final 2 s of looper time follows.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			// Pages are finished each round, since finishing one can start more work.
			finishPageLoads(activity.getWindow().getDecorView());
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** Settles the activity until the condition holds, for up to 30 seconds of real time. */
	public static void settleUntil(ScreenRendererActivity activity, java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		// Settles at least once, even when the condition already holds.
		settle(activity);
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			settle(activity);
		}
	}

	private static void finishPageLoads(View view) {
		// Only WebViews not yet visible get onPageFinished, with a null url; a visible one is
		// passed over in later rounds.
		if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null
				&& shadowOf((WebView) view).getWebViewClient() != null && view.getVisibility() != View.VISIBLE) {
			shadowOf((WebView) view).getWebViewClient().onPageFinished((WebView) view, null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				finishPageLoads(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/**
	 * Drops the LocalBroadcastManager that the tests' one process keeps from test to test, with
	 * the receivers of the earlier tests' screens (which would hear this test's broadcasts and
	 * reach back into their closed databases); the next getInstance makes a new one, as a new
	 * process would. The download listeners of those screens go too.
	 */
	public static void forgetEarlierTestsReceivers() throws Exception {
		// The fields are static, so they are read and set with a null target.
		java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		java.lang.reflect.Field downloads = DownloadsManager.class.getDeclaredField("listeners");
		downloads.setAccessible(true);
		((java.util.List<?>) downloads.get(null)).clear();
	}

	/**
	 * Waits (30 s at most) until the AsyncTasks started so far have run and no other thread runs
	 * the app's code, so that none is left to run once the test's databases are closed: a task
	 * failing then would end the whole test process through FMApplication's uncaught-exception
	 * handler.
	 */
	public static void finishBackgroundWork() throws InterruptedException {
		java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks in order, so the latch counts down only after the tasks
		// queued before it. When the wait times out, the method goes on anyway.
		android.os.AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await(30, java.util.concurrent.TimeUnit.SECONDS);
		long end = System.currentTimeMillis() + 30000;
		// Tasks on other executors or threads are caught by the stack check, for up to 30 s more.
		while (appCodeRunsInBackground() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
	}

	private static boolean appCodeRunsInBackground() {
		for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			// The test's own thread always has frames in this package, since the test classes
			// share it.
			if (thread.getKey() == Thread.currentThread()) {
				continue;
			}
			for (StackTraceElement frame : thread.getValue()) {
				if (frame.getClassName().startsWith("com.talnora.android.followme.")) {
					return true;
				}
			}
		}
		return false;
	}

	/** The fragment on top of the active pane. */
	public static Fragment activeFragment(ScreenRendererActivity activity) {
		return activity.getActiveFragment();
	}

	/** The list of the active screen. */
	public static ListView list(ScreenRendererActivity activity) {
		return (ListView) activeFragment(activity).getView().findViewById(android.R.id.list);
	}

	/** All texts shown on the active screen. */
	public static String screenTexts(ScreenRendererActivity activity) {
		return texts(activeFragment(activity).getView());
	}

	/** Taps the item of the dashboard (the active screen) that has the title. */
	public static void tapDashboardItem(ScreenRendererActivity activity, String title) {
		ViewGroup items = (ViewGroup) activeFragment(activity).getView().findViewById(R.id.screen_items);
		for (int i = 0; i < items.getChildCount(); i++) {
			// The title must fill the first line: "Events" does not match an item starting "Events
			// Map\n".
			if (texts(items.getChildAt(i)).startsWith(title + "\n")) {
				items.getChildAt(i).performClick();
				settle(activity);
				return;
			}
		}
		throw new AssertionError("no dashboard item " + title);
	}

	/** Types the text into the active screen's search field. */
	public static void search(ScreenRendererActivity activity, String text) {
		((EditText) activeFragment(activity).getView().findViewById(R.id.searchText)).setText(text);
		settle(activity);
	}

	/** A tap on a link of the screen's page. */
	public static void tapLink(ScreenRendererActivity activity, Fragment screen, String url) {
		WebView page = (WebView) screen.getView().findViewById(R.id.webview);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
		settle(activity);
	}

	/** The number that a COUNT query of the user database gives. */
	public static int count(String sql) {
		// The sql must take no arguments. The result is the first column of the first row.
		Cursor c = UserDatabase.getDatabase(app()).rawQuery(sql, null);
		try {
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			c.close();
		}
	}

	/** All texts shown under a view, one per line, WebView pages included. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// Hidden views and everything under them add nothing.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			// Each text ends with a newline, so a row's texts read as lines, such as "name\nnote".
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
			// Every tag becomes a newline: "<p>A</p>" gives "\nA\n". Entities are left as they
			// are.
			out.append(shadowOf((WebView) view).getLastLoadDataWithBaseURL().data.replaceAll("<[^>]+>", "\n")).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
