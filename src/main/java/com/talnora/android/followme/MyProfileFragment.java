/*
 * Builds and runs the attendee profile editor. The editor is an HTML form shown in a WebView, and
 * its values are kept in one of two SharedPreferences files: "FM_Profile", or "FM_Shared_Profile"
 * when the fragment is opened as a shared profile. On start, an AsyncTask fills template markers
 * and form inputs from stored values and from the show record's "profile_fields" list, then loads
 * the resulting HTML. Navigations to the app's own URL scheme (submitForm, uploadPhoto, linkBadge)
 * are caught in overrideUrl. Saving asks the page's JavaScript twice, whether the form is complete
 * and whether it changed, and parks a PausedAction in ActionController until each answer comes
 * back. Contact import writes preferences directly, a LinkedIn import result refreshes the form,
 * and static helpers let other screens test completeness, filters and publish state without an
 * instance.
 */
package com.talnora.android.followme;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.AttendeeData;
import com.talnora.android.followme.Template.MyProfileInterface;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateForm;
import com.talnora.android.followme.Utils.Image;
import com.talnora.android.followme.Utils.Links;
import com.talnora.android.followme.aas_meetings.R;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-screen state (ctx, tpl, templateForm, actionController, profileInterface) is only created in
 * InitializeMyProfileTask.onPreExecute, which runs from onActivityCreated through init. Any
 * instance method that touches these fields assumes that step has already run.
 */
public class MyProfileFragment extends FMTemplateFragment implements LoaderManager.LoaderCallbacks<Cursor>, FMTemplateFragment.URLListener {
    /**
     * These constants are SharedPreferences keys and also form input names. doSave reads submitted
     * query parameters under the same names it writes to preferences, so renaming one changes both
     * the stored key and the expected input name.
     */
    public static final String STATUS = "status";
    public static final String STATUS_DATE = "status_date";
    public static final String EMAIL = "email";
    public static final String PHONE = "phone";
    public static final String VERSION = "profile_version";
    public static final String FNAME = "first_name";
    public static final String LNAME = "last_name";
    public static final String COMPANY = "company";
    public static final String JOBTITLE = "title";
    public static final String BADGE_ID = "BadgeId";
    public static final String FACEBOOK = "facebook_profile";
    public static final String TWITTER = "twitter_profile";
    public static final String LINKEDIN = "linkedin_profile";
    public static final String PROFILE_EDITED = "profile_edited";
    public static final String PROFILE_DIRTY = "profile_dirty";
    public static final String PUBLISH_PROFILE = "publish_profile";
    public static final String CUSTOM_FIELDS_KEY = "profile_fields";
    /**
     * The three privacy key strings are emitted into the template as per-field key attributes and
     * legend entries, but only when usePrivacyKeys is set.
     */
    public static final String FIELD_PUBLIC = "key-public";
    public static final String FIELD_PRIVATE = "key-private";
    public static final String FIELD_FRIENDS = "key-friends";
    public static final String TAG = "MyProfileFragment";
    public static final String PROFILE_PICTURE = "FM_Profile_Picture";
    public static final String PROFILE_SAVE_PROMPT_DISPLAYED = "profile_save_prompt_displayed";
    /**
     * This is the size limit handed to Image.getThumbnail when building the preview in
     * onPictureResult.
     */
    public static final int PROFILE_PIC_MAX_SIZE = 300;

    /**
     * Because the flag is static, it is shared by every instance in the process. After the first
     * picture is accepted, later instances call restartLoader instead of initLoader.
     */
    private static boolean loaderInitialized = false;
    private final ContactAbstractor mContactAbstractor;

    /**
     * The lead and hunt flags are computed in doInBackground. While fields are built, they force
     * email (and, for default fields, phone) to be required.
     */
    boolean leadsEnabled;
    boolean huntEnabled;
    public static final String CAPTION_CONTEXT = "MyProfile";
    /**
     * Collects each distinct visibility key in first-seen order while custom fields are built.
     * createIconLegend draws a row only for the keys present here.
     */
    private List<String> privacyTypes;
    /**
     * Set only when some custom field's visibility differs from the first field's. When set, every
     * field gets its key attribute and the legend is drawn.
     */
    boolean usePrivacyKeys = false;
    /**
     * Comes from the "sharedProfile" argument. It picks the preferences file, and when set it
     * turns off hunts, the publish toggle, badge linking and the server upload.
     */
    boolean isSharedProfile = false;
	private ActionController actionController;
	private Context ctx;
    private Template tpl;
    private TemplateForm templateForm;
    private MyProfileInterface profileInterface;
	/**
	 * Holds the picture currently shown in the editor, already normalised by getPhotoPath. It can
	 * differ from the stored PROFILE_PICTURE until doSave writes it, and onSaveChanges compares
	 * the two to detect a picture change.
	 */
	private String profilePictureUri;
    /**
     * Replaced with the show record's field list on every loadCustomFields call.
     */
    private static JSONArray optionalFields;
	
	public static final String PROFILE_EXITED = "profileExited";

	/**
	 * ContactAbstractor is taken once here and used by both the contact picker intent and contact
	 * loading.
	 */
	public MyProfileFragment() {
        this.mContactAbstractor = ContactAbstractor.getInstance();
        fragmentTag = TAG;
    }

    /**
     * Returns true as soon as a single-select or multi-select field's stored value matches an
     * option that appears, quoted, in the text of some filter's "enabled" array. Example: stored
     * value "Track A" and filter {"enabled":["Track A"]} give array text containing "\"Track A\"",
     * so the result is true. Fields of other types are ignored, and when the show has no
     * profile_fields the result is false.
     */
    public static boolean passesFilter(Context context, JSONArray filters){
        boolean passes = false;
        SharedPreferences prefs = ShellUtils.getSharedPreferences(context, "FM_Profile", 0);
        JSONObject show = SyncEngine.getShowRecord(context);
        if(show.has(CUSTOM_FIELDS_KEY)){
            JSONArray fields = show.optJSONArray(CUSTOM_FIELDS_KEY);
            for(int i = 0; i < fields.length(); i++){
                JSONObject field = fields.optJSONObject(i);
                String name = field.optString("name");
                // Fields named "custom" keep their value under their "custom_name", so that is the
                // preference key to read.
                if("custom".equals(name)){
                    name = field.optString("custom_name");
                }
                String type = field.optString("type");
                if("singleselect".equals(type)){
                    JSONArray options = field.optJSONArray("options");
                    for(int j = 0; j < options.length(); j++){
                        String option = options.optString(j);
                        // A single-select value is compared whole against each option, so the
                        // stored string must equal the option exactly.
                        if(option.equals(prefs.getString(name, ""))){
                            for(int k = 0; k < filters.length(); k++){
                                JSONObject filter = filters.optJSONObject(k);
                                // The test is a substring search on the array's JSON text, and the
                                // surrounding quotes are included. That way "Track A" does not
                                // match an enabled entry "Track AB".
                                if(filter.optJSONArray("enabled").toString().contains("\"" + option + "\"")) return true;
                            }
                        }
                    }
                }else if("multiselect".equals(type)){
                    JSONArray options = field.optJSONArray("options");
                    // Multi-select values are stored comma-joined (see jsonArrayToListString), so
                    // they are split back here. An empty stored value becomes [""], which matches
                    // only an empty option.
                    List<String> values = Arrays.asList(prefs.getString(name, "").split(","));
                    for(int j = 0; j < options.length(); j++){
                        String option = options.optString(j);
                        if(values.contains(option)){
                            for(int k = 0; k < filters.length(); k++){
                                JSONObject filter = filters.optJSONObject(k);
                                if(filter.optJSONArray("enabled").toString().contains("\"" + option + "\"")) return true;
                            }
                        }
                    }
                }
            }
        }

        return passes;
    }

    public static String getPhotoPath(Context ctx, String path) {
        if(path == null) return null;
        try {
            Uri uri = Uri.parse(path);
            Uri pathUri = uri;
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                path = Links.getRealPathFromURI(ctx, uri);
                if(path == null) return null;
                pathUri = Uri.parse(path);
                // A resolved path identical to the content URI's own path component is treated as
                // unresolved, and null is returned.
                if(uri.getPath().equals(path)) return null;
            }
            String scheme = pathUri.getScheme();
            // A null scheme (a bare path) gets the prefix. So does any other scheme such as "ftp".
            // "https" counts as http because only the prefix is tested.
            path = (scheme == null || !ContentResolver.SCHEME_FILE.equals(scheme) && !scheme.startsWith("http")) ? "file://" + path : path;
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        return path;
    }

