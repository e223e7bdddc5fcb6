package com.talnora.android.followme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.talnora.showserver.ShowServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The README's start command: brings FMApplication up under Robolectric, syncs the example show
 * (or the data file -Dshow=...) from the stand-in server in stubs/, which also stands in for the
 * profile service, launches the manifest's launcher activity as Android would (with the
 * deep link -Duri=... or the screen -Dscreen=... in the intent), saves a PNG of the window to
 * target/screen.png and prints the texts on screen. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// A device has an Android id (Robolectric's has none), which the app sends as the device's.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ShowFixture.DEVICE_ID);
		// Started by hand so that ProcessLifecycleOwner is set up before the activity launches.
		Robolectric.setupContentProvider(android.arch.lifecycle.ProcessLifecycleOwnerInitializer.class);

		ShowServer server = new ShowServer(new File("src/main/assets/show_schema.sql"),
				new File(System.getProperty("show", "stubs/com/talnora/showserver/example_show.json")), 0);
		server.start();
		// Both URLs are written before the sync, so that it goes to this server. commit, unlike
		// apply, writes them before returning.
		ShellUtils.getShellSharedPreferences(app, "GlobalPrefs", Context.MODE_PRIVATE).edit()
				.putString("serverUrl", server.getUrl()).putString("profileServiceUrl", server.getUrl() + "/").commit();
		System.out.println("Synced from " + server.getUrl() + ": " + SyncEngine.syncNow(app, false));

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (System.getProperty("uri") != null) {
			launch.setData(Uri.parse(System.getProperty("uri")));
		}
		if (System.getProperty("screen") != null) {
			launch.putExtra("name", System.getProperty("screen"));
		}
		// The class is taken from the manifest's launcher entry, as a device would start it.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Screens load on background threads and post back: the main looper runs while they work.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}

		View root = activity.getWindow().getDecorView();
		// Robolectric's WebView loads nothing: each page it was given is reported loaded, as a
		// device's WebView would, so that the screens show it.
		for (int i = 0; i < 3; i++) {
			finishPageLoads(root);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		}
		// Laid out at an exact 1080x1920 so the PNG has a fixed size.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to " + png.getAbsolutePath());
		printTexts(root);
		server.stop();
	}

	/**
	 * Keyed by view identity. It keeps the load last reported for each view, so each load is
	 * reported once across rounds.
	 */
	private static final Map<WebView, Object> reportedLoads = new IdentityHashMap<>();

	private static void finishPageLoads(View view) {
		if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null
				&& shadowOf((WebView) view).getWebViewClient() != null
				&& reportedLoads.get(view) != shadowOf((WebView) view).getLastLoadDataWithBaseURL()) {
			reportedLoads.put((WebView) view, shadowOf((WebView) view).getLastLoadDataWithBaseURL());
			shadowOf((WebView) view).getWebViewClient().onPageFinished((WebView) view, null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				finishPageLoads(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private static void printTexts(View view) {
		// An invisible view is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
			// Nor does it draw: the texts of the page it was given are printed.
			String html = shadowOf((WebView) view).getLastLoadDataWithBaseURL().data;
			// Script, style and head blocks go with their content, then every tag becomes a line
			// break. For example, "<p>Hi</p><b>x</b>" prints as "Hi" and "x".
			String text = html.replaceAll("(?is)<(script|style|head)[^>]*>.*?</\\1>", " ").replaceAll("<[^>]+>", "\n");
			for (String line : text.split("\n")) {
				if (line.trim().length() > 0) {
					System.out.println(line.trim());
				}
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
