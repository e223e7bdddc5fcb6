/*
 * Shows one schedule event in a web view. A background task loads the event named by the "id"
 * argument, fills a theme template and a sidebar of action buttons from the show and user
 * databases, and loads the resulting HTML; bookmark and handout-download states are then pushed
 * into the page through JavaScript calls. Links tapped in the page come back through overrideUrl,
 * which routes custom-scheme URLs to bookmarking, ratings and surveys, notes, maps, check-in,
 * handouts and other detail screens. Fields such as event, eventTitle, location, boothId, surveyId
 * and the presentation URLs are set by the task and read later by those link handlers. Local
 * broadcasts and a one-minute timer for upcoming presentations call init again to rebuild the
 * page.
 */
package com.talnora.android.followme;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.talnora.android.followme.Conveniences.AttributeConveniences;
import com.talnora.android.followme.Conveniences.NotesConveniences;
import com.talnora.android.followme.Conveniences.Scheduling;
import com.talnora.android.followme.DataClasses.Booth;
import com.talnora.android.followme.DataClasses.BoothAssignment;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Event;
import com.talnora.android.followme.DataClasses.Exhibitor;
import com.talnora.android.followme.DataClasses.Handout;
import com.talnora.android.followme.DataClasses.ObjectAttribute;
import com.talnora.android.followme.DataClasses.Presentation;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.Template.DetailInterface;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateForm;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.talnora.android.followme.Utils.Html;
import com.talnora.android.followme.Utils.Links;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.Utils.Translation;
import com.talnora.android.followme.Utils.Ui;
import com.talnora.android.followme.aas_meetings.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is also its own translation source, download listener and URL listener:
 * getTranslation keys lookups by the loaded event, downloadsChanged refreshes handout buttons, and
 * overrideUrl receives each link the page opens.
 */
