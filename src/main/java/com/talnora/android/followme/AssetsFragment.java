/*
 * Shows a registration screen as HTML built from a localized template. The screen has a quick
 * check-in barcode image and a name-sorted list of the user's stored assets. Each image URL is
 * swapped for its locally cached copy when one exists; otherwise the remote URL is shown and a
 * download is started. handleRegistration links a badge through a background GET request and, on
 * success, stores the badge, empties userAssets, syncs and opens a new AssetsFragment. The refresh
 * button re-downloads the check-in image, and the imageCached callback redraws the screen once it
 * arrives.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.aas_meetings.R;
import com.mapsaurus.paneslayout.PanesActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;

import org.json.JSONObject;

public class AssetsFragment extends HTMLViewFragment implements ImageCaching.Delegate {

	/**
	 * Remote URL of the check-in image, read from the "QuickCheckinImage" preference; it stays
	 * null when that preference is absent.
	 */
	String image;
	/**
	 * String form of the local cached URL for image; the refresh button only acts when this is
	 * non-null.
	 */
	String cachedImage;
	
	/**
	 * Builds and shows the link dialog; all network work happens only after the positive button is
	 * pressed.
	 */
	public static void handleRegistration(final Activity activity, final Fragment currentFragment){
		final LayoutInflater factory = LayoutInflater.from(activity);
        final View textEntryView = factory.inflate(R.layout.link_account_dialog, null);
        TextView explainationText = ((TextView) textEntryView.findViewById(R.id.online_profile_help));
        explainationText.setText(SyncEngine.localizeString(activity, "linkBadgeExplaination", "This allows you to link your show badge to this device."));
        ((EditText)textEntryView.findViewById(R.id.email_address)).setHint(SyncEngine.localizeString(activity, "Badge Number"));
        ((EditText)textEntryView.findViewById(R.id.password)).setHint(SyncEngine.localizeString(activity, "Last Name"));
		
        // The layout's email and password fields are reused, relabelled by their hints, to take
        // the badge number and the last name.
        final EditText emailAddressField = ((EditText)textEntryView.findViewById(R.id.email_address));
        final EditText passwordField = ((EditText)textEntryView.findViewById(R.id.password));
        
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(SyncEngine.localizeString(activity, "Link Account"));
		builder.setView(textEntryView);
		builder.setPositiveButton(SyncEngine.localizeString(activity, "Link"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String badgeNumber = emailAddressField.getText().toString();
				String lastName = passwordField.getText().toString();
				
				// The request runs on its own thread, and its answer is handled back on the UI thread.
				new Thread(new Runnable() {
					// Starts true so that any failed request other than an unknown host ends in
					// the invalid-badge dialog.
					boolean isBadgeInvalid = true;
					boolean connectivityProblem = false;

					public void run() {
			    		// The click returns at once; the connect timeout of 30000 ms plus a read timeout of
			    		// 60000 ms can delay the answer by up to 90 seconds.
			    		FMApplication.disableStrictMode();
			    		// Only the badge and last name pass through Uri.encode; the device and
			    		// install ids are appended as they are.
			    		String urlString = SyncEngine.getServerUrl(activity)
			    						   + "/" + SyncEngine.abbreviation(activity)
								    	   + "/android/linkBadge?"
								    	   + "device_id=" + SyncEngine.getDeviceId(activity)
								    	   + "&install_id=" + Installation.id(activity)
								    	   + "&badge=" + Uri.encode(badgeNumber)
								    	   + "&lastname=" + Uri.encode(lastName);
				    	try{
							URL url = new URL(urlString);
							HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
							urlConnection.setConnectTimeout(30000);
							urlConnection.setReadTimeout(60000);
							urlConnection.setRequestMethod("GET");
							urlConnection.addRequestProperty("Content-Type", "application/json");
							urlConnection.setDoInput(true);
							urlConnection.connect();
							StringBuilder output = new StringBuilder();
							BufferedReader streamReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
							String inputStr;
							while ((inputStr = streamReader.readLine()) != null){
								output.append(inputStr); output.append('\n');
							}
							JSONObject responseJson = new JSONObject(output.toString());
							JSONObject responseObject = responseJson;
							// Only an explicit false counts as success: {"error":false} links the
							// badge, while {} or {"error":true} is treated as a mismatch.
							isBadgeInvalid = responseObject.optBoolean("error", true);
				    	} catch (UnknownHostException e){
				    		connectivityProblem = true;
				    	} catch (Exception e){
				    		e.printStackTrace();
				    	}
			    		// The dialogs and the fragment change below touch views, so the result is
			    		// handled on the UI thread.
			    		activity.runOnUiThread(new Runnable() {
			    			public void run() {
						    	if (isBadgeInvalid == false){
						    		// commit writes the badge id synchronously before the sync
						    		// starts.
						    		SharedPreferences linkingPrefs = ShellUtils.getSharedPreferences(activity, "FM_Profile", 0);
						    		SharedPreferences.Editor editor = linkingPrefs.edit();
						    		editor.putString("BadgeId", badgeNumber);
						    		editor.commit();
						    		// clear stored assets before syncing for the linked badge
						    		UserDatabase.getDatabase(activity).execSQL("DELETE FROM userAssets WHERE 1");
									// Once the sync reports completion, a fresh AssetsFragment is
									// added after currentFragment so it reads the newly synced
									// assets.
									SyncEngine.sync(activity, new SyncEngine.Delegate() {
										@Override
										public void syncDone() {
											((PanesActivity) activity).addFragment(currentFragment, new AssetsFragment());
										}
									}, true);
						    	} else if (connectivityProblem == true){
									ConnectivityCheck.showConnectivityRequiredDialog(activity);
						    	} else{
						    		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						    		builder.setTitle(SyncEngine.localizeString(activity, "Error"));
						    		builder.setMessage(SyncEngine.localizeString(activity, "invalidBadgeMessage", "The badge and last name do not match. Please re-check your badge and try again. If you recently registered, please try again in a few hours."));
						    		builder.setNegativeButton(SyncEngine.localizeString(activity, "OK"), null);
						    		builder.create().show();
						    	}
			    			}
			    		});
					}
				}).start();
			}
		});
		builder.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), null);
		builder.create().show();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.setActionBarTitle(SyncEngine.localizeString(activity, "Registration"));
		updateUi();
	}
	
	private void updateUi(){
		// The template source is itself a localized string, so the layout can differ per language.
		String templateString = SyncEngine.localizeString(activity, "Registration Template");
		Template t = new Template(templateString);
		FMApplication.disableStrictMode();
	
		// The check-in block is parsed only when the preference exists and holds a non-null value.
		if (ShellUtils.getSharedPreferences(activity, "Prefs", 0).contains("QuickCheckinImage")) {
			image = ShellUtils.getSharedPreferences(activity, "Prefs", 0).getString("QuickCheckinImage", null);
			if (image != null) {
				try {
					cachedImage = ImageCaching.localURLForURL(activity, image, false).toString();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				if (cachedImage != null){
					t.assign("CHECKINIMAGE", cachedImage);
				} else {
					// Not downloaded yet, cache it for later
					t.assign("CHECKINIMAGE", image);
					try {
						// A null delegate means no redraw follows this download; the cached copy
						// is picked up the next time updateUi runs.
						ImageCaching.cacheURL(activity, image, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				t.assign("HELPTEXT", SyncEngine.localizeString(activity, "quickCheckinHelp", "To print your physical badge, scan this barcode at one of the quick checkin kiosks near registration"));
				t.parse("main.checkin");
			}
		}

		// get assets
		Cursor c;
		// The check-in image's URL is excluded so it does not appear a second time in the asset
		// list.
		if (image != null){
			c = UserDatabase.getDatabase(activity).rawQuery("SELECT url, name FROM userAssets WHERE url <> ? ORDER BY name ASC", new String[]{image});
		} else {
			c = UserDatabase.getDatabase(activity).rawQuery("SELECT url, name FROM userAssets ORDER BY name ASC", null);
		}
		// Inner blocks are parsed before their parents: each row fills "main.assets.asset", then
		// "main.assets" and "main" wrap the rows.
		while (c.moveToNext()) {
			String url;
			// Cached assets use their local URL; for the rest the remote URL is shown and caching
			// starts without a callback.
			if (ImageCaching.localURLForURL(activity, c.getString(0), false) != null){
				url = ImageCaching.localURLForURL(activity, c.getString(0), false).toString();
				t.assign("ASSETURL", url);
			} else {
				t.assign("ASSETURL", c.getString(0));
				ImageCaching.cacheURL(activity, c.getString(0), null);
			}
			t.parse("main.assets.asset");
		}
		// With no rows the wrapper block is skipped, so an empty asset list renders no assets
		// section at all.
		if (c.getCount() > 0) {
			t.parse("main.assets");
		}

		t.parse("main");

		String html = t.out();
		// The base URL lets relative references in the template resolve against the app's asset
		// folder.
		webView.loadDataWithBaseURL("file:///android_asset/index.html", html, "text/html", "UTF-8", null);
	}
	
	@Override
	protected void populateActionBarMenuItems(List<View> actionBarItems) {
		// The size of 24 by 24 is in pixels, as LinearLayout.LayoutParams takes it.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(24, 24);

		ImageView img = new ImageView(activity);
		img.setClickable(true);
		img.setContentDescription(SyncEngine.localizeString(activity, "Refresh"));
		img.setImageResource(R.drawable.sync_ab);
		img.setLayoutParams(lp);
		img.setScaleType(ImageView.ScaleType.FIT_XY);

		img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Deleting the cached file and caching again with this fragment as delegate forces
				// a fresh download, and imageCached then redraws the screen.
				if (cachedImage != null){
					ImageCaching.deleteImage(activity, image);
					ImageCaching.cacheURL(activity, image, AssetsFragment.this);
				}
			}
		});

		actionBarItems.add(img);
	}

	@Override
	public void imageCached(String url) {
		// Redraws only while the fragment is attached and only for the check-in image; other
		// finished downloads are ignored.
		if (isAdded() && image != null && url != null && url.equals(image)) {
			updateUi();
		}
	}
}
