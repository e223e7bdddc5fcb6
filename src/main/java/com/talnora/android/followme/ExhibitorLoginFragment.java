/*
 * Links the device to an exhibitor staff account by email and password, and stores whether the
 * user's schedule blocks meeting availability. init fills the hints and, when a staff id is
 * already linked and the exhibitorMeetings feature is on, prefills the linked email and shows the
 * checkbox. The action-bar Done button chooses what to do: an empty email closes the screen, the
 * same linked email closes it, a different email warns first, and no linked account links
 * directly. LinkAccountTask posts the credentials. On success it prunes schedule items, saves the
 * email, clears meeting data and restarts at LaunchScreen with a forced sync; on failure it shows
 * one of three messages.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.aas_meetings.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.List;

import org.json.JSONObject;

public class ExhibitorLoginFragment extends TimedFragment implements View.OnClickListener {

	public static final String TAG = "ExhibitorLoginFragment";
	
    EditText etUsername;
    EditText etPassword;
    CheckBox chkScheduleBlock;
    /**
     * Stays null unless init found a linked staff id with the feature enabled. In that case Done
     * always links directly.
     */
    String linkedEmail;
    
	public ExhibitorLoginFragment() {
		this.fragmentTag = TAG;
		this.disableCustomBackground();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.exhibitor_login);
	}

	@Override
	protected void populateActionBarMenuItems(List<View> views) {
        // Done is a plain TextView handed to the action bar through the views list.
        TextView btn = new TextView(this.activity);
        btn.setText(SyncEngine.localizeString(this.activity, "Done"));
        btn.setTextColor(Color.WHITE);
        
        btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String username = etUsername.getText().toString();
				final String password = etPassword.getText().toString();
				
				// getText().toString() yields a string, so the length test is what matters. An
				// empty email means there is nothing to link, and the fragment just closes.
				if (username != null && username.length() > 0) {
					if (linkedEmail == null) {
						linkAccount(username, password);
					}
					else {
						if (!username.equals(linkedEmail)) {
							// Only OK proceeds to link. Dismissing the dialog another way leaves
							// the current link in place.
							AlertDialog alert = new AlertDialog.Builder(activity)
							.setMessage(SyncEngine.localizeString(activity, "Warning! This device is already linked to an exhibitor account! Linking to a new account will remove meeting requests and delete any unrelayed data."))
							.setTitle(SyncEngine.localizeString(activity, "Warning"))
							.setNeutralButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									linkAccount(username, password);
								}
							})
							.show();
						}
						else {
							// The email matches the linked account, so no request is sent.
							popLastFragment();
						}
					}
				}
				else {
					popLastFragment();
				}
			}
        });
        
        views.add(btn);

    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Exhibitor Login");
		setHasOptionsMenu(true);
		
		init();
	}
	
    private void init() {
    	setActionBarTitle(SyncEngine.localizeString(this.activity, "Link Exhibitor"));

        TextView infotext = (TextView)findViewById(R.id.infotext);
        infotext.setText(SyncEngine.localizeString(this.activity, "Enter your email address and password to link your Exhibitor account with your device"));

        etUsername = (EditText)findViewById(R.id.username);
        etUsername.setHint(SyncEngine.localizeString(this.activity, "Email"));
        etPassword = (EditText)findViewById(R.id.password);
        etPassword.setHint(SyncEngine.localizeString(this.activity, "Password"));

        SharedPreferences savedPreferences = ShellUtils.getSharedPreferences(this.activity, "Prefs", 0);
        
        chkScheduleBlock = (CheckBox)findViewById(R.id.scheduleBlock);
        // The checkbox is shown only when linkedStaffId is non-empty and the exhibitorMeetings
        // feature is on; the feature defaults to off.
        if (savedPreferences.getString("linkedStaffId", null) != null && savedPreferences.getString("linkedStaffId", null).length() > 0 && SyncEngine.isFeatureEnabled(activity, "exhibitorMeetings", false)) {
            linkedEmail = savedPreferences.getString("linkedStaffEmail", null);
            etUsername.setText(linkedEmail);
            
            chkScheduleBlock.setText(SyncEngine.localizeString(this.activity, "%%My Schedule%% blocks availability"));
            chkScheduleBlock.setChecked(savedPreferences.getBoolean("schedule_blocks_availability", false));
            chkScheduleBlock.setOnClickListener(this);
        }
        else {
        	chkScheduleBlock.setVisibility(View.GONE);
        }

    }
    
    /**
     * Saves the checkbox state on every click; commit writes the preference synchronously.
     */
    public void onClick (View v) {
    	SharedPreferences savedPreferences = ShellUtils.getSharedPreferences(this.activity, "Prefs", 0);

    	SharedPreferences.Editor editor = savedPreferences.edit();
        editor.putBoolean("schedule_blocks_availability", chkScheduleBlock.isChecked());
        editor.commit();
    }

	@Override
	public void addMenuItems(Menu menu) {
		super.addMenuItems(menu);
		
		MenuItem item;
		// Adds an always-visible "Done" item; no selection handling for it is in this class.
		item = menu.add(SyncEngine.localizeString(this.activity, "Done"));
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

    private void linkAccount(final String username, final String password) {
    	new LinkAccountTask(username, password).execute();
    }
    
	private class LinkAccountTask extends AsyncTask<Void, Void, Boolean> {
		
		ProgressDialog progressDialog;
		private String email;
		private String password;
		/**
		 * Stays 0 when the request fails before any response. onPostExecute uses it to tell bad
		 * credentials (200) from other failures.
		 */
		private int responseCode;
		/**
		 * Set only for UnknownHostException, which onPostExecute treats as a lack of connectivity.
		 */
		private UnknownHostException connectionError;
		
        // Constructor takes email/password
        public LinkAccountTask(String email, String password) {
            this.email = email;
            this.password = password;
        }
        
        public LinkAccountTask() {
        }
        
		@Override
		protected void onPreExecute(){
	        progressDialog = new ProgressDialog(activity);
	        progressDialog.setMessage(SyncEngine.localizeString(activity, "Loading") + "...");
	        progressDialog.setIndeterminate(true);
	        // Not cancelable, so the user cannot back out while the request runs. It is dismissed
	        // on failure in onPostExecute, or in postLink on success.
	        progressDialog.setCancelable(false);
	        
	        progressDialog.show();
	        
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			
			// The device and install identifiers go in the query string. The credentials are sent
			// in the POST body instead.
			String urlString = SyncEngine.getServerUrl(activity) + "/" + SyncEngine.abbreviation(activity) + "/staff/linkAccount?fmid=" + SyncEngine.getFmid(activity) + "&device_id=" + Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID) + "&install_id=" + Installation.id(activity);
			String body = "email=" + URLEncoder.encode(email) + "&password=" + URLEncoder.encode(password);
	    	try {
		    	HttpURLConnection urlConnection = (HttpURLConnection)new URL(urlString).openConnection(); 
		    	urlConnection.setConnectTimeout(10000);
		    	// 4 * 60 * 1000 = 240000 ms, a four-minute read timeout, against a 10-second
		    	// connect timeout.
		    	urlConnection.setReadTimeout( (4 * 60 * 1000)); 
		    	urlConnection.setRequestMethod("POST");
		    	urlConnection.setDoOutput(true);
		    	urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		    	// The body is written after connecting, and the stream is closed in finally even
		    	// if the write throws.
		    	urlConnection.connect();
		    	OutputStream out = urlConnection.getOutputStream();
		    	try {
		    		out.write(body.getBytes("UTF-8"));
		    		out.flush();
		    	} finally {
		    		out.close();
		    	}
	    		responseCode = urlConnection.getResponseCode();
	    		// Only a 200 body is read. Any other code falls through to return false with
	    		// responseCode kept, which leads to the generic error toast.
	    		if(responseCode == 200){
	    			BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
	    					
	    			StringBuilder builder = new StringBuilder();
	    			String line;
	    			while ((line = reader.readLine()) != null) {
	    		        builder.append(line).append('\n');
	    		    }
	    			String responseString = builder.toString();

	    			JSONObject response = new JSONObject(responseString);
		    		System.out.println(response.toString(3));
		    		// optBoolean returns false when "error" is missing, so a 200 JSON object
		    		// without it counts as success. A non-JSON body throws, is caught below, and
		    		// with code 200 shows the invalid-credentials alert.
		    		if (!response.optBoolean("error"))
	    				return true;
	    		}
	    	}
	    	catch(UnknownHostException e)
	    	{
	    		connectionError = e;
	    	}
	    	catch (Exception e) {
	    		e.printStackTrace();
	    	}
			
			return false;
		}
		
		@Override
		public void onPostExecute(Boolean success) {
			// On success the progress dialog stays up until postLink dismisses it.
			if(success) {
				Toast.makeText(activity, "Your account has been linked successfully", Toast.LENGTH_LONG).show();

				Cursor scheduleItems = null;
				Cursor meeting = null;
				try {
					// remove schedule items that have no matching meeting
					scheduleItems = UserDatabase.getDatabase(activity).rawQuery("SELECT serverId FROM userScheduleItems WHERE serverId IS NOT NULL", null);
					// For each schedule item with a serverId, looks for a meeting with that id and
					// deletes the item when none exists. The meeting cursor is closed on each
					// pass; finally closes the last one if an exception left it open.
					while (scheduleItems.moveToNext()) {
						meeting = UserDatabase.getDatabase(activity).rawQuery("SELECT * FROM meetings WHERE serverId = ?", new String[]{scheduleItems.getString(0)});
						if (meeting.getCount() == 0) {
							UserDatabase.getDatabase(activity).execSQL("DELETE FROM userScheduleItems WHERE serverId = ?", new String[]{scheduleItems.getString(0)});
						}
						meeting.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Cleanup errors are reported but do not stop postLink from running.
					FMApplication.handleSilentException(e);
				} finally {
					if (meeting != null && !meeting.isClosed()) {
						meeting.close();
					}
					if (scheduleItems != null) {
						scheduleItems.close();
					}
				}

				// perform post sync for linking
				postLink();
			}
			else {
				if(connectionError != null)
				{
					if(progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
		    		ConnectivityCheck.showConnectivityRequiredDialog(activity);
				}
				else{
					if(progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
					// A 200 without success means the server set "error" or sent a body that did
					// not parse, so it is shown as bad credentials.
					if (responseCode == 200) {

						AlertDialog alert = new AlertDialog.Builder(activity)
						.setMessage(SyncEngine.localizeString(activity, "Invalid email address or password"))
						.setTitle(SyncEngine.localizeString(activity, "Error"))
						.setNeutralButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.show();
					}
					else {
						Toast.makeText(activity, SyncEngine.localizeString(activity, "An unknown error occured, try again later"), Toast.LENGTH_SHORT).show();
					}
			    }
			}
		}

		private void postLink() {
            SharedPreferences savedPreferences = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = savedPreferences.edit();
            // Saves the email as typed; init reads it back as linkedEmail. linkedStaffId is not
            // written here.
            editor.putString("linkedStaffEmail", this.email);
            editor.commit();
            
            Cursor result = null;
            try {
	            // unschedule any meetings accepted prior to linking
	            result = UserDatabase.getDatabase(activity).rawQuery("SELECT serverId FROM meetings WHERE status = 'accepted'", null);
	            while (result.moveToNext()) {
	                UserDatabase.getDatabase(activity).execSQL("DELETE FROM userScheduleItems WHERE serverId = ?", new String[]{result.getString(0)});
	            }

	            // clear data related to meetings, will resync below
	            UserDatabase.getDatabase(activity).execSQL("DELETE FROM meetings WHERE 1");
	            UserDatabase.getDatabase(activity).execSQL("DELETE FROM meetingResponses WHERE 1");
	            UserDatabase.getDatabase(activity).execSQL("DELETE FROM meetingComments WHERE 1");
	            UserDatabase.getDatabase(activity).execSQL("DELETE FROM meetingAttendees WHERE 1");
	            UserDatabase.getDatabase(activity).execSQL("DELETE FROM userMessages WHERE meetingId IS NOT NULL");
            } catch (Exception e) {
            	e.printStackTrace();
            	FMApplication.handleSilentException(e);
            } finally {
	            if (result != null) {
	            	result.close();
	            }
            }
            
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Restarts at LaunchScreen with force_sync and no_delay extras so meeting data is
            // synced again. finish removes this activity from the back stack.
            Intent intent = new Intent(activity, LaunchScreen.class);
            intent.putExtra("force_sync", true);
            intent.putExtra("no_delay", true);
            activity.startActivity(intent);
	        activity.finish();
		}
		
	}
}
