/*
 * Shows the user's own photo and status above two lists read from the local database: accepted
 * friends, and friend requests not yet ignored. It also lets the user answer requests, hand out or
 * enter friend codes, and refresh. init starts InitializeFriendsTask, which reads preferences and
 * both tables in the background, then binds views and adapters on the UI thread. Answering a
 * request, a successful code fetch or code entry, and a manual refresh all call
 * SyncEngine.updateFriendsSync with this fragment as the callback. onUpdateFriendsCompleted then
 * calls init to rebuild the screen.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.Utils.Crypt;
import com.talnora.android.followme.Utils.Image;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.aas_meetings.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The four interfaces let this fragment serve as the list item handler, the sync completion
 * callback, the click handler for the Accept and Ignore buttons, and the result callback for
 * FriendCodeEntryTask.
 */
public class FriendsListFragment extends TimedFragment implements AdapterView.OnItemClickListener, SyncEngine.UpdateFriendsCompleted, View.OnClickListener, FriendCodeEntryTask.FriendCodeEntryCallback {
	
	public static final String TAG = "FriendsListFragment";
	public static final String CAPTION_CONTEXT = "Friends";
	/**
	 * This static dialog is used only by the OK button in showCode. RespondToRequest declares its
	 * own pd field, which shadows this one inside that class.
	 */
	private static ProgressDialog pd;
	/**
	 * Replaced on every init run. onItemClick indexes into it by list position, so it must match
	 * the list the friends adapter is showing.
	 */
	ArrayList<Friend> friendsList;
	
	ImageLoader imageLoader;
	DisplayImageOptions options;
	/**
	 * Image loader URI shown whenever the user has no decodable profile photo or a friend row has
	 * no thumbnail URL.
	 */
	String defaultProfilePhoto = "drawable://2131230896";
	
	/**
	 * Set by the background task and read by the request rows and by onClick. onClick tells the
	 * two buttons apart only by comparing their text with these strings.
	 */
	String acceptButtonText;
	String ignoreButtonText;
	
	/**
	 * Preference keys in the FM_Profile file for the user's own first and last name, used only to
	 * fill the friend code email.
	 */
	private String FNAME = "FM_First_Name";
	private String LNAME = "FM_Last_Name";
	
	/**
	 * fragmentTag is an inherited field; it is set to TAG here so that instances identify
	 * themselves by this constant.
	 */
	public FriendsListFragment() {
		fragmentTag = TAG;
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

		// Delegates to the inherited overload, which inflates friends_list; onPostExecute later
		// looks its views up through parentView.
		return onCreateView(inflater, container, savedInstanceState, R.layout.friends_list);
	}
	
	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		// The timed action is registered before init starts loading data.
		super.onActivityCreated(savedInstanceState);		

		setTimedAction("Friends");

		init();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Each call starts a fresh background load. It is used for the first display and again after
	 * every sync callback, refresh or successful code entry.
	 */
	private void init() {
		InitializeFriendsTask task = new InitializeFriendsTask();
		task.execute();
	}
	
	/**
	 * doInBackground collects strings, the photo, the first-run flag and both database lists into
	 * fields; onPostExecute applies them to views on the UI thread. Keeping all view work in
	 * onPostExecute means views are touched only from the UI thread.
	 */
	private class InitializeFriendsTask extends AsyncTask<Void, Void, Void> {

		ListAdapter friendsListAdapter;
		ListAdapter friendRequestsAdapter;
		String statusHint;
		Bitmap profilePhotoBmp;
		String currentStatus;
		String noFriendsString;
		String requestsTextString;
		String friendsTextString;
		boolean showFriendsExplanationDialog = false;

		Drawable listSeparatorImage;
		
		@Override 
		protected Void doInBackground( Void... params ) {
			// The fragment-level imageLoader and options are assigned here. The adapters' getView
			// reads both, and no adapter is attached to a ListView before onPostExecute runs.
			imageLoader = ImageLoader.getInstance(); // Get singleton instance
			options = ListUtils.getListDisplayImageOptions();
	
			statusHint = SyncEngine.localizeString(activity, "What are you doing right now?", "What are you doing right now?", "Friends");
			
			SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "FM_Profile", Context.MODE_PRIVATE);