public class EventDetailFragment extends FMTemplateFragment implements TranslationInterface,
        DownloadsManager.DownloadListener, FMTemplateFragment.URLListener{
    public static final String TAG = "EventDetailFragment";
    private static final String BOOKMARK_ABSTRACT = "bookmarkabstract";
    /**
     * Suffix appended to the targets of buttons configured on the event; overrideUrl strips it to
     * recover the real URL and to log the tap as a configured-button click.
     */
    private static final String ARBITRARY_BUTTON_APPEND = "/arbitrarybutton";
    /**
     * Sent as selectedExhibitorId when a map link is opened from this screen; being static, one
     * value is shared by all instances.
     */
    static String exhibitorServerId = "";
    private TemplateSidebar sidebar;
    private TemplateForm templateForm;
    private DetailInterface detailInterface;
    private String language;
    /**
     * Both captions are replaced by localized text during each load; updateBookmarkUI shows
     * bookmarkedString when the event is on the schedule and notBookmarkedString when it is not.
     */
    private String bookmarkedString = "Add to schedule";
    private String notBookmarkedString = "Remove from schedule";
    /**
     * Time-of-day formatter set to the show's time zone during the load; subsession rows use it
     * for their start-time labels.
     */
    private SimpleDateFormat timeFormatter;
    /**
     * Server id of the booth found for this event during the load; the map link sends it as the
     * destination booth.
     */
    private String boothId;
    /**
     * Place (map) id of the event's booth, used by the map link to choose which map to open.
     */
    private String placeId;
    /**
     * Translated event title, assigned while the heading is built; the calendar entry, notes link
     * name and check-in page title all reuse it.
     */
    private String eventTitle;
    /**
     * The raw "id" argument; the eventUpdated and reloadEvent broadcasts and some bookmark checks
     * compare against it rather than event.serverId.
     */
    public String eventId;
    /**
     * Ids that have linked notes, re-read from the user database on every load.
     */
    ArrayList<String> noteLinkedIds;
    /**
     * Copied from the event's allowAddToSchedule flag; when false the sidebar hides the schedule
     * button and overrideUrl ignores toggleBookmark and addToSchedule links.
     */
    boolean allowBookmark;
    /**
     * Read from the bookmarkToast preferences on each load, defaulting to true when never stored.
     */
    boolean showBookmarkToast;
    /**
     * When true, the next onResume clears the flag and rebuilds the page once.
     */
    private boolean reload = false;
    Event event;
    private int calendarId;
    /**
     * Ids of the sidebar buttons this screen supports; the load hides individual ones by id when a
     * feature, permission or piece of data is missing.
     */
    public static final String[] SIDEBAR_BUTTONS = {"add_schedule_session", "edit_notes", "rate_session",
        "see_booth", "session_add_calendar", "session_checkin", "share", "session_ars", "cn_presentation", "session_get_directions", "toggle_help"};
    /**
     * Name of the preferences file holding the showbookmarktoast flag.
     */
    public static final String PREFS_NAME = "bookmarkToast";
    /**
     * True only while both calendar read and write permissions are held; set before each load and
     * after a grant, it decides whether the add-to-calendar button shows and whether the
     * permission prompt may appear.
     */
    boolean allowAddToCalendar = false;
    private MessageCenterNav messageCenterNav;
    /**
     * Set when the event has audience response or questions enabled; it keeps the sidebar ARS
     * button and adds an ARS button to the info section.
     */
    private boolean enableARS = false;
    /**
     * Controlled by the sessionsShowBigRateButton feature; together with canRateSession it adds a
     * large rating button to the info section.
     */
    private boolean enableBigRatingButton = true;
    /**
     * Set per link by overrideUrl when the URL ends with the configured-button suffix.
     */
    boolean isArbitraryButtonUrl;
    /**
     * Localization context passed with every caption lookup on this screen.
     */
    public static final String CAPTION_CONTEXT = "Events";
    /**
     * Presentation of this event followed by those of its child events, rebuilt on each load; the
     * live-link overlap check only runs when it holds more than one.
     */
    List<Presentation> presentations;
    /**
     * Events of presentations that have not started yet. It survives reloads and is a synchronized
     * list because the load adds to it off the main thread while the refresh task and the
     * broadcast receiver remove from it on the main thread.
     */
    List<Event> upcommingPresentations;

    /**
     * Registers the fragment's tag and marks it as not belonging to the left pane of the panes
     * layout.
     */
    public EventDetailFragment() {
        fragmentTag = TAG;
        leftPaneFragment = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the message_center_detail layout through the superclass's four-argument
        // onCreateView.
        return super.onCreateView(inflater, container, savedInstanceState, R.layout.message_center_detail);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Restarts the one-minute presentation check stopped in onPause; it returns at once
            // when nothing is upcoming.
            startLiveRefresh();

            // A pending reload request is consumed here so the page is rebuilt only once per
            // request.
            if (reload) {
                reload = false;
                init();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopLiveRefresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // All six actions were registered with this same receiver object, so one unregister
        // removes every one of them.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
        // For a subsession, asks the panes activity to reload the parent when this event has
        // already ended on the same day of year; for example a subsession starting 10:00 for 30
        // minutes and left at 10:45 qualifies, while one still running does not.
        if (event != null && event.parentId != null) {
            Calendar rn = Calendar.getInstance();
            Calendar cu = Calendar.getInstance();
            // Duration is in minutes, so 30 becomes 30 × 60 × 1000 = 1,800,000 ms added to the
            // start time.
            long durInMillis = event.duration * 60 * 1000;
            cu.setTimeInMillis(event.date.getTime() + durInMillis);
            if (rn.getTimeInMillis() >= cu.getTimeInMillis()) {
                if (rn.get(Calendar.DAY_OF_YEAR) == cu.get(Calendar.DAY_OF_YEAR)) {
                    FMPanesActivity.reloadEvent(activity, event.parentId);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTimedAction("Event Detail");
        setUseActiveFragmentMenuOnly(true);
        setURLListener(this);

        // getArguments must be non-null at this point; the flag decides whether the load shows the
        // message center nav bar or hides it.
        inSidebar = this.getArguments().getBoolean("inSidebar", false);

        // Each action below is delivered to mMessageReceiver, which patches or rebuilds the page
        // for this event; onDestroy removes them all.
        LocalBroadcastManager.getInstance(activity)
                .registerReceiver(mMessageReceiver,
                        new IntentFilter(HANDOUT_NOTES_UPDATED));
        LocalBroadcastManager.getInstance(activity)
                .registerReceiver(mMessageReceiver,
                        new IntentFilter("eventUpdated"));
        LocalBroadcastManager.getInstance(activity)
                .registerReceiver(mMessageReceiver,
                        new IntentFilter("abstractUpdated"));
        LocalBroadcastManager.getInstance(activity)
                .registerReceiver(mMessageReceiver,
                        new IntentFilter("cn_presentation_closed"));
        LocalBroadcastManager.getInstance(activity)
                .registerReceiver(mMessageReceiver,
                        new IntentFilter("surveyCompleted"));
        LocalBroadcastManager.getInstance(activity)
                .registerReceiver(mMessageReceiver,
                        new IntentFilter("reloadEvent"));

        // Starts the first load only after the activity exists, since the task and its callbacks
        // use activity and the web view.
        init();
    }

    @Override
    public void onLoadFinished(WebView view, String url) {
        // Waits one second after the page reports loaded before pushing bookmark and handout
        // states through JavaScript, then reveals the web view hidden in onPreExecute, closes the
        // loading dialog and fires the session help trigger.
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment may have been torn down during the delay, which leaves webView
                // null.
                if(webView == null) return;
                updateBookmarkUI();
                handleHandouts();
                webView.setVisibility(View.VISIBLE);
                dismissProgressDialog();
                helpManager.trigger("ch_tmpl_session");
            }
        }, 1000);

        // Restores the default so the next load shows the dialog again; the abstractUpdated
        // receiver turns it off for a quiet reload.
        if (!showProgressDialog) {
            showProgressDialog = true;
        }
    }

    /**
     * Each call starts a fresh InitializeEventDetailTask that rebuilds the whole page; it is
     * called from onActivityCreated, onResume after a reload request, several broadcasts, the
     * calendar permission grant and the live refresh.
     */
    private void init() {
        try {
            new InitializeEventDetailTask().execute();
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
    }

    /**
     * Renders a Custom entry of the custom_detail array: localizes its contents for Events,
     * replaces resource and variable placeholders, and emits it as a raw item in its own section
     * with the entry's class, header class, tab name and id. A null entry adds nothing.
     */
    private void parseCustomSection(Template template, JSONObject section) {
        if(section == null) return;

        String contents = SyncEngine.localizeTemplate(activity, section.optString("contents"), "Events");
        template.assign("HTML", FMTemplateTheme.replaceResourceAndVariables(activity, contents, null));
        template.assign("SECTIONCLASS", section.optString("sectionClass"));
        template.assign("SECTIONHEADERCLASS", section.optString("sectionHeaderClass"));
        template.assign("TABNAME", section.optString("tabName"));
        template.assign("SECTIONID", section.optString("sectionId"));
        // Blocks are parsed from the innermost outward, raw into item into section, the same order
        // used by every section builder in this file.
        template.parse("main.content.section.item.raw");
        template.parse("main.content.section.item");
        template.parse("main.content.section");
    }

    /**
     * Bookmarks the event first when it is not on the schedule and login is not required, then
     * opens the system calendar insert screen pre-filled with times, time zone, title and
     * location.
     */
    private void copyEventToCalendar() {
        if (!UserDatabase.isEventBookmarked(activity, event.serverId)) {
            if(!BookmarkManager.requireLoginToBookmark(activity, "RequireLoginToBookmarkEvents")) {
                toggleBookmark();
            }
        }

        final EventInfo eventInfo = new EventInfo();

        // Looks up the user schedule row for this event by serverId, ignoring rows marked deleted.
        Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT rowid"
                        + " FROM userScheduleItems WHERE scheduleServerId = ? AND isDeleted <> 1",
                new String[] { event.serverId });
        if(c.moveToFirst())
            eventInfo.rowid = c.getLong(0);
        // The cursor is closed right after the read, whether or not a row matched.
        c.close();

        // The show's time zone, not the device's, is sent so the calendar places the event at the
        // show's local time.
        TimeZone timeZone = FMDatabase.getTimeZone(activity);

        Intent calIntent = new Intent(Intent.ACTION_INSERT);
        calIntent.setType("vnd.android.cursor.item/event");

        // Begin and end are epoch milliseconds; a 90-minute session starting at 1,700,000,000,000
        // ends at 1,700,005,400,000.
        calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.date.getTime());
        // duration is stored in minutes
        calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.date.getTime() + event.duration * 60 * 1000L);
        calIntent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());
        calIntent.putExtra(CalendarContract.Events.ALL_DAY, false);

        calIntent.putExtra(CalendarContract.Events.TITLE, eventTitle);
        // location is filled during the load; without it the calendar entry simply has no
        // location.
        if (this.location != null) {
            calIntent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
        }

        // Hands off to whichever calendar app handles ACTION_INSERT for the event item type.
        startActivity(calIntent);
    }

    @Override
    public String getTranslation(String column, String value) {
        // Translations are keyed by column, source text, the current language and this event's
        // serverId, so this needs a loaded event.
        return Translation.getTranslation(activity, column, value, language, event.serverId);
    }

    @Override
    public void downloadsChanged() {
        // Any change in downloads re-sends the button state of each handout to the page.
        handleHandouts();
    }

    @Override
    public boolean overrideUrl(WebView view, String url) {
        // Checks the link against each known action in turn and returns true when handled here;
        // links matching no action fall through to the superclass's shouldOverrideUrlLoading. The
        // handlers read fields set by the load, such as event, eventTitle and surveyId.
        String targetUrl = url;
        isArbitraryButtonUrl = false;
        if (url.endsWith(ARBITRARY_BUTTON_APPEND)) {
            targetUrl = url.substring(0, url.length() - ARBITRARY_BUTTON_APPEND.length());
            isArbitraryButtonUrl = true;
        }

        Uri uri;
        try {
            uri = Uri.parse(targetUrl);
        } catch (Exception e) {
            e.printStackTrace();
            uri = null;
        }
        // Query parameters are collected once here and read by the handout and notes handlers.
        HashMap<String, String> uriParameters = Links.getUriParameters(activity, uri);

        // Configured-button clicks that have a host are logged with the URL-decoded target.
        if (isArbitraryButtonUrl && uri != null && uri.getHost() != null) {
            try {
                targetUrl = URLDecoder.decode(targetUrl, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            UserDatabase.logAction(activity, "Arbitrary Button Clicked", event.serverId, targetUrl);
        }

        // A URL with no host goes straight to the default handling.
        if (uri.getHost() == null) {
            return super.shouldOverrideUrlLoading(view, targetUrl);
        }

        // Both link names toggle the schedule bookmark; the link is consumed even when bookmarking
        // is not allowed.
        if (uri.getHost().equals("toggleBookmark") || uri.getHost().equals("addToSchedule")) {
            if (allowBookmark) {
                toggleBookmark();
            }
            return true;
        }

        // Handout links carry the handout id as the id parameter, which handleHandoutAction looks
        // up.
        if (uri.getHost().equals("handout")) {
            handleHandoutAction(activity, uriParameters, this);
            return true;
        }

        // Ratings open only after the event's start time; before that a localized not-yet dialog
        // is shown and the link is consumed.
        if (uri.getHost().equals("rateSession")) {
            // Logs whether the tap came from the big in-page button, which adds bigButton=true, or
            // from the sidebar.
            String source = uri.getBooleanQueryParameter("bigButton", false) ? "bigButton" : "sidebar";
            UserDatabase.logAction(activity, "Session Rating Button Clicked", event.serverId, source);
            QueryResults eventCursor = FMDatabase.getDatabase(activity).rawQuery(
                    "SELECT date, serverId FROM events WHERE serverId = ? AND deleted <> 1",
                    new String[] { event.serverId });
            eventCursor.moveToFirst();
            // The stored date is in epoch seconds, so it is multiplied by 1000; a session at
            // 1,700,000,000 s becomes 1,700,000,000,000 ms.
            if (new Date().getTime() > eventCursor.getLong(0) * 1000) {
                // An event carrying the survey-key attribute opens an external survey web page
                // filled with its title, date and speaker names; any other event opens an in-app
                // survey or rating screen.
                if (FMDatabase.getDatabase(activity).rawQuery(
                        "SELECT serverId FROM objectAttributes WHERE name = ? AND objectId = ? AND objectType = 'event'",
                        new String[] { LIMESURVEY_KEY, eventCursor.getString(1) }).moveToNext()) {
                    QueryResults titleCursor = FMDatabase.getDatabase(activity).rawQuery(
                            "SELECT title FROM events WHERE serverId = ?",
                            new String[] { Integer.toString(eventCursor.getInt(1)) });
                    titleCursor.moveToNext();
                    // Each value is appended as a query parameter under a fixed field code; the
                    // title is URL-encoded first.
                    String surveyUrl = LIMESURVEY_BASEURL + "&24333X7X28="
                            + Uri.encode(getTranslation("title", titleCursor.getString(0)));
                    Date eventDate = new Date(eventCursor.getLong(0) * 1000);
                    surveyUrl = surveyUrl + "&24333X7X29=" + new SimpleDateFormat("yyyy-MM-dd").format(eventDate);
                    QueryResults speakerCursor = FMDatabase.getDatabase(activity).rawQuery(
                            "SELECT speakers.name FROM speakers INNER JOIN eventSpeakers ON speakerId = speakers.serverId WHERE eventId = ? LIMIT 0,7",
                            new String[] { event.serverId });
                    // index walks qids in step with the speaker rows; the query's LIMIT 0,7
                    // matches the seven entries in qids.
                    int index = 0;
                    while (speakerCursor.moveToNext()) {
                        surveyUrl = surveyUrl + "&24333X14X" + Integer.toString(qids[index]) + "=" + speakerCursor.getString(0);
                        index++;
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(surveyUrl));
                    startActivity(intent);
                } else {
                    // Choice order: the event's own survey id (read into surveyId during the
                    // load), then the show-wide session_survey_id, each only when live, and
                    // finally the built-in EventRatingFragment.
                    String sessionSurveyId = SyncEngine.getShowRecord(activity).optString("session_survey_id", null);
                    String sessionParam = uri.getQueryParameter("session");
                    Bundle data = new Bundle();
                    Fragment surveyFrag;
                    if (surveyId != null && SurveyFragment.isLiveSurvey(activity, surveyId)) {
                        surveyFrag = new SurveyFragment();
                        ArrayList<String> surveyIds = new ArrayList<String>();
                        surveyIds.add(surveyId);
                        data.putSerializable("surveys", surveyIds);
                        data.putString("otherId", sessionParam);
                    } else if (sessionSurveyId != null && sessionSurveyId.length() > 0
                            && SurveyFragment.isLiveSurvey(activity, sessionSurveyId)) {
                        surveyFrag = new SurveyFragment();
                        ArrayList<String> surveyIds = new ArrayList<String>();
                        surveyIds.add(sessionSurveyId);
                        data.putSerializable("surveys", surveyIds);
                        data.putString("otherId", sessionParam);
                    } else {
                        surveyFrag = new EventRatingFragment();
                        data.putString("id", sessionParam);
                        data.putBoolean("eventRating", true);
                    }
                    surveyFrag.setArguments(data);
                    // Only an activity that launches fragments can show the new screen; otherwise
                    // the tap is consumed with no effect.
                    if (activity != null && activity instanceof FragmentLauncher) {
                        ((PanesActivity) activity).addFragment(getCurrentFragment(), surveyFrag);
                    }
                }
                return true;
            }

            // Shown for taps before the start time, with the localized noRateMessage and a single
            // cancel button.
            new AlertDialog.Builder(activity)
                    .setMessage(SyncEngine.localizeString(activity, "noRateMessage",
                            getString(R.string.rate_session_not_yet), "Events"))
                    .setNeutralButton(SyncEngine.localizeString(activity, getString(android.R.string.cancel),
                            getString(android.R.string.cancel), "Events"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    }).show();
            return true;
        }

        // Opens the locate screen, or exhibitor search when showLocateScreen is off, in routing
        // mode with the booth id from destinationRoom as the target.
        if (uri.getHost().equals("exhibitorSearch")) {
            Fragment searchFrag;
            if (SyncEngine.isFeatureEnabled(activity, "showLocateScreen", true)) {
                searchFrag = new LocateFragment();
            } else {
                searchFrag = new ExhibitorSearchFragment();
            }
            Bundle data = new Bundle();
            data.putBoolean("routing", true);
            data.putBoolean("routingFromSessionDetail", true);
            data.putString("destinationRoom", uri.getQueryParameter("destinationRoom"));
            searchFrag.setArguments(data);
            if (activity != null && activity instanceof FragmentLauncher) {
                ((PanesActivity) activity).addFragment(this, searchFrag);
            }
            return true;
        }

        if (targetUrl.startsWith("schedule://")) {
            String id = targetUrl.substring(11);
            Fragment eventFrag = new EventDetailFragment();
            Bundle data = new Bundle();
            data.putString("id", id);
            eventFrag.setArguments(data);
            if (activity != null && activity instanceof FragmentLauncher) {
                ((PanesActivity) activity).addFragment(getCurrentFragment(), eventFrag);
            }
            return true;
        }

        // Uses the external notes service when NotesConveniences selects it for this session,
        // otherwise opens NotesFragment linked to the session id and translated title.
        if (uri.getHost().equals("notes")) {
            String sessionId = uriParameters.get("session");
            if (NotesConveniences.useEvernote(activity, sessionId)) {
                NotesConveniences.openEvernote(activity, this, "event", sessionId, getTranslation("name", eventTitle),
                        null, null, null);
            } else {
                Fragment notesFrag = new NotesFragment();
                Bundle data = new Bundle();
                data.putString("linkedId", sessionId);
                data.putString("linkedName", getTranslation("name", eventTitle));
                data.putString("type", "event");
                notesFrag.setArguments(data);
                if (activity != null && activity instanceof FragmentLauncher) {
                    ((PanesActivity) activity).addFragment(getCurrentFragment(), notesFrag);
                }
            }
            return true;
        }

        // Map links carry map and booth in the URL, but this handler opens the map from the
        // placeId and boothId saved during the load.
        if (targetUrl.startsWith(SyncEngine.urlscheme(activity) + "://map")) {
            Bundle data = new Bundle();
            data.putString("selectedExhibitorId", exhibitorServerId);
            data.putString("destinationBoothServerId", boothId);
            data.putBoolean("showBoothLabel", true);
            UserDatabase.logAction(activity, "Locate Event on Map", event.serverId);
            PlacesListFragment.handleMapAction((PanesActivity) activity, placeId, null, this, data);
            return true;
        }

        if (targetUrl.startsWith("abstract://")) {
            if (AbstractsListFragment.areAbstractsUnlocked(activity)) {
                String id = targetUrl.substring(11);
                Bundle data = new Bundle();
                data.putString("id", id);
                Fragment abstractFrag = new AbstractDetailFragment();
                abstractFrag.setArguments(data);
                if (activity != null && activity instanceof FragmentLauncher) {
                    ((PanesActivity) activity).addFragment(getCurrentFragment(), abstractFrag);
                }
                return true;
            }
            AbstractsListFragment.showUnlockDialog(activity);
            return true;
        }

        // Sidebar calendar button; the button is hidden when calendar permissions are missing or
        // no calendar is installed.
        if (uri.getHost().equals("sessionAddCalendar")) {
            copyEventToCalendar();
            return true;
        }

        if (targetUrl.startsWith("exhibitor://")) {
            String id = targetUrl.substring(12);
            Fragment exhibitorFrag = new ExhibitorDetailFragment();
            Bundle data = new Bundle();
            data.putString("id", id);
            exhibitorFrag.setArguments(data);
            if (activity != null && activity instanceof FragmentLauncher) {
                ((PanesActivity) activity).addFragment(getCurrentFragment(), exhibitorFrag);
            }
            return true;
        }

        // Matches either a sessionCheckin host or a link on the show abbreviation host whose path
        // contains sessionCheckin.
        if (uri.getHost().equals("sessionCheckin") || (uri.getHost().equals(SyncEngine.abbreviation(activity))
                && uri.getPath().contains("sessionCheckin"))) {
            // Check-in opens only after the event's start time; earlier attempts are logged and
            // answered with a too-early dialog.
            if (new Date().getTime() > event.date.getTime()) {
                // The check-in page is fetched from the server, so it is opened only when online
                // and not behind a captive portal; those two failures get separate localized
                // errors.
                ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
                    @Override
                    public void onConnectionDetermined(boolean connected, boolean captivePortal) {
                        if (connected && !captivePortal) {
                            // Built from server URL, show abbreviation, the stored FMID attendee
                            // id and the event id, ending in /schedules/<event>/checkin.
                            String checkinUrl = SyncEngine.getServerUrl(activity) + "/"
                                    + SyncEngine.abbreviation(activity) + "/attendees/"
                                    + ShellUtils.getSharedPreferences(activity, "Prefs", 0).getString("FMID", "")
                                    + "/schedules/" + event.serverId + "/checkin";
                            HTMLViewFragment htmlFrag = new HTMLViewFragment();
                            Bundle data = new Bundle();
                            data.putString("url", checkinUrl);
                            data.putString("title", SyncEngine.localizeString(activity, "Check in to",
                                    "Check in to", "Events") + " '" + eventTitle + "'");
                            data.putBoolean("sessionVerification", true);
                            data.putString("eventId", event.serverId);
                            htmlFrag.setArguments(data);
                            EventDetailFragment.this.addFragment(getCurrentFragment(), htmlFrag);
                            UserDatabase.logAction(activity, "Session Check-in Web View", event.serverId);
                        } else if (captivePortal) {
                            ConnectivityCheck.showConnectionError(activity,
                                    SyncEngine.localizeString(activity, "onCapturedWifiTitle",
                                            "Unable to connect to server"),
                                    SyncEngine.localizeString(activity, "onCapturedWifiBody",
                                            "You may be on a Wifi connection that requires login credentials or an acceptance of terms."),
                                    false, false);
                        } else {
                            ConnectivityCheck.showConnectionError(activity,
                                    SyncEngine.localizeString(activity, "noConnectionTitle",
                                            "Unable to connect to the internet"),
                                    SyncEngine.localizeString(activity, "noConnectionBody",
                                            "Please check that you have either a Wifi connection or access to the cellular data network and try again."),
                                    false, false);
                        }
                    }
                });
            } else {
                UserDatabase.logAction(activity, "Early Checking Attempted", event.serverId);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(SyncEngine.localizeString(activity, "Checkin Unavailable", "Checkin Unavailable",
                        "Events"));
                builder.setMessage(SyncEngine.localizeString(activity, "session checkin early",
                        "Session verification is available once a session has started. Please try again once the session is underway.",
                        "Events"))
                        .setNeutralButton(SyncEngine.localizeString(activity, "OK", "OK", "Events"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        dialogInterface.dismiss();
                                    }
                                });
                builder.create().show();
            }
            return true;
        }

        // Links that are not track lists or speaker, event, attendee or exhibitor links get two
        // more checks before default handling: abstract star toggles and multi-presentation live
        // links.
        if (!targetUrl.startsWith(SyncEngine.urlscheme(activity) + "://events?track") && !targetUrl.startsWith("speaker")
                && !targetUrl.startsWith("event") && !targetUrl.startsWith("attendee")
                && !targetUrl.startsWith("exhibitor")) {
            // The abstract id is the host of a bookmarkabstract link, so it needs no further
            // parsing.
            if (uri != null && uri.getScheme().equals(BOOKMARK_ABSTRACT)) {
                toggleAbstractBookmark(uri.getHost());
                return true;
            }
            // Remembers the opened presentation so the cn_presentation_closed broadcast can open
            // its survey afterwards.
            if ("presentation".equals(uri.getHost())) {
                lastOpenedPresentationId = uri.getQueryParameter("presentation");
                // For a live link on an event with several presentations, counts listed events
                // (this one or its children) running now, with the start widened by
                // presentationPreStartSeconds (default 600); more than one running shows a dialog
                // asking the user to pick a topic instead.
                if (uri.getBooleanQueryParameter("liveLink", false) && presentations.size() > 1) {
                    float preStartSeconds = SyncEngine.positiveFloatNamed(activity,
                            "presentationPreStartSeconds", 600.0F);
                    String now = Long.toString(new Date().getTime() / 1000);
                    // Times are in epoch seconds. With now = 10,000 and 600 s pre-start, an event
                    // dated 10,300 lasting 30 minutes matches: 10,300 + 1,800 > 10,000 and 10,300
                    // − 600 < 10,000.
                    String query = "SELECT DISTINCT serverId FROM events WHERE (unlisted = 0 OR unlisted IS NULL) AND (serverId = ? OR parentId = ?) AND (date + (duration * 60)) > "
                            + now + " AND (date - " + Float.toString(preStartSeconds) + ") < " + now;
                    if (FMDatabase.getDatabase(activity)
                            .rawQuery(query, new String[] { event.serverId, event.serverId }).getCount() > 1) {
                        new AlertDialog.Builder(activity)
                                .setTitle(SyncEngine.localizeString(activity,
                                        "conferenceNotesMultiplePresentationsTitle",
                                        "Multiple Ongoing %%Presentations%%", "Events"))
                                .setMessage(SyncEngine.localizeString(activity,
                                        "conferenceNotesMultiplePresentationsBody",
                                        "There are currently multiple ongoing %%Presentations%% in this %%Event%%. Please select one of the %%Topics%% listed below.",
                                        "Events"))
                                .setNegativeButton(SyncEngine.localizeString(activity, "OK", "Events"), null)
                                .create().show();
                        return true;
                    }
                }
            }
        }
        // Anything not handled above, including live links with at most one running presentation,
        // gets the default handling.
        return super.shouldOverrideUrlLoading(view, targetUrl);
    }

    /**
     * With login required, shows the login dialog and changes nothing; otherwise toggles the
     * stored bookmark, notifies the panes activity with this fragment's TAG and updates the star.
     */
    protected void toggleAbstractBookmark(String abstractId) {
        if (BookmarkManager.requireLoginToBookmark(activity, "RequireLoginToBookmarkAbstracts")) {
            BookmarkManager.displayLoginRequiredDialog(activity, this, "RequireLoginToBookmarkAbstracts");
        } else {
            UserDatabase.toggleAbstractBookmark(activity, abstractId);
            FMPanesActivity.onAbstractBookmarkToggled(activity, abstractId, TAG);
            toggleAbstractBookmarkStar(abstractId);
        }
    }

    /**
     * Reads the stored state instead of flipping, so the star matches the database after a local
     * toggle or an abstractUpdated broadcast alike.
     */
    protected void toggleAbstractBookmarkStar(String abstractId) {
        if (UserDatabase.isAbstractBookmarked(activity, abstractId)) {
            templateForm.executeJavascript("Template.setButtonStarred('" + abstractId + "', true)");
        } else {
            templateForm.executeJavascript("Template.setButtonStarred('" + abstractId + "', false)");
        }
    }

    /**
     * Loads the event and builds the page off the main thread: onPreExecute hides the web view and
     * shows a dialog, doInBackground queries the databases, configures the sidebar and fills the
     * template, and onPostExecute loads the HTML. Most section builders catch their own
     * exceptions, so a failing section is left out while the rest still renders.
     */
    private class InitializeEventDetailTask extends AsyncTask<Void, Void, String> {
        private boolean reload = false;
        boolean firstLoad;
        boolean canRateSession = false;
        private String chevronUrl = "file:///android_asset/chevron.png";

        Handler handler = new Handler();
        String exhibitorServerId = "";
        private static final String ATTRIBUTENAME = "NAME";
        private static final String ATTRIBUTEVALUE = "VALUE";
        private static final String ARBITRARY_BUTTON_APPEND = "/arbitrarybutton";
        private static final String BOOKMARK_ABSTRACT = "bookmarkabstract";

        @Override
        public void onPreExecute() {
            try {
                // In sidebar mode a nav bar titled with the localized "Schedule Item" is created;
                // otherwise the nav bar view is hidden.
                if (inSidebar) {
                    messageCenterNav = new MessageCenterNav(EventDetailFragment.this, parentView.findViewById(R.id.message_center_navbar),
                            SyncEngine.localizeString(activity, "Schedule Item"), false);
                } else {
                    findViewById(R.id.message_center_navbar).setVisibility(View.GONE);
                }
                // The web view stays invisible until onLoadFinished, so a half-rendered page is
                // not shown.
                showLoadingDialog();
                if (webView != null) webView.setVisibility(View.INVISIBLE);
                // Both calendar permissions must be held; this value later hides the calendar
                // button and gates the permission prompt.
                allowAddToCalendar = PermissionHandler.hasAllPermissions(activity, new String[] {
                        Manifest.permission.READ_CALENDAR,
                        Manifest.permission.WRITE_CALENDAR
                });
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // Created per load with the current web view; onPostExecute marks it loaded and the
            // notes broadcast uses it to add adornments.
            detailInterface = new DetailInterface(activity, webView);
            Bundle args = getArguments();
            // The id argument names the event to show; every later query keys off it or the loaded
            // event.serverId.
            eventId = args.getString("id");

            CoreAppsDatabase databaseAdapter = CoreAppsDatabase.getInstance(activity);
            // Used by parseResources when deciding which handout rows get a notes adornment.
            handoutsWithNotes = UserDatabase.getHandoutIdsWithNotes(activity, "event");

            SharedPreferences bookmarkPrefs = ShellUtils.getSharedPreferences(activity, PREFS_NAME, 0);
            showBookmarkToast = bookmarkPrefs.getBoolean("showbookmarktoast", true);

            // Language drives every translation lookup on this screen.
            language = SyncEngine.getLanguage(activity);
            timeFormatter = Temporal.getTimeFormat(activity);
            timeFormatter.setTimeZone(FMDatabase.getTimeZone(activity));

            noteLinkedIds = UserDatabase.fetchAllNoteLinkedIds(activity);

            try {
                // A failed load is reported, and the task then ends without building a page.
                event = databaseAdapter.load(Event.class, "serverId = ?",
                        new String[] { eventId });
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
            // A missing row gives the same null result as a failed load.
            if (event == null) {
                return null;
            }
            // Timing is recorded against the event's serverId only once an event is found.
            setTimedAction("Event Detail");
            setTimedId(event.serverId);

            // Captions are localized here so updateBookmarkUI uses the show's wording.
            notBookmarkedString = SyncEngine.localizeString(activity, "Add to schedule",
                    "Add to schedule", CAPTION_CONTEXT);
            bookmarkedString = SyncEngine.localizeString(activity, "Remove from schedule",
                    "Remove from schedule", CAPTION_CONTEXT);

            // Ids of sessions already rated, used for the thank-you text and the filled rating
            // adornments on subsessions.
            List<String> ratedSessions = EventsListFragment.generateRatedSessionList(activity);
            Presentation p = null;
            presentations = new ArrayList<Presentation>();
            // Collects the event's own presentation first, then those of its children ordered by
            // child date, sortText and title, so presentations.get(0) is the event's own when it
            // has one.
            if (SyncEngine.isFeatureEnabled(activity, "conferenceNotesEnabled", true)) {
                try {
                    Presentation eventPresentation = (Presentation) databaseAdapter.load(Presentation.class, "eventId = ?",
                            new String[]{ event.serverId });
                    if (eventPresentation != null) {
                        presentations.add(eventPresentation);
                        // Direct link to the event's own presentation; the sidebar presentation
                        // button prefers it over the live link.
                        eventPresentationUrl = SyncEngine.urlscheme(activity) + "://presentation?presentation="
                                + eventPresentation.serverId;
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                    FMApplication.handleSilentException(e1);
                }

                try {
                    // LEFT JOIN keyed on the child's parentId, so only presentations attached to
                    // children of this event are added.
                    List<Presentation> p2 = databaseAdapter.rawQuery(Presentation.class, "SELECT p.* FROM presentations p " +
                                    "LEFT JOIN events e ON p.eventId = e.serverId " +
                                    "WHERE e.parentId = ? ORDER By e.date, e.sortText, upper(e.title) ASC",
                            new String[]{ event.serverId });
                    presentations.addAll(p2);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    FMApplication.handleSilentException(e1);
                }

                // Created once and kept across reloads so entries queued earlier stay until the
                // refresh task removes them.
                if (upcommingPresentations == null) {
                   upcommingPresentations = Collections.synchronizedList(new ArrayList<Event>());
                }
                // Each presentation's event is live from presentationPreStartSeconds before its
                // start until its end; with the default 600 s, a 14:00 event lasting 45 minutes is
                // live from 13:50 to 14:45. The last live one in list order becomes p, and events
                // starting later are queued once.
                if (presentations.size() > 0) {
                    Date date = new Date();
                    for (Presentation pres : presentations) {
                        try {
                            Event e = (Event) CoreAppsDatabase.getInstance(activity).load(Event.class,
                                    "serverId = ?", new String[]{ pres.eventId });
                            if (e != null) {
                                float pps = SyncEngine.positiveFloatNamed(activity, "presentationPreStartSeconds", 600);
                                float msecs = pps * 1000;
                                long durInMillis = e.duration * 60 * 1000;
                                if ((e.date.getTime() - msecs) <= date.getTime() && (e.date.getTime() + durInMillis) >= date.getTime()) {
                                    p = pres;
                                } else if (e.date.getTime() > date.getTime()) {
                                    if (!upcommingPresentations.contains(e)) {
                                        upcommingPresentations.add(e);
                                    }
                                }
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            FMApplication.handleSilentException(e1);
                        }
                    }
                    // With nothing live, p falls back to the first presentation; only a live match
                    // sets presentationLive.
                    if (p == null && presentations.size() > 0) {
                        p = presentations.get(0);
                    } else if (p != null) {
                        presentationLive = true;
                    }
                }
            }
            // The refresh only starts when something is still to begin, since its job is to notice
            // presentations going live.
            if (upcommingPresentations != null && upcommingPresentations.size() > 0) {
                startLiveRefresh();
            }

            // The localized "Event" caption becomes the action bar title.
            setActionBarTitle(SyncEngine.localizeString(activity, "Event", "Event", CAPTION_CONTEXT));

            // "0" is substituted so the booth lookup gets a non-null argument; with no booth for
            // it, the lookup falls back to booth assignments.
            if (event.locationBoothId == null) {
                event.locationBoothId = "0";
            }

            System.out.println("Found boothId for this event: " + event.locationBoothId);

            // Assigns the task's own exhibitorServerId field, not the fragment's static one read
            // by the map link.
            exhibitorServerId = event.exhibitorId;

            // Any non-zero allowAddToSchedule value permits bookmarking.
            allowBookmark = event.allowAddToSchedule != 0;

            // Either audience response or questions being enabled (value 1) turns on the ARS
            // button.
            enableARS = event.audienceResponseEnabled == 1 || event.questionsEnabled == 1;
            enableBigRatingButton = SyncEngine.isFeatureEnabled(activity, "sessionsShowBigRateButton", true);

            // The theme template for Events, scoped to this event; DETAILTYPE and ENTITYID
            // identify the page to its scripts.
            final Template template = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, null, event.serverId);
            template.assign("DETAILTYPE", "session");
            template.assign("ENTITYID", event.serverId);

            // Form helper around the template; it gets the web view on the main thread and runs
            // JavaScript such as the abstract star updates.
            templateForm = new TemplateForm(activity, template);

            // setWebview is posted to the main thread because doInBackground runs off it; the
            // checks skip it if the view or form is gone by then.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (webView != null && templateForm != null) {
                        templateForm.setWebview(webView);
                    }
                }
            });

            boolean hasBooth = false;
            try {
                // Sidebar buttons share the template; SERVERID is substituted into button URLs,
                // and hidden buttons are removed by id below.
                sidebar = new TemplateSidebar(activity, template, "session", webView);
                sidebar.setSupportedButtons(SIDEBAR_BUTTONS);
                sidebar.setUrlVariable("SERVERID", event.serverId);

                // A bookmarked event shows the schedule button with its toggled title and the
                // "toggled" class.
                if (UserDatabase.isEventBookmarked(activity, event.serverId)) {
                    sidebar.addTitleOverride("add_schedule_session",
                            sidebar.getButtonTitle("add_schedule_session", true, "Events"));
                    sidebar.addClassOverride("add_schedule_session", "toggled");
                }

                // Hidden unless calendar permissions are held and a calendar app is installed.
                if (!allowAddToCalendar || !Scheduling.isCalendarInstalled(activity)) {
                    sidebar.setVisible("session_add_calendar", false);
                }

                // liveLink=true makes overrideUrl run the multiple-presentations check for this
                // link.
                if (p != null) {
                    livePresentationUrl = SyncEngine.urlscheme(activity) + "://presentation?presentation=" + p.serverId
                            + "&liveLink=true";
                }

                // The sidebar presentation button points at the event's own presentation when it
                // has one, else at the fallback presentation when none is live, and is hidden
                // otherwise or when conference notes are off.
                if (SyncEngine.isFeatureEnabled(activity, "conferenceNotesEnabled", true)) {
                    if (eventPresentationUrl != null) {
                        sidebar.setUrlOverride("cn_presentation", eventPresentationUrl);
                    } else if (p != null && !presentationLive) {
                        sidebar.setUrlOverride("cn_presentation", livePresentationUrl);
                    } else {
                        sidebar.setVisible("cn_presentation", false);
                    }
                } else {
                    sidebar.setVisible("cn_presentation", false);
                }

                try {
                    // An event is ratable when sessionRating is on and it has no ratable
                    // attribute, or one whose value is anything but "false" in any case.
                    if (SyncEngine.isFeatureEnabled(activity, "sessionRating", true)) {
                        QueryResults c = FMDatabase.getDatabase(activity).rawQuery("SELECT value FROM objectAttributes "
                                        + "WHERE lower(name) = 'ratable' AND objectId = ?",
                                new String[]{ event.serverId });
                        if (!c.moveToFirst() || !c.getString(0).equalsIgnoreCase("false")) {
                            canRateSession = true;
                        }
                    }

                    // A subsession has a non-empty parentId; a parent has at least one listed
                    // child event.
                    boolean hasParent = (event.parentId != null && !event.parentId.isEmpty());
                    boolean hasChildren = FMDatabase.queryHasResults(activity, "SELECT events.serverId FROM events WHERE events.parentId = ? AND unlisted <> 1",
                            new String[]{event.serverId});

                    // The id rated and the id whose survey attribute is read; it becomes the
                    // parent id under session-level rating.
                    surveyEventId = event.serverId;

                    // With rateSubsessionSpeakersAtSessionLevel on, a subsession is rated through
                    // its parent unless disableRatingsOnSubsessions is set, using the parent's
                    // ratable attribute; a parent with children loses rating under
                    // disableRatingsOnParentSessions. With it off, those two flags only remove
                    // rating from subsessions and parents respectively.
                    if (SyncEngine.isFeatureEnabled(activity, "rateSubsessionSpeakersAtSessionLevel", false)) {
                        if (hasParent) {
                            if (SyncEngine.isFeatureEnabled(activity, "disableRatingsOnSubsessions", false)) {
                                canRateSession = false;
                            } else {
                                surveyEventId = event.parentId;
                                QueryResults c = FMDatabase.getDatabase(activity).rawQuery("SELECT value "
                                                + "FROM objectAttributes WHERE lower(name) = 'ratable' AND objectId = ?",
                                        new String[]{ event.parentId });
                                if (!c.moveToFirst() || !c.getString(0).equalsIgnoreCase("false")) {
                                    canRateSession = true;
                                } else {
                                    canRateSession = false;
                                }
                            }
                        } else {
                            if (SyncEngine.isFeatureEnabled(activity, "disableRatingsOnParentSessions", false)) {
                                if (hasChildren) {
                                    canRateSession = false;
                                }
                            }
                        }
                    } else {
                        if (SyncEngine.isFeatureEnabled(activity, "disableRatingsOnSubsessions", false)) {
                            if (hasParent) {
                                canRateSession = false;
                            }
                        }
                        if (SyncEngine.isFeatureEnabled(activity, "disableRatingsOnParentSessions", false)) {
                            if (hasChildren) {
                                canRateSession = false;
                            }
                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                    FMApplication.handleSilentException(e1);
                }

                if (!canRateSession) {
                    sidebar.setVisible("rate_session", false);
                } else {
                    String rateSessionUrl = SyncEngine.urlscheme(activity) + "://rateSession?session="
                            + surveyEventId;
                    sidebar.setUrlOverride("rate_session", rateSessionUrl);
                }

                // Location text comes from the translated location_description; when it is blank,
                // the booth's caption is used further down.
                location = getTranslation("location_description", event.locationDescription);
                if (location == null || location.trim().length() == 0) {
                    location = Translation.getTranslation(activity, "location_description", event.locationDescription, language, event.serverId);
                }

                // The booth is looked up by locationBoothId, and failing that by the first booth
                // assignment whose assignedId is this event.
                Booth booth = (Booth) databaseAdapter.load(Booth.class, "serverId = ?", new String[] { event.locationBoothId });
                if(booth == null){
                    List<BoothAssignment> boothAssignments = databaseAdapter.query(
                            BoothAssignment.class, "assignedId = ?",  new String[] { event.serverId }, null, null, "1");

                    if(boothAssignments.size() > 0){
                        booth = (Booth)databaseAdapter.load(Booth.class, "serverId = ?", new String[] { boothAssignments.get(0).boothId });
                    }
                }

                // Without a booth, the see-booth button, the location link and the directions
                // button are all left out.
                if(booth == null)
                    hasBooth = false;
                else{
                    hasBooth = true;
                    placeId = booth.placeId;
                    boothId = booth.serverId;
                    if (location == null || location.trim().length() == 0) {
                        location = booth.requiredCaption;
                        locationUrl = SyncEngine.urlscheme(activity) + "://map?map="
                                + booth.placeId
                                + "&booth="
                                + booth.serverId;
                    } else {
                        locationUrl = SyncEngine.urlscheme(activity) + "://map?map="
                                + booth.placeId
                                + "&booth=" + booth.serverId;
                    }
                }
                // The see-booth button reuses the map link built above.
                if (!hasBooth)
                    sidebar.setVisible("see_booth", false);
                else {
                    sidebar.setUrlOverride("see_booth", locationUrl);
                }

                // If session has a booth, and sessions routing allowed
                if(hasBooth
                        && SyncEngine.isFeatureEnabled(activity, "getDirectionsSession", true)
                        && SyncEngine.isFeatureEnabled(activity, "mapRouting", false)) {
                    // The directions link hands the booth id to the exhibitorSearch handler as
                    // destinationRoom.
                    sidebar.setUrlOverride("session_get_directions",
                            SyncEngine.urlscheme(activity) + "://exhibitorSearch?destinationRoom=" + booth.serverId);
                } else {
                    sidebar.setVisible("session_get_directions", false);
                }

                // Hidden in line with overrideUrl ignoring toggle links for such events.
                if (!allowBookmark) {
                    sidebar.setVisible("add_schedule_session", false);
                }

                // Check-in needs both the sessionVerification feature and the event's
                // checkInEnabled flag; when both hold, a checkin action block is also added to the
                // page.
                boolean enableCheckin = false;
                try {
                    if (SyncEngine.isFeatureEnabled(activity, "sessionVerification", false)
                            && event.checkInEnabled == 1) {
                        template.assign("CHECKINURL", "sessioncheckin");
                        template.parse("main.actions.checkin");
                        enableCheckin = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FMApplication.handleSilentException(e);
                }
                if (!enableCheckin) {
                    sidebar.setVisible("session_checkin", false);
                }

                if (!enableARS) {
                    sidebar.setVisible("session_ars", false);
                }

                // The sidebar is rendered only after every visibility, title and URL override
                // above is set.
                sidebar.parse("Events");

            } catch (Exception e1) {
                e1.printStackTrace();
                FMApplication.handleSilentException(e1);
            }

            // Already-rated events get a thank-you section; under session-level rating a rating of
            // the parent also counts.
            if (canRateSession) {
                try {
                    if (ratedSessions.contains(event.serverId) ||
                            (SyncEngine.isFeatureEnabled(activity, "rateSubsessionSpeakersAtSessionLevel", false) &&
                                    ratedSessions.contains(event.parentId))) {
                        template.assign("TEXT", SyncEngine.localizeString(activity, "sessionSurveySubmitted",
                                "Thank you for submitting your feedback.", "Events"));
                        template.parse("main.content.section.item.paragraph");
                        template.parse("main.content.section.item");
                        template.parse("main.content.section");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FMApplication.handleSilentException(e);
                }
            }

            // A custom_detail attribute in the current language, or without a locale, holds a JSON
            // array choosing and ordering the sections; a missing or unparsable value falls back
            // to the default order.
            QueryResults c = FMDatabase.getDatabase(activity).rawQuery("SELECT value FROM objectAttributes"
                            + " WHERE objectId = ? AND (locale = ? OR locale IS NULL OR locale = '') AND value IS NOT NULL AND name = 'custom_detail' LIMIT 1",
                    new String[] { eventId, language });
            if (c.moveToFirst()) {
                JSONArray detailArray = null;
                try {
                    String s = c.getString(0);
                    // A null value yields no array, which also leads to the default layout.
                    detailArray = s != null ? new JSONArray(s) : null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (detailArray != null) {
                    parseCustomDetail(template, detailArray, databaseAdapter, hasBooth, ratedSessions);
                }
                else {
                    parseDefaultDetail(template, databaseAdapter, hasBooth, ratedSessions);
                }
            }
            else {
                parseDefaultDetail(template, databaseAdapter, hasBooth, ratedSessions);
            }

            // Closes the main content block, adds the show theme block, and returns the finished
            // HTML string to onPostExecute.
            template.parse("main.content");
            return finishParsingTemplate(parseTheme(template));
        }

        @Override
        public void onPostExecute(final String html) {
            // A null webView means the view is gone; a null html means the event did not load, so
            // only the dialog is closed.
            if(webView == null) return;
            if (html == null) {
                dismissProgressDialog();
                return;
            }

            try
            {
                // The options menu is enabled only once there is a page to act on.
                setHasOptionsMenu(true);
                // Page scripts reach GenericJavascriptInterface through the name Android, so it is
                // added before the HTML loads.
                webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
                // With a null base URL, WebView treats the page as coming from about:blank.
                webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                // The sidebar, form and detail helpers are told the template is loaded only after
                // the load call.
                sidebar.setTemplateLoaded(activity);
                templateForm.setTemplateLoaded(activity);
                detailInterface.setTemplateLoaded(activity);
                rebuildActionBarMenuItems();
            }
            catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }

            // ask for permission to read and write the calendar
            // NOTE: only prompt if we don't have permissions and the user has not been previously requested
            SharedPreferences prefs = activity.getSharedPreferences("Prefs", 0);
            // The prompt also requires the copyToPhoneCalendar feature, which is off by default.
            boolean permissionRequested = prefs.getBoolean("eventCalendarPermissionRequested", false);
            if (SyncEngine.isFeatureEnabled(activity, "copyToPhoneCalendar", false) &&
                    !allowAddToCalendar &&
                    !permissionRequested &&
                    !PermissionHandler.hasAllPermissions(activity, new String[] {
                            Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR }))
            {
                // The flag is committed before the dialog shows, so a cancel counts as having
                // asked and the prompt never appears again.
                prefs.edit().putBoolean("eventCalendarPermissionRequested", true).commit();
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setTitle(SyncEngine.localizeString(activity, "Permission Requested"));
                dialog.setMessage(SyncEngine.localizeString(activity, "calendarPermissionRequested",
                        "Read and write access to the device calendar is required for interacting with external calendars." +
                                " These permissions are optional and are not required for other event functionality."));
                dialog.setPositiveButton(SyncEngine.localizeString(activity, "Allow"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                requestCalendarPermissions();
                            }
                        });
                dialog.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) { return; }
                        });
                // Not cancelable, so the user has to choose Allow or Cancel.
                dialog.setCancelable(false);
                AlertDialog d = dialog.create();
                d.show();
            }
        }

        /**
         * On grant the page is rebuilt so the calendar button can appear when a calendar app is
         * installed; a denial changes nothing.
         */
        private void requestCalendarPermissions() {
            requestPermissions(SyncEngine.localizeString(activity, "calendarPermissionRequested",
                    "Read and write access to the device calendar is required for interacting with external calendars." +
                            " These permissions are optional and are not required for other event functionality."),
                    new String[] { Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR },
                    new PermissionHandler.PermissionCallback() {
                        @Override
                        public void onPermissionGranted() {
                            // Marks permission first so the rebuilt page keeps the calendar
                            // button.
                            allowAddToCalendar = true;
                            if (Scheduling.isCalendarInstalled(activity)) {
                                init();
                            }
                        }

                        @Override
                        public void onPermissionDenied() { }
                        },
                    true);
        }

        /**
         * One button of the info section: label text, optional icon class, target URL and CSS
         * class.
         */
        private class ArbitraryButton {
            public String label;
            public String icon;
            public String target;
            public String css_class;
        }

        /**
         * Builds the info-section buttons in order: ARS, big rating, then those from the event's
         * "buttons" attribute with visible = 0.
         */
        private ArrayList<ArbitraryButton> getArbitraryButtons() {
            QueryResults c = FMDatabase.getDatabase(activity).rawQuery("SELECT value FROM objectAttributes"
                            + " WHERE objectId = ? AND name = 'buttons' AND visible = 0",
                    new String[] { event.serverId });
            ArrayList<ArbitraryButton> buttonsList = new ArrayList<ArbitraryButton>();

            // add the ARS button if it should be enabled
            if (enableARS) {
                ArbitraryButton button = new ArbitraryButton();
                button.label = SyncEngine.localizeString(activity, "Audience Response System",
                        "Audience Response System", "Events");
                button.css_class = "ars-btn";
                button.target = SyncEngine.urlscheme(activity) + "://ars?session=" + event.serverId;
                buttonsList.add(button);
            }

            // add the big rating button if enabled
            if (enableBigRatingButton && canRateSession) {
                ArbitraryButton button = new ArbitraryButton();
                button.label = SyncEngine.localizeString(activity, "sidebarRateEvent",
                        "Rate Event", "Events");
                button.css_class = "rating-btn";
                button.target = SyncEngine.urlscheme(activity) + "://rateSession?session=" + surveyEventId
                        + "&bigButton=true";
                buttonsList.add(button);
            }

            // A malformed buttons value drops only the configured buttons; the built-in ones above
            // stay.
            if (c.moveToFirst()) {
                try {
                    JSONArray buttonsArray = new JSONArray(c.getString(0));
                    for (int i = 0; i < buttonsArray.length(); i++) {
                        JSONObject object = buttonsArray.getJSONObject(i);
                        if (object != null) {
                            ArbitraryButton button = new ArbitraryButton();
                            button.label = object.optString("label");
                            button.icon = object.optString("icon");
                            button.css_class = object.optString("css_class");
                            String target = object.optString("target");
                            if (target != null) {
                                // Targets with no scheme get the show abbreviation as one, so
                                // "videos" becomes "<abbr>://videos"; mailto links are left alone.
                                if (!target.contains("://") && !target.startsWith("mailto:")) {
                                    target = SyncEngine.abbreviation(activity) + "://" + target;
                                }
                                // Every configured target carries the suffix, so overrideUrl can
                                // strip it and log the click.
                                button.target = target + ARBITRARY_BUTTON_APPEND;
                            }
                            if (button.target == null) {
                                button.target = "#";
                            }
                            buttonsList.add(button);
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return buttonsList;
        }

        /**
         * Runs the section builders named in the array in its order; unknown names add nothing.
         * Each entry's exceptions are caught, so one failing section does not stop the rest.
         */
        private void parseCustomDetail(Template template, JSONArray customArray,
                                       CoreAppsDatabase databaseAdapter, boolean hasBooth,
                                       List<String> ratedSessions) {
            for (int i = 0; i < customArray.length(); i++) {
                JSONObject section = customArray.optJSONObject(i);
                String name = section.optString("name");
                try {
                    if (name.equals("Heading")) {
                        parseHeading(template);
                    }
                    else if (name.equals("Info")) {
                        parseInfo(template, hasBooth);
                    }
                    else if (name.equals("Feedback")) {
                        parseFeeback(template);
                    }
                    else if (name.equals("Description")) {
                        parseDescription(template);
                    }
                    else if (name.equals("Subsessions")) {
                        parseSubsessions(template, databaseAdapter, ratedSessions);
                    }
                    else if (name.equals("Speakers")) {
                        parseSpeakers(template);
                    }
                    else if (name.equals("Abstracts")) {
                        parseAbstracts(template);
                    }
                    else if (name.equals("Tracks")) {
                        parseTracks(template);
                    }
                    else if (name.equals("Exhibitors")) {
                        parseExhibitors(template, databaseAdapter);
                    }
                    else if (name.equals("Resources")) {
                        parseResources(template, databaseAdapter);
                    }
                    else if (name.equals("Custom")) {
                        parseCustomSection(template, section);
                    }

                    // Resets the per-section variables after each entry so classes or ids set by a
                    // Custom section do not carry into the next one.
                    template.assign("SECTIONCLASS", "");
                    template.assign("SECTIONHEADERCLASS", "");
                    template.assign("TABNAME", "");
                    template.assign("SECTIONID", "");
                    template.assign("BTNCLASS", "");
                    template.assign("LISTCLASS", "");
                    template.assign("ITEMCLASS", "");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Default layout: the same builders as the custom path in a fixed order, without Custom
         * sections.
         */
        private void parseDefaultDetail(Template template, CoreAppsDatabase databaseAdapter,
                                        boolean hasBooth, List<String> ratedSessions) {
            parseHeading(template);
            parseInfo(template, hasBooth);
            parseFeeback(template);
            parseDescription(template);
            parseSubsessions(template, databaseAdapter, ratedSessions);
            parseSpeakers(template);
            parseAbstracts(template);
            parseTracks(template);
            parseExhibitors(template, databaseAdapter);
            parseResources(template, databaseAdapter);
        }

        /**
         * Adds an optional sponsor image item, then the title in its own section with the "header"
         * class, which is cleared afterwards so later sections do not inherit it.
         */
        private void parseHeading(Template template) {
            try {
                // The image item is added only for a non-blank sponsor image; the link is
                // optional.
                if (event.sponsorImageUrl != null
                        && event.sponsorImageUrl.trim().length() > 0) {
                    template.assign("IMAGEURL", event.sponsorImageUrl);
                    if (event.sponsorLinkUrl != null) {
                        template.assign("BTNURL", event.sponsorLinkUrl);
                    }
                    template.parse("main.content.section.item.image_link");
                    template.parse("main.content.section.item");
                }
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
            try {
                // eventTitle is assigned only here; the notes, calendar and check-in actions read
                // it later.
                eventTitle = getTranslation("title", event.title);
                if (eventTitle != null
                        && eventTitle.trim().length() > 0) {
                    template.assign("TEXT", eventTitle);
                    template.parse("main.content.section.item.title");
                    template.parse("main.content.section.item");
                    template.assign("SECTIONHEADERCLASS", "header");
                    template.parse("main.content.section");
                    template.assign("SECTIONHEADERCLASS", "");
                }
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
        }

        /**
         * Builds the info table: parent session link, location, date and time, duration, then one
         * row per non-empty event attribute, followed by the live-presentation and configured
         * buttons, all in one section.
         */
        private void parseInfo(Template template, boolean hasBooth) {
            // Fresh formatters set to the show's time zone, independent of the task's
            // timeFormatter field.
            SimpleDateFormat timeFormatter = Temporal.getTimeFormat(activity);
            SimpleDateFormat dateFormatter = Temporal.getDateFormat(activity);
            timeFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
            dateFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
            Date day = event.date;

            // link to the parent session
            try {
                if (event.parentId != null) {
                    QueryResults parentEventCursor = FMDatabase
                            .getDatabase(activity)
                            .rawQuery(
                                    "SELECT title FROM events WHERE serverId = ?",
                                    new String[] { event.parentId });
                    if (parentEventCursor.moveToFirst()) {
                        String url = SyncEngine.urlscheme(activity)
                                + "://event?event="
                                + event.parentId + "&position=right";

                        template.assign("NAME",
                                SyncEngine.localizeString(activity, "Session",
                                        "Session", CAPTION_CONTEXT) + ": ");
                        template.assign("VALUE", Html.formatHyperlink(url,
                                parentEventCursor.getString(0)));
                        template.parse("main.content.section.item.table.table_row");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }

            // location
            try {
                if (location != null
                        && location.trim().length() > 0) {
                    // With a booth and a map link, the location is a hyperlink to the map;
                    // otherwise plain text.
                    if (hasBooth && locationUrl != null) {
                        template.assign("NAME",
                                SyncEngine.localizeString(activity, "Location", "Location", CAPTION_CONTEXT)
                                        + ": ");
                        template.assign("VALUE",
                                Html.formatHyperlink(locationUrl, location));
                        template.parse("main.content.section.item.table.table_row");
                    } else {
                        template.assign("NAME",
                                SyncEngine.localizeString(activity, "Location", "Location", CAPTION_CONTEXT) + ":");
                        template.assign("VALUE", location);
                        template.parse("main.content.section.item.table.table_row");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // day/time
            StringBuilder dateStringBuilder = new StringBuilder(
                    dateFormatter.format(day)).append(" ");
            // Date and time are joined by one space and linked to the events list filtered to
            // those during this event.
            dateStringBuilder.append(timeFormatter.format(day));
            try {
                String url = SyncEngine.urlscheme(activity) + "://events?duringEvent="
                        + event.serverId;
                template.assign("NAME",
                        SyncEngine.localizeString(activity, "Date", "Date", CAPTION_CONTEXT) + ":");
                template.assign("VALUE", "<a href=" + url + ">"
                        + dateStringBuilder.toString() + "</a>");
                template.parse("main.content.section.item.table.table_row");
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }

            // duration
            try {
                // A zero or negative duration adds no row.
                if (event.duration > 0) {
                    template.assign("NAME",
                            SyncEngine.localizeString(activity, "Duration", "Duration", CAPTION_CONTEXT) + ":");
                    template.assign(
                            "VALUE",
                            Temporal.getDurationAsString(activity,
                                    event.duration));
                    template.parse("main.content.section.item.table.table_row");
                }
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
            // Each attribute with a non-blank name and value becomes a row: exhibitor_id and
            // abstract_id resolve to a linked name, http(s) and mailto values become links, and
            // anything else a plain row.
            List<ObjectAttribute> attrs = AttributeConveniences.getAttributes(activity, "event", event.serverId);
            for (ObjectAttribute a : attrs) {
                String name = a.name;
                String value = a.value;
                if (name != null && name.trim().length() > 0 &&
                        value != null && value.trim().length() > 0) {
                    // The name match ignores case, so "Exhibitor_ID" is handled too.
                    if (name.toLowerCase().equals("exhibitor_id")) {
                        try {
                            QueryResults c = FMDatabase
                                    .getDatabase(activity)
                                    .rawQuery(
                                            "SELECT serverId, name FROM exhibitors WHERE serverId = ?",
                                            new String[] {value});
                            c.moveToFirst();
                            template.assign("NAME", SyncEngine.localizeString(activity,
                                    "Exhibitor", "Exhibitor", CAPTION_CONTEXT));
                            template.assign("BTNURL", c.getString(0));
                            template.assign("VALUE", c.getString(1));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (name.toLowerCase().equals("abstract_id")) {
                        try {
                            QueryResults c = FMDatabase
                                    .getDatabase(activity)
                                    .rawQuery(
                                            "SELECT serverId, name, embargoDate, embargoType" +
                                            " FROM abstracts WHERE serverId = ? AND NOT (embargoType = 'all' AND isEmbargoed == 1) ",
                                            new String[] { value });
                            // Fully embargoed abstracts are filtered out by the query, and their
                            // row is skipped by continue.
                            if (c.moveToFirst()) {
                                // name, link, value
                                template.assign("NAME", SyncEngine.localizeString(activity,
                                        "Abstract", "Abstract", CAPTION_CONTEXT));
                                template.assign("BTNURL", c.getString(0));
                                template.assign("VALUE", c.getString(1));
                            }
                            else {
                                continue;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (a.value.toLowerCase().startsWith("http://")
                            || a.value.toLowerCase().startsWith("https://")) {
                        // A web URL is both the link and its visible text.
                        template.assign("NAME", a.name);
                        template.assign("BTNURL", a.value);
                        template.assign("VALUE", a.value);
                    } else if (a.value.toLowerCase().startsWith("mailto:")) {
                        template.assign("NAME", a.name);
                        template.assign("BTNURL", a.value);
                        // substring(7) drops the seven-character "mailto:" prefix, so only the
                        // address shows as text.
                        template.assign("VALUE", a.value.substring(7));
                    } else {
                        template.assign("NAME", a.name);
                        template.assign("VALUE", a.value);
                        template.parse("main.content.section.item.table.table_row");
                        // Plain rows are already parsed, so continue skips the link-row parse
                        // below.
                        continue;
                    }
                    // Exhibitor, abstract, web and mail rows reach this shared link-row parse.
                    template.parse("main.content.section.item.table.link_table_row");
                }
            }
            // The table is closed once after all rows, then placed in an item.
            template.parse("main.content.section.item.table");
            template.parse("main.content.section.item");

            // Set when buttons exist or a presentation is live; one extra item is then parsed
            // after the buttons.
            final boolean[] addItem = {false};

            // Built here so the ARS and big rating flags computed earlier decide which built-in
            // buttons appear.
            ArrayList<ArbitraryButton> buttons = getArbitraryButtons();
            if (!buttons.isEmpty() || presentationLive) addItem[0] = true;

            // The live button opens the live presentation link, so tapping it passes through the
            // multiple-presentations check.
            if (presentationLive && SyncEngine.isFeatureEnabled(activity, "conferenceNotesEnabled", true)) {
                template.assign("BTNURL", livePresentationUrl);
                template.assign("BTNCLASS", "cn-pres-btn");
                template.assign("BTNTEXT", SyncEngine.localizeString(activity, "Live Presentation",
                        "Live Presentation", CAPTION_CONTEXT));
                template.parse("main.content.section.item.link");
                template.parse("main.content.section.item");
            }
            // CSS class and icon are joined with a space, e.g. "rating-btn" and "icon-star" give
            // "rating-btn icon-star"; built-in buttons have a null icon, so only the class is
            // used.
            for (ArbitraryButton b : buttons) {
                StringBuilder sb = new StringBuilder("");
                if (b.css_class != null) {
                    sb.append(b.css_class);
                }
                if (b.icon != null) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(b.icon);
                }
                // The target is passed through localizeString too, so a localized string keyed by
                // the URL can replace it.
                template.assign("BTNURL", SyncEngine.localizeString(activity, b.target, b.target, CAPTION_CONTEXT));
                template.assign("BTNCLASS", sb.toString());
                template.assign("BTNTEXT", b.label);
                template.parse("main.content.section.item.link");
                template.parse("main.content.section.item");
            }
            // Cleared so the last button's class does not reach later sections.
            template.assign("BTNCLASS", "");

            if (addItem[0]) {
                template.parse("main.content.section.item");
            }
            template.parse("main.content.section");
            template.assign("SECTIONHEADERCLASS", "");
        }

        /**
         * Only events with a feedback_option_count attribute get this section: a prompt paragraph,
         * then buttons 1 to count − 1 with localized EventFeedbackChoice captions, then a default
         * button with index 0.
         */
        private void parseFeeback(Template template) {
            try {
                QueryResults c = FMDatabase
                        .getDatabase(activity)
                        .rawQuery(
                                "SELECT value FROM objectAttributes WHERE name = 'feedback_option_count' AND objectId = ?",
                                new String[] { event.serverId });
                if (c.moveToFirst()) {
                    int numOptions = c.getInt(0);

                    template.assign(
                            "TEXT",
                            SyncEngine.localizeString(activity, "EventFeedbackDescription",
                                    "Please select your choice for attending this %%session%%.", "Events"));
                    template.parse("main.content.section.item.paragraph");
                    template.parse("main.content.section.item");

                    template.assign("BUTTONGROUPID", "feedback-buttons");
                    // SPLITCOUNT tells the button group how many buttons share the row.
                    template.assign("SPLITCOUNT", Integer.toString(numOptions));
                    // With a count of 4 this emits buttons 1, 2 and 3, then the index-0 button:
                    // four in all, matching SPLITCOUNT.
                    for (int i = 1; i < numOptions; i++) {
                        template.assign(
                                "BUTTONTEXT",
                                SyncEngine.localizeString(activity,
                                        "EventFeedbackChoice%i".replace("%i",
                                                Integer.toString(i)),
                                        Integer.toString(i), "Events"));
                        template.assign("BUTTONINDEX",
                                Integer.toString(i));
                        template.assign("ISSELECTED", "");
                        template.parse("main.content.section.item.server_feedback_buttons.serverbutton");
                    }
                    // The default choice uses the EventFeedbackDefaultChoice caption, empty when
                    // not localized, and the ss-ban class.
                    template.assign("BUTTONTEXT",
                            SyncEngine.localizeString(activity, "EventFeedbackDefaultChoice",
                                    "", "Events"));
                    template.assign("BUTTONINDEX", "0");
                    template.assign("ISSELECTED", "");
                    template.assign("BUTTONCLASS", "ss-ban");
                    template.parse("main.content.section.item.server_feedback_buttons.serverbutton");

                    template.parse("main.content.section.item.server_feedback_buttons");
                    template.parse("main.content.section.item");
                    template.parse("main.content.section");
                }
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
        }

        /**
         * Replaces event.description with its translation in place, so the field holds translated
         * text afterwards; blank text adds no section.
         */
        private void parseDescription(Template template) {
            try {
                event.description = getTranslation("description", event.description);
                if (event.description != null && event.description.trim().length() > 0) {
                    template.assign("SECTIONCLASS", "section-about");
                    template.assign("TEXT", Html.convertPlainTextToHtml(activity, event.description, 14));
                    template.parse("main.content.section.item.paragraph");
                    template.parse("main.content.section.item");
                    template.parse("main.content.section");
                    template.assign("SECTIONHEADERCLASS", "");
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
        }

        /**
         * Lists child events as a timeline: start time, title, an optional single speaker,
         * adornments for handouts, notes and rating, and a past, present or future class.
         */
        private void parseSubsessions(Template template, CoreAppsDatabase databaseAdapter,
                                      List<String> ratedSessions) {
            // Sub-Sessions
            boolean hasItem = false;

            // These three id lists are computed once up front so the loop only does membership
            // checks.
            List<String> subsessionsWithTopics = subsessionsWithHandouts(activity,event.serverId);
            List<String> subsessionsWithNotes = subsessionsWithNotes(activity,event.serverId);
            List<String> unratableSubsessions = unratableSubsessions(event.serverId);
            try {
                // Children are ordered by date, then sortText, then upper-cased title.
                List<Event> subsessions = (List<Event>) databaseAdapter.query(
                        Event.class, "parentId = ?",
                        new String[] { event.serverId }, null, "date, events.sortText, upper(title) ASC");
                // The heading and the timeline classes are set only when children exist; hasItem
                // then closes the section after the loop.
                if (subsessions.size() > 0) {
                    template.assign("TEXT", SyncEngine.localizeString(activity, "Topics", "Topics", CAPTION_CONTEXT));
                    template.parse("main.content.section.item.heading");
                    template.parse("main.content.section.item");
                    hasItem = true;
                    template.assign("SECTIONCLASS", "section-timeline");
                    template.assign("LISTCLASS", "btn_list-timeline");
                }

                String session_survey_id = SyncEngine.getShowRecord(activity).optString("session_survey_id", null);
                if (session_survey_id != null && session_survey_id.length() > 0) {
                    SurveyFragment.isLiveSurvey(activity, session_survey_id);
                }

                for (Event sub : subsessions) {
                    Calendar eventCal = Calendar.getInstance();
                    eventCal.setTimeInMillis(sub.date.getTime());
                    String speakerName = null;
                    String speakerRole = null;
                    String speakerId = null;

                    // Speaker lines are shown only when a subsession has exactly one speaker; with
                    // none or several, none appear.
                    if (SyncEngine.isFeatureEnabled(activity, "ShowSubSessionSpeakerInfo", true)) {
                        try {
                            QueryResults cursor = FMDatabase.getDatabase(activity)
                                    .rawQuery("SELECT s.serverId, s.name, es.role " +
                                                                "FROM speakers s " +
                                                                "INNER JOIN eventSpeakers es ON s.serverId = es.speakerId " +
                                                                "WHERE es.eventId = ?",
                                            new String[] { sub.serverId });
                            if (cursor.getCount() == 1) {
                                cursor.moveToFirst();
                                speakerId = cursor.getString(0);
                                speakerName = cursor.getString(1);
                                if (!cursor.isNull(2)) { speakerRole = cursor.getString(2); }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Labels use the task's formatter, already set to the show's time zone.
                    template.assign("LABEL", timeFormatter.format(eventCal.getTime()));
                    template.assign("LINEONE", Translation.getTranslation(activity, "title", sub.title, language, sub.serverId));
                    boolean displaysAdornment = false;

                    // Handouts and notes adornments are added before the rating one; the
                    // adornments wrapper is parsed only when at least one was added.
                    if (subsessionsWithTopics.contains(sub.serverId)) {
                        template.parse("main.content.section.item.list.list_item.adornments.pdf");
                        displaysAdornment = true;
                    }
                    if (subsessionsWithNotes.contains(sub.serverId)) {
                        template.parse("main.content.section.item.list.list_item.adornments.notes");
                        displaysAdornment = true;
                    }

                    // The rating adornment appears unless the child is marked unratable,
                    // subsession ratings are disabled, or session-level rating is on and the
                    // parent is not ratable; it is filled when already rated, counting the parent
                    // under session-level rating.
                    if(SyncEngine.isFeatureEnabled(activity, "sessionRating", true)
                            && !unratableSubsessions.contains(sub.serverId)) {
                        boolean rateAtSession = SyncEngine.isFeatureEnabled(activity, "rateSubsessionSpeakersAtSessionLevel", false);
                        if(SyncEngine.isFeatureEnabled(activity, "disableRatingsOnSubsessions", false)
                           || (rateAtSession && !canRateSession)){
                            // no rating
                        } else {
                            boolean isRated;
                            if(rateAtSession) {
                                isRated = ratedSessions.contains(eventId) || ratedSessions.contains(sub.serverId);
                            } else {
                                isRated = ratedSessions.contains(sub.serverId);
                            }

                            if(isRated)
                                template.assign("FILLED", "filled");
                            else
                                template.assign("FILLED", "");

                            template.parse("main.content.section.item.list.list_item.adornments.survey");
                            displaysAdornment = true;
                        }
                    }
                    if (displaysAdornment) {
                        template.parse("main.content.section.item.list.list_item.adornments");
                    }

                    // A child starting after now is future; otherwise its start plus duration
                    // decides: one starting 10:00 for 30 minutes is present at 10:20 and past at
                    // 10:40.
                    Date currentDate = new Date();
                    if (eventCal.getTimeInMillis() > currentDate.getTime()) {
                        template.assign("ITEMCLASS", "future");
                    } else {
                        // eventCal is moved to the child's end here; it is not reused afterwards.
                        eventCal.add(Calendar.MINUTE, sub.duration);
                        if (eventCal.getTimeInMillis() > currentDate.getTime()) {
                            template.assign("ITEMCLASS", "present");
                        } else {
                            template.assign("ITEMCLASS", "past");
                        }
                    }
                    template.assign("ITEMURL", "event://" + sub.serverId);
                    template.parse("main.content.section.item.list.list_item.lineone.label");
                    template.parse("main.content.section.item.list.list_item.lineone");
                    if (speakerId != null) {
                        template.assign("LINETWO", speakerName);
                        template.parse("main.content.section.item.list.list_item.linetwo");
                        if (speakerRole != null) {
                            template.assign("LINETHREE", Translation.getTranslation(activity, "title", speakerRole, language, speakerId));
                            template.parse("main.content.section.item.list.list_item.linethree");
                        }
                    }
                    template.parse("main.content.section.item.list.list_item");
                }
                // Closes the list, item and section only when children were found, then clears the
                // timeline classes.
                if (hasItem) {
                    template.parse("main.content.section.item.list");
                    template.parse("main.content.section.item");
                    template.parse("main.content.section");
                    template.assign("SECTIONCLASS", "");
                    template.assign("LISTCLASS", "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Builds one accordion list of the event's speakers with thumbnail, role, name, and either
         * per-event detail text or the company.
         */
        private void parseSpeakers(Template template) {
            // Speakers
            boolean hasSpeakers = false;
            Map<String,String> eventSpeakersDetailText = null;
            try {
                final String SPEAKER_VALUE = SyncEngine.localizeString(activity, "Speaker", "Speaker", CAPTION_CONTEXT);
                // Blank roles become the localized "Speaker"; a blank sortOrder sorts as
                // Integer.MAX_VALUE so speakers without an order come after those with one, then
                // by role and sortText. The four parameters fill the placeholders in order: role
                // default, event id, sort fallback, role default again.
                QueryResults speakerCursor = FMDatabase
                        .getDatabase(activity)
                        .rawQuery(
                                "SELECT DISTINCT speakers.name as name, "
                                        + "COALESCE(NULLIF(eventSpeakers.role,''), ?) AS speakerRole, "
                                        + "speakers.serverId as _id, "
                                        + "speakers.company, "
                                        + "speakers.imageUrl, "
                                        + "eventSpeakers.sortOrder, "
                                        + "upper(speakers.sortText) " +
                                        " FROM speakers INNER JOIN eventSpeakers on eventSpeakers.speakerId = speakers.serverId "
                                        + "WHERE eventSpeakers.eventId = ? "
                                        + "AND eventSpeakers.deleted <> 1 "
                                        + "ORDER BY COALESCE(NULLIF(eventSpeakers.sortOrder,''), ?), UPPER(COALESCE(NULLIF(eventSpeakers.role,''), ?)), speakers.sortText",
                                new String[] { SPEAKER_VALUE, event.serverId, Integer.toString(Integer.MAX_VALUE), SPEAKER_VALUE });
                // The heading is singular for one speaker and plural for more.
                if (speakerCursor.getCount() > 0) {
                    hasSpeakers = true;
                    if (speakerCursor.getCount() > 1) {
                        template.assign(
                                "TEXT",
                                SyncEngine.localizeString(activity, "Speakers", "Speakers", CAPTION_CONTEXT));
                    } else {
                        template.assign("TEXT",
                                SyncEngine.localizeString(activity, "Speaker", "Speaker", CAPTION_CONTEXT));
                    }

                    template.parse("main.content.section.item.heading");
                    // Fetched only when speakers exist; the loop below runs only in that case too.
                    eventSpeakersDetailText = SpeakerDataSource.getEventSpeakersDetailText(activity, event.serverId);
                }

                while (speakerCursor.moveToNext()) {
                    try {
                        SpeakerItem i = new SpeakerItem(speakerCursor);

                        Uri imageUri = null;
                        // A cached local copy is preferred; otherwise caching is started and the
                        // remote URL is used for this render.
                        if(i.imageUrl != null){
                            imageUri = ImageCaching.localURLForURL(activity, i.imageUrl, false);
                            if(imageUri == null)
                            {
                                ImageCaching.cacheURL(activity, i.imageUrl, null);
                                imageUri = Uri.parse(i.imageUrl);
                            }
                        }

                        if(imageUri != null){
                            template.assign("THUMBURL", imageUri.toString());
                            template.parse("main.content.section.item.list.list_item.thumbnail");
                        }

                        template.assign("LINEONE", i.role);
                        template.parse("main.content.section.item.list.list_item.lineone");
                        template.assign("LINETWO", i.name);
                        template.parse("main.content.section.item.list.list_item.linetwo");

                        // Per-event detail text for the speaker replaces the company line when
                        // present.
                        if(eventSpeakersDetailText.containsKey(i.id)){
                            template.assign("LINETHREE", eventSpeakersDetailText.get(i.id));
                            template.parse("main.content.section.item.list.list_item.linethree");
                        } else if(i.company != null &&  i.company.length() > 0) {
                            template.assign("LINETHREE", i.company);
                            template.parse("main.content.section.item.list.list_item.linethree");
                        }

                        template.assign("ITEMURL", "speaker://" + i.id);
                        template.parse("main.content.section.item.list.list_item");
                    } catch (Exception e) {
                        e.printStackTrace();
                        FMApplication.handleSilentException(e);
                    }
                }
                // The accordion section is closed once after all speakers.
                if(hasSpeakers){
                    template.assign("LISTCLASS", "btn_list-accordion");
                    template.parse("main.content.section.item.list");
                    template.parse("main.content.section.item");
                    template.assign("SECTIONCLASS", "section-about");
                    template.assign("SECTIONHEADERCLASS", "");
                    template.parse("main.content.section");
                }
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
        }

        /**
         * One row of the abstracts section: display text, sort key, embargo data and bookmark
         * state.
         */
        class SessionAbstract implements Comparable {
            String serverId;
            String displayText;
            Date embargoDate;
            String embargoType;
            String sortText;
            boolean bookmarked;

            /**
             * Orders bookmarked entries first in every case; when abstractsSortBookmarksFirst is
             * on, entries with the same state are ordered by display text, otherwise they compare
             * equal.
             */
            @Override
            public int compareTo(Object other) {
                SessionAbstract that = (SessionAbstract)other;

                if(SyncEngine.isFeatureEnabled(activity, "abstractsSortBookmarksFirst", true)
                        && bookmarked == that.bookmarked) {
                    return HumanComparer.compareStringTo(displayText, that.displayText);
                } else if(that.bookmarked == bookmarked) {
                    return 0;
                } else if(that.bookmarked == true) {
                    return 1;
                }
                return -1;
            }
        }

        /**
         * Ordering used by parseAbstracts. Bookmarked ids and the feature flag are read once at
         * construction, so one sort sees a consistent state.
         */
        private class AbstractComparator implements Comparator<SessionAbstract> {
            List<String> bookmarkedAbs;
            boolean sortBookmarksFirst;

            public AbstractComparator(Context ctx) {
                 bookmarkedAbs = UserDatabase.getBookmarkedAbstractIds(ctx);
                 sortBookmarksFirst = SyncEngine.isFeatureEnabled(activity, "abstractsSortBookmarksFirst", true);
            }

            /**
             * Bookmarked first when enabled; then entries with a sortText before those without,
             * sortText compared with HumanComparer, and display text as the last tie-break.
             */
            @Override
            public int compare(SessionAbstract a, SessionAbstract b) {
                if(sortBookmarksFirst) {
                    boolean aIsBookmarked = bookmarkedAbs.contains(a.serverId);
                    boolean bIsBookmarked = bookmarkedAbs.contains(b.serverId);
                    if(aIsBookmarked && !bIsBookmarked) {
                        return -1;
                    } else if(bIsBookmarked && !aIsBookmarked) {
                        return 1;
                    }
                }

                if(a.sortText != null && b.sortText == null) return -1;
                if(a.sortText == null && b.sortText != null) return 1;
                if(a.sortText != null && b.sortText != null) {
                    int sortTextComparison = HumanComparer.compareStringTo(a.sortText, b.sortText);
                    if(sortTextComparison != 0) return sortTextComparison;
                }
                return HumanComparer.compareStringTo(a.displayText, b.displayText);
            }
        }

        /**
         * Builds the abstracts section: each linked abstract gets an optional star button and a
         * link to its detail screen, in AbstractComparator order.
         */
        private void parseAbstracts(Template template) {
            boolean hasAbstracts = false;
            boolean useFavoritesButtons = true;

            List<SessionAbstract> abstracts = new ArrayList<SessionAbstract>();
            // Abstracts
            try {
                // Fully embargoed abstracts are excluded; the SQL order is replaced by the
                // in-memory sort below.
                QueryResults abstractsCursor = FMDatabase
                                .getDatabase(activity)
                                .rawQuery(
                                        "SELECT abstracts.serverId, abstracts.name, "
                                                + "eventAbstracts.number, embargoDate, " +
                                                "abstracts.sortText, embargoType " +
                                                "FROM abstracts INNER JOIN eventAbstracts ON abstractId = abstracts.serverId "
                                                + "WHERE eventId = ? AND eventAbstracts.deleted <> 1 " +
                                                "AND NOT (abstracts.embargoType = 'all' AND abstracts.isEmbargoed == 1) " +
                                                "ORDER BY coalesce(" +
                                                "upper(abstracts.sortText), " +
                                                "upper(eventAbstracts.number), " +
                                                "upper(name))",
                                new String[]{event.serverId});

                // Read once so each abstract's bookmarked flag comes from the same snapshot.
                List<String> bookmarkedAbstracts = UserDatabase.getBookmarkedAbstractIds(activity);
                while(abstractsCursor.moveToNext()) {
                    SessionAbstract a = new SessionAbstract();
                    a.serverId = abstractsCursor.getString(0);

                    // embargoDate is stored in epoch seconds and converted to milliseconds.
                    if (!abstractsCursor.isNull(3)) {
                        try {
                            a.embargoDate = new Date(abstractsCursor.getLong(3) * 1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    a.embargoType = abstractsCursor.getString(5);

                    // An abstract numbered "12" and named "Gene study" shows as "12. Gene study"
                    // and sorts by "12. " plus its sortText; a blank number uses the name and
                    // sortText alone.
                    if (!abstractsCursor.isNull(2) && abstractsCursor.getString(2).trim().length() > 0) {
                        a.displayText = abstractsCursor.getString(2) + ". " + abstractsCursor.getString(1);
                    }
                    else {
                        a.displayText = abstractsCursor.getString(1);
                    }

                    if (!abstractsCursor.isNull(2) && abstractsCursor.getString(2).trim().length() > 0) {
                        a.sortText = abstractsCursor.getString(2) + ". " + abstractsCursor.getString(4);
                    }
                    else {
                        a.sortText = abstractsCursor.getString(4);
                    }

                    // Kept on the row so the star button's selected state can be set without
                    // another lookup.
                    a.bookmarked = bookmarkedAbstracts.contains(a.serverId);
                    abstracts.add(a);
                }

                // A failure while reading rows keeps the abstracts read so far, which are still
                // rendered.
                if (abstracts.size() > 0) {
                    Collections.sort(abstracts, new AbstractComparator(activity));
                }
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }

            try {
                if (abstracts.size() > 0) {
                    // When the show hides abstract bookmarking, abstracts render without star
                    // buttons.
                    useFavoritesButtons = AbstractDetailFragment.showBookmarkAbstractsButton(activity);
                    template.assign("TEXT", SyncEngine.localizeString(activity, "Abstracts", "Abstracts", CAPTION_CONTEXT));
                    template.parse("main.content.section.item.heading");
                    hasAbstracts = true;
                }

                for (SessionAbstract s : abstracts) {
                    if(useFavoritesButtons) {
                        template.assign("OBJECTID", s.serverId);
                        template.assign("FAVSELECTED", s.bookmarked ? "selected" : "");
                        template.assign("OBJECTFAVURL", "bookmarkabstract://" + s.serverId);
                        template.parse("main.content.section.item.fav_link.favorite");
                    }
                    template.assign("BTNCLASS", "disclosed");
                    template.assign("BTNURL", "abstract://" + s.serverId);
                    template.assign("BTNTEXT", s.displayText);
                    template.parse("main.content.section.item.fav_link");
                    template.parse("main.content.section.item");
                }

                // The section is closed only when at least one abstract was shown.
                if(hasAbstracts) {
                    template.parse("main.content.section");
                    template.assign("SECTIONHEADERCLASS", "");
                }
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
        }

        /**
         * Groups tracks into one section per track type, relying on the query's order by type;
         * blank or "track" types form the default Track group.
         */
        private void parseTracks(Template template) {
            QueryResults tracksCursor = FMDatabase
                    .getDatabase(activity)
                    .rawQuery(
                            "SELECT tracks.title as name, "
                                    + "tracks.serverId as _id, "
                                    + "tracks.trackType FROM tracks "
                                    + "INNER JOIN eventTracks on eventTracks.trackId = tracks.serverId "
                                    + "WHERE eventTracks.eventId = ? "
                                    + "AND eventTracks.deleted <> 1 "
                                    + "ORDER BY upper(tracks.trackType), tracks.sortText, upper(tracks.title)",
                            new String[] { event.serverId });

            // No rows means no section at all.
            if (tracksCursor.getCount() > 0) {
                String currentTrackType = null;
                while(tracksCursor.moveToNext()) {
                    // A new section starts on the first row, when moving between the default group
                    // and a named type, or between two different named types. For example rows
                    // typed null, null, "Room" give one section headed from "Track" plus "s" with
                    // two links, then one headed from "Room" plus "s".
                    boolean previouslyTracks = false;
                    if(currentTrackType == null) previouslyTracks = false;
                    else if(currentTrackType.equalsIgnoreCase("track")) previouslyTracks = true;
                    else previouslyTracks = false;

                    boolean nowTracks = false;
                    if(tracksCursor.isNull(2) || tracksCursor.getString(2).length() == 0
                            || tracksCursor.getString(2).equalsIgnoreCase("track"))
                        nowTracks = true;
                    else
                        nowTracks = false;


                    // The previous section is closed only when one was already open.
                    if (currentTrackType == null || previouslyTracks != nowTracks
                            || (!nowTracks && !currentTrackType.equals(tracksCursor.getString(2)))) {
                        // this is a new section
                        if(currentTrackType != null) {
                            // this is not the first section
                            template.assign("SECTIONCLASS", "section-about");
                            template.assign("SECTIONHEADERCLASS", "");
                            template.parse("main.content.section");
                        }
                        
                        // begin new section
                        currentTrackType = tracksCursor.getString(2);
                        // Blank types are named "Track" so the default group gets a proper header.
                        if(currentTrackType == null || currentTrackType.length() == 0) currentTrackType = "Track";
                        
                        String trackTypeHeader = Translation.getTrackTypeTranslation(activity, currentTrackType);
                        trackTypeHeader += "s";
                        template.assign("TEXT",
                                SyncEngine.localizeString(activity, trackTypeHeader, trackTypeHeader, CAPTION_CONTEXT));
                        template.parse("main.content.section.item.heading");
                        template.parse("main.content.section.item");
                     }
                    
                    template.assign("BTNCLASS", "");
                    template.assign("BTNTEXT", Translation.getTranslation(activity, "title", tracksCursor.getString(0),
                            language, tracksCursor.getString(1)));
                    String url = SyncEngine.urlscheme(activity) + "://events?track="
                            + tracksCursor.getString(1);
                    if (event.type != null && event.type.length() > 0) {
                        url += "&type=" + Uri.encode(event.type);
                    }
                    template.assign("BTNURL", url);
                    template.parse("main.content.section.item.link");
                    template.parse("main.content.section.item");
                }
                // Closes the last open section after the loop.
                template.assign("SECTIONCLASS", "section-about");
                template.assign("SECTIONHEADERCLASS", "");
                template.parse("main.content.section");
                template.assign("SECTIONHEADERCLASS", "");
            }
        }

        /**
         * Adds a section linking to the event's exhibitor, with its translated name, when
         * exhibitorId is set and that exhibitor exists.
         */
        private void parseExhibitors(Template template, CoreAppsDatabase databaseAdapter) {
            try {
                // Exhibitors
                if (event.exhibitorId != null) {
                    Exhibitor exhibitor = (Exhibitor) databaseAdapter.load(
                            Exhibitor.class, "serverId = ?",
                            new String[] {event.exhibitorId});
                    if (exhibitor != null) {
                        template.assign("TEXT", SyncEngine.localizeString(activity, "Exhibitor", "Exhibitor", CAPTION_CONTEXT));
                        template.parse("main.content.section.item.heading");

                        template.assign("BTNCLASS", "disclosed");
                        template.assign("BTNURL", SyncEngine.urlscheme(activity)
                                + "://exhibitors?exhibitor=" + exhibitor.serverId);
                        template.assign(
                                "BTNTEXT",
                                Translation.getTranslation(activity, "name", exhibitor.name, language, exhibitor.serverId));
                        template.parse("main.content.section.item.link");
                        template.parse("main.content.section.item");
                        template.parse("main.content.section");
                        template.assign("SECTIONHEADERCLASS", "");
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
        }

        /**
         * Lists handouts assigned to the event whose holdUntil has passed and removeAfter has not,
         * both compared in epoch seconds with now, in an accordion titled with the count. It also
         * reads the survey id used for ratings.
         */
        private void parseResources(Template template, CoreAppsDatabase databaseAdapter) {
            try {
                boolean hasResources = false;
                // The bounds are in seconds, so now is divided by 1000; a null holdUntil or
                // removeAfter means no limit.
                List<Handout> topics = (List<Handout>) databaseAdapter
                        .query(Handout.class,
                                "assignedId = ? AND assignedType = 'event' "
                                        + "AND (holdUntil IS NULL OR holdUntil < ?) "
                                        + "AND (removeAfter IS NULL OR removeAfter > ?) AND deleted <> 1",
                                new String[] { event.serverId, Long.toString(new Date().getTime() / 1000), Long.toString(new Date().getTime() / 1000), },
                                null,
                                "sortText, title COLLATE NOCASE");
                if (topics.size() > 0) {
                    hasResources = true;

                    template.assign("BTNCLASS", "");
                    template.assign("SECTIONID", "resources");
                    template.assign("TEXT", SyncEngine.localizeString(activity, "Resources", "Resources", CAPTION_CONTEXT));
                    template.parse("main.content.section.item.heading");
                    template.parse("main.content.section.item");

                    String captionValue = "Handouts";
                    if (topics.size() == 1) {
                        captionValue = "Handout";
                    }
                    // Singular for one handout, so three give "Handouts (3)" and one gives
                    // "Handout (1)".
                    template.assign("ACCRDBTNTITLE",
                            SyncEngine.localizeString(activity, captionValue, captionValue, CAPTION_CONTEXT) +
                                    " (" + topics.size() + ")");
                    template.assign("IID", "handouts");
                    template.parse("main.content.section.item.list_accordion_button");
                    template.assign("LISTCLASS", "btn_list-accordion");
                    template.assign("IID", "");
                    for (Handout t : topics) {
                        template.assign("IID", "handouts");
                        template.assign("LINEONE", t.title);
                        Cursor cursor;
                        cursor = UserDatabase.getDatabase(activity)
                                .rawQuery("SELECT completed FROM userDownloads WHERE url = ?", new String[] { t.serverId });
                        // Any userDownloads row keyed by the handout's serverId marks it
                        // "disclosed", otherwise "download".
                        if (cursor.moveToFirst()) {
                            template.assign("BTNCLASS", "disclosed");
                        } else {
                            template.assign("BTNCLASS", "download");
                        }
                        cursor.close();
                        template.assign("ITEMID", t.serverId);
                        template.assign("ITEMURL", SyncEngine.urlscheme(activity)
                                + "://handout?type=event&id=" + t.serverId);
                        template.parse("main.content.section.item.list.list_item.lineone");

                        // Checked against the handout's assignedId, which for these rows is this
                        // event's id.
                        if (handoutsWithNotes.contains(t.assignedId)) {
                            template.parse("main.content.section.item.list.list_item.adornments.notes");
                            template.parse("main.content.section.item.list.list_item.adornments");
                        }

                        template.parse("main.content.section.item.list.list_item");
                    }
                    template.parse("main.content.section.item.list");
                    template.parse("main.content.section.item");
                }

                // Closes the resources section and clears its id so later sections do not reuse
                // "resources".
                if (hasResources) {
                    template.assign("SECTIONCLASS", "section-about");
                    template.assign("SECTIONHEADERCLASS", "");
                    template.parse("main.content.section");
                    template.assign("SECTIONHEADERCLASS", "");
                    template.assign("SECTIONID", "");
                }

                // surveyId is set only here, from surveyEventId (the parent under session-level
                // rating); the rating link handler reads it.
                QueryResults surveyCursor = FMDatabase
                        .getDatabase(activity)
                        .rawQuery(
                                "SELECT value FROM objectAttributes WHERE name = 'survey_id' "
                                        + "AND objectId = ? AND objectType = 'event'",
                                new String[] { surveyEventId });
                if (surveyCursor.moveToFirst()) {
                    surveyId = surveyCursor.getString(0);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * One speaker row of parseSpeakers' query, read by column position.
         */
        class SpeakerItem {
            public String name;
            public String role;
            public String id;
            public String company;
            public String imageUrl;
            public String sortOrder;
            public String sortText;

            /**
             * Column order matches the query: name, role, id, company, image URL, sort order, sort
             * text; null columns stay null, except id, which is read directly.
             */
            public SpeakerItem(QueryResults c){
                this.name = !c.isNull(0)?c.getString(0):null;
                this.role = !c.isNull(1)?c.getString(1):null;
                this.id = c.getString(2);
                this.company = !c.isNull(3)?c.getString(3):null;
                this.imageUrl = !c.isNull(4)?c.getString(4):null;
                this.sortOrder = !c.isNull(5)?c.getString(5):null;
                this.sortText = !c.isNull(6)?c.getString(6):null;
            }
        }
    }

    /**
     * Blocked behind the login dialog when required; otherwise checks the schedule for conflicts,
     * flips the bookmark, notifies the panes activity and refreshes the sidebar button.
     */
    private void toggleBookmark(){
        if(BookmarkManager.requireLoginToBookmark(activity, "RequireLoginToBookmarkEvents"))
        {
            BookmarkManager.displayLoginRequiredDialog(activity, this, "RequireLoginToBookmarkEvents");
            return;
        }


        // Check start and end dates for overlaps
        eventScheduleCheck();
        // Toggle bookmark setting

        UserDatabase.toggleEventBookmark(activity, event.serverId);
        FMPanesActivity.onEventBookmarkToggled(activity, event.serverId);

        updateBookmarkUI();
        // Slides are cached only when the toggle left the event bookmarked.
        if (UserDatabase.isEventBookmarked(activity, eventId)) {
            PresentationViewer.cachePresentationSlidesForEvent(activity, eventId);
        }
    }

    /**
     * Pushes the current bookmark state and its caption into the sidebar through a javascript:
     * URL.
     */
    public void updateBookmarkUI() {
        try
        {
            boolean isBookmarked = UserDatabase.isEventBookmarked(activity, event.serverId);
            String ubMessage = !isBookmarked?notBookmarkedString:bookmarkedString;

            // The caption is placed inside double quotes as it stands.
            webView.loadUrl("javascript:Template.toggleSidebarItem(\"add_schedule_session\", " + isBookmarked + ", \"" + ubMessage + "\")");
        }
        catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
    }

    /**
     * Runs only for events not yet bookmarked, just before they are added, so removing an event
     * never triggers a conflict check.
     */
    public void eventScheduleCheck() {
        if (UserDatabase.isEventBookmarked(activity, event.serverId)) {
            return;
        }
        long date = 0l;
        long duration = 0l;
        // Get date and duration values and check them against the schedule.
        QueryResults dateDuration = FMDatabase
                .getDatabase(activity)
                .rawQuery(
                        "SELECT date, duration FROM events WHERE serverId = ? AND deleted <> 1",
                        new String[]{
                                event.serverId
                        });
        // A deleted or missing event row skips the check.
        if (dateDuration.moveToFirst()) {
            date = dateDuration.getLong(0);
            // date is in epoch seconds and duration in minutes; 1,700,000,000 with 45 minutes
            // checks up to 1,700,002,700, each multiplied by 1000 for Date.
            duration = dateDuration.getLong(1) * 60l;

            Scheduling.scheduleConflictCheck(new Date(date * 1000), new Date((date + duration) * 1000), null, activity);
        }
    }

    /**
     * Sets each visible handout's button state in the page from the user downloads table, on the
     * handler's thread.
     */
    private void handleHandouts() {
        final Context ctx = activity;
        // The queries run inside the posted runnable, which checks webView again in case the view
        // is gone.
        handler.post(new Runnable() {
            public void run() {
                try {
                    if (webView == null) return;
                    QueryResults c = FMDatabase.getDatabase(ctx).rawQuery(
                            "SELECT url, title, serverId as id FROM handouts WHERE assignedId = ? "
                                    + "AND assignedType = 'event' "
                                    + "AND (holdUntil IS NULL OR holdUntil < ?) AND (removeAfter IS NULL OR removeAfter > ?) ORDER BY sortText, title COLLATE NOCASE",
                            new String[] { event.serverId, Long.toString(new Date().getTime() / 1000), Long.toString(new Date().getTime() / 1000) });
                    while (c.moveToNext()) {
                        String handoutId = c.getString(2);
                        Cursor d = UserDatabase.getDatabase(ctx).rawQuery(
                                "SELECT completed FROM userDownloads WHERE owningServerId = ? AND id = ?",
                                new String[] { event.serverId, handoutId });
                        // A completed value of 1 passes (false, true), any other value (true,
                        // false), and no download row (false, false) to Template.setButtonLoading.
                        if (d.moveToFirst()) {
                            if (d.getInt(0) == 1) {
                                webView.loadUrl("javascript:Template.setButtonLoading(\"" + handoutId + "\", false, true)");
                            } else {
                                webView.loadUrl("javascript:Template.setButtonLoading(\"" + handoutId + "\", true, false)");
                            }
                        } else {
                            webView.loadUrl("javascript:Template.setButtonLoading(\"" + handoutId + "\", false, false)");
                        }
                        d.close();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    FMApplication.handleSilentException(e);
                }
            }
        });
    }

    /**
     * Handler bound to the looper of the thread that constructs the fragment.
     */
    Handler handler = new Handler();

    /**
     * Looks up the handout and its event, resolves any lock at session, track or show level
     * (retrying itself after a successful unlock), then shows a menu of open, download or stream,
     * email and notes actions.
     */
    public static void handleHandoutAction(final Activity mActivity, final HashMap<String, String> parameters,
                                           final Fragment mCurrentFragment) {
        QueryResults c = FMDatabase
                .getDatabase(mActivity)
                .rawQuery(
                        "SELECT handouts.serverId, events.serverId, handouts.title, events.title, handouts.url, "
                                + "handouts.type, handouts.removeAfter "
                                + "FROM handouts "
                                + "INNER JOIN events ON handouts.assignedId = events.serverId "
                                + "WHERE handouts.serverId = ? ",
                        new String[] { parameters.get("id") });
        // An unknown handout id does nothing.
        if (c.moveToFirst()) {
            String sessionId = c.getString(1);

            // Locks are checked in order session, track, show-wide; only the first lock that
            // applies prompts.
            final boolean isSessionHandoutLocked = SyncEngine.isFeatureLocked(mActivity, "session::"
                    + sessionId + "::eventHandouts", false);
            final boolean isEventHandoutLocked = SyncEngine.isFeatureLocked(mActivity, "eventHandouts", false);
            String url = c.getString(4);
            final QueryResults t = FMDatabase.getDatabase(mActivity).rawQuery("SELECT tracks.serverId FROM tracks INNER JOIN eventTracks ON tracks.serverId = eventTracks.trackId WHERE eventTracks.eventId = ?", new String[] { sessionId });
            String trackServerId = "";
            boolean isTrackHandoutLocked = false;
            // Stops at the first locked track so trackServerId names that track's lock key.
            while (t.moveToNext()) {
                trackServerId = t.getString(0);
                isTrackHandoutLocked = SyncEngine.isFeatureLocked(mActivity, "track::" + trackServerId + "::eventHandouts", false);
                if (isTrackHandoutLocked) {
                    break;
                }
            }
            // Unlocking is asynchronous, so the action ends here and runs again from the unlock
            // callback.
            if (isSessionHandoutLocked) {
                final String feature = "session::" + sessionId + "::eventHandouts";

                // Show unlock dialog; if the feature gets unlocked, handle the handout again
                SyncEngine.handleUnlock(mActivity, feature, new SyncEngine.UnlockDelegate() {
                    @Override
                    public void unlockFinished(Context ctx, Boolean success, String[] objectsUnlocked) {
                        // The action is rerun only when the unlock succeeded and the unlocked list
                        // contains this exact feature key.
                        if (!success || objectsUnlocked == null) {
                            return;
                        }
                        for (String s : objectsUnlocked) {
                            if (feature.equals(s)) {
                                handleHandoutAction(mActivity, parameters, mCurrentFragment);
                                return;
                            }
                        }
                    }
                });
                return;
            } else if (isTrackHandoutLocked) {
                final String feature = "track::" + trackServerId + "::eventHandouts";
                // Show unlock dialog; if the feature gets unlocked, handle the handout again
                SyncEngine.handleUnlock(mActivity, feature, new SyncEngine.UnlockDelegate() {
                    @Override
                    public void unlockFinished(Context ctx, Boolean success, String[] objectsUnlocked) {
                        if (!success || objectsUnlocked == null) {
                            return;
                        }
                        for (String s : objectsUnlocked) {
                            if (feature.equals(s)) {
                                handleHandoutAction(mActivity, parameters, mCurrentFragment);
                                return;
                            }
                        }
                    }
                });
                return;
            } else if (isEventHandoutLocked) {
                // For the show-wide lock, the action is rerun whenever the returned list contains
                // "eventHandouts".
                SyncEngine.handleUnlock(mActivity, "eventHandouts",
                        new SyncEngine.UnlockDelegate() {
                            public void unlockFinished(Context ctx,
                                                       Boolean success, String[] result) {
                                if (result != null) {
                                    for (String lockId : result) {
                                        if ("eventHandouts".equals(lockId)) {
                                            handleHandoutAction(mActivity, parameters, mCurrentFragment);
                                        }
                                    }
                                }
                            }
                        });
                return;
            }

            new AlertDialog.Builder(mActivity)
                    .setTitle(SyncEngine.localizeString(mActivity,
                            "What would you like to do with this handout?", "What would you like to do with this handout?", "Events"));

            // Parallel lists: titles[i] is shown for actions[i] in the handout menu.
            ArrayList<String> titles = new ArrayList<>();
            ArrayList<DialogInterface.OnClickListener> actions = new ArrayList<>();

            final String handoutId = c.getString(0);
            final String sessionServerId = c.getString(1);
            final String handoutName = c.getString(2);
            final String sessionTitle = c.getString(3);
            final String handoutType = c.getString(5);
            // A handout without removeAfter counts as downloadable for the notes action below.
            final boolean downloadLink = c.isNull(6);

            // The file name is the last path segment, e.g. ".../files/guide.pdf" gives
            // "guide.pdf"; a download row matching either the URL or that name counts.
            String fName = url.substring(url.lastIndexOf("/") + 1);

            Cursor cursor = UserDatabase.getDatabase(mActivity).rawQuery(
                    "SELECT completed, rowid, localPath FROM userDownloads WHERE url = ? OR name = ?",
                    new String[] { url, fName });
            // A matching row with a non-null completed value offers Open; a row with null
            // completed offers neither Open nor Download; no row offers Download, plus Stream for
            // mp3.
            if (cursor.moveToFirst()) {
                if (!cursor.isNull(0)) {
                    cursor.getString(1);
                    final String path = cursor.getString(2);

                    titles.add(SyncEngine.localizeString(mActivity, "Open", "Open", "Events"));
                    actions.add(new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int i) {
                            UserDatabase.logAction(mActivity, "Opening Session Handout",
                                    sessionServerId, handoutId);

                            // skipSplashScreen is set before handing off to another app.
                            ShellUtils.getSharedPreferences(mActivity, "Prefs", 0).edit()
                                    .putBoolean("skipSplashScreen", true).commit();

                            // Handouts with no type, a pdf type or a .pdf path open as PDF through
                            // a chooser.
                            if (handoutType == null
                                    || handoutType.equalsIgnoreCase("pdf") || path
                                    .toLowerCase().endsWith(".pdf")) {
                                try {
                                    Intent intent = new Intent(
                                            Intent.ACTION_VIEW);
                                    File file = new File(path);
                                    if (Build.VERSION.SDK_INT < 24) {
                                        intent.setDataAndType(
                                                Uri.fromFile(file),
                                                "application/pdf");
                                    } else {
                                        Uri uri = Links.createFileUri(mActivity, file);
                                        intent.setDataAndType(uri, "application/pdf");
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    }
                                    Intent chooserIntent = Intent
                                            .createChooser(intent,
                                                    "Open PDF:");
                                    mActivity.startActivity(chooserIntent);
                                } catch (Exception e) {
                                    // Reached when no app can open the file, e.g. no PDF viewer
                                    // installed.
                                    new AlertDialog.Builder(mActivity)
                                            .setTitle(
                                                    SyncEngine
                                                            .localizeString(
                                                                    mActivity,
                                                                    "pdfApplicationNotFound",
                                                                    "Required Application Not Found", "Events"))
                                            .setMessage(
                                                    SyncEngine
                                                            .localizeString(
                                                                    mActivity,
                                                                    "installPdfViewer",
                                                                    "Please make sure you have installed an application to view files of this type.", "Events"))
                                            .setNegativeButton(
                                                    SyncEngine
                                                            .localizeString(mActivity, "OK", "Events"),
                                                    null).create().show();
                                }
                            } else if (handoutType.equalsIgnoreCase("mp3") || path
                                    .toLowerCase().endsWith(".mp3")) {
                                // mp3 handouts open directly in an audio player with the same URI
                                // rules as PDFs.
                                Intent intent = new Intent(
                                        Intent.ACTION_VIEW);
                                File file = new File(path);
                                if (Build.VERSION.SDK_INT < 24) {
                                    intent.setDataAndType(
                                            Uri.fromFile(file),
                                            "audio/mp3");
                                } else {
                                    Uri uri = Links.createFileUri(mActivity, file);
                                    intent.setDataAndType(uri, "audio/mp3");
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                }
                                mActivity.startActivity(intent);
                            }

                        }
                    });
                }

            } else {
                // The download is queued only when a connection is confirmed, with the session and
                // handout ids and titles for DownloadsManager.
                titles.add(SyncEngine.localizeString(mActivity, "Download Handout", "Download Handout", "Events"));
                final String url2 = url;
                actions.add(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int i) {
                        final Runnable queueDownload = new Runnable() {
                            @Override
                            public void run() {
                                ConnectivityCheck.isConnected(mActivity, new ConnectivityCheck.ConnectivityDeterminedListener() {
                                    @Override
                                    public void onConnectionEstablished() {
                                        UserDatabase.logAction(mActivity,
                                                "Downloading Session Handout",
                                                sessionServerId, handoutId);
                                        DownloadsManager.addDownload(
                                                mActivity,
                                                "sessionHandout",
                                                sessionServerId, sessionTitle,
                                                handoutId, handoutName, url2);
                                    }
                                });
                            }
                        };

                        ConnectivityCheck.isConnected(mActivity, new ConnectivityCheck.ConnectivityDeterminedListener() {
                            @Override
                            public void onConnectionEstablished() {
                                queueDownload.run();
                            }
                        });
                    }

                });
                // Only mp3 handouts can be streamed from their remote URL without downloading.
                if (handoutType != null && handoutType.equalsIgnoreCase("mp3")) {
                    final String permalink = url;
                    titles.add(SyncEngine.localizeString(mActivity, "Stream", "Stream", CAPTION_CONTEXT));
                    actions.add(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ConnectivityCheck.isConnected(mActivity, new ConnectivityCheck.ConnectivityDeterminedListener() {
                                @Override
                                public void onConnectionEstablished() {
                                    try {
                                        ShellUtils.getSharedPreferences(mActivity, "Prefs", 0).edit()
                                                .putBoolean("skipSplashScreen", true).commit();
                                        UserDatabase.logAction(mActivity,
                                                "Opening Session Handout",
                                                sessionServerId, handoutId);
                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_VIEW);
                                        // The wildcard audio type lets any audio player handle the
                                        // stream.
                                        intent.setDataAndType(Uri.parse(permalink), "audio/*");
                                        mActivity.startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    });
                }
            }
            // Closed only after path and state have been copied into the action closures.
            cursor.close();

            // Builds a mailto link with subject "<handout> from <session>", the space encoded as
            // %20, and the handout URL as body.
            if (SyncEngine.isFeatureEnabled(mActivity, "emailEventHandouts", true)) {
                final String emailSessionTitle = sessionTitle;
                final String permalink = url;
                titles.add(SyncEngine.localizeString(mActivity, "Email Handout", "Email Handout", CAPTION_CONTEXT));
                actions.add(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        UserDatabase.logAction(mActivity,
                                "Emailing Session Handout",
                                sessionServerId, handoutId);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("mailto:?subject="
                                + Uri.encode(handoutName)
                                + "%20from%20"
                                + Uri.encode(emailSessionTitle)
                                + "&body=" + Uri.encode(permalink)));
                        mActivity.startActivity(intent);
                    }
                });
            }

            // The notes action appears for handouts with no type, or for pdf handouts without
            // removeAfter when handoutsTakeNotes is on.
            if (handoutType == null || (handoutType.equalsIgnoreCase("pdf")
                    && SyncEngine.isFeatureEnabled(mActivity, "handoutsTakeNotes", true) && downloadLink)) {
                titles.add(PDFViewer.getHandoutButtonText(mActivity, handoutId, "event", CAPTION_CONTEXT));
                actions.add(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // disableSplashScreen is tried only when the host activity is a
                        // ScreenRendererActivity; other activities skip it through the catch.
                        try {
                            ((ScreenRendererActivity)mActivity).disableSplashScreen();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        PDFViewer.handlePDFAction(mActivity, handoutId, "event");
                    }
                });
            }

            // The menu shows the titles in the order added, running the matching action on
            // selection.
            Ui.showHandoutMenu(mActivity, titles, actions);
        }
    }

    /**
     * Adds the show's theme block content when both themeBlock and a non-empty themeSettings exist
     * under features; JSON errors leave the template as it was.
     */
    private Template parseTheme(Template template) {
        FMDatabase.getDatabase(activity);
        try {
            JSONObject showFeatures = SyncEngine.getShowRecord(activity).getJSONObject("features");
            JSONObject themeSettings = showFeatures.has("themeSettings") ? showFeatures.getJSONObject("themeSettings") : null;

            // An empty themeSettings object counts as no theme, so the block is skipped.
            if (showFeatures.has("themeBlock") && themeSettings != null && themeSettings.length() > 0) {
                JSONObject themeBlock = showFeatures.getJSONObject("themeBlock");
                if (themeBlock.has("content")) {
                    template.assign("SHOWTHEMEBLOCK", themeBlock.getString("content"));
                    template.parse("main.showthemeblock");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return template;
    }

    @Override
    public void onStart() {
        // The listener lives from onStart to onStop, so download changes only reach a visible
        // fragment.
        DownloadsManager.addListener(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        DownloadsManager.removeListener(this);
        super.onStop();
    }

    /**
     * Works in two steps across databases: collects the row ids of handouts with notes from the
     * user database into a comma list such as "4,9,15", then maps those rowids to serverIds. With
     * no notes the second query is skipped and the list is empty.
     */
    public static List<String> getHandoutIdsWithNotes(Context context, String type) {
        String handoutRowIds = "";
        Cursor cursor = null;
        try {
            cursor = UserDatabase.getDatabase(context)
                    .rawQuery("SELECT handoutId FROM userHandoutNotes WHERE notes IS NOT NULL", null);
            while (cursor.moveToNext()) {
                if (handoutRowIds.length() > 0) {
                    handoutRowIds = handoutRowIds + ",";
                }
                // Long.toString keeps the IN list to plain numbers, which is what allows building
                // it into the SQL text.
                handoutRowIds = handoutRowIds + Long.toString(cursor.getLong(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        List<String> handoutIds = new ArrayList<String>();
        if (handoutRowIds.length() > 0) {
            try {
                QueryResults c = FMDatabase.getDatabase(context)
                        .rawQuery("SELECT serverId FROM sessionHandouts WHERE rowid IN (" + handoutRowIds + ")", null);
                while (c.moveToNext()) {
                    handoutIds.add(c.getString(0));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return handoutIds;
    }

    /**
     * Ids of child events with at least one handout inside its display window; an id repeats once
     * per such handout.
     */
    private List<String> subsessionsWithHandouts(Context ctx, String eventId) {
        List<String> sessions = new ArrayList<String>();
        try {
            QueryResults c = FMDatabase
                    .getDatabase(ctx)
                    .rawQuery(
                            "SELECT events.serverId FROM events INNER JOIN handouts ON events.serverId = handouts.assignedId WHERE events.parentId = ? "
                                    + "AND (handouts.holdUntil IS NULL OR handouts.holdUntil < ?) AND (handouts.removeAfter IS NULL OR handouts.removeAfter > ?)",
                            new String[] { eventId, Long.toString(new Date().getTime() / 1000), Long.toString(new Date().getTime() / 1000), });
            while (c.moveToNext()) {
                sessions.add(c.getString(0));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        return sessions;
    }

    /**
     * Ids of child events that have linked notes, in the children's date, sortText and title
     * order.
     */
    private List<String> subsessionsWithNotes(Context ctx, String eventId) {
        List<String> sessions = new ArrayList<String>();
        try {
            List<String> linkedIds = UserDatabase.fetchAllNoteLinkedIds(ctx, false);
            QueryResults c = FMDatabase.getDatabase(ctx).rawQuery(
                    "SELECT serverId FROM events WHERE parentId = ? "
                            + "ORDER BY date, sortText, upper(title) ASC", new String[] { eventId, });
            while (c.moveToNext()) {
                if(linkedIds.contains(c.getString(0))) {
                    sessions.add(c.getString(0));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        return sessions;
    }

    /**
     * Only an explicit "false", in any case, marks a child unratable; null values and any other
     * string leave it ratable.
     */
    private List<String> unratableSubsessions(String eventId){
        List<String> unratable = new ArrayList<String>();
        try {
            ShowDatabase db = FMDatabase.getDatabase(activity);
            QueryResults subsessions = db.rawQuery("SELECT oa.objectId, oa.value FROM objectAttributes oa " +
                    "LEFT JOIN events e ON oa.objectId = e.serverId " +
                    "WHERE lower(oa.name) = 'ratable' AND oa.objectType = 'event' AND e.parentId = ?",
                    new String[] { eventId });
            while(subsessions.moveToNext()){
                String booleanString = subsessions.getString(1);
                String subsessionId = subsessions.getString(0);
                if(booleanString == null)
                    continue;
                else if(booleanString.equalsIgnoreCase("false"))
                    unratable.add(subsessionId);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        return unratable;
    }

    /**
     * Broadcast action sent when handout notes change; it also keys one of the receiver's
     * registrations.
     */
    public static final String HANDOUT_NOTES_UPDATED = "sessionHandoutNotesUpdated";

    /**
     * Handout ids with notes, refreshed on each load and read by parseResources.
     */
    List<String> handoutsWithNotes;
    /**
     * Reacts to broadcasts for this screen, patching the page in place where it can and rebuilding
     * it with init otherwise.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // A new handout note only adds the adornment, with no reload.
            if (intent.getAction().equals(HANDOUT_NOTES_UPDATED)) {
                String id = extras.getString("id");
                detailInterface.addHandoutNotesAdornment(id);
            } else if (intent.getAction().equals("eventUpdated")) {
                // Only updates for this event's id refresh the bookmark button.
                if (extras.containsKey("eventId") && eventId.equals(extras.getString("eventId"))) {
                    updateBookmarkUI();
                }
            } else if (intent.getAction().equals("abstractUpdated")) {
                // The star is always updated; a change made on another screen, whose fragment
                // extra is not this TAG, also rebuilds the page without the loading dialog.
                String abstractId = extras.getString("abstractId");
                toggleAbstractBookmarkStar(abstractId);
                if (!TAG.equals(extras.getString("fragment", null))) {
                    showProgressDialog = false;
                    init();
                }
            } else if (intent.getAction().equals("cn_presentation_closed")) {
                // Opens the survey only when the closed presentation is the one last opened from
                // this page.
                if (lastOpenedPresentationId != null && extras.containsKey("presentationId") &&
                        lastOpenedPresentationId.equals(extras.get("presentationId")))
                {
                    // open the survey
                    openSurvey(intent.getExtras());
                }
            } else if (intent.getAction().equals("surveyCompleted")) {
                // Rebuilds so the thank-you text and filled rating adornments show after a survey
                // is submitted.
                init();
            } else if (intent.getAction().equals("cn_presentation_live")) {
                // Drops the newly live event from the upcoming list and stops the timer once
                // nothing is left.
                String id = extras.getString("eventId");
                if (upcommingPresentations != null && upcommingPresentations.size() > 0) {
                    Event toRemove = null;
                    for (Event e : upcommingPresentations) {
                        if (e.serverId.equals(id)) {
                            toRemove = e;
                            break;
                        }
                    }
                    if (toRemove != null) {
                        upcommingPresentations.remove(toRemove);
                        if (upcommingPresentations.size() < 1) {
                            stopLiveRefresh();
                        }
                    }
                }
            } else if (intent.getAction().equals("reloadEvent")) {
                // Only reload requests naming this event trigger a rebuild.
                if (extras.containsKey("eventId") && extras.getString("eventId").equals(eventId)) {
                    init();
                }
            }
        }
    };

    /**
     * Link to the event's own presentation, set during the load when one exists.
     */
    String eventPresentationUrl;
    /**
     * Id of the presentation last opened from this page, matched against the closed broadcast.
     */
    String lastOpenedPresentationId;
    /**
     * Live link to the presentation chosen during the load, with liveLink=true.
     */
    String livePresentationUrl;
    /**
     * Set when a presentation was live at load time; it adds the live button to the info section.
     */
    boolean presentationLive = false;

    /**
     * Prefers the live custom survey named by customSurveyId, else the built-in rating screen for
     * the broadcast's eventId.
     */
    private void openSurvey(Bundle bundle) {
        Fragment surveyFrag = null;
        Bundle data = new Bundle();
        String eventId = bundle.getString("eventId");
        String surveyId = bundle.getString("customSurveyId");
        if (surveyId != null && SurveyFragment.isLiveSurvey(activity, surveyId)) {
            surveyFrag = new SurveyFragment();
            ArrayList<String> surveyIds = new ArrayList<String>();
            surveyIds.add(surveyId);
            data.putSerializable("surveys", surveyIds);
            data.putString("otherId", eventId);
        } else {
            surveyFrag = new EventRatingFragment();
            data.putString("id", eventId);
            data.putBoolean("eventRating", true);
        }
        surveyFrag.setArguments(data);
        if(activity != null && activity instanceof FragmentLauncher) {
            ((PanesActivity) activity).addFragment(getCurrentFragment(), surveyFrag);
        }
    }

    /**
     * liveRefreshHandler also serves as the started marker: startLiveRefresh only creates and
     * posts when it is null.
     */
    Handler liveRefreshHandler;
    Runnable refreshTask;
    boolean liveRefresh = false;

    /**
     * Every minute, removes upcoming presentations whose start time has passed and rebuilds the
     * page when any were removed, so the live button appears once they begin. Rescheduling
     * continues while liveRefresh is set, the handler exists and the list is non-empty.
     */
    private void startLiveRefresh() {
        if (upcommingPresentations == null || upcommingPresentations.size() < 1) {
            return;
        }
        liveRefresh = true;
        refreshTask = new Runnable() {
            @Override
            public void run() {
                try {
                    if (liveRefresh) {
                        long time = new Date().getTime();
                        List<Event> remove = new ArrayList<Event>();
                        for (Event event : upcommingPresentations) {
                            // Compares the event's start time (date), not its end.
                            long endDate = event.date.getTime();
                            if (endDate <= time) {
                                remove.add(event);
                            }
                        }
                        // The rebuild runs on the main thread because init starts an AsyncTask.
                        if (!remove.isEmpty()) {
                            upcommingPresentations.removeAll(remove);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    init();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FMApplication.handleSilentException(e);
                } finally {
                    // Rescheduling in finally keeps the timer going even after an exception in one
                    // run.
                    if (liveRefreshHandler != null && liveRefresh && upcommingPresentations != null && upcommingPresentations.size() > 0) {
                        liveRefreshHandler.postDelayed(this, 1000 * 60);
                    }
                }
            }
        };

        // The handler is created and first posted on the main thread, since this method can be
        // called from doInBackground.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (liveRefreshHandler == null) {
                    liveRefreshHandler = new Handler();
                    liveRefreshHandler.postDelayed(refreshTask, 0);
                }
            }
        });
    }

    /**
     * Clearing the flag makes a pending run do nothing and not reschedule; clearing the handler
     * lets the next start create a new one.
     */
    private void stopLiveRefresh() {
        liveRefresh = false;
        liveRefreshHandler = null;
    }

    /**
     * Location text and its map link, set during the load and read by the info section and the
     * calendar entry.
     */
    String location;
    String locationUrl;

    /**
     * Survey id read from the event or its parent during the load; the rating handler opens it
     * when live.
     */
    private String surveyId;
    /**
     * Id rated by the rating link: this event, or its parent under session-level rating.
     */
    private String surveyEventId;
    /**
     * Base address of the external survey page; the rating handler appends the title, date and
     * speaker fields to it.
     */
    final String LIMESURVEY_BASEURL = "http://survey.example/index.php?sid=24333&newtest=Y&lang=en";

    /**
     * Codes for up to seven speaker fields, used in order by the rating handler.
     */
    final int[] qids = new int[] {
        42, 43, 44, 45, 50, 51, 52,
    };
    /**
     * Attribute name that marks an event for the external survey page.
     */
    final String LIMESURVEY_KEY = "LimeSurvey";
}
