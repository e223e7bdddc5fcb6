/*
 * Shows one person's detail page in a WebView and handles the actions offered on that page.
 * InitializePersonDetailTask loads the person by server id and fills an HTML template off the UI
 * thread. It builds either a default header and bio, or the ordered sections listed in a
 * 'custom_detail' attribute, plus a sidebar of buttons. Links tapped in the page come back through
 * overrideUrl, which routes them to adding a device contact, a friend request sent over HTTP, a
 * bookmark toggle or the meeting-request screen. The person and sidebar fields are set by the task
 * and then read by those handlers and by the 'personUpdated' broadcast receiver.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import com.talnora.android.followme.Conveniences.AttributeConveniences;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.ObjectAttribute;
import com.talnora.android.followme.DataClasses.Person;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.talnora.android.followme.Utils.Html;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonDetailFragment extends FMTemplateFragment implements FMTemplateFragment.URLListener{
	/**
	 * Passed as the context argument to most localizeString calls in this class, so those captions
	 * are looked up under the people context.
	 */
	public static final String CAPTION_CONTEXT = "People";
	/**
	 * Sidebar button ids this page accepts; person_address, add_favorite and
	 * request_arbitrary_meeting are then retargeted, hidden or toggled by id in doInBackground and
	 * updateBookmarkUI.
	 */
	public static final String[] SIDEBAR_BUTTONS = {"person_address", "add_favorite", "request_arbitrary_meeting", "toggle_help"};
	public static final String TAG = "PersonDetailFragment";
	
	/**
	 * Set by InitializePersonDetailTask.doInBackground; the URL handlers, updateBookmarkUI and the
	 * friend request all read it afterwards.
	 */
	Person person;
	/**
	 * Filled in doInBackground and used as the locale filter when looking up the custom_detail
	 * attribute.
	 */
	String language;
	
	/**
	 * Created in doInBackground; updateBookmarkUI flips its add_favorite button.
	 */
	private TemplateSidebar sidebar;

	/**
	 * Returns a new PersonDetailFragment if the provided params contain an id
	 * for a valid person in the followme database.
	 * 
	 * @param activity
	 * @param params
	 * @return TimedFragment
	 */
	public static TimedFragment handlePersonAction(Context activity, HashMap<String,String> params) {
		// The id may match either serverId or attendeeId; the query turns it into the serverId,
		// which is what the fragment's "id" argument must hold because doInBackground loads the
		// person by serverId. Example: params {person: "A17"} matching a row with attendeeId A17
		// and serverId 903 gives the argument id "903". No match, or any exception, returns null.
		String id = params.get("person");
		TimedFragment fragment = null;
		QueryResults cursor;

		try {
			FMDatabase db = FMDatabase.getDatabase(activity);
			cursor = db.rawQuery("SELECT serverId FROM persons WHERE serverId = ? OR attendeeId = ?", new String[] { id, id });
			if (cursor.moveToFirst()) {
				fragment = new PersonDetailFragment();
				Bundle args = new Bundle();
				args.putString("id", cursor.getString(0));
				fragment.setArguments(args);
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		
		return fragment;
	}
	
	public PersonDetailFragment() {
		this.fragmentTag = TAG;
		this.leftPaneFragment = false;
	}
	
	/**
	 * Reacts only to the "personUpdated" action by re-reading bookmark state; it is registered in
	 * onActivityCreated and unregistered in onDestroy.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("personUpdated")){
				updateBookmarkUI();
			}
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The timed action, URL listener and receiver are all set before init() starts the task
		// that builds and loads the page.
		setTimedAction("Person Detail");
		setURLListener(this);
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("personUpdated"));
		init();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
	}

	public void onLoadFinished(WebView view, String url) {
		// The page help trigger fires after each page load, but only while the friendsAllowPublish
		// feature is enabled (default false).
		if(SyncEngine.isFeatureEnabled(activity, "friendsAllowPublish", false)){
			helpManager.trigger("ch_tmpl_person");
		}
	}

	private void init() {
		// onPreExecute shows the loading dialog, doInBackground builds the HTML and onPostExecute
		// loads it into webView.
		InitializePersonDetailTask initTask = new InitializePersonDetailTask();
		initTask.execute();
	}

	/**
	 * Handles mailto links, adding to contacts, friend requests, bookmark
	 * toggling and meeting requests in person details
	 */
	public boolean overrideUrl(WebView view, String url) {
		// A mailto URI is opaque and carries no host, so it is handed to the parent before any
		// getHost comparison is made.
		Uri uri = Uri.parse(url);
		if (uri.getScheme().equals("mailto")) {
			return super.shouldOverrideUrlLoading(view, url);
		}
		else if (uri.getHost().equals("addPersonToContacts")) {
			// addToContacts runs only if WRITE_CONTACTS is granted; a denial does nothing. The
			// link is consumed right away whatever the permission outcome.
			requestPermissions(
					SyncEngine.localizeString(activity, "contactsWritePermissionRequested", "Write access to the device contacts is required for saving contact information."),
					new String[]{"android.permission.WRITE_CONTACTS"},
					new PermissionHandler.PermissionCallback() {
						@Override
						public void onPermissionGranted() {
							addToContacts();
						}
						@Override
						public void onPermissionDenied() {
						}
					});
			return true;
		}
		else if(uri.getHost().equals("friendRequest")){
			// A friend request needs a filled-out profile; otherwise a dialog offers to open
			// MyProfileFragment. With a profile, connectivity is checked first and FriendRequest
			// starts only once a connection is established, sending person.attendeeId.
			if(MyProfileFragment.profileFilledOut(activity)){
				ConnectivityCheck.ConnectivityDeterminedListener onConnDetermined = new ConnectivityCheck.ConnectivityDeterminedListener(){
					@Override
					public void onConnectionEstablished() {
						FriendRequest friendRequestTask;
						try {
							friendRequestTask = new FriendRequest(activity);
							friendRequestTask.execute(person.attendeeId);
						} catch (Exception e) {
							e.printStackTrace();
							FMApplication.handleSilentException(e);
						}				
					}
				};
				ConnectivityCheck.isConnected(activity, onConnDetermined);
			}
			else{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(SyncEngine.localizeString(activity, "noProfileText", "You must fill our your profile before you can use the friends feature within this application.", CAPTION_CONTEXT))
				.setTitle(SyncEngine.localizeString(activity, "mustFillOutProfileTitle", "Profile Empty", CAPTION_CONTEXT))
				.setCancelable(false).setTitle(SyncEngine.localizeString(activity, "Your Profile",  "Your Profile", CAPTION_CONTEXT))
				.setNegativeButton(SyncEngine.localizeString(activity, "Not Now",  "Not Now", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						/* If the user really doesn't want to fill out their profile, nothing happens. */
					}
				}).setPositiveButton(SyncEngine.localizeString(activity, "My Profile",  "My Profile", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						addFragment(new MyProfileFragment());
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
			return true;
		}
		else if (url.startsWith(SyncEngine.urlscheme(activity)+"://toggleBookmark")) {
			toggleBookmark();
			return true;
		}
		else if (uri.getHost().equals("arMeetingEdit")) {
			// The meeting link reaches the parent handler only when the profile is both filled out
			// and published; otherwise a dialog explains the rule and offers MyProfileFragment.
			if (MyProfileFragment.profileFilledOut(activity) && MyProfileFragment.isProfilePublished(activity)) {
				return super.shouldOverrideUrlLoading(view, url);
			}
			
			//Prompt the user to publish their profile if they have not
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(SyncEngine.localizeString(activity, "To request a meeting, you must either publish your profile, or become friends with the attendee you would like to meet with."))
				.setCancelable(false).setTitle(SyncEngine.localizeString(activity, "Request Meeting"))
				.setNegativeButton(SyncEngine.localizeString(activity, "Not Now"), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.dismiss();
					}
				}).setPositiveButton(SyncEngine.localizeString(activity, "My Profile"), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								addFragment(new MyProfileFragment());
							}
						});
					}
				});
			AlertDialog alert = builder.create();
			alert.show();
			
			return true;
		}
		// Any other URL, including unmatched hosts on the app scheme, falls through to the parent
		// handler.
		return super.shouldOverrideUrlLoading(view, url);
	}
	
	private void toggleBookmark(){
		// When login is required, only the login dialog is shown and the stored bookmark is left
		// unchanged.
		if(BookmarkManager.requireLoginToBookmark(activity, "RequireLoginToBookmarkAttendees")){
			BookmarkManager.displayLoginRequiredDialog(activity, this, "RequireLoginToBookmarkAttendees");
		}
		else{
			// Toggles the stored bookmark by serverId, refreshes the sidebar button, then notifies
			// FMPanesActivity with the same serverId.
			UserDatabase.togglePersonBookmark(activity, person.serverId);
			updateBookmarkUI();
			FMPanesActivity.onPersonBookmarkToggled(activity, person.serverId);
		}
	}
	
	public void updateBookmarkUI(){
		// State is read back from UserDatabase rather than flipped locally, so the button matches
		// stored state whether this runs after a toggle here or from the personUpdated broadcast.
		boolean isBookmarked = UserDatabase.isPersonBookmarked(activity, person.serverId);
		if(isBookmarked){
			speakText("Exhibitor Bookmarked");
		}
		else{
			speakText("Exhibitor Unbookmarked");
		}
		sidebar.toggleButton("add_favorite", isBookmarked, CAPTION_CONTEXT);
	}
	
	private void addToContacts() {
		// Creates a new array of ContentProviderOperation objects.
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

		// Builds an insert operation to add the new raw contact to the
		// RawContacts table
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);
		// The raw contact insert is operation 0; every data row below back-references index 0 for
		// its raw contact id, so it must stay first in the list.
		builder.withValue(RawContacts.ACCOUNT_TYPE, null);
		builder.withValue(RawContacts.ACCOUNT_NAME, null);
		operationList.add(builder.build());

		// Creates the display name for the new raw contact, as an insert
		// operation to the ContactsContract.Data table
		if (person.name != null) {
			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			// Sets the contact column for the raw contact Id set by a previous
			// operation
			builder.withValueBackReference(StructuredName.RAW_CONTACT_ID, 0);
			// Sets the mime type of this row
			builder.withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			builder.withValue(StructuredName.DISPLAY_NAME, person.name);
			// Adds the display name to the list of operations
			operationList.add(builder.build());
		}

		// Inserts the cell phone number of the contact as an insert operation
		// to the ContactsContract.Data table
		if (person.phoneNumber != null) {
			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			// Sets the contact column for the raw contact Id set by a previous
			// operation
			builder.withValueBackReference(StructuredName.RAW_CONTACT_ID, 0);
			// Set data details
			builder.withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			builder.withValue(Phone.NUMBER, person.phoneNumber);
			builder.withValue(Phone.TYPE, Phone.TYPE_MOBILE);
			operationList.add(builder.build());
		}

		if (person.email != null) {
			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(Email.RAW_CONTACT_ID, 0);
			builder.withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
			builder.withValue(Email.ADDRESS, person.email); // Variable that
															// contains the
															// email address
			builder.withValue(Email.TYPE, Email.TYPE_WORK);
			operationList.add(builder.build());
		}

		// Inserts an organization into the table.
		if ((person.companyName != null && person.companyName.trim().length() > 0) &&
			(person.title != null && person.title.trim().length() > 0)) {
			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(Organization.RAW_CONTACT_ID, 0);
			builder.withValue(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
			builder.withValue(Organization.COMPANY, person.companyName);
			builder.withValue(Organization.TYPE, Organization.TYPE_WORK);
			builder.withValue(Organization.TITLE, person.title);
			builder.withValue(Organization.TYPE, Organization.TYPE_WORK);
			operationList.add(builder.build());
		}

		/*
		 * Compile the List of ContentProviderOperation objects into a single
		 * transaction, using applyBatch
		 */
		try {
			// All operations are applied as one batch; an exception is only printed, and the
			// confirmation dialog below is shown whether or not the batch succeeded.
			activity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
		} catch (Exception e) {
			e.printStackTrace();
		}

		showConfirmDialog();
	}

	private void showConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Message is the person's name followed by the localized suffix, e.g. "Ann Lee has been
		// added to your address book".
		builder.setMessage(person.name + " " + SyncEngine.localizeString(activity, "attendeeMessageAdded", "has been added to your address book", CAPTION_CONTEXT)).setCancelable(false).setNegativeButton(SyncEngine.localizeString(activity, "Ok", "Ok", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
			}
		}).setTitle(SyncEngine.localizeString(activity, "Attendee Added", "Attendee Added", CAPTION_CONTEXT));
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * responseCode and responseMessage are written in doInBackground and read in onPostExecute on
	 * the UI thread; attendeeId is kept for the action log on success.
	 */
	private class FriendRequest extends AsyncTask<String, Void, Void>{
		String attendeeId;
		int responseCode;
		String responseMessage;
		Context ctx;
		
		public FriendRequest(Context ctx) {
			this.ctx = ctx;
		}
		
		@Override
		protected Void doInBackground(String... params) {

			// User information is sent before the deletion check, so it goes out even when no
			// friend request follows.
			SyncEngine.sendUserInformation(ctx);
			
			SharedPreferences permLockPrefs = ctx.getSharedPreferences("PermLockPrefs", Context.MODE_PRIVATE);
			// When a deletion request id is stored, no request is made; responseCode 0 with the
			// "User deleted." message makes onPostExecute show that message.
			if (permLockPrefs.contains("deleteRequestId")) {
				responseCode = 0;
				responseMessage = SyncEngine.localizeString(ctx, "User deleted.");
				return null;
			}
			
			attendeeId = params[0];
			SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
			String FMID = prefs.getString("FMID", null);
			try {
				String serverUrl = SyncEngine.getServerUrl(ctx);
				URL url = new URL(serverUrl + "/" + SyncEngine.abbreviation(ctx) + "/friends/request?myid=" + FMID + "&theirid=" + attendeeId);
				HttpURLConnection urlConnect = (HttpURLConnection) url.openConnection();
				// Gives up connecting after 10 seconds and reading after 60 seconds.
				urlConnect.setConnectTimeout(10000);
				urlConnect.setReadTimeout(60000);
				urlConnect.setRequestMethod("GET");
				urlConnect.connect();
				responseCode = urlConnect.getResponseCode();
				// For any non-200 status the error body is read line by line and joined without
				// newlines to become the dialog message.
				if (responseCode != HttpURLConnection.HTTP_OK) {
					StringBuilder sb = new StringBuilder();
					InputStream is = urlConnect.getErrorStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					String line;
					while ((line = br.readLine()) != null) {
						sb.append(line);
					}
					responseMessage = sb.toString();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;				
		}
		
		@Override
		protected void onPostExecute(Void value) {
			String dialogMessage;
			// Only status 200 counts as success and is logged; every other value, including 0
			// after an exception or the deleted-user case, shows responseMessage.
			if (responseCode == 200) {
				dialogMessage = SyncEngine.localizeString(ctx, "A %%Friend%% request has been successfully sent.", "A %%Friend%% request has been successfully sent.", CAPTION_CONTEXT);
				UserDatabase.logAction(ctx, "Friend request sent", attendeeId);
			}
			else {
				// The server text is both key and fallback, so it is shown verbatim unless a
				// localization exists for that exact text.
				dialogMessage = SyncEngine.localizeString(ctx, responseMessage, responseMessage, CAPTION_CONTEXT);
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setMessage(dialogMessage)
				   .setTitle(SyncEngine.localizeString(ctx, "%%Friend%% Request", "%%Friend%% Request", CAPTION_CONTEXT))
				   .setCancelable(false)
				   .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
				       });
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	/**
	 * tpl is the template that every parse helper writes into, and parsedFields collects the
	 * localized captions of translated rows; parseHeader recreates that list on each run.
	 */
	private class InitializePersonDetailTask extends AsyncTask<Void, Void, String> {
		Template tpl;
		List<String> parsedFields;

		public InitializePersonDetailTask() {
		}

		private String escapeHtml(String text) {
			// Null passes through as null; any other text has its HTML special characters encoded.
			return text == null ? null : TextUtils.htmlEncode(text);
		}
		
		/**
		 * Uses the caption from the profile field definition, falling back to the raw field name
		 * when there is no definition or no caption, e.g. "phone". The row helpers then localize
		 * that name.
		 */
		private String getProfileCaption(String fieldName) {
			JSONObject field = MyProfileFragment.getProfileField(activity, fieldName);
			if (field == null) {
				return fieldName;
			}
			
			try {
				return field.getString("caption");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return fieldName;
		}

		/**
		 * Localizes the label, escapes both value and link URL, records the label and emits one
		 * link_table_row; any exception is reported silently and the row is skipped.
		 */
		private void parseLinkTableRow(String _name, String value, String _url) {
			try {
				String name = SyncEngine.localizeString(activity, _name, _name, CAPTION_CONTEXT);
				tpl.assign("NAME", name);
				tpl.assign("VALUE", escapeHtml(value));
				tpl.assign("BTNURL", escapeHtml(_url));
				parsedFields.add(name);
				tpl.parse("main.content.section.item.table.link_table_row");
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
		}
		
		private void parseTableRow(String name, String value) {
			this.parseTableRow(name, value, true);
		}

		/**
		 * With translate false the name is used as given and not recorded in parsedFields. The
		 * value is never escaped here, so callers pass already escaped text or intended HTML.
		 */
		private void parseTableRow(String _name, String _value, boolean translate) {
			try {
				String name = translate ? SyncEngine.localizeString(activity, _name, _name, CAPTION_CONTEXT) : _name;
				if (translate) parsedFields.add(name);
				tpl.assign("NAME", name);
				tpl.assign("VALUE", _value);
				tpl.parse("main.content.section.item.table.table_row");
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
		}

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
		}

		@Override
		protected String doInBackground(final Void... unused) {

			// Stored on the fragment for the locale filter of the custom_detail query below.
			language = SyncEngine.getLanguage(activity);
			Bundle bundle = getArguments();
			String id = bundle.getString("id");

			setActionBarTitle(SyncEngine.localizeString(activity, "Person", "Person", CAPTION_CONTEXT));

			try {
				// If loading fails the task returns an empty string, which onPostExecute loads as
				// an empty page.
				person = CoreAppsDatabase.getInstance(activity).load(Person.class, "serverId = ?", new String[] { id });
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
				return "";
			}
			
			setTimedId(id);
			
			tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, null, id);
			tpl.assign("DETAILTYPE", "person");
			
			// Detect if this is currently logged-in user
			SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
			String localFMID = prefs.getString("FMID", "");
			String mdsId = prefs.getString("mds_id", "");
			boolean isLocalAttendee = false;
			// The person is the local user when attendeeId equals the stored FMID or mds_id. Both
			// default to "", so with neither stored only an empty attendeeId matches.
			if ((person.attendeeId != null) && (person.attendeeId.equals(localFMID) || person.attendeeId.equals(mdsId))) {
				isLocalAttendee = true;
			}
			
			// Detect if Add to Contacts should be enabled
			boolean addToContactsEnabled = false;
			try {
				// Add to Contacts needs the attendeesAddToContacts feature (default false) and is
				// never offered on the user's own page.
				addToContactsEnabled = SyncEngine.isFeatureEnabled(activity, "attendeesAddToContacts", false)
										&& !isLocalAttendee;
			} catch (Exception e1) {
				e1.printStackTrace();
				FMApplication.handleSilentException(e1);
			}
			
			try{
				// Any failure while building the sidebar is reported silently and the page is
				// still rendered without those settings.
				sidebar = new TemplateSidebar(activity, tpl, "person", webView);
				sidebar.setSupportedButtons(SIDEBAR_BUTTONS);
				sidebar.setUrlVariable("SERVERID", id);
				sidebar.setUrlVariable("URLSCHEME", SyncEngine.urlscheme(activity));
				// A bookmarked person starts with the bookmarked title and the "toggled" class on
				// add_favorite; updateBookmarkUI changes it later.
				if(UserDatabase.isPersonBookmarked(activity, id)){
					sidebar.addTitleOverride("add_favorite", sidebar.getButtonTitle("add_favorite", true, CAPTION_CONTEXT));
					String className = "toggled";
					sidebar.addClassOverride("add_favorite", className);
				}
				
				// Points the person_address button at the URL that overrideUrl turns into the
				// contacts permission request.
				sidebar.setUrlOverride("person_address", SyncEngine.urlscheme(activity) + "://addPersonToContacts");
				
				// Enable or disable add to contacts button in sidebar
				sidebar.setVisible("person_address", addToContactsEnabled);
				
				// The meeting button is hidden for the user's own page, when the arbitraryMeetings
				// feature is off (default true), or when attendeeId is missing or empty; otherwise
				// its URL carries the attendeeId and the {URLSCHEME} placeholder set above.
				if(isLocalAttendee || !SyncEngine.isFeatureEnabled(activity, "arbitraryMeetings", true) || person.attendeeId == null || person.attendeeId.length() == 0){
					sidebar.setVisible("request_arbitrary_meeting", false);
				}
				else{
					sidebar.setUrlOverride("request_arbitrary_meeting", "{URLSCHEME}://arMeetingEdit?attendeeId=" + person.attendeeId);
				}
				sidebar.parse(CAPTION_CONTEXT);
			}catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}

			JSONArray customDetail = null;
			FMDatabase db = FMDatabase.getDatabase(activity);
			// Picks one custom_detail value for this id whose locale is the current language or
			// unset, skipping null values.
			QueryResults cursor = db.rawQuery("SELECT value FROM objectAttributes WHERE objectId = ? AND (locale = ? OR locale IS NULL OR locale = '') AND value IS NOT NULL AND name = 'custom_detail' LIMIT 1", new String[]{id, language});
			if (cursor.moveToFirst()) {
				try {
					String customDetailJson = cursor.getString(0);
					if (customDetailJson != null) {
						customDetail = new JSONArray(customDetailJson);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// The default header-and-bio layout is used when no row matches, the value is null
				// or its JSON does not parse.
				if (customDetail != null) {
					parseCustomDetail(tpl, customDetail, isLocalAttendee);
				}
				else {
					parseDefaultDetail(tpl, isLocalAttendee);
				}
			}
			else {
				parseDefaultDetail(tpl, isLocalAttendee);
			}
			
			// Closes the content block once every section is parsed; finishParsingTemplate
			// produces the final HTML string.
			tpl.parse("main.content");
			
			return finishParsingTemplate(tpl);
		}

		@Override
		public void onPostExecute(String result) {
			// If webView is null the built HTML is discarded.
			if (webView == null) {
				return;
			}
			
			webView.loadDataWithBaseURL(null, result, "text/html", "UTF-8", null);
			webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
		}
		
		private void parseCustomDetail(Template tpl, JSONArray customDetail, boolean isLocalAttendee) {
			// Each entry names a section: "Heading" renders the header, "About" the bio and
			// "Custom" raw HTML, while other names render nothing. The order follows the array, so
			// [{"name":"About"},{"name":"Heading"}] shows the bio first.
			for (int i = 0; i < customDetail.length(); i++) {
				JSONObject section = customDetail.optJSONObject(i);
				String sectionName = section.optString("name");
				try {
				if (sectionName.equals("Heading")) {
					parseHeader(tpl, isLocalAttendee);
				}
				else if (sectionName.equals("About")) {
					parseAbout(tpl);
				}
				else if (sectionName.equals("Custom")) {
					parseCustomSection(tpl, section);
				}
				
				// Section-level variables are cleared after each entry so the next section does
				// not inherit a class, tab name or id.
				tpl.assign("SECTIONCLASS", "");
				tpl.assign("SECTIONHEADERCLASS", "");
				tpl.assign("TABNAME", "");
				tpl.assign("SECTIONID", "");
				tpl.assign("BTNCLASS", "");
				tpl.assign("LISTCLASS", "");
				tpl.assign("ITEMCLASS", "");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		private void parseDefaultDetail(Template tpl, boolean isLocalAttendee) {
			parseHeader(tpl, isLocalAttendee);
			parseAbout(tpl);
		}

		private void parseHeader(Template tpl, boolean isLocalAttendee) {
			// "header" applies while the items are parsed; it is replaced with "section-header"
			// just before the section block is closed at the end.
			tpl.assign("SECTIONCLASS", "header");
			
			/*Parse the image*/
			try {
				// A cached local copy is used when one exists; otherwise the remote URL is shown
				// and caching starts for later views.
				if (person.pictureUrl != null && !person.pictureUrl.isEmpty()) {
					if(ImageCaching.localURLForURL(activity, person.pictureUrl, false) != null){
						tpl.assign("IMAGEURL", escapeHtml(ImageCaching.localURLForURL(activity, person.pictureUrl, true).toString()));
					}
					else{
						tpl.assign("IMAGEURL", escapeHtml(person.pictureUrl));
						ImageCaching.cacheURL(activity, person.pictureUrl, null);
					}
					tpl.parse("main.content.section.item.image");
					tpl.parse("main.content.section.item");
				}
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}

			// Recreated here, so the list only reflects the latest header parse.
			parsedFields = new ArrayList<String>();
			/*Parse the header section*/
			try {
				tpl.assign("TEXT", escapeHtml(person.name));
				tpl.parse("main.content.section.item.title");
				tpl.parse("main.content.section.item");
				parsedFields.add(SyncEngine.localizeString(activity, "Name", "Name", CAPTION_CONTEXT));
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
			
			// Parse default profile fields
			if (person.title != null && person.title.trim().length() > 0)
				parseTableRow(getProfileCaption("title"), escapeHtml(person.title));
			if (person.companyName != null && person.companyName.trim().length() > 0)
				parseTableRow(getProfileCaption("company"), escapeHtml(person.companyName));
			
			// Parse attribute table
			List<String> fieldNames = MyProfileFragment.getStaticFieldNames();
			
			// Skips attributes named in MyProfileFragment's static field list and any with empty
			// values. The profile field definition supplies the caption and the type, which
			// changes how the value is formatted.
			for (ObjectAttribute attribute : AttributeConveniences.getAttributes(activity, "person", person.serverId)) {
				if (!fieldNames.contains(attribute.name) && (attribute.value != null && attribute.value.length() >= 1)) {
					String name = attribute.name;
					String value = attribute.value;
					boolean isHtml = false;
					
					try {
						JSONObject fieldInfo = MyProfileFragment.getProfileField(activity, attribute.name);
						
						if (fieldInfo != null) {
							name = fieldInfo.getString("caption");
							
							// Parse multiselect fields as comma-delimited
							if ("multiselect".equals(fieldInfo.getString("type"))) {
								// Strips brackets and quotes from the stored JSON array, e.g.
								// ["Red","Blue"] becomes Red,Blue.
								value = value.replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\"", "");
							}
							
							if ("multiline".equals(fieldInfo.getString("type"))) {
								// Multiline text becomes HTML and is marked so it is not escaped
								// again below.
								value = Html.convertPlainTextToHtml(activity, value, 2);
								isHtml = true;
							}
						}
					} catch (JSONException e) {
						// Fall back to the raw attribute
						name = attribute.name;
						value = attribute.value;
						isHtml = false;
					}
					
					parseTableRow(name, isHtml ? value : escapeHtml(value), false);
				}
			}
			
			if (person.phoneNumber != null && person.phoneNumber.trim().length() > 0)
				parseLinkTableRow(getProfileCaption("phone"), person.phoneNumber, "tel://" + person.phoneNumber.replaceAll(" ", ""));
			
			if (person.email != null && person.email.trim().length() > 0)
				parseLinkTableRow(getProfileCaption("email"), person.email, "mailto:" + person.email);
			
			if (person.twitter != null && person.twitter.trim().length() > 0) {
				String url = person.twitter;
				if (!url.contains("twitter.com/")) {
					url = "https://twitter.com/" + url;
				} else if (!(url.startsWith("http://") || url.startsWith("https://"))) {
					url = "https://" + url;
				}
				
				parseLinkTableRow(getProfileCaption("twitter_profile"), person.twitter, url);
			}
			
			if (person.facebook != null && person.facebook.trim().length() > 0) {
				String url = person.facebook;
				if (!(url.startsWith("http://") || url.startsWith("https://")))
					url = "http://" + url;
				
				parseLinkTableRow(getProfileCaption("facebook_profile"), person.facebook, url);
			}
			
			if (person.linkedIn != null && person.linkedIn.trim().length() > 0) {
				String url = person.linkedIn;
				if (!(url.startsWith("http://") || url.startsWith("https://")))
					url = "http://" + url;
				
				parseLinkTableRow(getProfileCaption("linkedin_profile"), person.linkedIn, url);
			}
			
			// Each non-blank part is escaped and joined with <br>, e.g. address1 "1 Main" and city
			// "Town" give "1 Main<br>Town". The result goes through parseTableRow unescaped so the
			// breaks survive, and the "Address" label is localized.
			StringBuilder address = new StringBuilder();
			if (person.address1 != null && person.address1.trim().length() > 0) {
				address.append(escapeHtml(person.address1));
			}
			if (person.address2 != null && person.address2.trim().length() > 0) {
				if (address.length() > 0) address.append("<br>");
				address.append(escapeHtml(person.address2));
			}
			if (person.city != null && person.city.trim().length() > 0) {
				if (address.length() > 0) address.append("<br>");
				address.append(escapeHtml(person.city));
			}
			if (person.state != null && person.state.trim().length() > 0) {
				if (address.length() > 0) address.append("<br>");
				address.append(escapeHtml(person.state));
			}
			if (person.zip != null && person.zip.trim().length() > 0) {
				if (address.length() > 0) address.append("<br>");
				address.append(escapeHtml(person.zip));
			}
			if (person.country != null && person.country.trim().length() > 0) {
				if (address.length() > 0) address.append("<br>");
				address.append(escapeHtml(person.country));
			}
			if (address.length() > 0)
				parseTableRow("Address", address.toString());

			// The table and its item are closed after all rows, even when no row was added.
			tpl.parse("main.content.section.item.table");
			tpl.parse("main.content.section.item");
			
			/*Friend request button */
			boolean existingFriend = UserDatabase.queryHasResults(activity, "SELECT serverId FROM friends WHERE serverId = ?", new String[]{person.attendeeId});
			// The friend button appears only for someone other than the local user, not already in
			// the friends table and with a non-empty attendeeId; its link is handled by
			// overrideUrl.
			if (!isLocalAttendee && !existingFriend && person.attendeeId != null && person.attendeeId.length() > 0) {
				tpl.assign("BTNTEXT", SyncEngine.localizeString(activity, "Request %%Friend%%", "%%Request Friend%%", CAPTION_CONTEXT));
				tpl.assign("BTNURL", SyncEngine.urlscheme(activity) + "://friendRequest");
				tpl.parse("main.content.section.item.link");
				tpl.parse("main.content.section.item");
			}

			// End the header section by setting the appropriate class
			tpl.assign("SECTIONCLASS", "section-header");
			tpl.assign("SECTIONHEADERCLASS", "header");
			
			tpl.parse("main.content.section");
		}
		
		private void parseAbout(Template tpl) {
			try {
				// The bio gets its own section only when it is non-blank and converts to non-empty
				// HTML; otherwise nothing is emitted.
				if (person.bio != null && person.bio.trim().length() > 0) {
					String bio = Html.convertPlainTextToHtml(activity, person.bio, 2);
					
					if (bio == null || bio.length() <= 0) {
						return;
					}
					tpl.assign("TEXT", bio);
					tpl.parse("main.content.section.item.paragraph");
					tpl.parse("main.content.section.item");
					
					// End the about section by setting the class
					tpl.assign("SECTIONCLASS", "section-about");
					tpl.assign("SECTIONHEADERCLASS", "");
					tpl.parse("main.content.section");
				}
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
		}
		
		private void parseCustomSection(Template tpl, JSONObject section) {
			if (section == null) return;
			
			// The contents are localized, then resources and variables are replaced, and the
			// result is inserted unescaped as raw HTML.
			String html = SyncEngine.localizeTemplate(activity, section.optString("contents"), CAPTION_CONTEXT);
			html = FMTemplateTheme.replaceResourceAndVariables(activity, html, null);
			tpl.assign("HTML", html);
			// Missing keys give empty strings through optString, so those section attributes stay
			// blank.
			tpl.assign("SECTIONCLASS", section.optString("sectionClass"));
			tpl.assign("SECTIONHEADERCLASS", section.optString("sectionHeaderClass"));
			tpl.assign("TABNAME", section.optString("tabName"));
			tpl.assign("SECTIONID", section.optString("sectionId"));
			tpl.parse("main.content.section.item.raw");
			tpl.parse("main.content.section.item");
			tpl.parse("main.content.section");
		}
	}

}