	/**
	 * Checks only the fields marked required in the field list, against stored values; whitespace
	 * still counts as filled. With no show abbreviation it runs in demo mode, reading the shell
	 * data and the shared-profile preferences file. It returns true when there is no field list,
	 * and also when parsing throws, because the catch falls through to the final return.
	 */
	public static boolean profileIsComplete(Context ctx) {

        boolean demoMode = SyncEngine.abbreviation(ctx) == null || SyncEngine.abbreviation(ctx).length() < 1;

        SharedPreferences prefs = getProfileData(ctx, demoMode);

		try {
            JSONObject showData = demoMode ? ShellUtils.getShellData(ctx) : SyncEngine.getShowRecord(ctx);
			if (showData.has(CUSTOM_FIELDS_KEY)) {
				JSONArray fields = showData.getJSONArray(CUSTOM_FIELDS_KEY);
				for(int i = 0; i < fields.length(); i++) {
					JSONObject field = fields.getJSONObject(i);
                    boolean isSeparator = "separator".equals(field.optString("type", ""));
                    // optString converts a JSON boolean to its text, so required values true,
                    // "true" and "TRUE" all count as required.
                    boolean required = "true".equals(field.optString("required", "false").toLowerCase());
					if(!isSeparator && required) {
                        String name = field.getString("name");
                        if("custom".equals(name)){
                            name = field.getString("custom_name");
                        }
						String val = prefs.getString(name, null);
						if (val == null || val.length() < 1) {
							return false;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}
	
	/**
	 * Same check with no per-field overrides of the required flag.
	 */
	public static boolean profileFilledOut(Context ctx) {
		return profileFilledOut(ctx, null);
	}

    /**
     * Always reads the non-shared "FM_Profile" file, whatever profile the editor is showing.
     */
    public static boolean isProfilePublished(Context ctx){
        SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "FM_Profile", 0);
        return prefs.getBoolean(PUBLISH_PROFILE, false);
    }

	/**
	 * Has two paths. With a field list in the show record, each non-separator required field must
	 * have a non-empty stored value, and a non-empty list then returns true without running the
	 * fixed rules. Without a list, or with an empty one, fixed rules apply: first and last name
	 * are always needed, leads also need email or phone, hunts need email, and otherwise email is
	 * needed. Any exception returns false, unlike profileIsComplete.
	 */
	public static boolean profileFilledOut(Context ctx, HashMap<String, Boolean> paramsRequired) {
		try {
			SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "FM_Profile", 0);
			JSONObject showData = SyncEngine.getShowRecord(ctx);
            boolean leadsEnabled = SyncEngine.isFeatureEnabled(ctx, "leads", false);
			boolean huntEnabled = treasureHuntsEnabled(ctx);

			if (showData.has(CUSTOM_FIELDS_KEY)) {
				JSONArray fields = showData.getJSONArray(CUSTOM_FIELDS_KEY);
				for(int i = 0; i < fields.length(); i++) {
					JSONObject field = fields.getJSONObject(i);
                    boolean isSeparator = "separator".equals(field.optString("type", ""));
                    boolean required = "true".equals(field.optString("required", "false").toLowerCase());
                    String name = field.getString("name");
                    if("custom".equals(name)){
                        name = field.getString("custom_name");
                    }
                    // Caller overrides beat the field's own flag. Example: {"company": true} makes
                    // company required even when the field says false.
                    if(paramsRequired != null && paramsRequired.containsKey(name)) required = paramsRequired.get(name);
                    // The email rule is applied after the overrides. So {"email": false} is turned
                    // back to required whenever leads or hunts are enabled.
                    if((name.equals(EMAIL)) && (leadsEnabled || huntEnabled)) {
                        required = true;
                    }
					if(!isSeparator && required) {
						String val = prefs.getString(name, null);
						if (val == null || val.length() < 1) {
							return false;
						}
					}
				}
                // An empty field list does not return here and falls through to the fixed name and
                // email rules below.
                if(fields.length() > 0) return true;
			}
			
			if(leadsEnabled) {
				// These checks trim, so a whitespace-only name counts as missing. The field-list
				// check above only tests length.
				if ( prefs.getString(FNAME, null) == null 
					 || prefs.getString(FNAME, null).trim().length() <= 0 
					 || prefs.getString(LNAME, null) == null 
					 || prefs.getString(LNAME, null).trim().length() <= 0 ) {
					return false;
				} else if((prefs.getString(EMAIL, null) == null 
						  || prefs.getString(EMAIL, null).trim().length() <= 0)
						  && (prefs.getString(PHONE, null) == null 
						  || prefs.getString(PHONE, null).trim().length() <= 0)) {
					return false;
				}
			} else if(huntEnabled) {
				if ( prefs.getString(FNAME, null) == null 
					 || prefs.getString(FNAME, null).trim().length() <= 0 
					 || prefs.getString(LNAME, null) == null 
					 || prefs.getString(LNAME, null).trim().length() <= 0 ) {
					return false;
				} else if(prefs.getString(EMAIL, null) == null 
						  || prefs.getString(EMAIL, null).trim().length() <= 0) {
					return false;
				} 
			} else {
				if ( prefs.getString(FNAME, null) == null 
					 || prefs.getString(FNAME, null).trim().length() <= 0 
					 || prefs.getString(LNAME, null) == null 
					 || prefs.getString(LNAME, null).trim().length() <= 0 
					 || prefs.getString(EMAIL, null) == null 
					 || prefs.getString(EMAIL, null).trim().length() <= 0 ) {
					
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Returns null unless profileFilledOut passes, then builds the current-user record from the
	 * non-shared file. The name is first + " " + last, so missing names give " ". Company is set
	 * only when its key exists.
	 */
	public static AttendeeData getAttendeeData(Context ctx) {
        if(!profileFilledOut(ctx)) return null;

		SharedPreferences prefs = getProfileData(ctx, false);

		AttendeeData u = new AttendeeData();
		u.type = "currentuser";
		u.attendeeId = SyncEngine.getMdsId(ctx);
		u.name = prefs.getString(FNAME,"") + " " + prefs.getString(LNAME,"");
		u.firstName = prefs.getString(FNAME,"");
		u.lastName = prefs.getString(LNAME,"");
		if(prefs.contains(COMPANY)) {
            u.company = prefs.getString(COMPANY, null);
        }
		if(prefs.getString(PROFILE_PICTURE, null) != null) {
			u.image = getPhotoPath(ctx, Uri.parse(prefs.getString(PROFILE_PICTURE, null)).toString());
		}

		return u;
	}

    /**
     * Returns the first entry in the field list whose "name" or "custom_name" equals the given
     * name. It returns null when nothing matches or the show has no field list.
     */
    public static JSONObject getProfileField(Context ctx, String name){
        JSONObject show = SyncEngine.getShowRecord(ctx);
        JSONObject field = null;
        if(show.has(CUSTOM_FIELDS_KEY)){
            try{
                JSONArray fields = show.getJSONArray(CUSTOM_FIELDS_KEY);
                for(int i = 0; i < fields.length(); i++){
                    JSONObject tempField = fields.getJSONObject(i);
                    if(tempField.getString("name").equals(name) || tempField.getString("custom_name").equals(name)){
                        field = tempField;
                        break;
                    }
                }
            }catch(JSONException e){}
        }
        return field;
    }

	/**
	 * super runs first so that activity and webView exist before init starts the background build.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        setTimedAction("My Profile");
		useActiveFragmentMenuOnly();
		init();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Uses the shared WebView layout without an action bar.
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.webview_no_actionbar);
	}

	/**
	 * Runs once the generated page has loaded. It tells the profile interface that the template is
	 * ready and shows the help overlay for the shared or the normal profile.
	 */
	@Override
	public void onLoadFinished(WebView view, String url) {
        profileInterface.setTemplateLoaded(activity);

        if(!isSharedProfile) {
            helpManager.trigger("ch_tmpl_my_profile");
        }else{
            helpManager.trigger("ch_tmpl_shell_my_profile");
        }
	}

	private void init() {
		new InitializeMyProfileTask().execute();
	}

	/**
	 * True when the treasureHunts table has at least one row. It runs a database query, which is
	 * why doInBackground calls it off the main thread.
	 */
	public static boolean treasureHuntsEnabled(Context ctx) {
		QueryResults q = FMDatabase.getDatabase(ctx).rawQuery("SELECT COUNT(rowId) FROM treasureHunts", null);
		if(q.moveToFirst()) {
			return q.getInt(0) > 0;
		} else {
			return false;
		}
	}

	/**
	 * The build is split across threads. onPreExecute creates every per-screen object on the UI
	 * thread, doInBackground reads preferences and the database and fills the template, and
	 * onPostExecute loads the finished HTML. populate depends on ctx, tpl and templateForm from
	 * the first step.
	 */
	private class InitializeMyProfileTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			setActionBarTitle(SyncEngine.localizeString(activity, "My Profile"));
            profileInterface = new MyProfileInterface(activity, webView);
            Bundle args = getArguments();
            if(args != null){
                // isSharedProfile must be known before doInBackground, because populate picks the
                // preferences file from it.
                isSharedProfile = args.getBoolean("sharedProfile", false);
            }
			ctx = activity;
			actionController = new ActionController();
            privacyTypes = new ArrayList<String>();
            tpl = FMTemplateTheme.getTemplate(ctx, CAPTION_CONTEXT, "my_profile", null);
            templateForm = new TemplateForm(activity, tpl);
            templateForm.setWebview(webView);
            // Registers the bridge object that the page's JavaScript calls as
            // Android.onCompleteCheck, Android.onSaveChanges and Android.hasProfileChanged.
            templateForm.setJavascriptInterface(new MyProfileWebInterface(ctx));
            // Routes custom-scheme navigations from the page to overrideUrl.
            setURLListener(MyProfileFragment.this);
        }

		@Override
		protected String doInBackground(Void... params) {
			// Hunts are never enabled for a shared profile, so email is not forced required there
			// by hunts.
			huntEnabled = !isSharedProfile && treasureHuntsEnabled(ctx);
			leadsEnabled = SyncEngine.isFeatureEnabled(ctx, "leads", false);
            populate();

			// Returns the fully parsed template as one HTML string for the UI thread.
			return finishParsingTemplate(tpl);
		}

		@Override
		public void onPostExecute(String html) {
			// With a null base URL, the page's picture and form URLs must be absolute, which is
			// why populate builds full scheme URLs.
			webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			// The menu is rebuilt only now because populateActionBarMenuItems reads ctx and
			// isSharedProfile, which are set during this task.
			rebuildActionBarMenuItems();
            templateForm.setTemplateLoaded(activity);
		}
	}

    /**
     * Adds the import button when at least one import source is enabled for this profile type; the
     * choices match those built in importContact. Each feature flag defaults to true, so a show
     * that sets none still shows the button.
     */
    @Override
    protected void populateActionBarMenuItems(List<View> actionBarMenuItems) {
        if((isSharedProfile && SyncEngine.isFeatureEnabled(ctx, "MSAImportfromContacts", true))
                || (!isSharedProfile && (SyncEngine.isFeatureEnabled(ctx, "importContactToProfile", true) || SyncEngine.isFeatureEnabled(ctx, "importLinkedInToProfile", true)))){
            ImageView importProfile = new ImageView(activity);
            importProfile.setClickable(true);
            importProfile.setImageResource(R.drawable.downloads);
            importProfile.setContentDescription(SyncEngine.localizeString(ctx, "Import Profile"));
            importProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    importContact();
                }
            });
            actionBarMenuItems.add(importProfile);
        }
    }

	/**
	 * Fills the template in one pass. It sets the show and locale markers and the form URLs, then
	 * adds the picture, the optional publish toggle, the profile fields, an optional badge button,
	 * the Save button and the privacy URL.
	 */
	private void populate() {
        SharedPreferences prefs = getProfileData(ctx, isSharedProfile);
        String formAction = SyncEngine.urlscheme(ctx) + "://submitForm";

        // The show abbreviation wins over the slug, and each has its own locale source. When
        // neither exists, SHOWABBREV and LANGUAGE stay unassigned.
        if(SyncEngine.abbreviation(ctx) != null) {
            tpl.assign("SHOWABBREV", SyncEngine.abbreviation(ctx));
            tpl.assign("LANGUAGE", SyncEngine.getLocale(ctx));
        } else if(SyncEngine.slug(ctx) != null) {
            tpl.assign("SHOWABBREV", SyncEngine.slug(ctx));
            tpl.assign("LANGUAGE", ShellUtils.getLocale(ctx));
        }

        tpl.assign("URLSUBMIT", formAction);
        tpl.assign("PHOTOUPLOADURL", SyncEngine.urlscheme(ctx) + "://uploadPhoto");
        tpl.assign("FORMATTR", "novalidate");

        loadProfilePicture();

        if(profilePictureUri != null) {
            tpl.assign("PHOTOTHUMB", getPhotoPath(activity, profilePictureUri).replaceAll("#", Uri.encode("#")));
        } else {
            // The EMPTY marker tells the template that there is no picture to show.
            tpl.assign("EMPTY", "empty");
        }

        if (!isSharedProfile && SyncEngine.isFeatureEnabled(ctx, "friendsAllowPublish", false)) {
            templateForm.createToggle(PUBLISH_PROFILE, SyncEngine.localizeString(ctx, "myProfilePublishExplanation",
                    "Tap here to publish your profile to the networking list to engage with other users of the app")
                    , null, null, prefs.getBoolean(PUBLISH_PROFILE, false), false);
        }

        // Fields are added after the publish toggle and before the badge and Save buttons.
        loadFields(false);

        if (!isSharedProfile && SyncEngine.isFeatureEnabled(ctx, "leadsAllowBadgeLink", false)) {
            templateForm.createButton(SyncEngine.localizeString(ctx, "Link Badge"), SyncEngine.urlscheme(ctx) + "://linkBadge");
        }

        templateForm.createSubmitButton(SyncEngine.localizeString(ctx, "Save", "Save"));
        tpl.assign("PRIVACYPOLICYURL", SyncEngine.urlscheme(ctx) + "://privacyPolicy");
    }

    /**
     * Sets profilePictureUri from the stored PROFILE_PICTURE, normalised. When nothing is stored,
     * the field keeps whatever value it already had.
     */
    private void loadProfilePicture(){
        // load up the profile picture
        SharedPreferences prefs = getProfileData(ctx, isSharedProfile);
        String photo = prefs.getString(PROFILE_PICTURE, null);
        if(photo != null && photo.length() > 0){
            if(photo.equals("null")){// a literal "null" string is treated as no picture
                prefs.edit().remove(PROFILE_PICTURE).apply();
            }else{
                Uri uri = Uri.parse(prefs.getString(PROFILE_PICTURE, null));
                profilePictureUri = getPhotoPath(activity, uri.toString());
            }
        }
    }

    /**
     * A show record with profile_fields gets server-defined fields. Otherwise the fixed default
     * set is used.
     */
    private void loadFields(boolean repopulate){
        JSONObject show = SyncEngine.getShowRecord(ctx);
        if(show != null && show.has(CUSTOM_FIELDS_KEY)){
            loadCustomFields(repopulate);
        }else{
            loadDefaultFields(repopulate);
        }
    }

    /**
     * Has two modes. In build mode (repopulate false) it creates form inputs and template markers
     * and decides usePrivacyKeys. In repopulate mode it only pushes stored values into inputs the
     * page already has, matched by name.
     */
    private void loadCustomFields(boolean repopulate){
        usePrivacyKeys = false;
        try{
            JSONObject show = SyncEngine.getShowRecord(ctx);
            if(show == null) return;
            optionalFields = show.getJSONArray(CUSTOM_FIELDS_KEY);
        }catch(JSONException e){
            e.printStackTrace();
            return;
        }
        if(!repopulate){
            // Compares every later field's visibility with the first field's, and the first
            // mismatch turns on privacy keys. Example: a first field "public" and a second
            // "friends-only" set usePrivacyKeys to true. If all fields match, it stays false and
            // no icons or legend appear.
            String standardVisibility = optionalFields.length() > 0 ? optionalFields.optJSONObject(0).optString("visibility", null) : null;
            for(int i = 1; i < optionalFields.length(); i++){
                try{
                    JSONObject field = optionalFields.getJSONObject(i);
                    String visibility = field.optString("visibility", "");
                    if(standardVisibility.equalsIgnoreCase(visibility)) continue;
                    usePrivacyKeys = true;
                    break;
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }

        SharedPreferences prefs = getProfileData(ctx, isSharedProfile);

        for(int i = 0; i < optionalFields.length(); i++){
            try {
                JSONObject field = optionalFields.getJSONObject(i);
                // optBoolean accepts both true and "true".
                boolean required = field.optBoolean("required", false);
                String type = field.optString("type", "");
                String caption = SyncEngine.localizeString(activity, field.optString("caption", ""));
                String name = field.optString("name", "");

                if("custom".equals(name)){
                    name = field.optString("custom_name");
                }

                // With hunts but no leads, email is required in both modes. The leads case is
                // handled below, during build only.
                if(huntEnabled && !leadsEnabled){
                    if(name.equals(EMAIL)){
                        required = true;
                    }
                }

                if(!repopulate) {
                    // Attribute text goes only to single-line and static inputs. Email and social
                    // handles get "off" and everything else gets "on".
                    String attr = name.equals(EMAIL) || name.equals(TWITTER) || name.equals(FACEBOOK) || name.equals(LINKEDIN) ?
                                    "autocaptialize=" + "\"off\" " :
                                    "autocaptialize=" + "\"on\" ";
                    String visibility = field.optString("visibility", null);
                    String visibilityKey;
                    // Fields without a visibility get one by name: names are public, contact and
                    // social fields are friends-only, and anything else is private.
                    if(visibility == null){
                        if(name.equals(FNAME) || name.equals(LNAME)){
                            visibilityKey = FIELD_PUBLIC;
                        }else if(name.equals(EMAIL) || name.equals(PHONE) || name.equals(JOBTITLE) || name.equals(COMPANY) || name.equals(LINKEDIN) || name.equals(FACEBOOK) || name.equals(TWITTER)){
                            visibilityKey = FIELD_FRIENDS;
                        }else{
                            visibilityKey = FIELD_PRIVATE;
                        }
                    }else if("public".equals(field.optString("visibility", null))){
                        visibilityKey = FIELD_PUBLIC;
                    }else if("friends-only".equals(field.optString("visibility", null))){
                        visibilityKey = FIELD_FRIENDS;
                    }else{
                        visibilityKey = FIELD_PRIVATE;
                    }

                    if(!privacyTypes.contains(visibilityKey)){
                        privacyTypes.add(visibilityKey);
                    }

                    // When privacy keys are off, fields get an empty key attribute, so no
                    // per-field icon is drawn.
                    String keyAttr = usePrivacyKeys ? visibilityKey + " " : "";

                    if(name.equals(EMAIL) && leadsEnabled){
                        required = true;
                    }

                    // A "locked" field is not generated as an input. Instead it fills fixed
                    // template markers through createStaticField, for example "first_name" fills
                    // FIRSTNAME, FIRSTNAMEPLACEHOLDER and FIRSTNAMEREQUIRED. Only first name, last
                    // name and email get a KEYATTR marker.
                    if(field.has("locked")){
                        if(name.equals("first_name")){
                            tpl.assign("FIRSTNAMEKEYATTR", keyAttr);
                        }else if(name.equals("last_name")){
                            tpl.assign("LASTNAMEKEYATTR", keyAttr);
                        }else if(name.equals("email")){
                            tpl.assign("EMAILKEYATTR", keyAttr);
                        }
                        createStaticField(name, caption, prefs.getString(name, ""), attr, required);
                    }else if("singleline".equals(type)){
                        // A keyboard type of "default" or a missing one becomes "text", and other
                        // values such as "email" are passed through.
                        String keyboardType = field.optString("keyboard_type", "text").equals("default") ? "text" : field.optString("keyboard_type");
                        templateForm.createSingleline(name, keyboardType, caption, prefs.getString(name, ""), attr, keyAttr, required);
                    }else if("multiline".equals(type)){
                        templateForm.createMultiline(name, caption, prefs.getString(name, ""), "", keyAttr, required);
                    }else if("singleselect".equals(type)){
                        templateForm.createSingleSelect(field.getJSONArray("options"), name, caption, prefs.getString(name, ""), "", keyAttr, required);
                    }else if("multiselect".equals(type)){
                        // The stored comma list is split into the preselected values, so "A,B"
                        // preselects A and B.
                        templateForm.createMultiSelect(field.getJSONArray("options"), name, caption, "", keyAttr, prefs.getString(name, "").split(","), required);
                    }else if("toggle".equals(type)){
                        // Toggles are stored as strings. Boolean.valueOf gives true only for
                        // "true" in any case; anything else, including empty, gives false.
                        templateForm.createToggle(name, caption, "", keyAttr, Boolean.valueOf(prefs.getString(name, "false")), false);
                    }else if("separator".equals(type)){
                        templateForm.createSeparator(caption, null);
                    }
                }else{//repopulate
                    // Only value-bearing types are updated. Separators have nothing to set.
                    if("singleline".equals(type) || "multiline".equals(type)){
                        templateForm.setTextFieldByName(name, prefs.getString(name, ""));
                    }else if("singleselect".equals(type)){
                        templateForm.setSingleselectByName(name, prefs.getString(name, ""));
                    }else if("multiselect".equals(type)){
                        templateForm.setMultiselectByName(name, prefs.getString(name, "").split(","));
                    }else if("toggle".equals(type)){
                        templateForm.setToggleByName(name, Boolean.valueOf(prefs.getString(name, "false")));
                    }
                }
            } catch (JSONException e) {}
        }

        // The legend is added once, on the first build, and only when fields differ in visibility.
        if(!repopulate && usePrivacyKeys){
            createIconLegend();
        }
    }

    /**
     * Builds the fixed field set used when the show defines no profile_fields. First name, last
     * name and email become static required fields, and phone is required when hunts or leads are
     * on. Repopulate mode refreshes values by name instead of building.
     */
    private void loadDefaultFields(boolean repopulate){
        SharedPreferences prefs = getProfileData(ctx, isSharedProfile);

        if(!repopulate) {
            createStaticField(FNAME, SyncEngine.localizeString(ctx, "First Name"), prefs.getString(FNAME, ""), "autocaptialize=\"on\" ", true);
            createStaticField(LNAME, SyncEngine.localizeString(ctx, "Last Name"), prefs.getString(LNAME, ""), "autocaptialize=\"on\" ", true);
            createStaticField(EMAIL, SyncEngine.localizeString(ctx, "Email"), prefs.getString(EMAIL, ""), true);

            templateForm.createSingleline(JOBTITLE, "default", SyncEngine.localizeString(ctx, "Title"), prefs.getString(JOBTITLE, ""), "autocaptialize=\"on\"", null, false);
            templateForm.createSingleline(COMPANY, "default", SyncEngine.localizeString(ctx, "Company"), prefs.getString(COMPANY, ""), "autocaptialize=\"on\"", null, false);
            templateForm.createSingleline(PHONE, "tel", SyncEngine.localizeString(ctx, "Phone"), prefs.getString(PHONE, ""), "autocaptialize=\"on\"", null, huntEnabled || leadsEnabled);

            templateForm.createSingleline(TWITTER, "default", SyncEngine.localizeString(ctx, "Twitter"), prefs.getString(TWITTER, ""), false);
            templateForm.createSingleline(FACEBOOK, "default", SyncEngine.localizeString(ctx, "Facebook"), prefs.getString(FACEBOOK, ""), false);
            templateForm.createSingleline(LINKEDIN, "default", SyncEngine.localizeString(ctx, "LinkedIn"), prefs.getString(LINKEDIN, ""), false);
        }else{//repopulate
            templateForm.setTextFieldByName(FNAME, prefs.getString(FNAME, ""));
            templateForm.setTextFieldByName(LNAME, prefs.getString(LNAME, ""));
            templateForm.setTextFieldByName(EMAIL, prefs.getString(EMAIL, ""));
            templateForm.setTextFieldByName(JOBTITLE, prefs.getString(JOBTITLE, ""));
            templateForm.setTextFieldByName(COMPANY, prefs.getString(COMPANY, ""));
            templateForm.setTextFieldByName(PHONE, prefs.getString(PHONE, ""));
            templateForm.setTextFieldByName(TWITTER, prefs.getString(TWITTER, ""));
        }
    }

    /**
     * Each present key fills the inner key block, and then the enclosing blocks are parsed from
     * innermost to outermost to commit the legend into main.item. Rows always come out in the
     * order Public, Friends, Private, whatever order privacyTypes recorded.
     */
    private void createIconLegend(){
        tpl.assign("LEGENDHEADER", SyncEngine.localizeString(activity, "Legend"));
        tpl.parse("main.item.legend.item.header");
        if(privacyTypes.contains(FIELD_PUBLIC)){
            tpl.assign("KEYTEXT", SyncEngine.localizeString(activity, "Public"));
            tpl.assign("KEYATTR", FIELD_PUBLIC);
            tpl.parse("main.item.legend.item.key");
        }

        if(privacyTypes.contains(FIELD_FRIENDS)){
            // The %%Friends%% text is passed to localizeString as it stands.
            tpl.assign("KEYTEXT", SyncEngine.localizeString(activity, "%%Friends%% Only"));
            tpl.assign("KEYATTR", FIELD_FRIENDS);
            tpl.parse("main.item.legend.item.key");
        }

        if(privacyTypes.contains(FIELD_PRIVATE)){
            tpl.assign("KEYTEXT", SyncEngine.localizeString(activity, "Private"));
            tpl.assign("KEYATTR", FIELD_PRIVATE);
            tpl.parse("main.item.legend.item.key");
        }

        tpl.parse("main.item.legend.item");
        tpl.parse("main.item.legend");
        tpl.parse("main.item");
    }

    private void createStaticField(String name, String caption, String value, boolean required){
        createStaticField(name, caption, value, null, required);
    }

    /**
     * Derives marker names from the field name: underscores are removed and the result is
     * upper-cased. Example: "first_name" gives FIRSTNAME, FIRSTNAMEPLACEHOLDER and
     * FIRSTNAMEREQUIRED, with the last set to "true" or "false". ATTR has no prefix, so every call
     * assigns the same marker.
     */
    private void createStaticField(String name, String caption, String value, String attr, boolean required){
        String marker = name.replaceAll("_", "").toUpperCase();
        tpl.assign(marker + "PLACEHOLDER", getLabel(caption, required));
        tpl.assign(marker, value);
        tpl.assign(marker + "REQUIRED", Boolean.toString(required));
        tpl.assign("ATTR", attr == null ? "" : attr);
    }

    /**
     * Appends the localised "Required" word in parentheses. Example: "Email" becomes "Email
     * (Required)".
     */
    private String getLabel(String lbl, boolean required) {
        String label = lbl;
        if(required == true) {
            label = lbl + " (" + SyncEngine.localizeString(ctx, "Required") + ")";
        }
        return label;
    }

    /**
     * A null path clears the page picture and is then still passed to setProfilePicture. Any other
     * path is normalised first.
     */
    private void setImage(String path) {
        if(path == null){
            profileInterface.clearProfilePicture();
        }else{
            path = getPhotoPath(activity, path);
        }
        profileInterface.setProfilePicture(path);
    }

    /**
     * Runs a two-step chain. requiredFieldCheck parks the first action and asks the page whether
     * the form is complete. A yes resumes it, and on the UI thread saveChanges parks the second
     * action and asks whether anything changed. A change bumps VERSION and saves; no change only
     * shows "Profile Saved" without writing. ActionController holds one slot, so parking the
     * second action replaces the first.
     */
    private void saveProfile(final Uri uri) {
        final PausedAction saveChangesAction = new PausedAction(){
            @Override
            public void resume(){
                //bump up the profile version
                SharedPreferences prefs = getProfileData(ctx, isSharedProfile);
                SharedPreferences.Editor e = prefs.edit();
                // The version is incremented before the form is read, for example 4 becomes 5. It
                // is written even if save later drops out on an exception.
                int version = prefs.getInt(VERSION, 0);
                e.putInt(VERSION, version + 1);
                e.apply();
                //save it
                saveAndExit(uri);
            }

            @Override
            public void cancel(){
                //has not changed
                Toast.makeText(ctx, SyncEngine.localizeString(ctx, "Profile Saved"), Toast.LENGTH_SHORT).show();
            }
        };
        final PausedAction requiredFieldCheckAction = new PausedAction(){
            @Override
            public void resume(){
                // The completeness answer arrives on the JavaScript bridge thread. WebView calls
                // must run on the UI thread, so the next query is posted there.
                activity.runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        saveChanges(saveChangesAction);
                    }
                });
            }

            @Override
            public void cancel(){
                Toast.makeText(ctx, SyncEngine.localizeString(ctx, "MyProfileRequiredError", "All required fields have not been filled in."), Toast.LENGTH_SHORT).show();
            }
        };
        requiredFieldCheck(requiredFieldCheckAction);
    }

    private void saveAndExit(Uri uri){
        save(uri);
    }

    private void requiredFieldCheck(PausedAction action){
        // The action is parked before the script runs, so the slot is filled by the time the page
        // calls back.
        actionController.pauseAction(action);
        templateForm.executeJavascript("Android.onCompleteCheck( Template.myProfileIsComplete() );");
    }

    private void saveChanges(PausedAction action){
        actionController.pauseAction(action);
        templateForm.executeJavascript("Android.onSaveChanges( Template.myProfileHasChanged() );");
    }

    /**
     * Decides whether to show the publish prompt. It appears once, only when the publish feature
     * is on, the form did not ask to publish, the prompt has never been shown, and a show
     * abbreviation exists. The shown flag is stored before the dialog opens. Any exception while
     * reading the form is swallowed and nothing is saved.
     */
    private void save(final Uri uri) {
        SharedPreferences p = getProfileData(ctx, isSharedProfile);
        try {
            JSONObject data = TemplateForm.getQueryParams(uri.toString());
            boolean publishProfile = data.optBoolean(PUBLISH_PROFILE, false);
            boolean publishPromptDisplayed = p.getBoolean(PROFILE_SAVE_PROMPT_DISPLAYED, false);
            boolean hasAbbrev = !(SyncEngine.abbreviation(activity) == null || SyncEngine.abbreviation(activity).isEmpty());
            if(SyncEngine.isFeatureEnabled(activity, "friendsAllowPublish", false)
                    && !publishProfile && !publishPromptDisplayed && hasAbbrev) {

                final SharedPreferences.Editor e = p.edit();
                e.putBoolean(PROFILE_SAVE_PROMPT_DISPLAYED, true);
                e.apply();

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(SyncEngine.localizeString(activity, "myProfilePublishPromptTitle", "Publish Your Profile"))
                        .setMessage(SyncEngine.localizeString(activity, "myProfilePublishPromptMessage", "Would you like your profile to appear in the networking list to engage with other users of the app?"))
                        .setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Choosing Yes saves with publishing forced on, then ticks
                                        // the page's toggle so the form matches what was stored.
                                        doSave(uri, true);
                                        templateForm.setToggleByName(PUBLISH_PROFILE, true);
                                    }
                                });
                            }
                        })
                        .setNegativeButton(SyncEngine.localizeString(activity, "Not Now"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                doSave(uri, false);
                            }
                        }).setCancelable(false).create().show();
            } else {
                doSave(uri, false);
            }
        } catch (Exception e) {
            //forget it
        }
    }

	/**
	 * Writes the submitted form into the active preferences file in one editor. Names and email
	 * are always written, then either the custom fields or the default extras, then the publish
	 * flag, the picture and the edited/dirty flags. After that it logs stats, resets the page's
	 * baseline, and either reloads the message center and uploads, or, for the shared profile,
	 * syncs shell stats.
	 */
	private void doSave(Uri uri, boolean forcePublish) {
		SharedPreferences prefs = getProfileData(ctx, isSharedProfile);
		SharedPreferences.Editor e = prefs.edit();
		// Every save clears the earlier profile-sharing acceptance.
		e.putBoolean("acceptedProfileSharing", false);

        boolean publishProfile = false;
		try {
            JSONObject data = TemplateForm.getQueryParams(uri.toString());

            e.putString(FNAME, data.optString(FNAME));
			e.putString(LNAME, data.optString(LNAME));
            e.putString(EMAIL, data.optString(EMAIL));

            JSONObject show = SyncEngine.getShowRecord(ctx);
            if(show != null && show.has(CUSTOM_FIELDS_KEY)){
                try{
                    JSONArray fields = show.getJSONArray(CUSTOM_FIELDS_KEY);
                    for(int i = 0; i < fields.length(); i++){
                        try{
                            JSONObject field = fields.getJSONObject(i);
                            String name = field.getString("name");

                            if("custom".equals(name)){
                                name = field.getString("custom_name");
                            }

                            // Only fields present in the submitted parameters are written, and
                            // absent ones keep their stored value.
                            if(data.has(name)){
                                Object obj = data.opt(name);
                                String val;
                                // A multi-select that arrives as a JSON array is joined with
                                // commas, so ["A","B"] is stored as "A,B". One that arrives as a
                                // plain string is stored unchanged.
                                if("multiselect".equals(field.getString("type")) && !(obj instanceof String)){
                                    val = obj != null ? jsonArrayToListString((JSONArray) obj) : null;
                                }else{
                                    val = (String) obj;
                                }
                                e.putString(name, val);
                            }
                        }catch(JSONException ex){
                            ex.printStackTrace();
                        }
                    }
                }catch(JSONException ex){
                    ex.printStackTrace();
                }
            }else{
                // Without a field list, the fixed extras are written even when empty, because
                // optString returns "" for missing keys.
                e.putString(JOBTITLE, data.optString(JOBTITLE));
                e.putString(COMPANY, data.optString(COMPANY));
                e.putString(PHONE, data.optString(PHONE));

                e.putString(TWITTER, data.optString(TWITTER));
                e.putString(FACEBOOK, data.optString(FACEBOOK));
                e.putString(LINKEDIN, data.optString(LINKEDIN));
            }

            // A Yes from the publish prompt publishes even when the page toggle was off.
            publishProfile = data.optBoolean(PUBLISH_PROFILE, false) || forcePublish;
			e.putBoolean(PUBLISH_PROFILE, publishProfile);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
        // The picture is stored normalised. When profilePictureUri is null, null is stored under
        // the key.
        e.putString(PROFILE_PICTURE, getPhotoPath(activity, profilePictureUri));
		e.putBoolean(PROFILE_EDITED, true);
		e.putBoolean(PROFILE_DIRTY, true);
		e.apply();

        //log metadata for stats
        if(publishProfile) UserDatabase.logAction(activity, "Profile Published");

        //log for stats
		UserDatabase.logAction(activity, "Profile Saved");

        // Re-snapshots the form so that the values just saved become the page's initial state.
        updateInitialProfileData();

		// Only the normal profile is pushed to the message center and uploaded. The shared profile
		// goes through the shell stats sync.
		if(!isSharedProfile) {
            //save in message center as well
            MessageCenterFragment mc = MessageCenterFragment.getInstance((PanesActivity) activity);
            mc.loadProfileData();
            //inform server that profile is dirty
            UploadUserDataTask uploader = new UploadUserDataTask(ctx, profilePictureUri);
            uploader.execute();
		} else {
            ShellUtils.syncStats(ctx, null);
		}

		onSaveFinished();
	}

    /**
     * When the screen was opened from a treasure hunt, saving continues to that hunt's code.
     * Example: code "X1" launches "<scheme>://huntCode?code=X1".
     */
    private void onSaveFinished(){
        Toast.makeText(ctx, SyncEngine.localizeString(ctx, "Profile Saved"), Toast.LENGTH_SHORT).show();

        Bundle args = getArguments();
        if(args != null && args.containsKey("treasureHunt")){
            String hunt = args.getString("hunt");
            String code = args.getString("code");
            Uri uri = Uri.parse(SyncEngine.urlscheme(activity) + "://huntCode?code=" + code);
            PanesURILauncher.launchUri(activity, uri, hunt, this);
        }
    }

	/**
	 * Tells local listeners, through a broadcast with the PROFILE_EXITED action, that the profile
	 * screen is being left.
	 */
	private void onProfileExit() {
		Intent intent = new Intent(PROFILE_EXITED);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
	}

    /**
     * Runs an immediately invoked function in the page that stores the jQuery serialisation of the
     * form's fields as Template.initialFormJSON.
     */
    private void updateInitialProfileData(){
        String js = "(function(){" +
                        "Template.initialFormJSON = JSON.stringify( $('form').serializeArray() );" +
                        "return true;" +
                    "})()";
        templateForm.executeUiJavascript(activity, js);
    }

	/**
	 * Joins the array elements with commas and no spaces. Example: ["A","B","C"] gives "A,B,C",
	 * and an empty array gives "".
	 */
	private String jsonArrayToListString(JSONArray array) throws JSONException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < array.length(); i++) {
			if (i > 0) sb.append(",");
			sb.append(array.getString(i));
		}

		return sb.toString();
	}

    /**
     * Handles only the hosts submitForm, uploadPhoto and linkBadge on the app's own scheme.
     * Anything else goes to the default handling.
     */
    @Override
    public boolean overrideUrl(WebView view, String url) {
        Uri uri = Uri.parse(url);
        if(SyncEngine.urlscheme(ctx).equals(uri.getScheme())) {
            if (uri.getHost().equals("submitForm")) {
                saveProfile(uri);
                return true;
            }else if(uri.getHost().equals("uploadPhoto")){
                onPhotoClick();
                return true;
            }else if(uri.getHost().equals("linkBadge")){
                linkAccount();
                return true;
            }
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

	/**
	 * When a picture exists, offers Change, Delete or Cancel. Otherwise it defers to
	 * pictureSelection, which with no picture goes straight to pickPicture.
	 */
	private void onPhotoClick() {
		if(profilePictureUri!=null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle( SyncEngine.localizeString(ctx, "Profile Picture") );
			builder.setMessage(SyncEngine.localizeString(ctx, "You have already selected a profile picture. Would you like to pick a different picture, delete your picture, or cancel?"));
			builder.setNegativeButton(SyncEngine.localizeString(ctx, "Cancel"),null);
			builder.setNeutralButton(SyncEngine.localizeString(ctx, "Change"), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					pickPicture();
				}
			});
			builder.setPositiveButton(SyncEngine.localizeString(ctx, "Delete"), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Delete takes effect at once, without a save. It removes the file through
					// SyncEngine, clears the field and the stored key, and clears the page
					// picture.
					SyncEngine.deleteProfilePicture(ctx);
					profilePictureUri = null;
					SharedPreferences prefs = getProfileData(ctx, isSharedProfile);
					prefs.edit().remove(PROFILE_PICTURE).apply();
					profileInterface.clearProfilePicture();
				}
			});
			builder.show();
		} else {
			pictureSelection();
		}
	}

    /**
     * Shows the image-source choice. Photo Library is always offered, and Camera only when the
     * device reports a camera. Each path requests its permissions first and starts an activity
     * with request code 1001, which is handled in onPictureResult.
     */
    public void pickPicture() {
		((PanesActivity)activity).disableSplashScreen();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle( SyncEngine.localizeString(activity, "Image Source") );
        builder.setNeutralButton(SyncEngine.localizeString(activity, "Dismiss"), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
		builder.setPositiveButton(SyncEngine.localizeString(activity, "Photo Library"), new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
                String message = SyncEngine.localizeString(ctx, "storagePermissionRequested", "The external storage write permission is required for selecting photos.");
				requestPermissions(message, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionHandler.PermissionCallback() {
					@Override
					public void onPermissionGranted() {
						Intent i = new Intent();
						i.setType("image/*");
						i.setAction(Intent.ACTION_GET_CONTENT);
						// The chooser result carries a content or file URI in its data, which
						// onPictureResult resolves through getPhotoPath.
						startActivityForResult(Intent.createChooser(i, "Select Picture"), 1001);
					}

					@Override
					public void onPermissionDenied() {}
				}, true);
			}
		});
		PackageManager pm = activity.getPackageManager();
		if(pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)){
			builder.setNegativeButton(SyncEngine.localizeString(activity, "Camera"), new OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					dialog.dismiss();
                    String message = SyncEngine.localizeString(ctx, "cameraPermissionRequested", "The camera and external storage write permissions are required for taking photos.");
					requestPermissions(message, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionHandler.PermissionCallback() {
						@Override
						public void onPermissionGranted() {
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							// The camera writes to the fixed temporary file. Its result may carry
							// no URI, so onPictureResult falls back to that same file.
							intent.putExtra(MediaStore.EXTRA_OUTPUT, Links.createFileUri(activity, tempProfileImage()));
							startActivityForResult(intent, 1001);
						}

						@Override
						public void onPermissionDenied() {}
					}, true);
				}
			});
		}
		builder.show();
	}

    /**
     * Shows the same Change/Delete/Cancel choice as onPhotoClick when a picture exists, and
     * otherwise opens the source picker directly.
     */
    private void pictureSelection() {
		if (profilePictureUri != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle(SyncEngine.localizeString(ctx, "Profile Picture"));
			builder.setMessage(SyncEngine.localizeString(ctx, "You have already selected a profile picture. Would you like to pick a different picture, delete your picture, or cancel?"));
			builder.setNegativeButton(SyncEngine.localizeString(ctx, "Cancel"), null);
			builder.setNeutralButton(SyncEngine.localizeString(ctx, "Change"), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					pickPicture();
				}
			});
			builder.setPositiveButton(SyncEngine.localizeString(ctx, "Delete"), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					SyncEngine.deleteProfilePicture(ctx);
					profilePictureUri = null;
					SharedPreferences prefs = getProfileData(ctx, isSharedProfile);
					prefs.edit().remove(PROFILE_PICTURE).apply();
					profileInterface.clearProfilePicture();
				}
			});
			builder.show();
		} else {
			pickPicture();
		}
	}

    /**
     * Links a badge through a blocking HTTP GET made on a background thread started from the
     * dialog callback. The returned
     * profile is copied only if the user has never saved their own profile (PROFILE_EDITED), so
     * local edits are never overwritten. The extended fields are copied only for the shared
     * profile or when no custom fields exist. Any failure, an "error" flag, or a missing response
     * shows the error dialog.
     */
    private void linkAccount() {
        // The preferences and editor are captured here and used later from the worker thread.
        // Nothing is written unless the response succeeds.
        final SharedPreferences prefs = getProfileData(ctx, isSharedProfile);
        final SharedPreferences.Editor e = prefs.edit();
        LayoutInflater inflater = LayoutInflater.from(ctx);
        View root = inflater.inflate(R.layout.link_badge_dialog, null);
        final TextView badge = (TextView)root.findViewById(R.id.badge);
        final TextView lastName = (TextView)root.findViewById(R.id.last_name);
        new AlertDialog.Builder(ctx)
            .setTitle("Link Account")
            .setView(root)
            .setPositiveButton("Link", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String badgeText = badge.getText().toString();
                    String lastNameText = lastName.getText().toString();

                    // The base URL comes from the "profileServiceUrl" global preference, with a
                    // built-in default, followed by the show abbreviation and "linkBadge". Device
                    // id, badge and last name are sent as query parameters, and the two typed
                    // values are URI-encoded.
                    final String urlString = ShellUtils.getShellSharedPreferences(ctx, "GlobalPrefs", Context.MODE_PRIVATE).getString("profileServiceUrl", "https://m.profile-service.example/") + SyncEngine.abbreviation(ctx) + "linkBadge?device_id=" + SyncEngine.getDeviceId(activity) + "&badge=" + Uri.encode(badgeText) + "&lastName=" + Uri.encode(lastNameText);

                    // Android forbids network calls on the main thread, so the request runs on a
                    // plain thread and reports failures through showError.
                    new Thread(new Runnable() {
                        public void run() {
                            JSONObject response = null;
                            boolean error = true;

                            try {
                                URL url = new URL(urlString);
                                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                                // The connect timeout is 30 seconds and the read timeout is 60
                                // seconds.
                                connection.setConnectTimeout(30000);
                                connection.setReadTimeout(60000);
                                connection.setRequestMethod("GET");
                                connection.addRequestProperty("Content-Type", "application/json");
                                connection.setDoInput(true);
                                connection.connect();

                                StringBuilder sb = new StringBuilder();
                                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"));
                                String line;
                                while((line = br.readLine()) != null){
                                    sb.append(line).append('\n');
                                }

                                response = new JSONObject(sb.toString());
                                // A response without an "error" key counts as failed. Only an
                                // explicit "error": false succeeds.
                                error = response.optBoolean("error", true);
                            } catch (Exception ex) {
                                error = true;
                            }

                            if (!error && !prefs.getBoolean(MyProfileFragment.PROFILE_EDITED, false)) {
                                try {
                                    JSONObject profile = response.getJSONObject("profile");
                                    e.putString(MyProfileFragment.FNAME, profile.optString(MyProfileFragment.FNAME, ""));
                                    e.putString(MyProfileFragment.LNAME, profile.optString(MyProfileFragment.LNAME, ""));
                                    e.putString(MyProfileFragment.EMAIL, profile.optString(MyProfileFragment.EMAIL, ""));
                                    // Names and email are always copied. The extended fields are
                                    // copied only where the default field set applies.
                                    if(isSharedProfile || !SyncEngine.getShowRecord(ctx).has(CUSTOM_FIELDS_KEY)) {
                                        e.putString(MyProfileFragment.JOBTITLE, profile.optString(MyProfileFragment.JOBTITLE, ""));
                                        e.putString(MyProfileFragment.COMPANY, profile.optString(MyProfileFragment.COMPANY, ""));
                                        e.putString(MyProfileFragment.PHONE, profile.optString(MyProfileFragment.PHONE, ""));
                                        e.putString(MyProfileFragment.TWITTER, profile.optString(MyProfileFragment.TWITTER, ""));
                                        e.putString(MyProfileFragment.FACEBOOK, profile.optString(MyProfileFragment.FACEBOOK, ""));
                                        e.putString(MyProfileFragment.LINKEDIN, profile.optString(MyProfileFragment.LINKEDIN, ""));
                                    }
                                    // The stored profile version follows the server's "version",
                                    // defaulting to 1.
                                    e.putInt(MyProfileFragment.VERSION, profile.optInt("version", 1));
                                    e.apply();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    showError();
                                }
                            } else {
                                showError();
                            }
                        }
                    }).start();
                }
            })
            .setNegativeButton("Cancel", null)
            .create().show();
    }

    /**
     * Called from the badge-link worker thread, so the dialog is posted to the UI thread.
     */
    private void showError(){
        activity.runOnUiThread(new Runnable(){
            @Override
            public void run(){
                new AlertDialog.Builder(ctx)
                        .setTitle(SyncEngine.localizeString(ctx, "Error"))
                        .setMessage(SyncEngine.localizeString(ctx, "Your badge could not be linked. Please re-check your settings and try again."))
                        .setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null)
                        .create().show();
            }
        });
    }

	/**
	 * Queries the MediaStore data column for the chosen picture. The loader is started after a
	 * picture is accepted in onPictureResult.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String[] proj = { MediaStore.Images.Media.DATA };
        Uri uri = Uri.parse(profilePictureUri);
		return new CursorLoader(ctx, uri, proj, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		String path;
		if(cursor != null) {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			path = cursor.getString(column_index);

		}else{
			path = Uri.parse(profilePictureUri).getPath();
		}
        setImage(getPhotoPath(ctx, profilePictureUri));
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {}

	/**
	 * A single-slot holder for the pending step of the save chain. continueAction and cancelAction
	 * do nothing when the slot is empty. The slot is kept after use, and only the next pauseAction
	 * replaces it.
	 */
	private class ActionController{
		PausedAction pausedAction = null;

		ActionController(){}

		private void pauseAction(PausedAction action){
			pausedAction = action;
		}

		private void continueAction(){
			if(pausedAction == null) return;
			pausedAction.resume();
		}

		private void cancelAction(){
			if(pausedAction == null) return;
			pausedAction.cancel();
		}
	}

	/**
	 * Both hooks do nothing by default, so an action can override only the one it needs.
	 */
	private class PausedAction{
		public void resume(){}
		public void cancel(){}
	}

    /**
     * Exposes its methods to the page's JavaScript, which calls them on the WebView's bridge
     * thread rather than the UI thread. onSaveChanges posts itself to the UI thread; the other two
     * call straight through.
     */
    private class MyProfileWebInterface{
        Context ctx;

        public MyProfileWebInterface(Context ctx){
            this.ctx = ctx;
        }

        @JavascriptInterface
        public void onCompleteCheck(boolean complete){
            MyProfileFragment.this.onCompleteCheck(complete);
        }

        @JavascriptInterface
        public void hasProfileChanged(boolean hasChanged){
            MyProfileFragment.this.hasProfileChanged(hasChanged);
        }

        @JavascriptInterface
        public void onSaveChanges(final boolean hasChanges){
            activity.runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    MyProfileFragment.this.onSaveChanges(hasChanges);
                }
            });
        }
    }

	/**
	 * Resumes the parked action when the page reports the form complete, and cancels it otherwise,
	 * which shows the required-fields toast in the save chain.
	 */
	private void onCompleteCheck(boolean isComplete) {
		if (isComplete) {
			actionController.continueAction();
		} else {
			actionController.cancelAction();
		}
	}
	
	private void onSaveChanges(boolean profileHasChanged) {
		boolean pictureHasChanged;
		String initialPicturePath = getProfileData(ctx, isSharedProfile).getString(PROFILE_PICTURE, "");
        String path = getPhotoPath(activity, profilePictureUri);
		if(!initialPicturePath.equals(path==null ? "" : path)) {
			pictureHasChanged = true;
		}else{
			pictureHasChanged = false;
		}
	
		if (profileHasChanged || pictureHasChanged) {
			actionController.continueAction();
		} else {
			actionController.cancelAction();
		}
	}

	/**
	 * Collects the import sources enabled for this profile type and returns quietly if there are
	 * none. After a warning dialog, one source runs directly and two open a selection list.
	 */
	public void importContact() {
        ArrayList<String> importOptions = new ArrayList<String>();

        if((isSharedProfile && SyncEngine.isFeatureEnabled(ctx, "MSAImportfromContacts", true))
            || (!isSharedProfile && SyncEngine.isFeatureEnabled(ctx, "importContactToProfile", true))){
            importOptions.add(SyncEngine.localizeString(ctx, "Contacts"));
        }

        if(!isSharedProfile && SyncEngine.isFeatureEnabled(ctx, "importLinkedInToProfile", true)){
            importOptions.add(SyncEngine.localizeString(ctx, "Linkedin"));
        }

		if(importOptions.size() == 0) return;

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(SyncEngine.localizeString(ctx, "Import Profile"));
		builder.setMessage(SyncEngine.localizeString(ctx, "profileImportWarning", "Importing will overwrite unsaved changes. Are you sure you want to continue?"));
		builder.setPositiveButton(SyncEngine.localizeString(ctx, "Import Profile"), new OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				if (importOptions.size() == 1){
					doImportAction(importOptions.get(0));
				}
				else{
					String[] options = importOptions.toArray(new String[importOptions.size()]);
					showImportSelectionDialog(options);
				}
			}
		});
		builder.setNegativeButton(SyncEngine.localizeString(ctx, "Cancel"), new OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
			}
		});

		builder.show();
	}

	private void showImportSelectionDialog(final String[] options){
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(SyncEngine.localizeString(ctx, "Import From"));
		builder.setNegativeButton(SyncEngine.localizeString(ctx, "Cancel"), new OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
			}
		});
		builder.setItems(options, new OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				// Ignores an index outside the options shown.
				if(options.length == 0 || which < 0 || which >= options.length) return;
				doImportAction(options[which]);
			}
		});
		builder.show();
	}

	/**
	 * Matches the chosen label against the same localised strings importContact used, so the
	 * labels must stay identical.
	 */
	private void doImportAction(String option){
		if(activity instanceof PanesActivity){
			((PanesActivity)activity).disableSplashScreen();
		}
		if(SyncEngine.localizeString(ctx, "Contacts").equals(option)){
			importFromContacts();
		}else if(SyncEngine.localizeString(ctx, "Linkedin").equals(option)){
			linkedinImport();
		}
	}
	
	/**
	 * Needs contact read permission, then opens the contact picker with request code 1002.
	 */
	private void importFromContacts(){
        String message = SyncEngine.localizeString(ctx, "contactsReadPermissionRequested", "Read access to the device contacts is required for importing profile information.");
		requestPermissions(message, new String[]{Manifest.permission.READ_CONTACTS}, new PermissionHandler.PermissionCallback() {
			@Override
			public void onPermissionGranted() {
                Intent i = mContactAbstractor.getPickContactIntent();
				startActivityForResult(i, 1002);
			}

			@Override
			public void onPermissionDenied() {}
		});

	}
	
	/**
	 * The LinkedIn login activity reports back with request code 1004.
	 */
	private void linkedinImport(){
		Intent i = new Intent(ctx, LinkedinLogin.class);
		startActivityForResult(i, 1004);
	}

	/**
	 * Pictures (1001) and contacts (1002) are handled only on RESULT_OK. LinkedIn (1004) is
	 * handled on any result, so a failure can show its toast.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && requestCode == 1001) {
			onPictureResult(data);
		} else if (resultCode == Activity.RESULT_OK && requestCode == 1002) {
			onPickContactResult(data);
		}else if(requestCode == 1004){
			onLinkedInImportResult(resultCode);
		}
	}

    /**
     * Takes the picture from the result URI or, for camera shots, from the temporary file, then
     * shows a preview with Use, Change and Cancel. Use applies EXIF rotation in the background and
     * sets profilePictureUri. The picture reaches preferences only on the next save.
     */
    private void onPictureResult(Intent data){
        try {
            String imagePath = null;
            if(data != null && data.getData() != null) {
                imagePath = getPhotoPath(activity, data.getData().toString());
            }

            Uri destination;
            if(imagePath != null && imagePath.length() > 0) {
                destination = Uri.parse(imagePath);
            } else {
                destination = Uri.fromFile( tempProfileImage() );
            }

            Bitmap bmThumbnail = null;

            try {
                // The thumbnail is read and rotated, and any failure leaves it null so the preview
                // falls back to ImageLoader.
                bmThumbnail = Image.getThumbnail(activity, destination, PROFILE_PIC_MAX_SIZE);
                bmThumbnail = Image.autoRotateBitmap(activity, bmThumbnail, destination);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                bmThumbnail = null;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
                bmThumbnail = null;
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
                bmThumbnail = null;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle( SyncEngine.localizeString(ctx, "Profile Picture") );

            boolean imageLoadFailed = true;
            final ImageView thumb = new ImageView(ctx);
            thumb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            if(bmThumbnail != null){
                try {
                    // Scaled to 300 and auto-rotated before display in the preview.
                    Bitmap b = Image.scaleImage(bmThumbnail, 300.0F);
                    b = Image.autoRotateBitmap(ctx, b, destination);
                    thumb.setScaleType(ScaleType.CENTER_INSIDE);
                    thumb.setImageBitmap(b);
                    imageLoadFailed = false;
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    FMApplication.handleSilentException(e);
                } catch (Exception e) {
                    e.printStackTrace();
                    FMApplication.handleSilentException(e);
                }
            }
            if(imageLoadFailed) {
                //creating image view delegated to ImageLoader, which includes
                //a memory cache system that is less likely to result in OutOfmemory error
                ImageLoader imageLoader = ImageLoader.getInstance();
                DisplayImageOptions listImageOptions = ListUtils.getListDisplayImageOptions();
                thumb.setScaleType(ScaleType.CENTER_INSIDE);
                imageLoader.displayImage(getPhotoPath(ctx, destination.toString()), thumb, listImageOptions);
            }

            builder.setView(thumb);

            final Uri selectedImage = destination;
            builder.setPositiveButton(SyncEngine.localizeString(ctx, "Use"), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new AsyncTask<Void, Void, Void>(){
                        @Override
                        public void onPreExecute(){
                            showProgressDialog();
                        }

                        @Override
                        public Void doInBackground(Void... voids){
                            String photoUri = selectedImage.toString();

                            // Rotation is baked into a new image only when EXIF reports one. A
                            // null result keeps the original URI.
                            if (Image.getRotationForImage(ctx, selectedImage) != 0) {
                                Uri temp = Image.applyExifRotation(ctx, selectedImage);
                                if(temp != null) photoUri = temp.toString();
                            }

                            profilePictureUri = getPhotoPath(ctx, photoUri);

                            return null;
                        }

                        @Override
                        public void onPostExecute(Void v){
                            // The first accepted picture in the process starts the loader, and
                            // later ones restart it. The flag is static.
                            if (!loaderInitialized) {
                                loaderInitialized = true;
                                activity.getSupportLoaderManager().initLoader(0, null, MyProfileFragment.this);
                            } else {
                                activity.getSupportLoaderManager().restartLoader(0, null, MyProfileFragment.this);
                            }
                            dismissProgressDialog();
                        }
                    }.execute();
                }
            });

            builder.setNeutralButton(SyncEngine.localizeString(ctx, "Change"), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    pickPicture();
                }
            });

            builder.setNegativeButton(SyncEngine.localizeString(ctx, "Cancel"), null);

            builder.show();
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Copies a picked contact straight into the active preferences file. The display name is split
	 * on whitespace into first and second tokens, so "Ana Maria Lopez" gives first "Ana" and last
	 * "Maria". Email, phone, company and title replace stored values only when non-empty. Nothing
	 * happens when the contact has no display name.
	 */
	private void onPickContactResult(Intent data){
        UserDatabase.logAction(ctx, "Contact Profile Import");

        ContentResolver cr = activity.getContentResolver();
		ContactInfo contactValues = mContactAbstractor.loadContact(cr, data.getData());

		if (contactValues.getDisplayName() != null) {
			SharedPreferences prefs = getProfileData(ctx, isSharedProfile);
			SharedPreferences.Editor e = prefs.edit();
			//Parse the name into first / last name.
			String[] nameArray = contactValues.getDisplayName().split("\\s+");
			if (nameArray.length > 0 && nameArray[0] != null)
                e.putString(FNAME, nameArray[0]);
			if (nameArray.length > 1 && nameArray[1] != null)
                e.putString(LNAME, nameArray[1]);

			if (contactValues.getEmailAddress() != null && contactValues.getEmailAddress().length() > 0) {
                e.putString(EMAIL, contactValues.getEmailAddress());
			}
			if (contactValues.getPhoneNumber() != null && contactValues.getPhoneNumber().length() > 0) {
                e.putString(PHONE, contactValues.getPhoneNumber());
			}
			if (contactValues.getCompany() != null && contactValues.getCompany().length() > 0) {
                e.putString(COMPANY, contactValues.getCompany());
			}
			if (contactValues.getTitle() != null && contactValues.getTitle().length() > 0) {
                e.putString(JOBTITLE, contactValues.getTitle());
			}
			try {
                // Any parse or copy failure for the photo is caught below, and the text fields are
                // still saved.
                long contactId = getContactId(data);
				if (contactId > -1) {
                    Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                    contactUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                    if(contactUri != null){
                        ContentResolver resolver = activity.getContentResolver();
                        String type = resolver.getType(contactUri);
                        MimeTypeMap map = MimeTypeMap.getSingleton();
                        // The file extension follows the photo's MIME type, so "image/jpeg" gives
                        // "import_image.jpg".
                        String extension = map.getExtensionFromMimeType(type);
                        File f = new File(activity.getCacheDir(), "import_image." + extension);
                        // Reuses a single cache file name, so a new import replaces the previous
                        // imported photo.
                        if(f.exists()) f.delete();
                        f.createNewFile();
                        InputStream is = null;
                        OutputStream os = null;
                        try {
                            is = activity.getContentResolver().openInputStream(contactUri);
                            os = new FileOutputStream(f);

                            byte[] bytes = new byte[1024];

                            int length;
                            // Copies the photo in 1 KB chunks until read returns no more bytes.
                            while((length = is.read(bytes)) > 0) {
                                os.write(bytes, 0, length);
                            }

                            profilePictureUri = f.getAbsolutePath();
                            e.putString(PROFILE_PICTURE, f.getAbsolutePath());

                            os.close();
                            if(is != null) is.close();
                        } catch (FileNotFoundException e1) {
                            if(os != null) os.close();
                            if(is != null) is.close();
                        } finally {
                            if(os != null) os.close();
                            if(is != null) is.close();
                        }
                    }
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// mark the profile as changed and bump its version
			e.putBoolean(PROFILE_EDITED, true);
			e.putBoolean(PROFILE_DIRTY, true);
			// Bumped from the stored value, for example 2 becomes 3.
			e.putInt(VERSION, prefs.getInt(VERSION, 0) + 1);
			e.apply();
			// The values are already stored, so the page is refreshed from preferences instead of
			// being submitted.
			importSave();
		}
	}
	
	private long getContactId(Intent data) {
		String lastUriPiece = data.getDataString();
		int lastSlashIndex = -1;
		for (int i = lastUriPiece.length() - 1; i >= 0; i--) {
			if (lastUriPiece.charAt(i) == '/') {
				lastSlashIndex = i;
				break;
			}
		}

		if (lastSlashIndex > -1) {
			lastUriPiece = lastUriPiece.substring(lastSlashIndex+1, lastUriPiece.length());
            return Long.parseLong(lastUriPiece);
        }
        return -1;
	}

	/**
	 * Uploads the imported profile, reloads the message center copy, and refreshes the form. Any
	 * failure is reported silently.
	 */
	private void importSave(){
		try {
			//inform server that profile is dirty
			UploadUserDataTask uploader = new UploadUserDataTask(ctx, profilePictureUri);
			uploader.execute();
            //inform message center that profile is dirty
            MessageCenterFragment messageCenter = MessageCenterFragment.getInstance((PanesActivity)activity);
            if(messageCenter != null) messageCenter.loadProfileData();
			repopulate();
		} catch (Exception e) {
			e.printStackTrace();
            FMApplication.handleSilentException(e);
		}
	}

	/**
	 * Updates the already rendered page in place: the picture and field values are pushed from
	 * preferences, then the form is re-snapshotted so the imported values become its new baseline.
	 */
	private void repopulate(){
		loadProfilePicture();
		if (profilePictureUri != null) setImage(getPhotoPath(ctx, profilePictureUri));
		loadFields(true);
        updateInitialProfileData();
	}
	
	/**
	 * On success the LinkedIn login has already stored its data, so only a refresh is needed.
	 */
	private void onLinkedInImportResult(int resultCode){
		if(resultCode == Activity.RESULT_OK){
			UserDatabase.logAction(ctx, "Linkedin Profile Import");
			repopulate();
		}else{
			Toast.makeText(ctx, SyncEngine.localizeString(ctx, "Error importing Linkedin profile"), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Skips shared profiles. Otherwise it reports the updated user info to SyncEngine off the UI
	 * thread, using the picture path captured when the task was created.
	 */
	private class UploadUserDataTask extends AsyncTask<Void, Void, Void> {
		Context ctx;
		String profilePictureUri;

		public UploadUserDataTask(Context c, String path) {
			ctx = c;
			profilePictureUri = path;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if(isSharedProfile) return null;

            // sync up the user data to the mds
			SyncEngine.userInfoUpdated(ctx, false, profilePictureUri);
			return null;
		}
	}

    /**
     * True selects the shell-level "FM_Shared_Profile" file, and false selects "FM_Profile". Every
     * read and write in this code goes through here to pick the file.
     */
    public static SharedPreferences getProfileData(Context context, boolean getShell){
        return getShell ? ShellUtils.getShellSharedPreferences(context, "FM_Shared_Profile", 0)
                : ShellUtils.getSharedPreferences(context, "FM_Profile", 0);
    }

    /**
     * Asks the page whether the form changed, and the answer arrives in hasProfileChanged. The
     * exit broadcast is sent right away as well.
     */
    @Override
    public void onBackPressed(boolean isSwipe){
        templateForm.executeJavascript("Android.hasProfileChanged( Template.myProfileHasChanged() );");
        onProfileExit();
    }

    /**
     * With unsaved changes, confirms before leaving. Otherwise it pops the fragment at once. Both
     * exit paths send the exit broadcast.
     */
    public void hasProfileChanged(boolean profileHasChanged){
        if(profileHasChanged){
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(SyncEngine.localizeString(activity, "Profile Modified"));
            builder.setMessage(SyncEngine.localizeString(activity, "Are you sure you want to cancel your changes to the profile?"));
            builder.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    popLastFragment();
                    onProfileExit();
                }
            });
            builder.setNegativeButton(SyncEngine.localizeString(activity, "No"), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(true);
            builder.show();
        }else{
            popLastFragment();
            onProfileExit();
        }
    }

    /**
     * Returns a new list of the nine fixed field keys on each call, in form order.
     */
    public static List<String> getStaticFieldNames(){
        List<String> staticFields = new ArrayList<String>();
        staticFields.add(FNAME);
        staticFields.add(LNAME);
        staticFields.add(EMAIL);
        staticFields.add(JOBTITLE);
        staticFields.add(COMPANY);
        staticFields.add(PHONE);
        staticFields.add(TWITTER);
        staticFields.add(FACEBOOK);
        staticFields.add(LINKEDIN);
        return staticFields;
    }

    /**
     * Uses one fixed "profile.jpg" at the root of external storage and creates it if missing. If
     * creation throws, the File is still returned.
     */
    protected File tempProfileImage() {
        File cameraFile = null;
        try {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/profile.jpg";
            cameraFile = new File(path);

            if (!cameraFile.exists()) {
                cameraFile.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cameraFile;
    }
}
