/*
 * Tests the QR scanner screen and beacon alerts against the synced example show. QR images are
 * encoded with ZXing into bitmaps and handed to the camera view as a frame, and the test then
 * checks which screen or activity the decoded text leads to and whether scan history was recorded.
 * Beacon tests find a region by unique id and call the application's enter and exit callbacks
 * directly, counting rows in triggeredBeaconAlerts and reading posted notifications. Tests call
 * startShow themselves, so teardown stops the server only when one was started.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.ContactsContract;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talnora.android.followme.aas_meetings.R;
import com.talnora.android.followme.scanner.ScannerFragment;
import com.talnora.showserver.ShowServer;

import org.altbeacon.beacon.Region;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import io.fotoapparat.view.CameraView;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
	private ShowServer server;

	@After
	public void stopServer() throws Exception {
		ShowFixture.finishBackgroundWork();
		ShowFixture.forgetEarlierTestsReceivers();
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Syncs the example show. The user database and the entered regions outlive a test in this
	 * JVM, so the test starts with nothing scanned or triggered and no region entered.
	 */
	private void startShow() throws Exception {
		server = ShowFixture.syncedShow();
		// Exiting all regions first means the test's first didEnterRegion counts as a fresh entry.
		IBeaconManger.exitAllRegionsSync(ShowFixture.app());
		UserDatabase.getDatabase(ShowFixture.app()).execSQL("DELETE FROM triggeredBeaconAlerts");
		UserDatabase.getDatabase(ShowFixture.app()).execSQL("DELETE FROM qrHistory");
	}

	/** Opens the scanner by its link and shows the camera the image. */
	private ScreenRendererActivity scan(Bitmap image) throws Exception {
		startShow();
		ScreenRendererActivity activity = ShowFixture.launch("aas://scanner");
		assertTrue(ShowFixture.activeFragment(activity) instanceof ScannerFragment);
		CameraView camera = (CameraView) ShowFixture.activeFragment(activity).getView().findViewById(R.id.camera_view);
		// The bitmap is presented as a camera frame; settling lets decoding and any navigation
		// finish before the caller asserts.
		camera.showFrame(image);
		ShowFixture.settle(activity);
		return activity;
	}

	static Bitmap qrCode(String text) throws Exception {
		// Encodes at 240 by 240 pixels, then paints each set module black and each unset one white
		// on an opaque ARGB_8888 bitmap.
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
		Bitmap image = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
		for (int y = 0; y < matrix.getHeight(); y++) {
			for (int x = 0; x < matrix.getWidth(); x++) {
				image.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
			}
		}
		return image;
	}

	@Test
	public void aCodeOfAShowLinkOpensItsScreen() throws Exception {
		ScreenRendererActivity activity = scan(qrCode("aas://event?event=E2"));

		assertTrue(ShowFixture.activeFragment(activity) instanceof EventDetailFragment);
		assertTrue(ShowFixture.texts(ShowFixture.activeFragment(activity).getView()).contains("Exoplanet Atmospheres"));
		// A decoded show link is recorded in QR history.
		assertTrue(QRHistoryFragment.hasQRHistory(activity));
	}

	@Test
	public void aContactCodeOpensTheNewContactFormFilledFromIt() throws Exception {
		ScreenRendererActivity activity = scan(qrCode("BEGIN:VCARD\nVERSION:3.0\nN:Rivera;Ana\nFN:Ana Rivera\n"
				+ "ORG:Deep Sky Instruments\nTEL:+15551234567\nEMAIL:ana@deepsky.example\nEND:VCARD"));

		// A vCard is not navigated to: the contacts insert intent is started with the name,
		// company and email taken from the FN, ORG and EMAIL lines, and the scanner stays active.
		Intent form = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContactsContract.Intents.Insert.ACTION, form.getAction());
		assertEquals("Ana Rivera", form.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals("Deep Sky Instruments", form.getStringExtra(ContactsContract.Intents.Insert.COMPANY));
		assertEquals("ana@deepsky.example", form.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
		assertTrue(ShowFixture.activeFragment(activity) instanceof ScannerFragment);
	}

	@Test
	public void aFrameWithoutACodeDoesNothing() throws Exception {
		// An all-white frame holds no code, so no activity starts, no history is written and the
		// scanner stays.
		Bitmap blank = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
		blank.eraseColor(Color.WHITE);
		ScreenRendererActivity activity = scan(blank);

		assertTrue(ShowFixture.activeFragment(activity) instanceof ScannerFragment);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(QRHistoryFragment.hasQRHistory(activity));
	}

	private static Region region(Context ctx, final String beaconId) {
		final List<Region> found = new ArrayList<Region>();
		// The list is read right after the call, so this relies on the listener having run before
		// getRegionsListSync returns; found.get(0) throws when no region has the id.
		IBeaconManger.getRegionsListSync(ctx, new IBeaconManger.IBeaconRegionsListener() {
			@Override
			public void gotRegionsList(ArrayList<Region> regions) {
				for (Region region : regions) {
					if (region.getUniqueId().equals(beaconId)) {
						found.add(region);
					}
				}
			}
		});
		return found.get(0);
	}

	private static int triggers(Context ctx) {
		// Counts trigger rows for alert BA1 only.
		return (int) android.database.DatabaseUtils.queryNumEntries(UserDatabase.getDatabase(ctx), "triggeredBeaconAlerts", "serverId = ?", new String[]{"BA1"});
	}

	@Test
	public void enteringABeaconRegionGivesItsAlertOnce() throws Exception {
		Context ctx = ShowFixture.app();
		startShow();
		FMApplication app = (FMApplication) ctx;
		Region hall = region(ctx, "B1");

		app.didEnterRegion(hall);
		// A second entry without an exit between must add neither a trigger row nor a
		// notification.
		app.didEnterRegion(hall);

		assertEquals(1, triggers(ctx));
		List<Notification> shown = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Welcome to the Exhibit Hall", shadowOf(shown.get(0)).getContentTitle());
		Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		// The notification's content intent carries the alert's link in its url extra.
		assertEquals("aas://exhibitor?exhibitor=EX1", open.getStringExtra("url"));
	}

	@Test
	public void anAlertComesAgainOnlyAfterItsRepeatDuration() throws Exception {
		Context ctx = ShowFixture.app();
		startShow();
		FMApplication app = (FMApplication) ctx;
		Region hall = region(ctx, "B1");

		app.didEnterRegion(hall);
		app.didExitRegion(hall);
		app.didEnterRegion(hall);
		// Exiting and re-entering straight away is still within the repeat duration, so the count
		// stays at 1.
		assertEquals(1, triggers(ctx));

		// Moves every stored trigger 61 minutes (61 * 60000 ms) into the past; the second row that
		// follows shows BA1's repeat duration is no longer than that.
		UserDatabase.getDatabase(ctx).execSQL("UPDATE triggeredBeaconAlerts SET triggerDate = triggerDate - ?", new Object[]{61 * 60000L});
		app.didExitRegion(hall);
		app.didEnterRegion(hall);
		assertEquals(2, triggers(ctx));
	}
}