			// The stored value is read several times below; any failure in decoding, scaling or
			// rotating leaves profilePhotoBmp null, so the default photo is shown instead.
			if (prefs.getString("FM_Profile_Picture", null) != null) {
				BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		
				try {
					String pictureUri = prefs.getString("FM_Profile_Picture", null);
					Bitmap photo = null;
					
					// A value ending in .jpg or .png is taken as a file path and decoded directly;
					// anything else is parsed as a URI and opened through the content resolver.
					if (!pictureUri.endsWith(".jpg") && !pictureUri.endsWith(".png")) {
						photo = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(Uri.parse(prefs.getString("FM_Profile_Picture", null))), null, bitmapOptions);
					} else {
						photo = BitmapFactory.decodeFile(pictureUri);
					}
			
					// The decoded bitmap is passed through Image.scaleImage with 300, and the
					// result then goes to autoRotateBitmap together with the same stored URI.
					photo = Image.scaleImage(photo, 300);
			        
					photo = Image.autoRotateBitmap(activity, photo, Uri.parse(prefs.getString("FM_Profile_Picture", null)));
			
					profilePhotoBmp = photo;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if (prefs.getString("status", null) != null) {
				currentStatus = prefs.getString("status", null);
			}
			
			noFriendsString = SyncEngine.localizeString(activity, "noFriendsMessage", "You currently have no %%Friends%%. Click the + to add one now.", "Friends");
			requestsTextString = SyncEngine.localizeString(activity, "%%Friend%% Requests", "%%Friend%% Requests", "Friends");
			friendsTextString = SyncEngine.localizeString(activity, "Friends", "Friends", "Friends");
			listSeparatorImage = ListUtils.getListSeparatorImage(activity);
			
			// The flag is written as soon as it is found missing. The explanation dialog therefore
			// appears on only one load, even if the user leaves before it is shown.
			if (!prefs.getBoolean("friendsExplanationDialogDisplayed", false)) {
				showFriendsExplanationDialog = true;
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("friendsExplanationDialogDisplayed", true);	
				editor.commit();
			}

			SQLiteDatabase db = UserDatabase.getDatabase(activity);
			
			// Get request buttons text while we're at it.
			acceptButtonText = SyncEngine.localizeString(activity,  "Accept", "Accept", "Friends");
			ignoreButtonText = SyncEngine.localizeString(activity,  "Ignore", "Ignore", "Friends");
			
			friendsList = new ArrayList<Friend>();
			// Friends are sorted by upper-cased last name, so "de Vries" and "Dawson" sort as if
			// both were capitalised. The column order here fixes the indexes 0 to 5 read below.
			Cursor c = db.query("friends", new String[] { "rowid as _id", "firstName", "lastName", "status", "profileThumbUrl", "serverId" }, null, null, null, null, "upper(lastName)");
			
			while (c.moveToNext()) {
				Friend friend = new Friend();
				
				friend.rowId = c.getLong(0);
				friend.firstName = c.getString(1);
				friend.lastName = c.getString(2);
				friend.status = c.getString(3);
				friend.profileThumbUrl = c.getString(4);
				friend.serverId = c.getString(5);
				friendsList.add(friend);
			}
	
			c.close();
			
			friendsListAdapter = new FriendsAdapter(friendsList);
			
			// Only requests whose ignored column is not 1 are listed. These rows fill rowId, names
			// and thumbnail only, so status and serverId stay null in request Friend objects.
			c = db.rawQuery("SELECT rowid as _id, firstName, lastName, profileThumbUrl FROM friendRequests WHERE ignored != 1", null);
			ArrayList<Friend> pendingFriends = new ArrayList<Friend>();
			while (c.moveToNext()) {
				Friend friend = new Friend();
				
				friend.rowId = c.getLong(0);
				friend.firstName = c.getString(1);
				friend.lastName = c.getString(2);
				friend.profileThumbUrl = c.getString(3);
				pendingFriends.add(friend);
			}
			c.close();
			
			friendRequestsAdapter = new FriendRequestsListAdapter(pendingFriends);
			
			return null;
		}
		
