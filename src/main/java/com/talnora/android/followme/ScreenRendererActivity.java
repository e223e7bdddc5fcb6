/*
 * Hosts the pane-based screen renderer and picks the first screen when it starts. Unless a
 * "permLock" preference exists, a fresh onCreate takes the screen name from the intent, which a
 * matching segment of the show record's initial deep link can override. It then sizes the message
 * center, builds the quick access bar, adds the first ScreenRendererFragment and dispatches any
 * URI or extras carried by the intent. One local broadcast receiver handles dashboard-return
 * requests, out-of-space alerts and sync status, and the static helpers send such broadcasts from
 * other code. The navigateToDashOnResume flag is set by that receiver and used once in onResume,
 * while onResume and onPause switch beacon scan mode and the application's activity reference.
 * onLoginFinished continues a note upload that was waiting for Evernote login.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.talnora.android.followme.Conveniences.NotesConveniences;
import com.talnora.android.followme.Conveniences.ShowManagement;
import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.Utils.Links;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.aas_meetings.R;
import com.evernote.client.android.login.EvernoteLoginFragment;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScreenRendererActivity extends FMPanesActivity implements AndroidFragmentApplication.Callbacks, EvernoteLoginFragment.ResultCallback {
	
	/**
	 * Local broadcast action names. mMessageReceiver is registered only for
	 * NAVIGATE_BACK_TO_DASH_ON_RESUME; the other two are sent from here for other receivers.
	 */
	public static final String NAVIGATE_BACK_TO_DASH_ON_RESUME = "navigateBackToDashboardOnResume", DASHBOARD_REFRESH = "dashboardRefresh", DASHBOARD_UPDATE_NOTIFICATIONS = "dashboardUpdateNotifications";

	/**
	 * Static, so it is shared by every instance and outlives activity recreation.
	 * startBeaconMonitoring is the only place that sets it, and it is never cleared here, so every
	 * later onPause turns on background scan mode.
	 */
	private static boolean beaconMonitoring;
	/**
	 * True when the "Prefs" store has a "permLock" key, whatever its value. It skips all normal
	 * setup in onCreate and the beacon and dashboard steps in onResume.
	 */
	boolean isPermLocked = false;
	/**
	 * Set to true after state is saved and back to false after it is restored.
	 */
	private boolean onSaveInstanceStateCalled = false;
	/**
	 * Set by the NAVIGATE_BACK_TO_DASH_ON_RESUME broadcast and cleared by the next onResume after
	 * it acts.
	 */
	private boolean navigateToDashOnResume = false;
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The Play Services prompt runs on every create, locked or not, before any screen setup.
		if (PushNotificationService.hasGooglePlayServices(this)) {
			GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
			availability.makeGooglePlayServicesAvailable(this);
		} else {
			Log.w("Firebase", "Google Play Services are unavailable. Push notifications have been disabled.");
		}

		// Paired with stopCacheReceiver in onDestroy.
		ScreenConveniences.startCacheReceiver(this);

		SharedPreferences prefs = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		isPermLocked = prefs.contains("permLock");

		if (isPermLocked) {
			PermLockFragment.showPermLock(this);
			if (actionBar != null) {
				actionBar.hide();
			}
		} else if (savedInstanceState == null) {
			// All four filters share mMessageReceiver, so the single unregisterReceiver call in
			// onDestroy removes every registration. On a recreated activity (savedInstanceState
			// not null) none of the receivers, fragments or intent dispatch below are set up.
			LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("sync_started"));
			LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("sync_complete"));

			// The intent's "name" extra is the default screen. A deep-link segment that matches
			// can replace it, and a null or empty name leads to the dashboard tag below.
			String screenName = getIntent().getStringExtra("name");
			Bundle extras = getIntent().getExtras();
			
			if (getIntent().getBooleanExtra("disableSplash", false)) {
				disableSplashScreen();
			}
			
			JSONObject showRecord = SyncEngine.getShowRecord(this);
			String targetDeepLink = "";
			if (showRecord != null) {
				JSONObject featuresRecord = showRecord.optJSONObject("features");

				// A show record without a "features" object leaves targetDeepLink empty.
				if (featuresRecord != null) {
					targetDeepLink = featuresRecord.optString("initialAppTarget", "");
				}
			}

            boolean userSync = false;
            // Any "user_sync" key counts, whatever its value, and it stops the initial deep link
            // from being followed.
            if (extras != null && extras.containsKey("user_sync")) {
                userSync = true;
            }

			if (!targetDeepLink.isEmpty() && !userSync) {

				// The stored target has no scheme, so the app's URL scheme is put in front. For
				// example, target "agenda/day1" with scheme "xyz" gives host "agenda" and path
				// segments ["day1"].
				Uri uri = Uri.parse(SyncEngine.urlscheme(this) + "://" + targetDeepLink);

				HashMap<String, String> params = Links.getUriParameters(this, uri);

				// "position" picks the nav stack for the first fragment. Any value other than
				// "secondary" or "primary" leaves the current stack active.
				if (params.containsKey("position")) {
					if (params.get("position").equals("secondary")) {
						setSecondaryNavStackActive();
					} else if (params.get("position").equals("primary")) {
						setPrimaryNavStackActive();
					}
				}

				List<String> uriPathSegments = new ArrayList<>();
				uriPathSegments.addAll(uri.getPathSegments());

				JSONArray screensArray = SyncEngine.getShowRecord(this).optJSONArray("screens");

				// When the slug is empty, or the scheme or host does not match the slug and
				// abbreviation, the host is treated as a screen name as well and added as the last
				// candidate. In the example above, "agenda" is tried after "day1".
				if (SyncEngine.slug(this).length() <= 0 || (!SyncEngine.slug(this).equals(uri.getScheme()) || SyncEngine.abbreviation(this) == null || !SyncEngine.abbreviation(this).equals(uri.getHost()))) {
					uriPathSegments.add(uri.getHost());
				}

				// Candidates are tried in order. A match in the screens array sets screenName but
				// does not stop the search, so a later match can replace it. Only a row found in
				// the screens table ends the loop.
				for (String segment: uriPathSegments) {

					if (screensArray != null) {
						for (int i = 0; i < screensArray.length(); i++) {
							if (segment.equals(screensArray.optJSONObject(i).optString("name"))) {
								screenName = segment;
								break;
							}
						}
					}

					Cursor cursor = FMDatabase.getDatabase(this).rawQuery("SELECT name FROM screens WHERE name = ?", new String[]{ segment });
					if (cursor.moveToFirst()) {
						// If a screen exists matching the name supplied in the deep link, navigate to it.
						screenName = segment;
						break;
					}
				}

			}


			AdEngine.setEnabled(true);

			// screenName here is either the intent's value or the deep-link match.
			Bundle args = new Bundle();
			args.putString("name", screenName);

			FrameLayout menuFrame = (FrameLayout) findViewById(R.id.menu_frame);

			DrawerLayout.LayoutParams drawerParams;
			SlidingPaneLayout.LayoutParams panesParams;

			// Phones put the message center in a DrawerLayout and pane tablets use a
			// SlidingPaneLayout, so the existing params are cast to the matching type. When there
			// are no params, a full-size set is made before the width is applied.
			if (!Theming.isPanesTablet(this)) {
				if (menuFrame.getLayoutParams() != null) {
					drawerParams = (DrawerLayout.LayoutParams)menuFrame.getLayoutParams();
				} else {
					drawerParams = new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.MATCH_PARENT, DrawerLayout.LayoutParams.MATCH_PARENT);
				}

				drawerParams.width = MessageCenterFragment.getMessageCenterWidth(this);
				menuFrame.setLayoutParams(drawerParams);
			} else {
				if (menuFrame.getLayoutParams() != null) {
					panesParams = (SlidingPaneLayout.LayoutParams)menuFrame.getLayoutParams();
				} else {
					panesParams = new SlidingPaneLayout.LayoutParams(SlidingPaneLayout.LayoutParams.MATCH_PARENT, SlidingPaneLayout.LayoutParams.MATCH_PARENT);
				}

				panesParams.width = MessageCenterFragment.getMessageCenterWidth(this);
				menuFrame.setLayoutParams(panesParams);
			}

			MessageCenterFragment messageCenter =  new MessageCenterFragment();
			// The data fetch is started before the fragment is handed to the delegate as the menu.
			messageCenter.fetchMessageCenterData(this);

			mDelegate.setMenuFragment(messageCenter);

			setupQuickAccessBar(this);

			final ScreenRendererFragment screenRenderer = new ScreenRendererFragment();
			// For example "ScreenRendererFragment_agenda", or "ScreenRendererFragment_dashboard"
			// when there is no name. onResume compares against the dashboard tag.
			screenRenderer.fragmentTag = "ScreenRendererFragment_" + ((screenName != null && screenName.length() > 0) ? screenName : "dashboard");

			if (extras != null && extras.containsKey("startBgSync")) {
				// Only the key's presence is passed on; the fragment's arguments always receive
				// true.
				args.putBoolean("startBgSync", true);
			}

			screenRenderer.setArguments(args);

			// On pane tablets a placeholder is added with a null first argument before the screen
			// renderer is added as the first pane.
			if (Theming.isPanesTablet(this)) {
				PlaceHolderFragment placeHolder = new PlaceHolderFragment();
				placeHolder.fragmentTag = "PlaceHolderFragment";

				addFragment(null, placeHolder);
			}

			addFirstPanesFragment(screenRenderer);

			// The data URI takes priority over every extra; the delayed launch gives the first
			// fragment time to attach.
			final Uri intentUri = getIntent().getData();
			if (intentUri != null) {
                final ScreenRendererActivity activity = this;


				// Launch the URI after a short delay.
				new Handler(getMainLooper()).postDelayed(new Runnable() {
					public void run() {
						PanesURILauncher.launchUri((Activity) activity, intentUri, screenRenderer);
					}
				}, 500);
			} else if (extras != null) {
				// Only the first key found among beaconurl, alerturl, huntSurvey and show_uri is
				// acted on. Unlike the data URI, these launch at once. huntSurvey passes the whole
				// extras bundle as the survey's arguments.
				if (extras.containsKey("beaconurl")) {
					PanesURILauncher.launchUri(this, Uri.parse(getIntent().getExtras().getString("beaconurl")), screenRenderer);
				} else if (extras.containsKey("alerturl")) {
					PanesURILauncher.launchUri(this, Uri.parse(getIntent().getExtras().getString("alerturl")), screenRenderer);
				} else if (extras.containsKey("huntSurvey")) {
					TimedFragment surveyFrag = new SurveyFragment();
					surveyFrag.setArguments(extras);

					addFragment(screenRenderer, surveyFrag);
				} else if (extras.containsKey("show_uri")) {
					PanesURILauncher.launchUri(this, Uri.parse(getIntent().getExtras().getString("show_uri")), screenRenderer);
				}
			}

			// Size the Message Center for the current configuration.
			resizeMessageCenter();

			// These two filters are registered only after the first screen is set up.
			LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(NAVIGATE_BACK_TO_DASH_ON_RESUME));

			LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("outOfSpace"));

		}
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		ScreenConveniences.stopCacheReceiver(this);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent (Intent intent) {
		super.onNewIntent(intent);

		setIntent(intent);

		Uri intentUri = getIntent().getData();

		if (intentUri != null) {
			PanesURILauncher.launchUri(this, intentUri, getActiveFragment());
			return;
		}

		if (getIntent().getExtras() != null) {
			if (getIntent().getExtras().containsKey("beaconurl")) {
				PanesURILauncher.launchUri(this, Uri.parse(getIntent().getExtras().getString("beaconurl")), getActiveFragment());

			} else if (getIntent().getExtras().containsKey("alerturl")) {
				PanesURILauncher.launchUri(this, Uri.parse(getIntent().getExtras().getString("alerturl")), getActiveFragment());

			} else if (getIntent().getExtras().containsKey("huntSurvey")) {
				TimedFragment surveyFrag = new SurveyFragment();
				surveyFrag.setArguments(getIntent().getExtras());

				addFragment(getActiveFragment(), surveyFrag);
			}
		}
	}
	
	/**
	 * Rebuilds the bar only when the show version differs from the bar's version or the bar is
	 * empty. For example, with the bar at version 3 and holding items, show version 3 does
	 * nothing, while version 4 rereads the enabled flag, replaces the items if a non-empty list
	 * exists and stores 4. A missing show record or "features" object throws, and the exception is
	 * caught and reported with the version left unchanged.
	 */
	private void setupQuickAccessBar(Context ctx) {
		int v = SyncEngine.getCurrentShowVersion(ctx);
		JSONObject showRecord = SyncEngine.getShowRecord(ctx);
		JSONObject featuresRecord;
		
		try {
			featuresRecord = showRecord.getJSONObject("features");

			if (quickAccessBar.getVersion() != v || quickAccessBar.getItemCount() <= 0) {

				quickAccessBar.setEnabled(featuresRecord.optBoolean("quickBarEnabled", true));

				if (quickAccessBar.enabled()) {

					JSONArray items = featuresRecord.optJSONArray("quickBarButtons");
					// A missing or empty button list keeps any existing items instead of clearing
					// them.
					if (items != null && items.length() > 0) {
						
						//	delete existing items if necessary
						if (quickAccessBar.getItemCount() > 0) {
							quickAccessBar.clearMenu();
						}

						quickAccessBar.loadMenuItems(items);
					}
				}
				
				// The version is stored even when the bar is disabled, so the next call skips the
				// rebuild unless the bar is empty.
				quickAccessBar.setVersion(v);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
	}
	
	public void startBeaconMonitoring() {
		// The static flag set next makes onPause switch to background scanning.
		FMApplication.startMonitoringBeacons(this);
		beaconMonitoring = true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Place some dummy value to guarantee savedInstanceState is not null.
		savedInstanceState.putString("WORKAROUND_FOR_BUG_19917_KEY",  "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(savedInstanceState);

		// The flag is set after super has written the state.
		onSaveInstanceStateCalled = true;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		onSaveInstanceStateCalled = false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if (beaconMonitoring) {
			//	enable background scan mode before setting activity to null
			((FMApplication)getApplication()).setBackgroundScanMode(true);
			FMApplication.setActivity(null);
		}		
	}
	
	@Override
	public void onResume() {
		super.onResume();

		((FMApplication)getApplication()).setBackgroundScanMode(false);
		FMApplication.setActivity(this);

		// Only the enabled flag is refreshed here; the items are rebuilt only by
		// setupQuickAccessBar.
		if (quickAccessBar != null) {
			try {
				JSONObject showRecord = SyncEngine.getShowRecord(this);
				if (showRecord != null) {
					JSONObject featuresRecord = showRecord.getJSONObject("features");

					quickAccessBar.setEnabled(featuresRecord.optBoolean("quickBarEnabled", true));
				}
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
		}

		if (isPermLocked) {
			return;
		}
		
		if (IBeaconManger.shouldStartBeaconMonitoring(this)) {
			startBeaconMonitoring();
		}

		if (navigateToDashOnResume) {

			Fragment currentFragment = getActiveFragment();
			// The dashboard is recognized by its fragment tag. The flag is cleared either way, so
			// each broadcast causes at most one navigation.
			if (currentFragment != null && !currentFragment.getTag().equals("ScreenRendererFragment_dashboard")) {
				PanesURILauncher.launchDashboard(this, currentFragment);
			}

			navigateToDashOnResume = false;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// getMessageCenterWidth is read again so the width follows the new configuration.
		resizeMessageCenter();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		MyProfileFragment fragment;
		// Request codes 1001, 1002 and 1004 are forwarded to MyProfileFragment when it is
		// attached. Afterwards the "dashboardRefresh" preference is written false, with commit
		// writing it synchronously.
		if (requestCode == 1004 || requestCode == 1002 || requestCode == 1001) {
			try {
				fragment = (MyProfileFragment) getSupportFragmentManager().findFragmentByTag("MyProfileFragment");
				if (fragment != null && fragment.isAdded()) {
					fragment.onActivityResult(requestCode, resultCode, data);
				}

				SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("dashboardRefresh", false);
				editor.commit();

			}catch (Exception exception) {
				exception.printStackTrace();
				FMApplication.handleSilentException(exception);
			}
		} else if (data!=null && data.hasExtra("uri")) {
			final String uri = data.getStringExtra("uri");
			Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					PanesURILauncher.launchUri(ScreenRendererActivity.this, Uri.parse(uri), getActiveFragment());
				}
			});
		}

		else
			super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Uses the same width source as onCreate and reuses the frame's existing params when present.
	 */
	public void resizeMessageCenter() {
		FrameLayout menuFrame = (FrameLayout) findViewById(R.id.menu_frame);
		ViewGroup.LayoutParams layoutParams;

		if (!Theming.isPanesTablet(this)) {
			if (menuFrame.getLayoutParams() != null) {
				layoutParams = (DrawerLayout.LayoutParams)menuFrame.getLayoutParams();
			} else {
				layoutParams = new SlidingPaneLayout.LayoutParams(SlidingPaneLayout.LayoutParams.MATCH_PARENT, SlidingPaneLayout.LayoutParams.MATCH_PARENT);
			}
		} else {
			if (menuFrame.getLayoutParams() != null) {
				layoutParams = (SlidingPaneLayout.LayoutParams) menuFrame.getLayoutParams();
			} else {
				layoutParams = new SlidingPaneLayout.LayoutParams(SlidingPaneLayout.LayoutParams.MATCH_PARENT, SlidingPaneLayout.LayoutParams.MATCH_PARENT);
			}
		}

		layoutParams.width = MessageCenterFragment.getMessageCenterWidth(this);
		menuFrame.setLayoutParams(layoutParams);
	}

	@Override
	public void exit() {
		//	intentionally does nothing
	}
	
	//		----------------------------------
	//			BroadcastReceiver
	//		----------------------------------
	
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(NAVIGATE_BACK_TO_DASH_ON_RESUME)) {

				navigateToDashOnResume = true;

			} else if (intent.getAction().equals("outOfSpace")) {
				AlertDialog outOfSpaceAlert = new AlertDialog.Builder(ScreenRendererActivity.this).create();
				outOfSpaceAlert.setTitle(SyncEngine.localizeString(ScreenRendererActivity.this, "Cannot download file"));
				outOfSpaceAlert.setMessage(SyncEngine.localizeString(ScreenRendererActivity.this, "There is not enough free space on your device to store this file."));
				outOfSpaceAlert.setButton(DialogInterface.BUTTON_NEGATIVE, SyncEngine.localizeString(ScreenRendererActivity.this, "Dismiss"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {						
						dialog.dismiss();
					}
				});
				outOfSpaceAlert.show();

			} else if (intent.getAction().equals("sync_started")) {
				setScreenStatusMessage(SyncEngine.localizeString(ScreenRendererActivity.this, "Updating Show Data"));
				// 5.0f is the fallback passed for "statusBarNotificationHeight".
				setScreenStatusHeight(SyncEngine.positiveFloatNamed(ScreenRendererActivity.this, "statusBarNotificationHeight", 5.0f));
				toggleScreenStatus(true);

			} else if(intent.getAction().equals("sync_complete")) {
				String abbreviation = SyncEngine.abbreviation(context);
				// The status bar is hidden and the deleted-user check runs only when a non-empty
				// abbreviation exists; otherwise the "Updating" message stays visible.
				if (abbreviation != null && abbreviation.length() >= 1) {
					toggleScreenStatus(false);
					ShowManagement.checkUserDeleted(ScreenRendererActivity.this);
				}
			}
		}
	};
	
	/**
	 * Sends DASHBOARD_REFRESH. This activity's receiver does not listen for it.
	 */
	public static void reloadDashboard(Context context) {	
		Intent intent = new Intent(DASHBOARD_REFRESH);
		
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public static void updateNotifications(Context context) {
		Intent intent = new Intent(DASHBOARD_UPDATE_NOTIFICATIONS);

		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * For "beaconAlert" the alert's date in milliseconds is added to the id, so serverId "42" at
	 * time 1000 gives "42_1000". Other types send serverId alone. alert must not be null.
	 */
	public static void updateNotifications(Context context, Alert alert, String type) {
		Intent intent = new Intent(DASHBOARD_UPDATE_NOTIFICATIONS);

		if ("beaconAlert".equals(type)) {
			intent.putExtra("alert", alert.serverId + "_" + alert.date.getTime());
		} else {
			intent.putExtra("alert", alert.serverId);
		}

		intent.putExtra("alertType", type);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Does not navigate at once: the receiver only sets the flag, and the dashboard opens at the
	 * next onResume.
	 */
	public static void navigateBackToDashboard(Context context) {
		Intent intent = new Intent(ScreenRendererActivity.NAVIGATE_BACK_TO_DASH_ON_RESUME);

		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	@Override
	public void onLoginFinished(boolean success) {
		// Fetch the note
		Cursor cursor = null;
		String noteType = null;

		Fragment activeFragment = getActiveFragment();
		FMTemplateFragment fragment = null;
		if (activeFragment instanceof FMTemplateFragment) {
			fragment = (FMTemplateFragment) activeFragment;
		}

		try {
			// The pending marker is the evernoteRef value "EVERNOTE_PENDING_UPLOAD"; the other SQL
			// in this method uses the same value.
			cursor = UserDatabase.getDatabase(this).rawQuery("SELECT linkedName, linkedId, noteType from userNotes WHERE evernoteRef = ?", new String[]{"EVERNOTE_PENDING_UPLOAD"});

			if (cursor.moveToNext()) {
				noteType = cursor.getString(cursor.getColumnIndex("noteType"));
			} else {
				cursor.close();

				// The first cursor is closed before the variable is reused, because finally only
				// closes the last one.
				cursor = UserDatabase.getDatabase(this).rawQuery("SELECT rowid, placeId, notes, x, y from userMapNotes WHERE evernoteRef = ?", new String[]{"EVERNOTE_PENDING_UPLOAD"});
				if (cursor.moveToNext()) {
					noteType = "map";
				}
			}

			if (noteType != null) {
				if (success) {
					if (noteType.equals("map")) {
						// openEvernote is called before the delete, so the row's columns are read
						// while it still exists.
						NotesConveniences.openEvernote(this, fragment, "map", cursor.getString(cursor.getColumnIndex("placeId")), cursor.getString(cursor.getColumnIndex("notes")), cursor.getString(cursor.getColumnIndex("rowid")), cursor.getString(cursor.getColumnIndex("x")), cursor.getString(cursor.getColumnIndex("y")));

						UserDatabase.getDatabase(this).execSQL("DELETE FROM userMapNotes WHERE evernoteRef = ?", new String[]{"EVERNOTE_PENDING_UPLOAD"});
					} else {
						NotesConveniences.openEvernote(this, fragment, cursor.getString(cursor.getColumnIndex("noteType")), cursor.getString(cursor.getColumnIndex("linkedId")), cursor.getString(cursor.getColumnIndex("linkedName")), null, null, null);

						UserDatabase.getDatabase(this).execSQL("DELETE FROM userNotes WHERE evernoteRef = ?", new String[]{"EVERNOTE_PENDING_UPLOAD"});
					}
				} else {
					AlertDialog errorDialog = new AlertDialog.Builder(this).create();
					errorDialog.setTitle(SyncEngine.localizeString(this, "Alert", "Alert"));
					errorDialog.setMessage(SyncEngine.localizeString(this, "Authentication with Evernote failed.", "Authentication with Evernote failed."));
					errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, SyncEngine.localizeString(this, "RETRY", "RETRY"), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Queries again because the outer cursor has already been closed by
							// finally by the time the button is clicked. The retry passes a null
							// fragment.
							Cursor c = UserDatabase.getDatabase(ScreenRendererActivity.this).rawQuery("SELECT linkedName, linkedId, noteType from userNotes WHERE evernoteRef = ?", new String[]{"EVERNOTE_PENDING_UPLOAD"});

							if (c.moveToNext()) {
								NotesConveniences.openEvernote(ScreenRendererActivity.this, null, c.getString(c.getColumnIndex("noteType")), c.getString(c.getColumnIndex("linkedId")), c.getString(c.getColumnIndex("linkedName")), null, null, null);
							} else {
								c.close();
								c = UserDatabase.getDatabase(ScreenRendererActivity.this).rawQuery("SELECT rowid, placeId, notes, x, y from userMapNotes WHERE evernoteRef = ?", new String[]{"EVERNOTE_PENDING_UPLOAD"});

								if (c.moveToNext()) {
									NotesConveniences.openEvernote(ScreenRendererActivity.this, null, "map", c.getString(c.getColumnIndex("placeId")), c.getString(c.getColumnIndex("notes")), c.getString(c.getColumnIndex("rowid")), c.getString(c.getColumnIndex("x")), c.getString(c.getColumnIndex("y")));
								}
							}

							c.close();

							dialog.dismiss();
						}

					});
					errorDialog.setButton(DialogInterface.BUTTON_NEGATIVE, SyncEngine.localizeString(this, "CANCEL", "CANCEL"), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancel removes pending rows from both tables, whichever one held the
							// note.
							UserDatabase.getDatabase(ScreenRendererActivity.this).execSQL("DELETE FROM userNotes WHERE evernoteRef = ?", new String[]{"EVERNOTE_PENDING_UPLOAD"});
							UserDatabase.getDatabase(ScreenRendererActivity.this).execSQL("DELETE FROM userMapNotes WHERE evernoteRef = ?", new String[]{"EVERNOTE_PENDING_UPLOAD"});
							dialog.dismiss();
						}

					});
					errorDialog.show();
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public void disableMessageCenter() {
		// GONE also takes the frame out of layout, not just out of view.
		findViewById(R.id.menu_frame).setVisibility(View.GONE);
	}

	public void enableMessageCenter() {
		findViewById(R.id.menu_frame).setVisibility(View.VISIBLE);
	}
	
}
