/*
 * Shows one friend's detail page inside a WebView and handles the links tapped on that page.
 * InitializeFriendTask reads the friend's row from the local database and decrypts its JSON. It
 * then fills an HTML template with a heading, an info table, the activity feed, any custom
 * sections, the sidebar and a theme block, and loads the result. Links tapped in the page come
 * back through overrideUrl, which matches on host or URL prefix to open other fragments, remove
 * the friend, toggle schedule sharing, send email or export a contact. Between onStart and onStop
 * a Handler runs a background sync on a timer; each finished sync re-reads the friend's activities
 * and pushes them into the page through JavaScript.
 */
package com.talnora.android.followme;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.talnora.android.followme.Conveniences.NotesConveniences;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.PersonalActivity;
import com.talnora.android.followme.Sync.PersonalActivitySync;
import com.talnora.android.followme.Sync.SyncManager;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateInterface;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.talnora.android.followme.Utils.Crypt;
import com.talnora.android.followme.Utils.Html;
import com.talnora.android.followme.Utils.Links;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.aas_meetings.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements URLListener so links tapped in the page reach overrideUrl, and SyncCompleteCallback
 * so each background sync started by the poll timer ends in refreshActivityFeed.
 */
public class FriendDetailFragment extends FMTemplateFragment implements FMTemplateFragment.URLListener, SyncManager.SyncCompleteCallback {
    public final static String TAG = "FriendDetailFragment";
    /**
     * Context key passed to SyncEngine.localizeString for most captions on this page; some calls
     * pass the same "Friends" text as a literal instead.
     */
    public final static String CAPTION_CONTEXT = "Friends";

    /**
     * Button ids handed to TemplateSidebar.setSupportedButtons during initialization;
     * "request_arbitrary_meeting" is then either given a URL override or hidden, depending on
     * profile and feature state.
     */
    public final static String[] SIDEBAR_BUTTONS = {
        "friend_message", 
        "friend_notes", 
        "friend_schedule", 
        "friend_address", 
        "friend_remove", 
        "request_arbitrary_meeting",
        "toggle_help"
    };