		@Override
		public void onPostExecute( Void result ) {
			// Runs on the UI thread after doInBackground has filled every field used here.
			EditText statusEdittext = (EditText)parentView.findViewById(R.id.status);
			statusEdittext.setHint(statusHint);
			
	    	setActionBarTitle(SyncEngine.localizeString(activity, "Friends", "Friends", "Friends"));
			
			ImageView userImage = (ImageView)parentView.findViewById(R.id.list_profile_picture);
			if (profilePhotoBmp != null) {
				userImage.setImageBitmap(profilePhotoBmp);
			} else {
				// With no bitmap from preferences, the shared default image is loaded through the
				// image loader instead.
				imageLoader.displayImage(defaultProfilePhoto, userImage, options);
			}
			userImage.setVisibility(View.VISIBLE);
			
			if (currentStatus != null) {
				statusEdittext.setText(currentStatus);
			}
			 
			statusEdittext.setImeOptions(EditorInfo.IME_ACTION_DONE);
			// Finishing the edit saves the status through updateStatus and hides the keyboard.
			// Both the Done action and an unspecified action are accepted, and returning true
			// marks the event as consumed.
			statusEdittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_DONE) {
						updateStatus(v);
						InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						handled = true;
					}
					return handled;
				}
			});
			
			TextView noFriendsText = (TextView)parentView.findViewById(R.id.emptyfriends);
			noFriendsText.setText(noFriendsString);
			
			TextView requestsText = (TextView)parentView.findViewById(R.id.requestsText);
			requestsText.setText(requestsTextString);
			
			TextView friendsListTitle = (TextView) parentView.findViewById(R.id.list_header_title);
			friendsListTitle.setText(friendsTextString);
			friendsListTitle.setBackgroundDrawable(listSeparatorImage);
			
			// showFriendsExplanationDialog is true only on the load that first found the
			// preference unset.
			if (showFriendsExplanationDialog) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		        builder.setTitle(SyncEngine.localizeString(activity, SyncEngine.localizeString(activity, "About %%Friends%%", "Friends")));
		        String displayText = SyncEngine.localizeString(activity, "About %%Friends%% Text", "This is where you can view the status, schedule and other information for people you've added to your %%Friend%% List. To add a %%Friend%%, just click the + button.",  "Friends");
		        builder.setMessage(displayText);
		        builder.setNegativeButton(SyncEngine.localizeString(activity,  "OK", "OK", "Friends"), null);
		        builder.create().show();
			}
			
			ListView friendsListView = (ListView)parentView.findViewById(R.id.friendslist);
			friendsListView.setAdapter(friendsListAdapter);
			friendsListView.setOnItemClickListener(FriendsListFragment.this);
			
			ListView requestsListView = (ListView)parentView.findViewById(R.id.requestslist);
			requestsListView.setAdapter(friendRequestsAdapter);
			
			TextView noFriendsTextView = (TextView)parentView.findViewById(R.id.emptyfriends);
			
			// Each heading is shown only when its own list has rows. For example, with 0 friends
			// and 2 requests, the empty text and the friends heading are hidden and the requests
			// heading is shown; with 0 and 0, only the empty text shows.
			if (friendsListAdapter.getCount() == 0 && friendRequestsAdapter.getCount() == 0) {
				noFriendsTextView.setVisibility(View.VISIBLE);
			} else {
				noFriendsTextView.setVisibility(View.GONE);
			}
			
			if (friendsListAdapter.getCount() > 0) {
				friendsListTitle.setVisibility(View.VISIBLE);
			} else {
				friendsListTitle.setVisibility(View.GONE);
			}

			if (friendRequestsAdapter.getCount() > 0) {
				requestsText.setVisibility(View.VISIBLE);
			} else {
				requestsText.setVisibility(View.GONE);
			}
			
			// The action bar items are rebuilt once the data has been bound.
			rebuildActionBarMenuItems();
		}
	}
	
	/**
	 * Binds accepted friends to generic_list_row rows, each with a name, an optional status
	 * caption and a thumbnail. It reuses recycled rows through ListViewHolder.
	 */
	private class FriendsAdapter extends BaseAdapter {
		ArrayList<Friend> friendsList;
	    String tag;

		FriendsAdapter(ArrayList<Friend> friendsList) {
			super();
			this.friendsList = friendsList;
		}
		
		public int getCount() {
			return friendsList.size();
		}

		public Object getItem(int position) {
			return friendsList.get(position);
		}

		public long getItemId(int position) {
			return friendsList.get(position).rowId;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ListViewHolder holder;
			
			// A new row is inflated and its views are cached in a holder stored as the row tag. A
			// recycled row reuses that holder and skips the findViewById calls.
			if (convertView == null) {
				holder = new ListViewHolder();

				convertView = LayoutInflater.from(activity).inflate(R.layout.generic_list_row, null);
				holder.listTitle = (TextView) convertView.findViewById(R.id.list_complex_title);

				holder.listCaption = (TextView) convertView.findViewById(R.id.list_complex_caption);
				holder.listImage = (ImageView) convertView.findViewById(R.id.button);
				convertView.setTag(holder);
			} else {
				holder = (ListViewHolder) convertView.getTag();
			}
			
			Friend friend = (Friend)friendsList.get(position);
			holder.listTitle.setText(friend.firstName + " " + friend.lastName);
			
			// A null status, an empty status and the literal text "null" are all treated as no
			// status, which hides the caption.
			if (friend.status == null || friend.status.length() == 0 || friend.status.equals("null")) {
				holder.listCaption.setVisibility(View.GONE);
				
				try {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.listTitle.getLayoutParams();
					// Setting CENTER_VERTICAL with 0 turns that rule off for the title. If the
					// title's layout params are not RelativeLayout params, the cast fails and the
					// row is still shown.
					params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
					holder.listTitle.setLayoutParams(params);
					
				} catch(Exception e) {
					e.printStackTrace();
				}
			} else {
				holder.listCaption.setText(friend.status);
				holder.listCaption.setVisibility(View.VISIBLE);
			}
			
			// The same three-way empty check is used for thumbnails; only a usable URL is handed
			// to the image loader and stored as the image tag.
			if (friend.profileThumbUrl == null || friend.profileThumbUrl.length() == 0 || friend.profileThumbUrl.equals("null")) {
				imageLoader.displayImage(defaultProfilePhoto, holder.listImage, options);
				
				holder.listImage.setVisibility(View.VISIBLE);
				holder.listImage.invalidate();
			} else {
				imageLoader.displayImage(friend.profileThumbUrl, holder.listImage, options);
				
				holder.listImage.setVisibility(View.VISIBLE);
				holder.listImage.invalidate();
				tag = friend.profileThumbUrl;
				holder.listImage.setTag(tag);
			}
			
			return convertView;
		}
	}
	
	/**
	 * Row model shared by both adapters; which fields are set depends on the query that built it.
	 */
	private class Friend {
		public long rowId;
		public String firstName;
		public String lastName;
		public String status;
		public String profileThumbUrl;
		public String serverId;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
		Fragment friendDetailFragment = new FriendDetailFragment();
		
		Bundle bundle = new Bundle();
		bundle.putString("serverid", ((Friend)friendsList.get(position)).serverId);
		friendDetailFragment.setArguments(bundle);
		
		// The detail fragment is added only when the hosting activity is a FragmentLauncher;
		// otherwise the tap does nothing beyond clearing focus.
		if (activity != null && activity instanceof FragmentLauncher) {
			((PanesActivity) activity).addFragment(FriendsListFragment.this, friendDetailFragment);
		}
		
		parent.clearFocus();
	}
	
	@Override
	public void onUpdateFriendsCompleted() {
		init();
	}
	
	/**
	 * Starts a sync with this fragment as the callback, so the screen rebuilds through
	 * onUpdateFriendsCompleted.
	 */
	public void updateFriends() {
		SyncEngine.updateFriendsSync(activity, this);
	}
	
	@Override
	public void onClick(final View v) {
		ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
			@Override
			public void onConnectionEstablished() {
				Button button = (Button)v;
				
				String action = null;
				
				// The action comes from the button's current text. For example, text equal to
				// acceptButtonText gives "approveRequest", which later becomes part of the request
				// URL path.
				if (button.getText().toString().equals(acceptButtonText)) {
					action = "approveRequest";
				} else if (button.getText().toString().equals(ignoreButtonText)) {
					action = "ignoreRequest";
				}
				
				// The tag is the Long rowId set in FriendRequestsListAdapter; it is passed as text
				// so it can bind to the SQL parameter.
				RespondToRequest rtrTask = new RespondToRequest(activity, action, Long.toString((Long)v.getTag()));
		    	rtrTask.execute();
			}
		});
	}
	
	/**
	 * Binds pending requests to requests_list_row rows, each with a name, a picture and Accept and
	 * Ignore buttons. The buttons share FriendsListFragment.this as their click handler.
	 */
	private class FriendRequestsListAdapter extends BaseAdapter {
		ArrayList<Friend> pendingFriendsList;
		
		public FriendRequestsListAdapter(ArrayList<Friend> pendingFriendsList) {
			this.pendingFriendsList = pendingFriendsList;
		}

		@Override
		public int getCount() {
			return pendingFriendsList.size();
		}

		@Override
		public Object getItem(int position) {
			return pendingFriendsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return pendingFriendsList.get(position).rowId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListViewHolder holder;
			
			if (convertView == null) {
				holder = new ListViewHolder();
	
				convertView = LayoutInflater.from(activity).inflate(R.layout.requests_list_row, null);
				holder.listCaption = (TextView) convertView.findViewById(R.id.caption);
				holder.listImage = (ImageView)convertView.findViewById(R.id.requestProfilePicture);
				convertView.setTag(holder);
				
			} else {
				holder = (ListViewHolder) convertView.getTag();
			}
			
			Friend friend = pendingFriendsList.get(position);
			
			holder.listCaption.setText(friend.firstName + " " + friend.lastName);
			
			if (friend.profileThumbUrl == null || friend.profileThumbUrl.length() == 0 || friend.profileThumbUrl.equals("null")) {
				imageLoader.displayImage(defaultProfilePhoto, holder.listImage, options);
			} else {
				// Unlike the friends list, a request thumbnail is fetched with
				// ImageCaching.imageForURL and set directly as a bitmap.
				Bitmap photo = ImageCaching.imageForURL(activity, friend.profileThumbUrl, false);
				holder.listImage.setImageBitmap(photo);
				holder.listImage.setTag(friend.profileThumbUrl);
			}
			
			holder.listImage.setVisibility(View.VISIBLE);
			holder.listImage.invalidate();
			
			Button acceptButton = (Button) convertView.findViewById(R.id.acceptButton);
			// Both buttons carry the request's rowId as their tag, so onClick knows which
			// friendRequests row to answer whichever button is pressed.
			acceptButton.setTag(friend.rowId);
			
			acceptButton.setText(acceptButtonText);
	        acceptButton.setOnClickListener(FriendsListFragment.this);
			
			Button ignoreButton = (Button) convertView.findViewById(R.id.ignoreButton);
			ignoreButton.setTag(friend.rowId);
			
	        ignoreButton.setText(ignoreButtonText);
	        ignoreButton.setOnClickListener(FriendsListFragment.this);
	        
			return convertView;
		}
	}
	
	/**
	 * Sends an approve or ignore for one friendRequests row to the server and deletes the row when
	 * the server answers 200. It then starts a sync and shows an outcome dialog.
	 */
	private class RespondToRequest extends AsyncTask<Void, Void, Boolean> {
		String action;
		String rowId;
		ProgressDialog pd;
		Context ctx;

		public RespondToRequest(Context ctx, String action, String rowId) {
			this.ctx = ctx;
			this.action = action;
			this.rowId = rowId;
		}

		@Override
		public void onPreExecute() {
			// The progress dialog is shown on the UI thread before the background work starts;
			// onPostExecute dismisses it.
			pd = ProgressDialog.show(ctx, SyncEngine.localizeString(ctx, "In progress", "In progress", "Friends"), SyncEngine.localizeString(ctx, "Loading", "Loading", "Friends"));
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			SQLiteDatabase db = UserDatabase.getDatabase(ctx);
			
			Cursor c = db.rawQuery("SELECT key, attendeeId FROM friendRequests WHERE rowId = ?", new String[] { rowId });
			// If the row is gone, for example after a second tap once the request was deleted,
			// the task returns false without contacting the server.
			if (!c.moveToFirst()) {
				c.close();
				return false;
			}
			
			// FMID is read from the Prefs file and defaults to an empty string, which is then used
			// in both the hash and the URL.
			SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);

			String fmid = prefs.getString("FMID", "");
			// The request's stored key and the user's FMID are joined before hashing. For example,
			// key "abc" with FMID "42" hashes the text "abc42".
			String key = Crypt.computeSHA1(c.getString(0) + fmid);

			try {
				// The URL is built from the server URL, the abbreviation, the action as the last
				// path segment, and the query values myid, theirid and key.
				URL url = new URL(SyncEngine.getServerUrl(ctx) + "/" + SyncEngine.abbreviation(ctx) + "/friends/" + action + "?myid=" + fmid + "&theirid=" + c.getString(1) + "&key=" + key);
				
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
	            con.setConnectTimeout(10 * 1000);
	            con.setReadTimeout(60 * 1000);
	            con.setRequestMethod("GET");
	            
	            con.connect();
	            
	            StringBuilder sb = new StringBuilder();
	    		// For an HTTP error status, getInputStream throws. Such a response ends in the
	    		// catch block, and the task returns false without deleting the row.
	    		InputStream is = con.getInputStream();
	    		BufferedReader streamReader = new BufferedReader(new InputStreamReader(is, "UTF-8")); 
	    		String inputStr;
	
	    		while ((inputStr = streamReader.readLine()) != null)
	    			sb.append(inputStr);
	            
	    		// The body is read fully but not used; only the status code decides the outcome.
	    		int response = con.getResponseCode();
	
	    		if (response == HttpURLConnection.HTTP_OK) {
					c.close();
					// The cursor is closed before the delete, and the method returns straight
					// after, so the close at the end of the method is not reached on this path.
					db.execSQL("DELETE FROM friendRequests WHERE rowId = ?", new String[] { rowId });
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			c.close();
			
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// A sync is started on success and on failure, so the lists are reloaded through
			// onUpdateFriendsCompleted either way.
			SyncEngine.updateFriendsSync(ctx, FriendsListFragment.this);
			
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			
			String title = "";
			String body = "";
			
			// A successful task whose action is anything other than "approveRequest" is reported
			// as ignored.
			if (success) {
				if (action.equals("approveRequest")) {
					title = SyncEngine.localizeString(ctx, "Approved", "Approved", "Friends");
					body = SyncEngine.localizeString(ctx, "Friend request approved", "Friend request approved", "Friends");
				} else {
					title = SyncEngine.localizeString(ctx, "Ignored", "Ignored", "Friends");
					body = SyncEngine.localizeString(ctx, "Friend request ignored", "Friend request ignored", "Friends");
				}
			} else {
				title = SyncEngine.localizeString(ctx, "Error", "Error", "Friends");
				body = SyncEngine.localizeString(ctx, "An error has occured", "An error has occured", "Friends");
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle(title);
			builder.setMessage(body).setCancelable(false)
					.setPositiveButton(SyncEngine.localizeString(ctx, "Ok", "Ok", "Friends"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	/**
	 * Saves the status and its time to FM_Profile, logs the action, and sends the user information
	 * on a new background thread. v must be an EditText.
	 */
	public void updateStatus(View v) {

		SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "FM_Profile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		String status = ((EditText)v).getText().toString();
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// getCurrentFocus is used here, so a focused view is needed when this runs.
		imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		editor.putString("status", status);
		// The time is stored in UTC as ten digits: a two-digit year, then month, day, hour and
		// minute.
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmm");
		
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		editor.putString("status_date", sdf.format(new Date()));
		editor.commit();
		UserDatabase.logAction(activity, "Updating Status");
		
		// Send the current user information to the server
		new Thread(new Runnable() {
			public void run() {
				SyncEngine.sendUserInformation(activity);
			}
		}).start();
	}

	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		ImageView menuItem = new ImageView(activity);
		menuItem.setClickable(true);
		menuItem.setImageDrawable(Theming.getActionBarDrawable(activity, R.drawable.add_ab));
		menuItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addFriend();
			}
		});
		menuItems.add(menuItem);
		
		menuItem = new ImageView(activity);
		menuItem.setClickable(true);
		menuItem.setImageDrawable(Theming.getActionBarDrawable(activity, R.drawable.sync_ab));
		menuItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				refreshFriends();
			}
		});
		menuItems.add(menuItem);
	}
	
	/**
	 * Runs only when ConnectivityCheck reports a connection. It shows a toast and starts a sync.
	 */
	private void refreshFriends() {
    	ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
    		@Override
    		public void onConnectionEstablished() {
    	    	Toast.makeText(activity, SyncEngine.localizeString(activity, "Refreshing Friends", "Refreshing Friends...", "Friends"), Toast.LENGTH_SHORT).show();
    		    SyncEngine.updateFriendsSync(activity, FriendsListFragment.this);
    		    // The database is reloaded right away. onUpdateFriendsCompleted reloads it again
    		    // when the sync reports back.
    		    init();
    		}
    	});
	}
	
	/**
	 * After a connectivity check, offers a choice: request a new code to give away, or enter a
	 * code received from someone else.
	 */
	private void addFriend() {
		ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
			@Override
			public void onConnectionEstablished() {
		        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		        builder.setMessage(SyncEngine.localizeString(activity, "Add Friend Explanation with Substitutions", "Friends are added by exchanging friend codes. To give a code to a friend, select Request Friend Code. To enter a code from a friend, select Enter Friend code. Press back to cancel.", "Friends"));
		        builder.setPositiveButton(SyncEngine.localizeString(activity, "Request Friend Code", "Request Friend Code", "Friends"), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int arg1) {
		            	new RequestFriendCodeTask().execute();
		            }
		        });

		        builder.setNeutralButton(SyncEngine.localizeString(activity, "Enter Friend Code", "Enter Friend Code", "Friends"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						handleFriendCodeEntry();
					}
		        });
		        
		        AlertDialog alert = builder.create();
		        alert.show();
			}
		});
	}
	
	// Requests a new friend code from the server off the UI thread.
	private class RequestFriendCodeTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
	        // The request identifies the caller by device id, install id and FMID, and asks for a
	        // JSON reply.
	        String deviceId = SyncEngine.getDeviceId(activity);
	        String uri = SyncEngine.getServerUrl(activity) + "/" + SyncEngine.abbreviation(activity) +"/android/newFriendToken?device_id=" + deviceId + "&install_id=" + Installation.id(activity) + "&format=json&fmid=" + SyncEngine.getFmid(activity);
			
			try {		
				URL url = new URL(uri);
				
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
	            con.setConnectTimeout(10 * 1000);
	            con.setReadTimeout(60 * 1000);
	            con.setRequestMethod("GET");
	            
	            con.connect();
	            
	            StringBuilder sb = new StringBuilder();
	    		InputStream is = con.getInputStream();
	    		
	    		// Each byte read is widened to one char, and the resulting string is then parsed
	    		// as JSON.
	    		byte[] buf = new byte[1024];
	    		int len;
	    		while ((len = is.read(buf)) > 0) {
					for (int i = 0; i < len; i++) {
						sb.append((char) buf[i]);					
					}
				}
	    		
	    		String response = sb.toString();
	    		JSONObject obj = new JSONObject(response);
	    		
	    		// A reply without a token field throws here and, like any network failure, makes
	    		// the task return null.
	    		return obj.getString("token");
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}			
		}
		
		@Override
		public void onPostExecute( String code ) {
			// A null code means the fetch failed, so an error dialog is shown and no sync is
			// started.
			if (code != null) {
				showCode(code);
				SyncEngine.updateFriendsSync(activity, FriendsListFragment.this);
			} else {
				friendError(SyncEngine.localizeString(activity, "serverCommunicationError", "Error communicating with server, please try again", "Friends"));
			}
		}
	}
	
	/**
	 * Shows the code to read out, split after three characters; it needs at least six characters.
	 * For example, "482913" is shown as "482-913". It also offers to email the code or to close
	 * and refresh.
	 */
	private void showCode(final String code) {
		final Context ctx = activity;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        
        builder.setTitle(SyncEngine.localizeString(activity, "Friend Code", "Friend Code", "Friends"));
        builder.setMessage(SyncEngine.localizeString(activity, "friendCodeEntryMessage", "Please tell your friend to enter the following friend code", "Friends") + ": " + code.substring(0, 3) + "-" + code.substring(3, 6) + "\n\n" + SyncEngine.localizeString(activity, "friendCodeEntryMessagePart2", "You'll need a new code for each friend.", "Friends"));
        
        builder.setNegativeButton(SyncEngine.localizeString(activity, "Email Code", "Email Code", "Friends"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                String subjectTemplate = SyncEngine.localizeString(activity, "friendEmailSubject", "%@ would like to be your friend.", "Friends");
                
            	SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "FM_Profile", Context.MODE_PRIVATE);	
                // Every %@ in the subject template is replaced with the user's first and last name
                // joined by a space.
                String subject = subjectTemplate.replaceAll("%@", prefs.getString(FNAME, "") + " " + prefs.getString(LNAME, ""));

                String codeFormatted = code.substring(0, 3) + "-" + code.substring(3, 6);
                String bodyTemplate = SyncEngine.localizeString(ctx, "customFriendCodeEmailBodyUniversal", "If you are reading this email on your mobile device, Go to http://l.eventlinks.example/%@/friendCode?code=%@ to add %@ %@ as a Friend. If you're not viewing this on your mobile device, enter this code on the Friends screen: %@. Not using the %@ app?  Go to  http://m.eventlinks.example/%@ to get it on your mobile device or computer now.", "Friends");
				// Seven %@ placeholders are filled in order: abbreviation, raw code, first name,
				// last name, formatted code, show name, then abbreviation again. Placeholders
				// beyond seven stay as they are.
				String body = bodyTemplate.replaceFirst("%@", SyncEngine.abbreviation(activity)).replaceFirst("%@", code).replaceFirst("%@", prefs.getString(FNAME, "")).replaceFirst("%@", prefs.getString(LNAME, "")).replaceFirst("%@", codeFormatted).replaceFirst("%@", SyncEngine.getShowName(ctx)).replaceFirst("%@", SyncEngine.abbreviation(ctx));             
                
                // ACTION_SENDTO with a bare mailto URI limits the chooser to email apps. The body
                // is passed through Html.fromHtml.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));	
                startActivity(Intent.createChooser(emailIntent, SyncEngine.localizeString(ctx, "Email", "Email", "Friends") + ":"));
                
				UserDatabase.logAction(activity, "Tapped Send Friend Code Button");
            }
        });
        
		builder.setNeutralButton(SyncEngine.localizeString(activity, "OK", "OK", "Friends"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
    			final String dialogMessage = SyncEngine.localizeString(activity, "Please wait", "Please wait...", "Friends");
    			String dialogBody = SyncEngine.localizeString(activity, "Updating Friends", "Updating Friends...", "Friends");
    			final String dialogClose = SyncEngine.localizeString(activity, "Cancelling", "Cancelling...", "Friends");
            	
            	// The static pd is shown for the duration of the updateFriendsSync call and is
            	// then dismissed.
            	pd = ProgressDialog.show(ctx, dialogMessage, dialogBody, true);
            	pd.setCancelable(false);
            	
            	pd.setOnCancelListener(new DialogInterface.OnCancelListener(){
            		public void onCancel(DialogInterface dialog) {
            			pd = ProgressDialog.show(ctx, dialogMessage + "...", dialogClose + "...", true);
            		}
            	});
            	
            	SyncEngine.updateFriendsSync(ctx, FriendsListFragment.this);
            	pd.dismiss();
            }
        });
		
        AlertDialog alert = builder.create();
        alert.show();
	}
	
	/**
	 * Shows message under an Error title with an OK button and no other action.
	 */
	private void friendError(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        
        builder.setTitle(SyncEngine.localizeString(activity, "Error", "Error", "Friends"));
        builder.setMessage(message);
        
        builder.setNegativeButton(SyncEngine.localizeString(activity, "OK", "OK", "Friends"), null);
        
        AlertDialog alert = builder.create();
        alert.show();
	}
	
	/**
	 * Shows a dialog with a text field; pressing Add Friend sends the entered text to
	 * FriendCodeEntryTask. Its result comes back through onCodeSubmitComplete.
	 */
	private void handleFriendCodeEntry() {
	    FMApplication.disableStrictMode();
	    
		LayoutInflater factory = LayoutInflater.from(activity);
	    final View textEntryView = factory.inflate(R.layout.add_friend_dialog, null);
	    
	    TextView instructions = (TextView)textEntryView.findViewById(R.id.instructions);
	    EditText returnCode = (EditText)textEntryView.findViewById(R.id.unlock_code);
	    returnCode.setHint(SyncEngine.localizeString(activity, "Friend Code", "Friend Code", "Friends"));
	    instructions.setText(SyncEngine.localizeString(activity, "In order to add a friend, have them request a friend code so you may enter it here.", "In order to add a friend, have them request a friend code so you may enter it here.", "Friends"));
	    instructions.setTextColor(Color.BLACK);
		
	    new AlertDialog.Builder(activity)
	        .setTitle(SyncEngine.localizeString(activity, "Friend Code", "Friend Code", "Friends"))
	        .setView(textEntryView)
	        .setPositiveButton(SyncEngine.localizeString(activity, "Add Friend", "Add Friend", "Friends"), new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int whichButton) {
	        		EditText code = (EditText)textEntryView.findViewById(R.id.unlock_code);
	        		// This fragment is the callback. "Friends" is passed as the same context
	        		// string used in the localizeString calls throughout this class.
	        		FriendCodeEntryTask task = new FriendCodeEntryTask(activity, code.getText().toString(), FriendsListFragment.this, "Friends");
	        		task.execute();
	        	}
	        })
	        .setNegativeButton(SyncEngine.localizeString(activity, "Cancel", "Cancel", "Friends"), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            }
	        })
	        .create()
	        .show();
	}

	@Override
	public void onCodeSubmitComplete(boolean success, String output, boolean jsonResult) {
		// Logs the outcome and shows output as the dialog message, under Success or Error
		// depending on success.
		if(success) {
			UserDatabase.logAction(activity, "Friend Code Success");
			friendSuccess(output);
		} else {
			UserDatabase.logAction(activity, "Friend Code Fail");
			friendError(output);
		}
	}
	
	/**
	 * Shows the success message, then starts a sync and reloads the lists at once.
	 */
	private void friendSuccess(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    
		builder.setTitle(SyncEngine.localizeString(activity, "Success", "Success", "Friends"));
		builder.setMessage(message);
	    
	    builder.setNegativeButton(SyncEngine.localizeString(activity, "OK", "OK", "Friends"), null);
	    
	    AlertDialog alert = builder.create();
	    alert.show();
	    SyncEngine.updateFriendsSync(activity, FriendsListFragment.this);
		init();
	}
}
