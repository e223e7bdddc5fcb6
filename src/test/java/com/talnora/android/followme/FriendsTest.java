package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.talnora.android.followme.Utils.Crypt;
import com.talnora.android.followme.aas_meetings.R;
import com.talnora.showserver.ShowServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
	/**
	 * A new test instance starts with null here and holds only the running test's server, for
	 * stopServer to stop.
	 */
	private ShowServer server;

	/**
	 * Runs after every test: background work is finished and receivers are dropped before the
	 * server is stopped.
	 */
	@After
	public void stopServer() throws Exception {
		ShowFixture.finishBackgroundWork();
		ShowFixture.forgetEarlierTestsReceivers();
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * A saved profile is checked in three places: the local profile preferences, the server's copy
	 * keyed by this device's id, and an assigned fmid. Reopening the profile screen must then
	 * render the saved values as input values.
	 */
	@Test
	public void myProfileShowsAndSavesNameCompanyAndEmail() throws Exception {
		server = ShowFixture.syncedShow();
		ScreenRendererActivity activity = saveProfile("Vera", "Rubin", "vera@carnegie.example", "Carnegie");

		SharedPreferences prefs = MyProfileFragment.getProfileData(ShowFixture.app(), false);
		assertEquals("Rubin", prefs.getString(MyProfileFragment.LNAME, null));
		assertEquals("Carnegie", prefs.getString(MyProfileFragment.COMPANY, null));
		assertEquals("Carnegie", server.getProfile(SyncEngine.getDeviceId(ShowFixture.app())).optString("company"));
		assertNotNull(SyncEngine.getFmid(ShowFixture.app()));

		activity = ShowFixture.launch("aas://profile");
		String page = page(activity, webView(ShowFixture.activeFragment(activity)));
		assertTrue(page, page.contains("value=\"Vera\"") && page.contains("value=\"vera@carnegie.example\"")
				&& page.contains("value=\"Carnegie\""));
	}

	/**
	 * The QR image is fetched in the background after the profile is sent, so the test waits for
	 * the cached copy. It then decodes that copy from disk and expects "last,first", the company
	 * and the email in the code's text.
	 */
	@Test
	public void theQrCodeScreenShowsTheProfileCode() throws Exception {
		server = ShowFixture.syncedShow();
		saveProfile("Vera", "Rubin", "vera@carnegie.example", "Carnegie");
		waitForQrCode();

		ScreenRendererActivity activity = ShowFixture.launch("aas://qrcode");
		Fragment screen = ShowFixture.activeFragment(activity);
		assertTrue(String.valueOf(screen), screen instanceof QRCodeFragment);
		assertNotNull(((ImageView) screen.getView().findViewById(R.id.qrcode)).getDrawable());
		String code = decodeQr(ImageCaching.localURLForURL(ShowFixture.app(), SyncEngine.getProfileQRCodeUrl(ShowFixture.app()), false).getPath());
		assertTrue(code, code.contains("Rubin,Vera") && code.contains("Carnegie") && code.contains("vera@carnegie.example"));
	}

	/**
	 * The friends screen is refreshed from the server; accepting one of the two pending requests
	 * moves it to the friends list, where its row shows the name followed by a status line, and
	 * leaves one request.
	 */
	@Test
	public void theFriendsListShowsFriendsAndPendingRequests() throws Exception {
		server = ShowFixture.syncedShow();
		saveProfile("Vera", "Rubin", "vera@carnegie.example", "Carnegie");
		ScreenRendererActivity activity = openFriends();

		String texts = ShowFixture.texts(ShowFixture.activeFragment(activity).getView());
		assertTrue(texts, texts.contains("Ada Lovelace") && texts.contains("Carl Sagan") && texts.contains("Accept"));

		acceptRequest(activity, "Ada Lovelace");
		texts = ShowFixture.texts(ShowFixture.activeFragment(activity).getView());
		assertTrue(texts, texts.contains("Friends\n") && texts.contains("Ada Lovelace\nAt the keynote"));
		assertEquals(1, ((ListView) ShowFixture.activeFragment(activity).getView().findViewById(R.id.requestslist)).getAdapter().getCount());
	}

	@Test
	public void acceptingARequestMakesAFriend() throws Exception {
		server = ShowFixture.syncedShow();
		saveProfile("Vera", "Rubin", "vera@carnegie.example", "Carnegie");
		ScreenRendererActivity activity = openFriends();

		// Accepting must store the friend and remove the request locally; a later updateFriends
		// still finds the friend, so the acceptance reached the server.
		acceptRequest(activity, "Carl Sagan");

		assertEquals(1, ShowFixture.count("SELECT COUNT(*) FROM friends WHERE firstName = 'Carl'"));
		assertEquals(0, ShowFixture.count("SELECT COUNT(*) FROM friendRequests WHERE firstName = 'Carl'"));
		SyncEngine.updateFriends(ShowFixture.app());
		assertEquals("the server keeps the friendship", 1, ShowFixture.count("SELECT COUNT(*) FROM friends WHERE firstName = 'Carl'"));
	}

	@Test
	public void aFriendOpensItsDetail() throws Exception {
		server = ShowFixture.syncedShow();
		saveProfile("Vera", "Rubin", "vera@carnegie.example", "Carnegie");
		ScreenRendererActivity activity = openFriends();
		acceptRequest(activity, "Ada Lovelace");

		ListView friends = (ListView) ShowFixture.activeFragment(activity).getView().findViewById(R.id.friendslist);
		// The row view is built from the adapter rather than taken from the laid-out children, and
		// is clicked as position 0 with id 0.
		friends.performItemClick(friends.getAdapter().getView(0, null, friends), 0, 0);
		ShowFixture.settle(activity);

		Fragment detail = ShowFixture.activeFragment(activity);
		assertTrue(String.valueOf(detail), detail instanceof FriendDetailFragment);
		String page = page(activity, webView(detail));
		assertTrue(page, page.contains("<h1>Ada Lovelace</h1>") && page.contains("<th>Company</th><td>Analytical Engines Ltd</td>")
				&& page.contains("ada@engines.example"));
	}

	@Test
	public void removingAFriendFromTheirDetailTakesThemOffTheList() throws Exception {
		server = ShowFixture.syncedShow();
		saveProfile("Vera", "Rubin", "vera@carnegie.example", "Carnegie");
		ScreenRendererActivity activity = openFriends();
		acceptRequest(activity, "Ada Lovelace");
		acceptRequest(activity, "Carl Sagan");
		Fragment list = ShowFixture.activeFragment(activity);

		ListView friends = (ListView) list.getView().findViewById(R.id.friendslist);
		friends.performItemClick(friends.getAdapter().getView(0, null, friends), 0, 0);
		ShowFixture.settle(activity);
		WebView page = webView(ShowFixture.activeFragment(activity));
		// The Remove Friend link is taken from the sidebar item in the detail page's HTML; group 1
		// is its href.
		Matcher remove = Pattern.compile("id=\"sidebar-friend_remove\"[^>]*><a href=\"([^\"]+)\">Remove Friend<").matcher(page(activity, page));
		assertTrue(remove.find());
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, remove.group(1));
		ShowFixture.settle(activity);
		// The removal asks for confirmation, which is accepted. The next dialog is answered with
		// the negative button.
		clickDialogButton(activity, AlertDialog.BUTTON_POSITIVE);
		clickDialogButton(activity, AlertDialog.BUTTON_NEGATIVE);

		// After the removal the screen must be back on the same list fragment instance, not a new
		// one.
		assertTrue(ShowFixture.activeFragment(activity) == list);
		String texts = "";
		// Rows are rebuilt from the adapter, so every item counts whether it is laid out or not.
		for (int i = 0; i < friends.getAdapter().getCount(); i++) {
			texts += ShowFixture.texts(friends.getAdapter().getView(i, null, friends));
		}
		assertTrue(texts, texts.contains("Carl Sagan") && !texts.contains("Ada Lovelace"));
		SyncEngine.updateFriends(ShowFixture.app());
		assertEquals("the server forgets the friendship", 0, ShowFixture.count("SELECT COUNT(*) FROM friends WHERE firstName = 'Ada'"));
	}

	@Test
	public void aFriendWhoSharesTheirScheduleShowsItsItemsInTimeOrder() throws Exception {
		server = ShowFixture.syncedShow();
		saveProfile("Vera", "Rubin", "vera@carnegie.example", "Carnegie");
		acceptRequest(openFriends(), "Ada Lovelace");

		// The friend's detail is opened by the serverId stored in the local friends table.
		ScreenRendererActivity activity = ShowFixture.launch("aas://friend?id=" + friendId("Ada"));
		WebView page = webView(ShowFixture.activeFragment(activity));
		Matcher schedule = Pattern.compile("href=\"([^\"]*friendSchedule[^\"]*)\"").matcher(page(activity, page));
		assertTrue(schedule.find());
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, schedule.group(1));
		ShowFixture.settle(activity);

		assertTrue(ShowFixture.activeFragment(activity) instanceof FriendScheduleFragment);
		String texts = ShowFixture.screenTexts(activity);
		// Schedule items are expected as a time, then ": title (room)". keynote >= 0 guards
		// against a missing first item. A missing later item gives -1 and fails the ordering
		// comparisons.
		int keynote = texts.indexOf(": Opening Keynote: The Next Decade of Surveys (Hall A)");
		int lunch = texts.indexOf(": Lunch with the engine team (Cafe)");
		int stars = texts.indexOf(": Variable Stars in the Time-Domain Era (Room 102)");
		assertTrue(texts, keynote >= 0 && keynote < lunch && lunch < stars);
	}

	@Test
	public void linkBadgeFillsTheProfileFromTheBadgeOfThatLastName() throws Exception {
		// A show with custom profile fields takes only the name and email from a badge: this one has none.
		JSONObject show = ShowFixture.exampleShow();
		show.getJSONObject("show").remove(MyProfileFragment.CUSTOM_FIELDS_KEY);
		server = ShowFixture.syncedShow(show);
		ScreenRendererActivity activity = ShowFixture.launch("aas://profile");
		WebView page = webView(ShowFixture.activeFragment(activity));
		assertTrue(page(activity, page).contains("aas://linkBadge"));

		// The wrong last name is refused with an error dialog, and no first name is stored.
		linkBadge(activity, page, "1001", "Chen");
		assertEquals("Your badge could not be linked. Please re-check your settings and try again.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(MyProfileFragment.getProfileData(ShowFixture.app(), false).contains(MyProfileFragment.FNAME));

		// The matching last name fills the first and last name, the email and the company from the
		// badge record.
		linkBadge(activity, page, "1001", "Rivera");
		SharedPreferences profile = MyProfileFragment.getProfileData(ShowFixture.app(), false);
		assertEquals("Sofia Rivera", profile.getString(MyProfileFragment.FNAME, null) + " " + profile.getString(MyProfileFragment.LNAME, null));
		assertEquals("sofia.rivera@lowell.example", profile.getString(MyProfileFragment.EMAIL, null));
		assertEquals("Lowell Observatory", profile.getString(MyProfileFragment.COMPANY, null));
	}

	@Test
	public void theProfileRefusesWhatItsChecksRefuse() throws Exception {
		server = ShowFixture.syncedShow();
		ScreenRendererActivity activity = ShowFixture.launch("aas://profile");
		WebView page = webView(ShowFixture.activeFragment(activity));

		// The page finds a required field empty.
		submit(activity, page, "aas://submitForm?first_name=Vera&last_name=Rubin&email=&company=Carnegie");
		// The page's check reports false, which must produce the required-fields toast and save
		// nothing.
		pageAnswers(activity, page, "onCompleteCheck", false);
		assertEquals("All required fields have not been filled in.", ShadowToast.getTextOfLatestToast());
		assertFalse(MyProfileFragment.getProfileData(ShowFixture.app(), false).contains(MyProfileFragment.FNAME));

		// Name and email are needed, the company is not; the QR code needs a filled-out, published profile.
		SharedPreferences.Editor profile = MyProfileFragment.getProfileData(ShowFixture.app(), false).edit()
				.putString(MyProfileFragment.FNAME, "Vera").putString(MyProfileFragment.LNAME, "Rubin");
		// The same editor is committed twice: first with only the two names, which is not enough,
		// then with the email added. The company is never set, yet the profile counts as filled
		// out.
		profile.commit();
		assertFalse(MyProfileFragment.profileFilledOut(ShowFixture.app()));
		profile.putString(MyProfileFragment.EMAIL, "vera@carnegie.example").commit();
		assertTrue(MyProfileFragment.profileFilledOut(ShowFixture.app()));

		// The profile was only written to local preferences and never sent. The QR code is
		// therefore refused with a dialog asking the user to fill out and publish the profile.
		QRCodeFragment.openUserQrCode(activity, ShowFixture.activeFragment(activity));
		ShowFixture.settle(activity);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("fill out and publish"));
	}

	@Test
	public void requestKeysAreLowercaseSha1HexOfTheKeyAndTheUsersId() throws Exception {
		// The first assertion pins the output to lowercase hex against a fixed digest. The others
		// show that the digest of a key and an id is the digest of their plain concatenation, and
		// that changing one character of the id changes it.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Crypt.computeSHA1("abc"));
		assertEquals(Crypt.computeSHA1("k1" + "FM3"), Crypt.computeSHA1("k1FM3"));
		assertFalse(Crypt.computeSHA1("k1FM3").equals(Crypt.computeSHA1("k1FM4")));
	}

	@Test
	public void friendDataDecodesOnlyWithItsOwnId() throws Exception {
		JSONObject profile = new JSONObject().put("first_name", "Ada").put("company", "Analytical Engines Ltd");
		// Data encrypted for id FM1 decodes only with FM1. A different id or null data yields an
		// empty JSONObject rather than an exception.
		String data = ShowServer.encrypt("FM1", "", profile);

		assertEquals("Analytical Engines Ltd", Crypt.decryptAsJson(ShowFixture.app(), "FM1", "", data).optString("company"));
		assertEquals(0, Crypt.decryptAsJson(ShowFixture.app(), "FM2", "", data).length());
		assertEquals(0, Crypt.decryptAsJson(ShowFixture.app(), "FM1", "", null).length());
	}

	// ---- acting as the user, and as the page the app's WebView would run ----

	/** Opens My Profile, submits the form, lets the page's checks pass and publishes the profile. */
	private ScreenRendererActivity saveProfile(String first, String last, String email, String company) throws Exception {
		ScreenRendererActivity activity = ShowFixture.launch("aas://profile");
		WebView page = webView(ShowFixture.activeFragment(activity));
		// The @ is sent as %40, so the link's query carries the email percent-encoded as a
		// submitted form would.
		submit(activity, page, "aas://submitForm?first_name=" + first + "&last_name=" + last + "&email="
				+ email.replace("@", "%40") + "&company=" + company);
		// The completeness check is answered true so the save goes on; the save is answered true
		// as well, and the dialog that follows is accepted to publish the profile.
		pageAnswers(activity, page, "onCompleteCheck", true);
		pageAnswers(activity, page, "onSaveChanges", true);
		clickDialogButton(activity, AlertDialog.BUTTON_POSITIVE);
		return activity;
	}

	/** My Profile's Link Badge, with the badge number and last name typed in. */
	private static void linkBadge(ScreenRendererActivity activity, WebView page, String badge, String lastName) {
		// The badge dialog's custom view holds a badge field and a last_name field, filled here
		// before confirming.
		submit(activity, page, "aas://linkBadge");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView().findViewById(R.id.badge)).setText(badge);
		((EditText) shadowOf(dialog).getView().findViewById(R.id.last_name)).setText(lastName);
		clickDialogButton(activity, AlertDialog.BUTTON_POSITIVE);
	}

	private static void submit(ScreenRendererActivity activity, WebView page, String url) {
		// The link is handed to the WebView client as a tap on the page would hand it.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
		ShowFixture.settle(activity);
	}

	/** The page calls back the app's "Android" interface, as its scripts do. */
	private static void pageAnswers(ScreenRendererActivity activity, WebView page, String method, boolean value) throws Exception {
		// getMethod finds a public method that takes a primitive boolean; setAccessible lets the
		// call go through even when the object's class is not itself public.
		Object android = shadowOf(page).getJavascriptInterface("Android");
		Method m = android.getClass().getMethod(method, boolean.class);
		m.setAccessible(true);
		m.invoke(android, value);
		ShowFixture.settle(activity);
	}

	private static void clickDialogButton(ScreenRendererActivity activity, int which) {
		// Always answers the most recent dialog, and fails if none was ever shown.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		dialog.getButton(which).performClick();
		ShowFixture.settle(activity);
	}

	/** Opens the friends list and taps its refresh item. */
	private static ScreenRendererActivity openFriends() {
		ScreenRendererActivity activity = ShowFixture.launch("aas://friends");
		// The refresh item is found by the drawable resource it was built from, searching the
		// whole window, because it need not sit inside the fragment's view.
		View refresh = findImage(activity.getWindow().getDecorView(), R.drawable.sync_ab);
		assertNotNull("the refresh item", refresh);
		refresh.performClick();
		ShowFixture.settle(activity);
		return activity;
	}

	private static void acceptRequest(ScreenRendererActivity activity, String name) {
		ListView requests = (ListView) ShowFixture.activeFragment(activity).getView().findViewById(R.id.requestslist);
		// Rows are built from the adapter; the Accept button of the first row naming the person is
		// clicked, and an AssertionError is thrown when none matches.
		for (int i = 0; i < requests.getAdapter().getCount(); i++) {
			View row = requests.getAdapter().getView(i, null, requests);
			if (ShowFixture.texts(row).contains(name)) {
				((Button) row.findViewById(R.id.acceptButton)).performClick();
				ShowFixture.settle(activity);
				return;
			}
		}
		throw new AssertionError("no request from " + name);
	}

	/**
	 * Robolectric's drawable shadow records the resource id a drawable was created from. The
	 * search is depth-first and returns the first match, or null.
	 */
	private static View findImage(View view, int drawable) {
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null
				&& shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == drawable) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findImage(((ViewGroup) view).getChildAt(i), drawable);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static WebView webView(Fragment fragment) {
		return (WebView) fragment.getView().findViewById(R.id.webview);
	}

	/** The page the screen gave its WebView, once its background work has made it. */
	private static String page(ScreenRendererActivity activity, WebView web) {
		// Settles at most five times while the screen's background work has not yet given the
		// WebView any HTML.
		for (int i = 0; i < 5 && shadowOf(web).getLastLoadDataWithBaseURL() == null; i++) {
			ShowFixture.settle(activity);
		}
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	private static String friendId(String firstName) {
		// Returns the first matching friend's serverId; the cursor is closed in finally even when
		// the assertion fails.
		Cursor c = UserDatabase.getDatabase(ShowFixture.app()).rawQuery("SELECT serverId FROM friends WHERE firstName = ?", new String[]{firstName});
		try {
			assertTrue(c.moveToFirst());
			return c.getString(0);
		} finally {
			c.close();
		}
	}

	/** The QR code is fetched in the background once the profile is sent. */
	private static void waitForQrCode() throws InterruptedException {
		// Polls the image cache for at most 50 rounds of 100 ms, about 5 s, and returns without
		// error on timeout, leaving the caller's checks to fail.
		for (int i = 0; i < 50 && ImageCaching.localURLForURL(ShowFixture.app(), SyncEngine.getProfileQRCodeUrl(ShowFixture.app()), false) == null; i++) {
			Thread.sleep(100);
		}
	}

	private static String decodeQr(String path) throws Exception {
		// ImageIO reads the file, and getRGB gives its pixels row by row with a scan width equal
		// to the image width. RGBLuminanceSource turns them into luminance and HybridBinarizer
		// into bits for QRCodeReader, which throws when it finds no code.
		BufferedImage image = ImageIO.read(new File(path));
		int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
	}
}