    /**
     * Created in InitializeFriendTask.onPreExecute, so it is null until init runs; onLoadFinished,
     * doInBackground and refreshActivityFeed all dereference it.
     */
    FriendDetailInterface friendDetailInterface;
    /**
     * Non-null only between onStart and onStop; onStart uses the null check so a second start does
     * not post a second polling loop.
     */
    Handler activityFeedRefreshHandler;
    /**
     * Read by the runnable's finally block; clearing it stops the loop even if a run is already
     * executing when onStop is called.
     */
    boolean activityFeedRefreshing = false;
    /**
     * Self-rescheduling poll: each run re-posts itself only while the handler is non-null and
     * activityFeedRefreshing is true, so onStop stops the loop by removing the pending callback
     * and clearing both.
     */
    Runnable activityFeedRefreshTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Passes this fragment as the completion callback, so a successful sync lands in
                // onManagerSyncComplete and from there in refreshActivityFeed.
                syncManager.backgroundSync(activity, FriendDetailFragment.this);
            }
            catch (Exception e) {
                e.printStackTrace();
                // The exception is only reported, never rethrown, so the finally block below still
                // reschedules and one failed sync does not end polling.
                FMApplication.handleSilentException(e);
            }
            finally {
                if (activityFeedRefreshHandler != null && activityFeedRefreshing) {
                    // The delay is the "activityPollTime" feature value in seconds, defaulting to
                    // 20, so by default the next run is posted 20 * 1000 = 20000 ms later.
                    activityFeedRefreshHandler.postDelayed(this, SyncEngine.getFeatureIntNamed(activity, "activityPollTime", 20) * 1000);
                }
            }
        }
    };

    /**
     * Built only when useActionBar is false; every navigation branch in overrideUrl and
     * RemoveFriendTask checks useActionBar before using it.
     */
    MessageCenterNav messageCenterNav;
    TemplateSidebar sidebar;

    /**
     * Set by parseHeading as first name, a space and last name; reused by the notes link, the
     * contact export and the activity feed rows.
     */
    String name;
    /**
     * phone and email are set only when parseInfo finds non-empty values; otherwise they stay null
     * and are passed on as null to the contact export and the mail intent.
     */
    String phone;
    String email;
    /**
     * Read from the "serverid" argument in onActivityCreated before init runs; every query, server
     * call and child fragment on this page is keyed by it.
     */
    String friendServerId;
    String language;
    /**
     * Filled from the friend JSON field "sharing_schedule", defaulting to false; gates whether the
     * schedule link opens FriendScheduleFragment or shows the "not shared" dialog.
     */
    boolean canViewSchedule = false;
    /**
     * Holds the friend's profile image URL, either a locally cached copy or the remote URL;
     * parseActivityFeed and refreshActivityFeed reuse it as each feed row's user image.
     */
    String url = null;

    /**
     * Static, so all instances share whichever listener was assigned last in onAttach; it may
     * still be null when used, which is why the removal dialog checks it first.
     */
    static FriendsListListener mCallback;
    SyncManager syncManager;
    
    /**
     * The sync manager holds only a PersonalActivitySync, so each timed backgroundSync refreshes
     * personal activity data only.
     */
    public FriendDetailFragment() {
        fragmentTag = "FriendDetailFragment";
        leftPaneFragment = false;
        syncManager = new SyncManager();
        syncManager.add(new PersonalActivitySync());
    }
    
    /**
     * Implemented by the hosting activity: the first method reloads the friends list after a
     * removal; the second handles action bar items.
     */
    public interface FriendsListListener {
        public void onUpdateFriendsListRequested();
        public boolean onFriendsListActionBarItemPressed(MenuItem item);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // An activity that does not implement the listener only logs here, and mCallback keeps
            // whatever value an earlier attach left in it.
            mCallback = (FriendsListListener) activity;
        }
        catch (ClassCastException e) {
            Log.d("debug", "Exception: " + activity.toString() + " does not implement FriendsListActionBarListener");
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Delegates to the FMTemplateFragment overload with the message_center_detail layout,
        // which supplies the WebView and the navbar looked up later.
        return super.onCreateView(inflater, container, savedInstanceState, R.layout.message_center_detail);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTimedAction("Friend Detail View");

        Bundle args = getArguments();
        // The fragment must be created with an arguments Bundle carrying "serverid"; init below
        // depends on friendServerId being set first.
        friendServerId = args.getString("serverid");

        // The presence of a "menuFragment" key means the page is hosted in a menu, so navigation
        // goes through MessageCenterNav instead of the action bar and panes.
        useActionBar = !args.containsKey("menuFragment");

        // Must run after friendServerId and useActionBar are set, because the task's onPreExecute
        // and doInBackground read both.
        init();
    }

    @Override
    public void onLoadFinished(WebView webView, String url) {
        // Reports the page load to the JavaScript bridge before the help manager fires its
        // "ch_tmpl_friend" trigger.
        friendDetailInterface.setTemplateLoaded(activity);
        
        helpManager.trigger("ch_tmpl_friend");
    }
    
    @Override
    public void onManagerSyncComplete() {
        // Called after each background sync finishes; the refresh re-reads activities from the
        // local store rather than using anything returned by the sync.
        refreshActivityFeed();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Guards against a repeated start without a stop, which would otherwise create a second
        // handler and a second polling loop.
        if (activityFeedRefreshHandler == null) {

            activityFeedRefreshHandler = new Handler();

            activityFeedRefreshing = true;
            // The first sync runs after one poll interval, not immediately, since the initial page
            // already shows the stored activities.
            activityFeedRefreshHandler.postDelayed(activityFeedRefreshTask, SyncEngine.getFeatureIntNamed(activity, "activityPollTime", 20) * 1000);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping the timer here means no sync runs while the fragment is not visible; onStart
        // restarts it with a new handler.
        cancelActivityFeedRefreshTimer();
    }

    /**
     * The runnable already posted is removed before the handler is nulled, so no pending run
     * fires later and re-posts itself on a new handler.
     */
    private void cancelActivityFeedRefreshTimer() {

        if (activityFeedRefreshHandler != null) {
            activityFeedRefreshHandler.removeCallbacks(activityFeedRefreshTask);
            activityFeedRefreshHandler = null;
        }
        // Cleared even when no handler exists, so a run that is already executing sees false and
        // does not re-post.
        activityFeedRefreshing = false;

    }

    private void init() {
        // Starts the page build; everything that depends on the WebView, the sidebar and
        // friendDetailInterface is set up inside this task.
        InitializeFriendTask initFriendTask = new InitializeFriendTask();
        initFriendTask.execute();
    }

    /**
     * JavaScript bridge for this page, used to append activity items to the already loaded
     * template without reloading it.
     */
    class FriendDetailInterface extends TemplateInterface {


        public void setActivityItem(String feedId, String userName,
                                    String userTarget, String userImageUri, String timestamp,
                                    String content, String apiResource, String apiTarget,
                                    boolean replaceLatest) {
            // Each non-null argument is passed through escapeParameter; a null userImageUri
            // becomes the JavaScript literal null, and every other null becomes an empty string
            // literal. For example, a null userName with feedId "personal_activity" yields a call
            // whose second argument is "", so the page function always receives nine arguments.
            String javascript = "Template.addActivityElement(" + escapeParameter(feedId) + "," +
                    (userName != null ? escapeParameter(userName) : "\"\"") + "," +
                    (userImageUri != null ? escapeParameter(userImageUri) : "null") + "," +
                    (userTarget != null ? escapeParameter(userTarget) : "\"\"") + "," +
                    (timestamp != null ? escapeParameter(timestamp) : "\"\"") + "," +
                    (content != null ? escapeParameter(content) : "\"\"") + "," +
                    (apiResource != null ? escapeParameter(apiResource) : "\"\"") + "," +
                    (apiTarget != null ? escapeParameter(apiTarget) : "\"\"") + "," +
                    Boolean.toString(replaceLatest) +
                    ");";

            // Runs the assembled call in the page through the TemplateInterface helper, with the
            // activity as context.
            executeUiJavascript(activity, javascript.toString());
        }
    }

    public boolean overrideUrl(WebView webView, String url) {

        Uri uri = Uri.parse(url);
        System.out.println(url);
        String host = uri.getHost();

        if ("friendMessage".equals(host)) {
            Fragment sendFragment = new SendMessageFragment();
            Bundle args = new Bundle();
            args.putString("id", friendServerId);
            // inSidebar is set to false only in action bar mode; in menu mode the key is left out
            // of the arguments.
            if (useActionBar) {
                args.putBoolean("inSidebar", false);
            }
            sendFragment.setArguments(args);
            if (!useActionBar) {
                messageCenterNav.openInMenu(sendFragment);
            }
            else {
                // In action bar mode the child is added beside this fragment through the panes
                // activity; if the activity is null or not a FragmentLauncher, the tap is consumed
                // with no effect.
                if (activity != null && activity instanceof FragmentLauncher) {
                    ((PanesActivity)activity).addFragment(this, sendFragment);
                }
            }
            return true;
        }

        else if ("friendRemove".equals(host)) {
            removeFriend();
            return true;
        }

        else if ("friendNotes".equals(host)) {
            // When NotesConveniences chooses the external notes path, it is given the friend id
            // and name; otherwise the built-in NotesFragment is opened, linked to this friend.
            if (NotesConveniences.useEvernote(activity, friendServerId)) {
                NotesConveniences.openEvernote(activity, this, "friend", friendServerId, name, null, null, null);
            }
            else {
                Fragment notesFragment = new NotesFragment();
                Bundle args = new Bundle();
                args.putString("linkedId", friendServerId);
                args.putString("linkedName", name);
                args.putString("type", "friend");
                notesFragment.setArguments(args);

                if (!useActionBar) {
                    messageCenterNav.openInMenu(notesFragment);
                }
                else {
                    if (activity != null && activity instanceof FragmentLauncher) {
                        ((PanesActivity)activity).addFragment(this, notesFragment);
                    }
                }
            }
            return true;
        }
        // compose an email to the friend in a mail app
        else if (url.startsWith("mailto:")) {
            AccountManager am = AccountManager.get(activity);
            // Only accounts of type "com.google" count; with none, the user gets a dialog instead
            // of a chooser.
            Account[] accounts = am.getAccountsByType("com.google");
            if (accounts.length > 0) {
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/html");

                // Uses the email captured by parseInfo, not the address in the tapped URL, so the
                // recipient is null if the friend had no email.
                String to[] = {email};
                sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);

                startActivity(Intent.createChooser(sendIntent, "Email:"));
            }
            else {
                AlertDialog.Builder adb = new AlertDialog.Builder(activity);
                adb.setTitle(SyncEngine.localizeString(activity, "No Mail Accounts", "No Mail Accounts", CAPTION_CONTEXT));
                adb.setMessage(SyncEngine.localizeString(activity, "You need an email account configured on your device to email your %%Friends%%.", "You need an email account configured on your device to email your %%Friends%%.", CAPTION_CONTEXT));
                adb.setPositiveButton(SyncEngine.localizeString(activity, "OK", "OK", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) { }
                });
                adb.setCancelable(true);
                adb.show();
            }
            return true;
        }

        else if (url.startsWith("notes://")) {
            // Unlike the friendNotes host branch, this path passes no linkedName, so NotesFragment
            // gets only the id and the type.
            Fragment notesFragment = new NotesFragment();
            Bundle args = new Bundle();
            args.putString("linkedId", friendServerId);
            args.putString("type", "friend");
            notesFragment.setArguments(args);

            if (!useActionBar) {
                messageCenterNav.openInMenu(notesFragment);
            }
            else {
                if (activity != null && activity instanceof FragmentLauncher) {
                    ((PanesActivity)activity).addFragment(this, notesFragment);
                }
            }
            return true;
        }

        else if ("friendSchedule".equals(host)) {
            // The flag comes from the decrypted friend JSON at page build time, so a change in
            // sharing is only seen after the page is rebuilt.
            if (canViewSchedule) {
                Fragment fragment = new FriendScheduleFragment();
                Bundle arguments = new Bundle();
                arguments.putString("friendserverid", friendServerId);
                fragment.setArguments(arguments);

                if (!useActionBar) {
                    messageCenterNav.openInMenu(fragment);
                }
                else {
                    if (activity != null && activity instanceof FragmentLauncher) {
                        ((PanesActivity)activity).addFragment(this, fragment);
                    }
                }
            }
            else {
                AlertDialog.Builder noAccessToFriendsSchedule = new AlertDialog.Builder(activity);
                noAccessToFriendsSchedule.setTitle(SyncEngine.localizeString(activity, "Schedule not Shared", "Schedule not Shared", "Friends"));
                noAccessToFriendsSchedule.setMessage(SyncEngine.localizeString(activity, "scheduleNotSharedMessage", "In order to access your %%Friend%%'s schedule, they must allow access to it on their %%Friends%% page. If they only recently allowed you access to their schedule, try refreshing on the %%Friends%% page and trying again.", "Friends"));
                noAccessToFriendsSchedule.setPositiveButton(SyncEngine.localizeString(activity, "OK", "OK", "Friends"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) { }
                });
                noAccessToFriendsSchedule.setCancelable(true);
                noAccessToFriendsSchedule.show();
            }
            return true;
        }

        else if (url.startsWith("sharescheduleon://")) {
            // Sets shareSchedule to 1 on this friend's local row and logs the action; the cursor
            // opened first is only moved and closed, and its value is not read.
            Cursor canShareScheduleQuery = UserDatabase.getDatabase(activity).rawQuery("SELECT shareSchedule FROM friends WHERE serverId = ?", new String[]{friendServerId});
            canShareScheduleQuery.moveToFirst();
            UserDatabase.getDatabase(activity).execSQL("UPDATE friends SET shareSchedule = 1 WHERE serverId = ?", new String[]{friendServerId});
            canShareScheduleQuery.close();
            UserDatabase.logAction(activity, "Share Schedule with Friend", friendServerId);
            return true;
        }

        else if (url.startsWith("sharescheduleoff")) {
            // Sets shareSchedule to 0 for the friend; unlike the "on" branch, no action is logged.
            Cursor canShareScheduleQuery = UserDatabase.getDatabase(activity).rawQuery("SELECT shareSchedule FROM friends WHERE serverId = ?", new String[]{friendServerId});
            canShareScheduleQuery.moveToFirst();
            UserDatabase.getDatabase(activity).execSQL("UPDATE friends SET shareSchedule = 0 WHERE serverId = ?", new String[]{friendServerId});
            canShareScheduleQuery.close();
            return true;
        }

        else if ("friendAddress".equals(host)) {
            // Opens the confirmation dialog; the contact is written only after the user says Yes
            // and the contacts permission is granted.
            showExportDialog();
            return true;
        }
        else if ("photos".equals(host)) {
            // PhotosGridViewFragment builds the fragment from the link's query parameters, and it
            // is opened the same way as the other child fragments.
            TimedFragment fragment = PhotosGridViewFragment.handlePhotosAction(Links.getUriParameters(activity, uri));
            if (!useActionBar) {
                messageCenterNav.openInMenu(fragment);
            }
            else {
                if (activity != null && activity instanceof FragmentLauncher) {
                    ((PanesActivity)activity).addFragment(this, fragment);
                }
            }
            return true;
        }


        // Any other link falls through unhandled, so the WebView or its host treats it normally.
        return false;
    }

    /**
     * Asks for confirmation first, then asks for WRITE_CONTACTS. exportFriend runs only from the
     * grant callback, and denial does nothing.
     */
    private void showExportDialog() {
        AlertDialog.Builder adb = new AlertDialog.Builder(activity);
        adb.setTitle(SyncEngine.localizeString(activity, "Add to Address Book", "Add to Address Book", "Friends"));
        adb.setMessage(SyncEngine.localizeString(activity, "addContactCheck", "Would you like to add this %%Friend%% to your address book?", "Friends"));
        adb.setPositiveButton(SyncEngine.localizeString(activity, "Yes", "Yes", "Friends"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                requestPermissions(SyncEngine.localizeString(activity, "contactsWritePermissionRequested",
                                "Write access to the device contacts is required for saving contact information."),
                        new String[] { Manifest.permission.WRITE_CONTACTS }, new PermissionHandler.PermissionCallback() {
                            @Override public void onPermissionGranted() { exportFriend(); }
                            @Override public void onPermissionDenied() { }
                        });
            }
        });
        adb.setNegativeButton(SyncEngine.localizeString(activity, "No", "No", "Friends"), null);
        adb.show();
    }

    /**
     * Copies the name, email and phone gathered while the page was built; any of them is null if
     * the friend JSON had no value for it.
     */
    private void exportFriend() {
        ContactInfo ci = new ContactInfo();
        ci.setDisplayName(name);
        ci.setEmailAddress(email);
        ci.setPhoneNumber(phone);
        ContactAbstractor.getInstance().saveContact(activity, ci);
        Toast.makeText(activity, 
                       SyncEngine.localizeString(activity, 
                                                 "Exported to Address Book", 
                                                 "Exported to Address Book", 
                                                 "Friends" 
                                               ), 
                       Toast.LENGTH_SHORT
                      ).show();
        UserDatabase.logAction(activity, "Friend Copied to Address Book", friendServerId);
    }

    /**
     * Asks the server to remove the friend, then updates local data and leaves the page. The
     * progress dialog lives from onPreExecute to onPostExecute.
     */
    private class RemoveFriendTask extends AsyncTask<Void, Void, Boolean> {

        private String serverId;
        private ProgressDialog pd;

        public RemoveFriendTask(String serverId) {
            // Captured when the confirmation dialog is accepted, so the request targets the friend
            // shown at that moment.
            this.serverId = serverId;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is shown on the UI thread before the request starts and cancelled in
            // onPostExecute, whatever the result.
            this.pd = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Removing %%Friend%%...", "Removing %%Friend%%...", "Friends"), "");
        }

        @Override
        protected Boolean doInBackground(Void... none) {
            String deviceId = SyncEngine.getDeviceId(activity);
            String response = "";
            // The query string is built by plain concatenation of the device id, friend id,
            // install id and fmid; no value is URL-encoded.
            String urlString = SyncEngine.getServerUrl(activity) + "/" + SyncEngine.abbreviation(activity) + "/android/defriend?device_id=" + deviceId + "&friend_id=" + serverId + "&install_id=" + Installation.id(activity) + "&fmid=" + SyncEngine.getFmid(activity);
            try {
                HttpURLConnection conn = (HttpURLConnection)(new URL(urlString)).openConnection();
                // Waits up to 10 seconds to connect and up to 60 seconds for the response body.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(60000);
                conn.setRequestMethod("GET");
                conn.connect();
                StringBuilder sb = new StringBuilder();
                InputStream stream = conn.getInputStream();
                byte[] buffer = new byte[1024];
                int thisMuch = 0;
                // Reads until read returns 0 or -1. Each byte becomes one char, which is enough to
                // compare the body with the ASCII text "OK".
                while ((thisMuch = stream.read(buffer)) > 0) {
                    for (int i = 0; i < thisMuch; i++) {
                        sb.append((char)buffer[i]);
                    }
                }
                response = sb.toString();
                // Only a body of exactly "OK" counts as success; then the local friends data is
                // re-synced on this background thread before returning.
                if (response.equals("OK")) {
                    SyncEngine.updateFriends(activity);
                    return true;
                }
                else {
                    return false;
                }
            }
            catch (Exception e) {
                // Any network or parse error is reported silently and treated as a failed removal,
                // so the user sees the error dialog.
                e.printStackTrace();
                FMApplication.handleSilentException(e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            if (pd != null && pd.isShowing()) {
                pd.cancel();
            }
            // On success the message center's friends and activity feed are refreshed, the success
            // dialog is shown, and this page is left through the nav or the fragment stack,
            // matching how it was opened.
            if (ok) {
                MessageCenterFragment.getInstance((PanesActivity) activity).updateFriendsData();
                MessageCenterFragment.getInstance((PanesActivity) activity).updateActivityFeed();

                showRemovalSuccess();

                if (!useActionBar) {
                    messageCenterNav.back();
                }
                else {
                    popLastFragment();
                }
                // Tells the panes activity which friend was removed so it can react, using the
                // fragment's own friendServerId.
                FMPanesActivity.onFriendRemoved(activity, friendServerId);
            }
            else {
                showRemovalError();
            }
        }

        /**
         * The dialog's OK button also asks the attached listener, if any, to reload the friends
         * list, and in menu mode refreshes friends and navigates back.
         */
        private void showRemovalSuccess() {
            AlertDialog.Builder adb = new AlertDialog.Builder(activity);
            adb.setTitle(SyncEngine.localizeString(activity, "Success", "Success", "Friends"));
            adb.setMessage(SyncEngine.localizeString(activity, "friendRemoved", "This %%Friend%% has successfully been removed", "Friends"));
            adb.setNegativeButton(SyncEngine.localizeString(activity, "OK", "OK", "Friends"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (mCallback != null) {
                        mCallback.onUpdateFriendsListRequested();
                    }
                    if (messageCenterNav != null) {
                        MessageCenterFragment.refreshFriends(activity);
                        messageCenterNav.back();
                    }
                }
            });
            AlertDialog dialog = adb.create();
            dialog.show();
        }

        /**
         * Only an "OK" button; nothing is retried automatically, and the user can tap remove
         * again.
         */
        private void showRemovalError() {
            AlertDialog.Builder adb = new AlertDialog.Builder(activity);
            adb.setTitle(SyncEngine.localizeString(activity, "Error", "Error", "Friends"));
            adb.setMessage(SyncEngine.localizeString(activity, "Error communicating it with the server, please try again.", "Error communicating it with the server, please try again.", "Friends"));
            adb.setNegativeButton(SyncEngine.localizeString(activity, "OK", "OK", "Friends"), null);
            AlertDialog dialog = adb.create();
            dialog.show();
        }

    }

    /**
     * Copies the id into a final local so the dialog's click listener can pass it to
     * RemoveFriendTask.
     */
    private void removeFriend() {
        final String serverId = friendServerId;

        AlertDialog.Builder adb = new AlertDialog.Builder(activity);
        adb.setTitle(SyncEngine.localizeString(activity, "Remove %%Friend%%", "Remove %%Friend%%", "Friends"));
        adb.setMessage(SyncEngine.localizeString(activity, "friendRemovalCheck", "Are you sure you would like to remove this %%Friend%%?", "Friends"));
        adb.setPositiveButton(SyncEngine.localizeString(activity, "Yes", "Yes", "Friends"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                new RemoveFriendTask(serverId).execute();
            }
        });
        adb.setNegativeButton(SyncEngine.localizeString(activity, "No", "No", "Friends"),  null);
        AlertDialog dialog = adb.create();
        dialog.show();
    }

    /**
     * Adds the theme block only when the show record's features hold a non-empty "themeSettings"
     * object and a "themeBlock" with "content". A JSON error is only printed, and the template
     * comes back as it was up to that point.
     */
    private Template parseTheme(Template template){
        try {
            JSONObject showRecord = SyncEngine.getShowRecord(activity);
            JSONObject features = showRecord.getJSONObject("features");

            JSONObject settings = null;
            if (features.has("themeSettings")) {
                settings = features.getJSONObject("themeSettings");
            }

            if (features.has("themeBlock") && settings != null && settings.length() > 0) {
                JSONObject themeBlock = features.getJSONObject("themeBlock");
                if (themeBlock.has("content")) {
                    template.assign("SHOWTHEMEBLOCK", themeBlock.getString("content"));
                    template.parse("main.showthemeblock");
                }
            }
        } catch (JSONException e){
            e.printStackTrace();
        }
        return template;
    }

    /**
     * Builds the page off the UI thread. onPreExecute sets up navigation and the bridge,
     * doInBackground returns the full HTML, and onPostExecute loads it into the WebView and
     * attaches the "Android" interface.
     */
    private class InitializeFriendTask extends AsyncTask<Void, Void, String> {

        /**
         * Looks up the profile field definition and returns its "caption"; if the field is not
         * defined or has no caption, the raw key is returned, so "title" stays "title".
         */
        private String getProfileCaption(String name) {
            JSONObject field = MyProfileFragment.getProfileField(activity, name);
            if (field == null) {
                return name;
            }
            else {
                try {
                    return field.getString("caption");
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    return name;
                }
            }
        }
        
        @Override
        protected void onPreExecute() {
            if (!useActionBar) {
                // In menu mode, the navbar is wrapped in a MessageCenterNav titled with the
                // localized "Friend" and the friends tab is opened.
                messageCenterNav = new MessageCenterNav(FriendDetailFragment.this, parentView.findViewById(R.id.message_center_navbar), SyncEngine.localizeString(activity, "Friend", "Friend", "Friends"), false);
                if (messageCenterNav != null) {
                    MessageCenterFragment.openFriendsTab(activity);
                }
            }
            else {
                // In action bar mode the in-page navbar is hidden and the title goes to the action
                // bar instead.
                findViewById(R.id.message_center_navbar).setVisibility(View.GONE);
                setActionBarTitle(SyncEngine.localizeString(activity, "Friend", "Friend", "Friends"));
            }
            
            // Created here, before doInBackground hands it the WebView, so it exists by the time
            // the page load or a sync callback uses it.
            friendDetailInterface = new FriendDetailInterface();
            
            showLoadingDialog();
        }

        @Override
        protected String doInBackground(Void... none) {

            setTimedId(friendServerId);

            setURLListener(FriendDetailFragment.this);

            language = SyncEngine.getLanguage(activity);
            friendDetailInterface.setWebview(webView);

            // Assumes a row exists for friendServerId; the moveToFirst result is not checked
            // before column 4 (encryptedAsJson) is read and decrypted.
            Cursor friendQuery = UserDatabase.getDatabase(activity).rawQuery("SELECT firstName, lastName, serverId, rowId, encryptedAsJson, shareSchedule FROM friends WHERE serverId = ?", new String[]{friendServerId});
            friendQuery.moveToFirst();

            // The decrypted JSON holds every profile value shown on the page; the database columns
            // firstName and lastName are not used for display.
            JSONObject friend = Crypt.decryptAsJson(activity, friendServerId, "", friendQuery.getString(4));

            Template template = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT);
            template.assign("DETAILTYPE", "friend");

            try {
                // Sidebar setup is wrapped in a try; if it throws before canViewSchedule is
                // assigned, the schedule link keeps its default of false.
                sidebar = new TemplateSidebar(activity, template, "friend", webView);
                sidebar.setSupportedButtons(SIDEBAR_BUTTONS);

                sidebar.setUrlVariable("URLSCHEME", SyncEngine.urlscheme(activity));
                sidebar.setUrlVariable("SERVERID", friendServerId);
                // The meeting request button appears only when the user's own profile is filled
                // out and the "arbitraryMeetings" feature is enabled, which it is by default;
                // otherwise it is hidden.
                if (MyProfileFragment.profileFilledOut(activity) && SyncEngine.isFeatureEnabled(activity, "arbitraryMeetings", true)) {
                    // The override uses the {URLSCHEME} placeholder defined just above, so the
                    // link resolves to the app's own scheme with an arMeetingEdit host.
                    sidebar.setUrlOverride("request_arbitrary_meeting", "{URLSCHEME}://arMeetingEdit?attendeeId=" + friendServerId);
                } else {
                    sidebar.setVisible("request_arbitrary_meeting", false);
                }

                canViewSchedule = friend.optBoolean("sharing_schedule", false);

                sidebar.parse(CAPTION_CONTEXT);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            boolean shareSchedule = false;
            // Column 5 is shareSchedule; a NULL or any value other than 1 leaves the toggle off.
            if (!friendQuery.isNull(5) && friendQuery.getInt(5) == 1) {
                shareSchedule = true;
            }

            // Picks one "custom_detail" layout for this friend, either for the current language or
            // one with no locale; rows with a NULL value are excluded.
            QueryResults customDetailQuery = FMDatabase.getDatabase(activity).rawQuery("SELECT value FROM objectAttributes WHERE objectId = ? AND (locale = ? OR locale IS NULL OR locale = '') AND value IS NOT NULL AND name = 'custom_detail' LIMIT 1", new String[] {friendServerId, language});

            // With no row, or a value that is null or not a valid JSON array, the default layout
            // of heading, info and activity feed is used.
            if (customDetailQuery.moveToFirst()) {
                JSONArray customDetailArray = null;
                try {
                    String customDetailString = customDetailQuery.getString(0);
                    if (customDetailString != null) {
                        customDetailArray = new JSONArray(customDetailString);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                if (customDetailArray != null) {
                    parseCustomDetail(template, customDetailArray, friend, shareSchedule);
                } else {
                    parseDefaultDetail(template, friend, shareSchedule);
                }
            }
            else {
                parseDefaultDetail(template, friend, shareSchedule);
            }

            // Closes the main content block only after every section has been parsed into it;
            // theme parsing comes after it.
            template.parse("main.content");
            
            template = parseTheme(template);
            return finishParsingTemplate(template);
        }

        /**
         * Renders sections in the order the array lists them. "Heading", "Info", "Activities" and
         * "Custom" pick a section, and any other name renders nothing. For example,
         * [{"name":"Custom"},{"name":"Heading"}] puts the custom HTML above the heading.
         */
        private void parseCustomDetail(Template template, JSONArray customDetailArray, JSONObject friend, boolean shareSchedule) {
            JSONObject tabObject;
            String buttonName;
            for (int i = 0; i < customDetailArray.length(); i++) {
                // A non-object entry gives null, so the name lookup throws; the exception is
                // caught and that entry is skipped.
                tabObject = customDetailArray.optJSONObject(i);
                try {
                    buttonName = tabObject.optString("name");
                    if (buttonName.equals("Heading")) {
                        parseHeading(template, friend);
                    } else if (buttonName.equals("Info")) {
                        parseInfo(template, friend, shareSchedule);
                    } else if (buttonName.equals("Activities")) {
                        parseActivityFeed(template);

                    }else if (buttonName.equals("Custom")){
                        parseCustomSection(template, tabObject);
                    }

                    // Section class and id variables are reset after every entry so values set by
                    // a custom section do not carry over into the next section's markup.
                    template.assign("SECTIONCLASS", "");
                    template.assign("SECTIONHEADERCLASS", "");
                    template.assign("TABNAME", "");
                    template.assign("SECTIONID", "");

                    template.assign("BTNCLASS", "");
                    template.assign("LISTCLASS", "");
                    template.assign("ITEMCLASS", "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        private void parseDefaultDetail(Template template, JSONObject friend, boolean shareSchedule) {
            parseHeading(template, friend);
            parseInfo(template, friend, shareSchedule);
            parseActivityFeed(template);
        }

        /**
         * Prefers a cached local copy of the profile image; on a cache miss it shows the remote
         * URL and starts caching it for later loads.
         */
        private void parseHeading(Template template, JSONObject friend){
            if (!friend.isNull("profile_image_url")) {
                String linkUrl = friend.optString("profile_image_url");
                if (linkUrl.length() > 0) {
                    Uri localUri = ImageCaching.localURLForURL(activity, linkUrl, false);
                    if (localUri != null) {
                        url = localUri.toString();
                    } else {
                        url = linkUrl;
                        ImageCaching.cacheURL(activity, linkUrl, null);
                    }

                    template.assign("LOGOURL", TextUtils.htmlEncode(url));
                    template.parse("main.header.logo");
                }
            }

            // optString gives "" for a missing key, so a friend with only a first name "Ann" gets
            // the name "Ann " with a trailing space.
            name = friend.optString("first_name") + " " + friend.optString("last_name");
            template.assign("NAME", TextUtils.htmlEncode(name));
            template.parse("main.header.heading");
            template.parse("main.header");
        }

        private void parseInfo(Template template, JSONObject friend, boolean shareSchedule) {
            List<String> sectionTabs = new ArrayList<>();
            // Title and company are skipped when empty or when they hold the literal text "null".
            if (friend.optString("title").length() > 0 && !"null".equals(friend.optString("title"))) {
                String caption = getProfileCaption("title");
                template.assign("NAME", SyncEngine.localizeString(activity, caption, caption, CAPTION_CONTEXT));
                template.assign("VALUE", TextUtils.htmlEncode(friend.optString("title")));
                template.parse("main.content.section.item.table.table_row");
                sectionTabs.add(SyncEngine.localizeString(activity, caption, caption, "Friends"));
            }
            if (friend.optString("company").length() > 0 && !"null".equals(friend.optString("company"))) {
                String caption = getProfileCaption("company");
                template.assign("NAME", SyncEngine.localizeString(activity, caption, caption, CAPTION_CONTEXT));
                template.assign("VALUE", TextUtils.htmlEncode(friend.optString("company")));
                template.parse("main.content.section.item.table.table_row");
                sectionTabs.add(SyncEngine.localizeString(activity, caption, caption, "Friends"));
            }

            JSONObject customProfile = friend.optJSONObject("custom_profile");
            if (customProfile != null) {
                // Each custom profile entry becomes one table row. A failing entry is caught
                // inside the loop, so the other entries still render.
                for (Iterator<String> i = customProfile.keys(); i.hasNext();) {
                    try {
                        String key = i.next();
                        String val = "";
                        
                        Object rawValue = customProfile.get(key);
        
                        if (rawValue instanceof String) {
                            val = (String) rawValue;
                        } else {
        
                            // Any non-string value is read as a JSON array and joined with ", ",
                            // so ["red","blue"] becomes "red, blue"; a value that is neither a
                            // string nor an array throws and its row is skipped.
                            JSONArray array = customProfile.getJSONArray(key);
                            for (int y = 0; y < array.length(); y++) {
                                val += y > 0 ? (", " + array.getString(y)) : array.getString(y);
                            }
                        }
        
                        // A stored literal "null" string means no value, so that row is left out.
                        if ("null".equals(val)) {
                            continue;
                        }

                        boolean isHtml = false;
                        try {
                            JSONObject profileField = MyProfileFragment.getProfileField(activity, key);
                            if (profileField != null) {
                                key = profileField.getString("caption");
                                // For multiselect fields, brackets and double quotes are stripped,
                                // so a stored ["a","b"] string becomes a,b.
                                if ("multiselect".equals(profileField.getString("type"))) {
                                    val = val.replaceAll("\\[", "")
                                        .replaceAll("\\]", "")
                                        .replaceAll("\"", "");
                                }
                                if ("multiline".equals(profileField.getString("type"))) {
                                    // Multiline values are turned into HTML here and marked so
                                    // they are not HTML-encoded a second time below.
                                    val = Html.convertPlainTextToHtml(activity, val, 2);
                                    isHtml = true;
                                }
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (!isHtml) {
                            val = TextUtils.htmlEncode(val);
                        }

                        template.assign("NAME", TextUtils.htmlEncode(SyncEngine.localizeString(activity, key, key, CAPTION_CONTEXT)));
                        template.assign("VALUE", val);
                        template.parse("main.content.section.item.table.table_row");
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            if (!friend.isNull("phone") && friend.optString("phone").length() > 0) {
                phone = friend.optString("phone");
                String caption = getProfileCaption("phone");
                template.assign("NAME", SyncEngine.localizeString(activity, caption, caption, CAPTION_CONTEXT));
                template.assign("VALUE", TextUtils.htmlEncode(phone));
                template.assign("BTNURL", TextUtils.htmlEncode("tel://" + phone));
                template.parse("main.content.section.item.table.link_table_row");
                sectionTabs.add(SyncEngine.localizeString(activity, caption, caption, "Friends"));
            }
            if (!friend.isNull("email") && friend.optString("email").length() > 0) {
                // Kept in the field for the mailto handler and the contact export; the row's link
                // starts with mailto:, which overrideUrl matches.
                email = friend.optString("email");
                String caption = getProfileCaption("email");
                template.assign("NAME", SyncEngine.localizeString(activity, caption, caption, CAPTION_CONTEXT));
                template.assign("VALUE", TextUtils.htmlEncode(email));
                template.assign("BTNURL", TextUtils.htmlEncode("mailto://" + email));
                template.parse("main.content.section.item.table.link_table_row");
                sectionTabs.add(SyncEngine.localizeString(activity, caption, caption, "Friends"));
            }
            if (!friend.isNull("twitter_profile") && friend.optString("twitter_profile").length() > 0) {
                String caption = getProfileCaption("twitter_profile");
                template.assign("NAME", SyncEngine.localizeString(activity, caption, caption, CAPTION_CONTEXT));
                template.assign("VALUE", TextUtils.htmlEncode(friend.optString("twitter_profile")));
                // Only the handle is stored, so the link is built by appending it to the public
                // profile base URL.
                template.assign("BTNURL", TextUtils.htmlEncode("https://twitter.com/" + friend.optString("twitter_profile")));
                template.parse("main.content.section.item.table.link_table_row");
                sectionTabs.add(SyncEngine.localizeString(activity, caption, caption, "Friends"));
            }
            if (!friend.isNull("facebook_profile") && friend.optString("facebook_profile").length() > 0) {
                String caption = getProfileCaption("facebook_profile");
                template.assign("NAME", SyncEngine.localizeString(activity, caption, caption, CAPTION_CONTEXT));
                template.assign("VALUE", TextUtils.htmlEncode(friend.optString("facebook_profile")));
                template.assign("BTNURL", TextUtils.htmlEncode("http://" + friend.optString("facebook_profile")));
                template.parse("main.content.section.item.table.link_table_row");
                sectionTabs.add(SyncEngine.localizeString(activity, caption, caption, "Friends"));
            }
            if (!friend.isNull("linkedin_profile") && friend.optString("linkedin_profile").length() > 0) {
                String caption = getProfileCaption("linkedin_profile");
                template.assign("NAME", SyncEngine.localizeString(activity, caption, caption, CAPTION_CONTEXT));
                template.assign("VALUE", TextUtils.htmlEncode(friend.optString("linkedin_profile")));
                template.assign("BTNURL", TextUtils.htmlEncode("http://" + friend.optString("linkedin_profile")));
                template.parse("main.content.section.item.table.link_table_row");
                sectionTabs.add(SyncEngine.localizeString(activity, caption, caption, "Friends"));
            }
            if (!friend.isNull("status") && friend.optString("status").length() > 0) {
                String caption = friend.optString("status");
                // The date must match "yyyy/MM/dd HH:mm:ss Z". It is shown as a relative span such
                // as "(2 days ago)" after the status; if parsing fails, the status is shown
                // without the suffix.
                if (friend.optString("status_date").length() > 0) {
                    try {
                        SimpleDateFormat dateParser = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
                        caption += " (" + DateUtils.getRelativeTimeSpanString(dateParser.parse(friend.optString("status_date")).getTime()) + ")";
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                template.assign("NAME", SyncEngine.localizeString(activity, "Status", "Status", CAPTION_CONTEXT));
                template.assign("VALUE", TextUtils.htmlEncode(caption));
                template.parse("main.content.section.item.table.table_row");
                sectionTabs.add(SyncEngine.localizeString(activity, "Status", "Status", "Friends"));
            }
            // Closes the table and item blocks before the share schedule toggle starts a new item
            // within the same section.
            template.parse("main.content.section.item.table");
            template.parse("main.content.section.item");

            template.assign("LABEL", SyncEngine.localizeString(activity, "Share Schedule", "Share Schedule", CAPTION_CONTEXT));
            // These link values go into the toggle markup; taps on them return through
            // overrideUrl's share schedule branches.
            template.assign("SETON", "shareScheduleOn://");
            template.assign("SETOFF", "shareScheduleOff://");

            if (shareSchedule) {
                // ON is assigned only for the on state; the template's off state depends on ON
                // being left unset.
                template.assign("ON", "on");
                template.assign("VALUE", "true");
            }
            else {
                template.assign("VALUE", "false");
            }

            template.parse("main.content.section.item.toggle.option");
            template.parse("main.content.section.item.toggle");

            template.parse("main.content.section.item");
            template.parse("main.content.section");
        }

        /**
         * Adds the feed section only when the friend has at least one activity. It uses name and
         * url from parseHeading, so in a custom layout that lists "Activities" before "Heading"
         * the rows get an empty name and image.
         */
        private void parseActivityFeed(Template template) {
            List<PersonalActivity> activities = PersonalActivity.getAllActivitiesFromId(activity, friendServerId);
            if (activities.size() > 0) {
                template.assign("TEXT", SyncEngine.localizeString(activity, "Activity Feed", "Activity Feed", CAPTION_CONTEXT));
                template.parse("main.content.section.item.heading");

                template.parse("main.content.section.item");

                template.assign("FEEDID", "personal_activity");
                for (PersonalActivity pa : activities) {
                    template.assign("ITEMID", pa.serverId);
                    template.assign("NAME", name != null ? TextUtils.htmlEncode(name) : "");
                    template.assign("USERTARGET", "");
                    template.assign("USERIMAGEURI", url != null ? TextUtils.htmlEncode(url) : "");

                    template.assign("TIMESTAMP", Temporal.formatDateRelativeToNow(activity, pa.date));

                    String objectName = pa.getObjectName(activity, language);
                    // skip activities whose linked object has no resolvable name
                    if (pa.objectType == null || pa.objectType.length() <= 0 || (objectName != null && objectName.trim().length() >= 1)) {
                        // The localized template for "Activity " plus the action holds
                        // {{OBJECTNAME}}, {{MESSAGE}} and {{OBJECTURL}} placeholders. Name and
                        // message are HTML-encoded before substitution; the URL is inserted as
                        // built.
                        String activityMessage = SyncEngine.localizeString(activity, "Activity " + pa.action);
                        activityMessage = activityMessage.replace("{{OBJECTNAME}}", objectName != null ? TextUtils.htmlEncode(objectName) : "");
                        activityMessage = activityMessage.replace("{{MESSAGE}}", pa.message != null ? TextUtils.htmlEncode(pa.message) : "");
                        String activityTarget = "";

                        if (pa.objectId != null) {
                            activityTarget = pa.createActivityUrl(activity);
                        }

                        activityMessage = activityMessage.replace("{{OBJECTURL}}", activityTarget);
                        // The finished HTML is escaped for JavaScript because the template puts
                        // CONTENT inside a script string.
                        template.assign("CONTENT", TemplateInterface.javascriptEscape(activityMessage));

                        if (pa.imageUrl != null) {
                            String linkUrl = pa.imageUrl;
                            Uri localUri = ImageCaching.localURLForURL(activity, linkUrl, false);
                            if (localUri == null) {
                                ImageCaching.cacheURL(activity, linkUrl, null);
                            } else {
                                linkUrl = localUri.toString();
                            }
                            template.assign("IMAGEURI", linkUrl);
                            // An empty target becomes "#" so the image still renders as a link
                            // that goes nowhere.
                            if (activityTarget != null && activityTarget.isEmpty()) {
                                template.assign("IMAGETARGET", "#");
                            } else {
                                template.assign("IMAGETARGET", activityTarget);
                            }
                        } else {
                            template.assign("IMAGEURI", "");
                            template.assign("IMAGETARGET", "");
                        }
                        template.parse("main.content.section.item.activity_feed.preloaded.item");
                    }
                }

                template.parse("main.content.section.item.activity_feed.preloaded");

                template.parse("main.content.section.item.activity_feed");

                template.parse("main.content.section.item");
                template.parse("main.content.section");
            }
        }

        private void parseCustomSection(Template template, JSONObject tabObject){
            if (tabObject == null){
                return;
            }
            // The custom HTML is localized first, and resource and variable placeholders are
            // replaced after that, on the localized text.
            String customSection = SyncEngine.localizeTemplate(activity, tabObject.optString("contents"), CAPTION_CONTEXT);
            customSection = FMTemplateTheme.replaceResourceAndVariables(activity, customSection, null);

            template.assign("HTML", customSection);
            template.assign("SECTIONCLASS", tabObject.optString("sectionClass"));
            template.assign("SECTIONHEADERCLASS", tabObject.optString("sectionHeaderClass"));
            template.assign("TABNAME", tabObject.optString("tabName"));
            template.assign("SECTIONID", tabObject.optString("sectionId"));
            template.parse("main.content.section.item.raw");
            template.parse("main.content.section.item");
            template.parse("main.content.section");
        }

        @Override
        public void onPostExecute(String html) {
            // Loaded with no base URL, as UTF-8 HTML; the link handling set in doInBackground
            // routes taps from this page to overrideUrl.
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
            
            // Marks the sidebar's template as loaded once the page HTML has been handed to the
            // WebView.
            sidebar.setTemplateLoaded(activity);
        }

    }
    
    /**
     * Re-reads the friend's activities on a background thread, then on the UI thread appends each
     * one to the loaded page through friendDetailInterface, with replaceLatest false. The friend's
     * image url goes in the user image slot and the activity image in the apiResource slot.
     */
    private void refreshActivityFeed() {

        new AsyncTask<Void, Void, List<PersonalActivity>>(){
            @Override
            public List<PersonalActivity> doInBackground(Void... nothing){

                return PersonalActivity.getAllActivitiesFromId(activity, friendServerId);
            }

            @Override
            public void onPostExecute(List<PersonalActivity> personalActivities){

                // With no activities, the page is left unchanged.
                if(personalActivities == null || personalActivities.size() < 1){
                    return;
                }

                for(PersonalActivity pa : personalActivities){
                    String apiTarget = "";
                    if(pa.objectId != null){
                        apiTarget = pa.createActivityUrl(activity);
                    }

                    String imageUrl = null;
                    // The image is used only when it is longer than one character and is not the
                    // literal "null"; otherwise imageUrl stays null and becomes an empty string in
                    // the JavaScript call.
                    if (pa.imageUrl != null && pa.imageUrl.length() > 1 && ! "null".equals(pa.imageUrl)) {
                        String linkUrl = pa.imageUrl;
                        Uri localUri = ImageCaching.localURLForURL(activity, linkUrl, false);
                        if (localUri == null) {
                            ImageCaching.cacheURL(activity, linkUrl, null);
                        } else {
                            linkUrl = localUri.toString();

                        }

                        imageUrl = linkUrl;
                    }


                    String objectName = pa.getObjectName(activity, language);
                    // Same filter as the preloaded feed: an activity linked to an object type is
                    // shown only when that object's name is non-blank.
                    if (pa.objectType == null || pa.objectType.length() <= 0 || (objectName != null && objectName.trim().length() >= 1)) {
                        String llBullet = SyncEngine.localizeString(activity, "Activity " + pa.action);
                        llBullet = llBullet.replace("{{OBJECTNAME}}", objectName != null ? TextUtils.htmlEncode(objectName) : "");
                        llBullet = llBullet.replace("{{MESSAGE}}", pa.message != null ? TextUtils.htmlEncode(pa.message) : "");
                        llBullet = llBullet.replace("{{OBJECTURL}}", apiTarget);

                        // The message was already JavaScript-escaped, and setActivityItem escapes
                        // each argument again before building the call.
                        friendDetailInterface.setActivityItem(
                                "personal_activity",
                                pa.name,
                                null,
                                url,
                                Temporal.formatDateRelativeToNow(activity, pa.date),
                                TemplateInterface.javascriptEscape(llBullet),
                                imageUrl,
                                apiTarget,
                                false
                        );
                    }
                }

            }
        }.execute();



    }
    
}
