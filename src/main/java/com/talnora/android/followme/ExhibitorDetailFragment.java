/*
 * Shows one exhibitor's detail page in a WebView. A background task reads the exhibitor, booths,
 * handouts, videos, products and attributes from the show and user databases. It fills an HTML
 * Template section by section, either in the order given by the exhibitor's custom_detail JSON
 * list or in a fixed default order, and builds a sidebar of action buttons. When the task
 * finishes, the HTML is loaded into the page. Links tapped in the page come back through
 * overrideUrl, which dispatches them to map, event, survey, notes, meeting, routing, bookmark and
 * visited actions using fields the task filled in, so those handlers depend on loading having run
 * first. Download and broadcast listeners push handout, bookmark and visited states back into the
 * loaded page.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.Conveniences.NotesConveniences;
import com.talnora.android.followme.DataClasses.Booth;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Event;
import com.talnora.android.followme.DataClasses.Exhibitor;
import com.talnora.android.followme.DataClasses.Handout;
import com.talnora.android.followme.DataClasses.Product;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.DataClasses.Video;
import com.talnora.android.followme.DataTypes.BoothWrapper;
import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.Template.DetailInterface;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.Html;
import com.talnora.android.followme.Utils.Links;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.Utils.Translation;
import com.talnora.android.followme.Utils.Ui;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment registers itself as the page's URL listener while loading, so overrideUrl receives
 * link taps. downloadsChanged refreshes download buttons, and getTranslation serves exhibitor
 * attribute translations.
 */
public class ExhibitorDetailFragment extends FMTemplateFragment implements DownloadsManager.DownloadListener, TranslationInterface, FMTemplateFragment.URLListener {
    public static final String TAG = "ExhibitorDetailFragment";
    /**
     * Button ids handed to the sidebar as its supported set. The loading task later hides or
     * re-targets several of them by these exact strings, and updateBookmarkUI and updateVisitedUI
     * toggle add_favorite and mark_visited, so an id renamed here must be renamed in those calls
     * too.
     */
    public static final String[] SIDEBAR_BUTTONS = new String[] { "add_favorite", "mark_visited", "edit_notes", "add_schedule", "see_booth", "rate_exhibitor", "request_meeting", "share", "get_directions", "toggle_help" };
    /**
     * Local broadcast action for handout note changes. The receiver expects an "id" extra naming
     * the handout and adds a notes adornment to that handout's row in the page.
     */
    public static final String HANDOUT_NOTES_UPDATED = "exhibitorHandoutNotesUpdated";
    public static final String CAPTION_CONTEXT = "Exhibitors";
    /**
     * Prefix matched with startsWith in overrideUrl. The host part of such a URL is taken as the
     * product's server id when toggling its bookmark.
     */
    private static final String BOOKMARK_PRODUCT = "bookmarkproduct";

    private DetailInterface detailInterface;
    private TemplateSidebar sidebar;
    String exhibitorId;
    String language;
    /**
     * Filled by the loading task from the booth query, ordered by place name and then booth
     * number. It stays null if that query throws. The see_booth button, the selectbooth chooser
     * and the About section's booth links all read this same list.
     */
    List<Booth> boothArrayList;
    /**
     * Server ids of exhibitor handouts that already have user notes. parseResources uses it to add
     * the notes adornment to matching handout rows.
     */
    List<String> handoutsWithNotes;
    /**
     * Each product wrapped with its bookmark flag, sorted so that bookmarked products come first.
     * The loading task creates it before querying, so it is never null once that task has run,
     * even if the query fails.
     */
    List<ExhibitorProduct> products;
    SimpleDateFormat dateTimeFormat;
    /**
     * Staff server ids collected by hasValidMeetingAvailability and read by
     * isDeviceLinkedToExhibitor. The list is appended to without being cleared, so each call adds
     * the rows again.
     */
    private ArrayList<String> staffAttendeeIds = new ArrayList();
    /**
     * Exhibitor-specific survey id read from the survey_id attribute. It is the empty string when
     * there is none. When set, it takes precedence over the show-wide survey id in the sidebar
     * visibility check and in the rateExhibitor handler.
     */
    private String exhibitorSurveyId = "";
    /**
     * Set by parseContact with all spaces removed. overrideUrl compares incoming tel: links
     * against "tel:" plus this value.
     */
    private String phone;

    /**
     * Server id of the first row from the booth query, which is ordered by place name and booth
     * number. It is not chosen by any size comparison. It serves as the routing destination for
     * the get_directions button and the exhibitorSearch handler, and stays null when the exhibitor
     * has no booths, in which case get_directions is hidden.
     */
    String largestBoothServerId;
    /**
     * Place id of that same first booth row.
     */
    String largestBoothPlaceServerId;

    Exhibitor exhibitor = null;

    String exhibitorName;

    /**
     * Bound to the looper of the thread that constructs the fragment. handleHandouts posts its
     * JavaScript updates through it.
     */
    Handler handler = new Handler();

    public ExhibitorDetailFragment() {
        // Marks this fragment as a non-left-pane fragment and tags it with TAG. Both fields are
        // inherited from the base fragment.
        leftPaneFragment = false;
        fragmentTag = TAG;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starts timing under the "Exhibitor Detail" label. setTimedId adds the exhibitor id once
        // it is loaded.
        setTimedAction("Exhibitor Detail");
        setUseActiveFragmentMenuOnly(true);

        // One receiver instance is registered for two actions, handout notes updates and
        // exhibitorUpdated. A single unregister call in onDestroy removes both registrations.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter(HANDOUT_NOTES_UPDATED));
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("exhibitorUpdated"));

        // Loading starts only after the receivers are registered.
        init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering on destroy stops broadcasts from reaching a fragment whose page and
        // sidebar are gone.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onLoadFinished(WebView wv, String url) {
        // Once the WebView reports that the page has loaded, the help overlay keyed
        // "ch_tmpl_exhibitor" is triggered.
        helpManager.trigger("ch_tmpl_exhibitor");
    }

    private void init() {
        // An AsyncTask instance can run only once, so each call creates a new task.
        new InitializeExhibitorTask().execute();
    }

    /**
     * doInBackground returns the full page HTML, or null when the exhibitor cannot be loaded.
     * onPostExecute then loads that HTML and schedules the state updates that need the page to
     * exist.
     */
    private class InitializeExhibitorTask extends AsyncTask<Void, Void, String> {
        @Override
        public void onPreExecute() {
            // The loading dialog is shown before background work begins.
            showLoadingDialog();
        }

        @Override
        public void onPostExecute(String result) {
            // Nothing is loaded when the view has already been torn down or when no exhibitor was
            // found. In the second case the sidebar and detail interface were never set up, so the
            // calls below would fail.
            if(webView == null || result == null) return;

            // The HTML string is loaded with a null base URL as UTF-8 text/html.
            webView.loadDataWithBaseURL(null, result, "text/html", "UTF-8", null);
            
            // Exposes a GenericJavascriptInterface to page scripts under the name "Android".
            webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");

            // The sidebar and detail interface are told the template is loaded before the action
            // bar menu is rebuilt.
            sidebar.setTemplateLoaded(activity);
            detailInterface.setTemplateLoaded(activity);
            rebuildActionBarMenuItems();

            // These four calls run JavaScript against the page. The one-second delay gives the
            // freshly loaded document time before product stars, bookmark state, visited state and
            // handout download buttons are applied to it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateProductBookmarks();
                    updateBookmarkUI();
                    updateVisitedUI();
                    handleHandouts();
                }
            }, 1000);
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the main thread. The title is the localized "Exhibitor" string in the
            // Exhibitors caption context.
            setActionBarTitle(SyncEngine.localizeString(activity, "Exhibitor", "Exhibitor", CAPTION_CONTEXT));
            
            final ExhibitorDetailFragment edFragment = ExhibitorDetailFragment.this;

            // Makes page link taps reach overrideUrl.
            setURLListener(edFragment);

            // The date format must be ready before parseEvents runs. It is set to the show's time
            // zone, so event times appear in show-local time rather than device time.
            dateTimeFormat = Temporal.getDateTimeFormat(activity);
            dateTimeFormat.setTimeZone(FMDatabase.getTimeZone(activity));
            // Created here and used afterwards by handleHandouts and the broadcast receiver to run
            // JavaScript in the page.
            detailInterface = new DetailInterface(activity, webView);

            Bundle args = getArguments();
            // The "id" argument is the exhibitor's server id. handleExhibitorAction supplies it
            // from the "exhibitor" URL parameter.
            exhibitorId = args.getString("id");
            language = SyncEngine.getLanguage(activity);

            CoreAppsDatabase cadb = CoreAppsDatabase.getInstance(activity);

            // Loaded before any section is parsed, because parseResources checks each handout
            // against this list.
            handoutsWithNotes = UserDatabase.getHandoutIdsWithNotes(activity, "exhibitor");

            try {
                // Any load failure is reported silently and leaves exhibitor null, which makes the
                // task return null below.
                exhibitor = cadb.load(Exhibitor.class, "serverId = ?", new String[]{exhibitorId});
                exhibitorName = exhibitor.name;
            } catch(Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }

            if (exhibitor == null) {
                return null;
            }

            System.out.println("Found Exhibitor with serverId " + exhibitor.serverId);

            // Only the first non-null survey_id row is used. When there is none, the field is
            // reset to the empty string instead of keeping an earlier value.
            QueryResults qr = FMDatabase.getDatabase(activity).rawQuery("SELECT value FROM objectAttributes WHERE objectId = ? AND objectType = 'exhibitor' AND name = ? AND value IS NOT NULL",new String[]{exhibitorId, "survey_id"});
            if (qr.moveToFirst()) {
                exhibitorSurveyId = qr.getString(0);
            } else {
                exhibitorSurveyId = "";
            }

            List<Handout> handouts = null;
            try {
                // Keeps only handouts inside their visibility window, compared against the current
                // Unix time in seconds. With now equal to 1000, a handout with holdUntil 900 and
                // removeAfter 1200 is kept, while one with holdUntil 1100 is left out. A null
                // bound counts as open. Rows are ordered by sortText, then by title ignoring case.
                // The list stays null if the query throws.
                handouts = cadb.query(Handout.class, "handouts.assignedId = ? AND handouts.assignedType = 'exhibitor' AND (holdUntil IS NULL OR holdUntil < ?) AND (removeAfter IS NULL OR removeAfter > ?)", new String[]{exhibitorId, Long.toString((new Date().getTime()) / 1000), Long.toString((new Date().getTime()) / 1000)}, null, "sortText, title COLLATE NOCASE");
            } catch(Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }

            try {
                // Booths are reached through boothAssignments and places. They are ordered by
                // place name and then booth number, ignoring case. For example, booth B12 in Hall
                // A sorts before booth A3 in Hall B, because the place name is compared first.
                boothArrayList = CoreAppsDatabase.getInstance(activity).rawQuery(Booth.class, "SELECT booths.* FROM booths INNER JOIN boothAssignments ON booths.serverId = boothAssignments.boothId INNER JOIN places ON places.serverId = booths.placeId WHERE boothAssignments.assignedId = ? ORDER BY places.name, booths.number COLLATE NOCASE", new String[]{exhibitorId});
                if(boothArrayList.size() > 0) {
                    // The first row becomes the routing target used by get_directions and
                    // exhibitorSearch.
                    largestBoothServerId = boothArrayList.get(0).serverId;
                    largestBoothPlaceServerId = boothArrayList.get(0).placeId;
                }
            } catch(Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }

            List<Video> videos = null;
            try {
                // Only mp4 formats are joined in, and the format URL is aliased as sourceUrl. A
                // video with more than one mp4 format row appears once per row.
                videos = cadb.rawQuery(Video.class, "SELECT videos.serverId, videos.title, vf.url as sourceUrl, videos.thumbnail FROM videos INNER JOIN videoFormats vf ON videos.serverId = vf.videoId WHERE vf.type = 'mp4' AND assignedId = ? ORDER BY title COLLATE NOCASE", new String[]{exhibitorId});
            } catch(Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }

            products = new ArrayList<ExhibitorProduct>();
            try {
                List<Product> cadbProducts = cadb.query(Product.class, "exhibitorId = ?", new String[]{exhibitorId}, null, "sortText, upper(name)");
                for(Product product : cadbProducts) {
                    ExhibitorProduct ep = new ExhibitorProduct();
                    ep.product = product;
                    // The bookmark flag is read once, at load time. Later toggles update the page
                    // star through updateProductBookmarkStar but do not change this flag or
                    // re-sort the list.
                    ep.bookmarked = UserDatabase.isProductBookmarked(activity, product.serverId);
                    products.add(ep);
                }
                // Re-sorting replaces the query's sortText order. Bookmarked products come first,
                // then products are ordered by name with HumanComparer.
                Collections.sort(products);
            } catch(Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }

            // The template is picked for the Exhibitors context and this exhibitor's server id.
            // DETAILTYPE tells the template which kind of detail page it is rendering.
            Template template = FMTemplateTheme.getTemplate(activity, "Exhibitors", null, exhibitor.serverId);
            template.assign("DETAILTYPE", "exhibitor");

            setTimedId(exhibitor.serverId);

            try {
                // All sidebar setup shares one try block. An exception at any step skips every
                // later button adjustment, including the final parse.
                sidebar = new TemplateSidebar(activity, template, "exhibitor", webView);
                sidebar.setSupportedButtons(SIDEBAR_BUTTONS);

                sidebar.setUrlVariable("SERVERID", exhibitor.serverId);
                sidebar.setUrlVariable("URLSCHEME", SyncEngine.urlscheme(activity));

                if(UserDatabase.isExhibitorBookmarked(activity, exhibitor.serverId)) {
                    // A bookmarked exhibitor starts with the toggled title and the "toggled" class
                    // on add_favorite.
                    sidebar.addTitleOverride("add_favorite", sidebar.getButtonTitle("add_favorite", true, CAPTION_CONTEXT));
                    sidebar.addClassOverride("add_favorite", "toggled");
                }

                if(UserDatabase.isExhibitorVisited(activity, exhibitor.serverId)) {
                    sidebar.addClassOverride("mark_visited", "toggled");
                }

                // hideVisitedButton defaults to false, so mark_visited is shown unless that
                // feature is turned on. exhibitorNotes defaults to true, so edit_notes is shown
                // unless that feature is turned off.
                sidebar.setVisible("mark_visited", !SyncEngine.isFeatureEnabled(activity, "hideVisitedButton", false));
                sidebar.setVisible("edit_notes", SyncEngine.isFeatureEnabled(activity, "exhibitorNotes", true));

                if(largestBoothServerId != null) {
                    // The URL is written with {URLSCHEME} and {BOOTHID} placeholders for the
                    // sidebar to fill in. overrideUrl handles the resulting exhibitorSearch link.
                    sidebar.setUrlOverride("get_directions", "{URLSCHEME}://exhibitorSearch?endBooth={BOOTHID}");
                } else {
                    sidebar.setVisible("get_directions", false);
                }

                if(boothArrayList.size() == 1) {
                    Booth booth = boothArrayList.get(0);

                    sidebar.setUrlOverride("see_booth", SyncEngine.urlscheme(activity) + "://map?map=" + booth.placeId + "&booth=" + booth.serverId + "&exhibitor=" + exhibitor.serverId);
                } else if (boothArrayList.size() > 1) {
                    sidebar.setUrlOverride("see_booth", "selectbooth://");
                } else {
                    sidebar.setVisible("see_booth", false);
                }


               // This local variable shadows the field. It holds the show-wide survey id, while
               // edFragment.exhibitorSurveyId refers to the exhibitor-specific id.
               String exhibitorSurveyId = SyncEngine.getExhibitorSurveyId(activity);

                // rate_exhibitor is hidden only when both the exhibitor-specific id and the
                // show-wide id are null or empty. Either one on its own keeps the button visible.
                if (((edFragment.exhibitorSurveyId == null || edFragment.exhibitorSurveyId.isEmpty()) && (exhibitorSurveyId == null || exhibitorSurveyId.isEmpty()))) {
                    sidebar.setVisible("rate_exhibitor", false);
                }

                // Short-circuit order matters here. hasValidMeetingAvailability runs only when
                // meetings are approved, and it fills staffAttendeeIds, which
                // isDeviceLinkedToExhibitor then reads. The button also stays hidden when this
                // device is linked to the exhibitor's own staff.
                boolean showMeetingButton = edFragment.exhibitor.meetingsApproved == 1 && hasValidMeetingAvailability() && !isDeviceLinkedToExhibitor();
                if (!showMeetingButton) {
                    sidebar.setVisible("request_meeting", false);
                }

                // Rendering happens last, so every visibility, title, class and URL override above
                // is applied before the sidebar is built.
                sidebar.parse(CAPTION_CONTEXT);
            } catch(Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }

            boolean useDefault = true;

            // Looks for a custom_detail attribute whose locale is the current language or is
            // unset. No ORDER BY is given, so LIMIT 1 takes whichever matching row comes first.
            QueryResults qrCustomDetails = FMDatabase.getDatabase(activity).rawQuery("SELECT value FROM objectAttributes WHERE objectId = ? AND (locale = ? OR locale IS NULL OR locale = '') AND value IS NOT NULL AND name = 'custom_detail' LIMIT 1", new String[]{exhibitorId, language});
            if ( qrCustomDetails.moveToFirst() ) {
                // Choosing the custom layout is provisional. It falls back to the default layout
                // below if the JSON is missing or cannot be parsed.
                useDefault = false;

                JSONArray customDetails = null;
                try {
                    String text = qrCustomDetails.getString(0);
                    if ( text != null ) {
                        // Any parse failure leaves customDetails null, which falls through to the
                        // default layout.
                        customDetails = new JSONArray(text);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                if (customDetails != null) {
                    parseCustomDetail(template, customDetails, cadb, handouts, videos);
                } else {
                    useDefault = true;
                }
            }

            if ( useDefault ) {
                parseDefaultDetail(template, cadb, handouts, videos);
            }

            // main.content is parsed once, after all sections have been parsed into it.
            template.parse("main.content");
            // Theme blocks are added to the template before finishParsingTemplate produces the
            // final HTML string.
            return finishParsingTemplate(parseTheme(template));
        }

        // PARSE: CUSTOM DETAIL PAGE

        private void parseCustomDetail(Template tpl, JSONArray customJSON, CoreAppsDatabase cadb, List<Handout> handouts, List<Video> videos) {
            // Each array element must be an object with a "name" naming a section type. Unknown
            // names add nothing, and a type may appear more than once. For example,
            // [{"name":"About"},{"name":"Custom"},{"name":"Contact"}] renders About, then the raw
            // block, then Contact. Exceptions are caught per element, so one bad section does not
            // stop the rest.
            for (int i = 0; i < customJSON.length(); i++) {
                final JSONObject item = customJSON.optJSONObject(i);
                final String type = item.optString("name");
                try {
                    if ( type.equals("Heading")) { //heading
                        parseHeading(tpl);
                    } else if ( type.equals("About")) { //description
                        parseAbout(tpl);
                    } else if ( type.equals("Contact")) { //contact
                        parseContact(tpl);
                    } else if ( type.equals("Categories")) { //categories
                        parseCategories(tpl);
                    } else if ( type.equals("Events")) { //events
                        parseEvents(tpl, cadb);
                    } else if ( type.equals("Resources")) { //resources
                        parseResources(tpl, handouts, videos);
                    } else if ( type.equals("Custom")) { //custom
                        parseCustomSection(tpl, item);
                    }
                    // After every element, the per-section variables are cleared. Classes, tab
                    // name, section id, button and list classes set by one section, especially a
                    // Custom one, would otherwise carry over into the next section parsed.
                    tpl.assign("SECTIONCLASS", "");
                    tpl.assign("SECTIONHEADERCLASS", "");
                    tpl.assign("TABNAME", "");
                    tpl.assign("SECTIONID", "");
                    tpl.assign("BTNCLASS", "");
                    tpl.assign("LISTCLASS","");
                    tpl.assign("ITEMCLASS","");
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // PARSE: STANDARD DETAIL PAGE

        private void parseDefaultDetail(Template tpl, CoreAppsDatabase cadb, List<Handout> handouts, List<Video> videos) {
            // The fixed order used when no usable custom layout exists.
            parseHeading(tpl);
            parseAbout(tpl);
            parseContact(tpl);
            parseCategories(tpl);
            parseEvents(tpl, cadb);
            parseResources(tpl, handouts, videos);
        }

        private void parseHeading(Template tpl) {
            try {
                boolean logoParsed = false;
                boolean hideLogoInDetail = false;


                ShowDatabase db = FMDatabase.getDatabase(activity);
                // The logo is hidden only when the hideLogoInDetail attribute's value is exactly
                // the string "true".
                QueryResults qrAttributes = db.rawQuery("SELECT value FROM objectAttributes WHERE name = 'hideLogoInDetail' and objectType = 'exhibitor' AND objectId = ?"
                        , new String[] { exhibitor.serverId });

                if (qrAttributes.moveToFirst()) {
                    hideLogoInDetail = qrAttributes.getString(0).equals("true");
                }

                if ( exhibitor.logoUrl != null && !hideLogoInDetail) {
                    logoParsed = true;
                    // A locally cached copy is preferred. Otherwise the remote URL is used and
                    // caching starts, so a later visit can use the local file.
                    Uri localUri = ImageCaching.localURLForURL(activity, exhibitor.logoUrl, false);
                    if(localUri != null) {
                        tpl.assign("LOGOURL", localUri.toString());
                    } else {
                        tpl.assign("LOGOURL", exhibitor.logoUrl);
                        ImageCaching.cacheURL(activity, exhibitor.logoUrl, null);
                    }

                    tpl.parse("main.header.logo");
                }

                // The name is shown unless hideNameIfLogo equals 1. Even then it is shown when no
                // logo was parsed. For example, hideNameIfLogo 1 with a null logoUrl still shows
                // the name, so the header is never left without both.
                if (exhibitor.hideNameIfLogo == null || exhibitor.hideNameIfLogo != 1) {
                    tpl.assign("NAME", getTranslation("name", exhibitor.name));
                    tpl.parse("main.header.heading");
                }
                else if (!logoParsed) {
                    tpl.assign("NAME", getTranslation("name", exhibitor.name));
                    tpl.parse("main.header.heading");
                }

                // The header block is parsed whether or not it received a logo or a heading.
                tpl.parse("main.header");
            } catch(Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
        }

        /**
         * Builds one "section-about" section from up to four items: visible attribute rows as a
         * table, booth map links, free-text Booth attribute values, and the description. The
         * section is emitted only when at least one item was added. Each group has its own try
         * block, so a failure in one does not block the others.
         */
        private void parseAbout(Template tpl) {
            boolean aboutParsed = false;

            try {
                // Attributes named "Booth" are excluded here, because the booth block below lists
                // them as plain text instead.
                QueryResults results = FMDatabase.getDatabase(activity).rawQuery("SELECT name, value FROM objectAttributes WHERE objectId = ? AND objectType = 'exhibitor' AND visible = 1 AND value IS NOT NULL AND name IS NOT NULL AND name is not ?", new String[] { exhibitorId, "Booth" });
                if (results.getCount() > 0) {
                    boolean aboutItemsVisible = false;
                    while (results.moveToNext()) {
                        String AttributeValue = results.getString(1);
                        if (AttributeValue != null && !AttributeValue.isEmpty()) {
                            // The attribute name is localized and used as the row label.
                            tpl.assign("NAME", SyncEngine.localizeString(activity, results.getString(0), results.getString(0), CAPTION_CONTEXT));

                            if (AttributeValue.toLowerCase().startsWith("http://") || AttributeValue.toLowerCase().startsWith("https://")) {
                                tpl.assign("VALUE", "<a href=\"" + AttributeValue + "\">" + AttributeValue + "</a>");
                            } else if (AttributeValue.toLowerCase().startsWith("mailto:")) {
                                tpl.assign("VALUE", "<a href=\"" + AttributeValue + "\">" + AttributeValue.substring(7) + "</a>");
                            } else {
                                tpl.assign("VALUE", AttributeValue);
                            }
                            tpl.parse("main.content.section.item.table.table_row");
                            aboutItemsVisible = true;
                        }
                    }
                    if (aboutItemsVisible) {
                        aboutParsed = true;
                        // The table rows are parsed into the table before the table is parsed into
                        // the item.
                        tpl.parse("main.content.section.item.table");
                        tpl.parse("main.content.section.item");
                    }
                }
            }catch(Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }

            try {
                boolean itemsAdded = false;
                // Each booth becomes a map link labelled with its booth number, in boothArrayList
                // order. A null list throws, and the catch below skips both booth groups.
                for (Booth booth: boothArrayList) {
                    tpl.assign("URL", SyncEngine.urlscheme(activity) + "://map?map=" + booth.placeId + "&booth=" + booth.serverId + "&exhibitor=" + exhibitor.serverId);
                    tpl.assign("TEXT", booth.number);
                    tpl.parse("main.content.section.item.booths.boothlink");
                    itemsAdded = true;
                }

                if(itemsAdded) {
                    aboutParsed = true;
                    tpl.parse("main.content.section.item.booths");
                    tpl.parse("main.content.section.item");
                }

                itemsAdded = false;
                ShowDatabase db = FMDatabase.getDatabase(activity);
                QueryResults qrAttributes = db.rawQuery("SELECT value FROM objectAttributes WHERE name = ? AND objectId = ? AND objectType = 'exhibitor'"
                        , new String[] { "Booth", exhibitorId });
                // Booth attribute values are listed as unlinked text in a second booths block.
                while (qrAttributes.moveToNext()) {
                    tpl.assign("TEXT", qrAttributes.getString(qrAttributes.getColumnIndex("value")));
                    tpl.parse("main.content.section.item.booths.boothtext");
                    itemsAdded = true;
                }

                if(itemsAdded) {
                    aboutParsed = true;
                    tpl.parse("main.content.section.item.booths");
                    tpl.parse("main.content.section.item");
                }

            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }

            try {
                if(exhibitor.description != null && exhibitor.description.trim().length() > 0) {
                    aboutParsed = true;
                    tpl.assign("TEXT", SyncEngine.localizeString(activity, "About", "About", CAPTION_CONTEXT));
                    tpl.parse("main.content.section.item.heading");

                    String description = getTranslation("description", exhibitor.description);
                    // The description is translated, then converted from plain text to HTML, under
                    // a localized "About" heading.
                    tpl.assign("TEXT", Html.convertPlainTextToHtml(activity, description, 14));
                    tpl.parse("main.content.section.item.paragraph");
                    tpl.parse("main.content.section.item");
                }

                if(aboutParsed)
                {
                    // The class is assigned just before the section parse, so it applies to this
                    // section only.
                    tpl.assign("SECTIONCLASS", "section-about");
                    tpl.parse("main.content.section");
                }
            } catch(Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
        }

        private void parseContact(Template tpl) {
            // CONTACT
            try {
                boolean contactItemsParsed = false;

                // Each non-blank contact field adds its own block, and its text goes through
                // getTranslation with a field-specific attribute name. The heading and section are
                // emitted only if at least one field was added.
                if(exhibitor.contactName != null && exhibitor.contactName.trim().length() > 0) {
                    tpl.assign("CONTACTNAME", getTranslation("person_name", exhibitor.contactName));
                    tpl.parse("main.content.section.item.contact.contact_name");
                    contactItemsParsed = true;
                }
                if(exhibitor.contactTitle != null && exhibitor.contactTitle.trim().length() > 0) {
                    tpl.assign("CONTACTTITLE", getTranslation("person_title", exhibitor.contactTitle));
                    tpl.parse("main.content.section.item.contact.contact_title");
                    contactItemsParsed = true;
                }
                if(exhibitor.email != null && exhibitor.email.trim().length() > 0) {
                    tpl.assign("CONTACTEMAIL", getTranslation("email", exhibitor.email));
                    tpl.parse("main.content.section.item.contact.contact_email");
                    contactItemsParsed = true;
                }
                if(exhibitor.website != null && exhibitor.website.trim().length() > 0) {
                    String website = getTranslation("website", exhibitor.website).replaceAll("http://", "");
                    tpl.assign("CONTACTWEBSITEURL", website.startsWith("http") ? website : "http://" + website);
                    tpl.assign("CONTACTWEBSITE", website);
                    tpl.parse("main.content.section.item.contact.contact_website");
                    contactItemsParsed = true;
                }
                if(exhibitor.address != null && exhibitor.address.trim().length() > 0) {
                    // Builds a multi-line address from the translated street line. For example, "1
                    // Main St", Springfield, IL, 62701, USA gives "1 Main St\nSpringfield, IL
                    // 62701\nUSA". City, state, zip and country are not translated, and the block
                    // is skipped entirely when the street line is blank, even if the other parts
                    // are set.
                    StringBuilder address = new StringBuilder(getTranslation("address", exhibitor.address));
                    if( (exhibitor.city != null && !exhibitor.city.trim().isEmpty()) || (exhibitor.state != null && !exhibitor.state.trim().isEmpty()) || (exhibitor.zip != null && !exhibitor.zip.trim().isEmpty())) {
                        address.append("\n");
                    }
                    if(exhibitor.city != null && exhibitor.city.trim().length() > 0) {
                        address.append(exhibitor.city);
                    }
                    if(exhibitor.state != null && exhibitor.state.trim().length() > 0) {
                        address.append(", " +  exhibitor.state);
                    }
                    if(exhibitor.zip != null && exhibitor.zip.trim().length() > 0) {
                        address.append(" " +  exhibitor.zip);
                    }
                    if(exhibitor.country != null && exhibitor.country.trim().length() > 0) {
                        address.append("\n" +  exhibitor.country);
                    }
                    tpl.assign("CONTACTADDRESS", address.toString());
                    // The address is appended to a maps query URL as it stands, with no URI
                    // encoding.
                    tpl.assign("CONTACTADDRESSURL", "http://maps.google.com/maps/?q=" + address.toString());
                    tpl.parse("main.content.section.item.contact.contact_address");
                    contactItemsParsed = true;
                }
                if(exhibitor.phone != null && exhibitor.phone.trim().length() > 0) {
                    // Spaces are stripped before the value is stored in the field. overrideUrl's
                    // tel: match relies on this same stripped form.
                    phone = getTranslation("phone", exhibitor.phone).replaceAll(" ", "");
                    tpl.assign("CONTACTPHONE", SyncEngine.localizeString(activity, phone, phone, CAPTION_CONTEXT));
                    tpl.parse("main.content.section.item.contact.contact_phone");
                    contactItemsParsed = true;
                }
                if(exhibitor.fax != null && exhibitor.fax.trim().length() > 0) {
                    String fax = getTranslation("fax", exhibitor.fax);
                    tpl.assign("CONTACTFAX", SyncEngine.localizeString(activity, fax, fax, CAPTION_CONTEXT));
                    tpl.parse("main.content.section.item.contact.contact_fax");
                    contactItemsParsed = true;
                }

                if(contactItemsParsed)
                {
                    tpl.assign("TEXT", SyncEngine.localizeString(activity, "Contact", "Contact", CAPTION_CONTEXT));
                    tpl.parse("main.content.section.item.heading");
                    tpl.parse("main.content.section.item.contact");
                    tpl.parse("main.content.section.item");

                    tpl.assign("SECTIONCLASS", "section-contact");
                    tpl.parse("main.content.section");
                }
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
        }

        private void parseCategories(Template tpl) {
            // Only categories with hidden = 0 are listed, ordered by sortText and then name. The
            // query runs outside the try block.
            QueryResults qr = FMDatabase.getDatabase(activity).rawQuery(
                    "SELECT c.name, c.serverId FROM categoryAssignments ec, categories c "
                            + "WHERE ec.assignedId = ? AND ec.assignedType = 'exhibitor' "
                            + "AND ec.categoryId = c.serverId AND c.hidden = 0 ORDER BY c.sortText, c.name",
                    new String[] {exhibitor.serverId}
            );
            if(qr.getCount() > 0) {
                try {
                    tpl.assign("TEXT", SyncEngine.localizeString(activity, "Categories", "Categories", CAPTION_CONTEXT));
                    tpl.parse("main.content.section.item.heading");
                    while( qr.moveToNext() ) {
                        // Each row links through the exhibitorcategory scheme, which overrideUrl
                        // opens as a filtered exhibitor list. The label is the full parent path
                        // built by getCategoryById, not the bare name.
                        tpl.assign("ITEMURL", "exhibitorcategory://" + qr.getString(1));
                        tpl.assign("LINEONE", getCategoryById(qr.getString(1)));
                        tpl.parse("main.content.section.item.list.list_item.lineone");
                        tpl.parse("main.content.section.item.list.list_item");
                    }
                    tpl.parse("main.content.section.item.list");
                    tpl.parse("main.content.section.item");
                    tpl.assign("SECTIONCLASS", "section-categories");
                    tpl.parse("main.content.section");
                } catch(Exception e) {
                    e.printStackTrace();
                    FMApplication.handleSilentException(e);
                }
            }
        }

        private void parseEvents(Template tpl, CoreAppsDatabase cadb) {
            List<Event> events = null;
            try {
                // Events are ordered by date. Under SQL comparison rules, rows whose unlisted
                // value is NULL also fail the "<> 1" test.
                events = cadb.query(Event.class, "exhibitorId = ? AND unlisted <> 1", new String[]{exhibitor.serverId}, null, "date");
            } catch( Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
            if ( events != null && events.size() > 0 ) {
                try {
                    tpl.assign("TEXT", SyncEngine.localizeString(activity, "Exhibitor Events", "Exhibitor Events", CAPTION_CONTEXT));
                    tpl.parse("main.content.section.item.heading");


                    for(Event event : events) {
                        tpl.assign("ITEMURL", "event://" + event.serverId);
                        // The title and the formatted date sit in two divs on one line.
                        // dateTimeFormat comes from the loading task, in the show's time zone.
                        tpl.assign("LINEONE", "<div>" + event.title + "</div><div>" + dateTimeFormat.format(event.date) + "</div>");
                        tpl.parse("main.content.section.item.list.list_item.lineone");
                        tpl.parse("main.content.section.item.list.list_item");
                    }
                    tpl.parse("main.content.section.item.list");
                    tpl.parse("main.content.section.item");
                    tpl.assign("SECTIONCLASS", "section-events");
                    tpl.parse("main.content.section");
                } catch(Exception e) {
                    e.printStackTrace();
                    FMApplication.handleSilentException(e);
                }
            }
        }

        private void parseResources(Template tpl, List<Handout> handouts, List<Video> videos) {
            // The Resources heading is emitted when any of handouts, videos or products is
            // non-empty. It gets its own item, and each group then adds an accordion button titled
            // with its count, for example "Videos (3)". IID names the group while its rows are
            // parsed and is cleared afterwards.
            if( (handouts != null && handouts.size() > 0) || (videos != null && videos.size() > 0) || (products != null && products.size() > 0)) {
                tpl.assign("TEXT", SyncEngine.localizeString(activity, "Resources", "Resources", CAPTION_CONTEXT));
                tpl.parse("main.content.section.item.heading");
                tpl.parse("main.content.section.item");

                tpl.assign("SECTIONID", "resources");

                if(videos != null && videos.size() > 0) {
                    try {
                        tpl.assign("ACCRDBTNTITLE", SyncEngine.localizeString(activity, "Videos", "Videos", CAPTION_CONTEXT) + " (" + videos.size() + ")");
                        tpl.parse("main.content.section.item.list_accordion_button");
                        tpl.assign("LISTCLASS", "btn_list-accordion");
                        tpl.assign("IID", "videos");
                        for (Video video : videos) {
                            if(video.thumbnail != null) {
                                // A cached thumbnail replaces the remote URL. Otherwise the remote
                                // URL is used and caching starts.
                                Uri localUri = ImageCaching.localURLForURL(activity, video.thumbnail, false);
                                if(localUri != null) {
                                    video.thumbnail = localUri.toString();
                                } else {
                                    ImageCaching.cacheURL(activity, video.thumbnail, null);
                                }
                                tpl.assign("THUMBURL", video.thumbnail);
                                tpl.parse("main.content.section.item.list.list_item.thumbnail");
                            }
                            tpl.assign("ITEMID", video.serverId);
                            tpl.assign("LINEONE", video.title);
                            tpl.parse("main.content.section.item.list.list_item.lineone");

                            // For videos, any userDownloads row with the same URL marks the button
                            // "disclosed", whether or not the download has completed.
                            Cursor dbc = UserDatabase.getDatabase(activity).rawQuery("SELECT completed FROM userDownloads WHERE url = ?", new String[]{video.sourceUrl});
                            if(dbc.moveToFirst()) {
                                tpl.assign("BTNCLASS", "disclosed");
                            } else {
                                tpl.assign("BTNCLASS", "download");
                            }
                            dbc.close();

                            // Only the source URL is URI-encoded. The exhibitor name and video
                            // title are appended as they stand.
                            tpl.assign("ITEMURL", SyncEngine.urlscheme(activity) + "://video?type=exhibitor&url=" + Uri.encode(video.sourceUrl) + "&videoId=" + video.serverId + "&exhibitorId=" + exhibitor.serverId + "&exhibitorName=" + exhibitor.name + "&name=" + video.title);
                            tpl.parse("main.content.section.item.list.list_item");
                        }
                        tpl.parse("main.content.section.item.list");
                        tpl.parse("main.content.section.item");
                    } catch(Exception e) {
                        e.printStackTrace();
                        FMApplication.handleSilentException(e);
                    }
                    tpl.assign("IID", "");
                }

                if(handouts != null && handouts.size() > 0) {
                    try {
                        tpl.assign("IID", "handouts");
                        tpl.assign("ACCRDBTNTITLE", SyncEngine.localizeString(activity, "Handouts", "Handouts", CAPTION_CONTEXT) + " (" + handouts.size() + ")");
                        tpl.parse("main.content.section.item.list_accordion_button");
                        tpl.assign("LISTCLASS", "btn_list-accordion");
                        for (Handout handout : handouts) {
                            tpl.assign("IID", "handouts");

                            SQLiteDatabase userDatabase = UserDatabase.getDatabase(activity);
                            // Handouts are matched by owning exhibitor and handout id, and only
                            // completed = 1 counts as "disclosed". A row that is still downloading
                            // shows "download".
                            Cursor c = userDatabase.rawQuery("SELECT completed FROM userDownloads WHERE owningServerId = ? AND id = ?", new String[]{exhibitor.serverId, handout.serverId});
                            boolean completed = c.moveToFirst() && c.getInt(0) == 1;
                            c.close();

                            if (completed) {
                                tpl.assign("BTNCLASS", "disclosed");
                            }
                            else {
                                tpl.assign("BTNCLASS", "download");
                            }

                            tpl.assign("ITEMID", handout.serverId);
                            tpl.assign("LINEONE", handout.title);
                            tpl.parse("main.content.section.item.list.list_item.lineone");

                            String link = SyncEngine.urlscheme(activity) + "://handout?type=exhibitor&url=" + Uri.encode(handout.url) + "&exhibitorId=" + exhibitor.serverId + "&handoutId=";
                            // Handouts listed in handoutsWithNotes get the notes adornment before
                            // the row is parsed.
                            if (handoutsWithNotes.contains(handout.serverId)) {
                                tpl.parse("main.content.section.item.list.list_item.adornments.notes");
                                tpl.parse("main.content.section.item.list.list_item.adornments");
                            }
                            tpl.assign("ITEMURL", link);
                            tpl.parse("main.content.section.item.list.list_item");
                        }
                        tpl.parse("main.content.section.item.list");
                        tpl.parse("main.content.section.item");
                    } catch(Exception e) {
                        e.printStackTrace();
                        FMApplication.handleSilentException(e);
                    }
                    tpl.assign("IID", "");
                }

                // Reads the products field directly, which the loading task always creates before
                // this runs.
                if(products.size() > 0) {
                    try {
                        tpl.assign("IID", "products");
                        tpl.assign("ACCRDBTNTITLE", SyncEngine.localizeString(activity, "Products", "Products", CAPTION_CONTEXT) + " (" + products.size() + ")");
                        tpl.parse("main.content.section.item.list_accordion_button");
                        tpl.assign("LISTCLASS", "btn_list-accordion");
                        for (ExhibitorProduct product : products) {
                            // Name and description are translated per product, keyed by the
                            // product's server id rather than the exhibitor's.
                            tpl.assign("LINEONE", Translation.getTranslation(activity, "name", product.product.name, language, product.product.serverId));
                            tpl.parse("main.content.section.item.list.list_item.lineone");

                            String translatedDescription = Translation.getTranslation(activity, "description", product.product.description, language, product.product.serverId);
                            // The second line appears only when the translated description is
                            // non-empty. The text shown is the product's description with HTML
                            // stripped.
                            if(translatedDescription != null && translatedDescription.length() > 0) {
                                tpl.assign("LINETWO", Html.stripHtml(product.product.description));
                                tpl.parse("main.content.section.item.list.list_item.linetwo");
                            }
                            if(product.product.imageUrl != null && product.product.imageUrl.length() > 0) {
                                Uri localUri = ImageCaching.localURLForURL(activity, product.product.imageUrl, false);
                                if(localUri == null) {
                                    final String productUrl = product.product.imageUrl;
                                    // Without a cached image, the remote image is used and cached
                                    // only on a connection that is up and not metered. Otherwise
                                    // THUMBURL is set empty.
                                    ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
                                        @Override
                                        public void onConnectionDetermined(boolean connected, boolean metered) {
                                            if (connected && !metered ) {
                                                ImageCaching.cacheURL(activity, productUrl, null);
                                                tpl.assign("THUMBURL", productUrl);
                                            } else {
                                                tpl.assign("THUMBURL", "");
                                            }
                                        }
                                    });
                                 } else {
                                    tpl.assign("THUMBURL", localUri.toString());
                                }
                                tpl.parse("main.content.section.item.list.list_item.thumbnail");
                            }

                            tpl.assign("ITEMURL", SyncEngine.urlscheme(activity) + "://product?product=" + product.product.serverId);
                            tpl.assign("ITEMID", product.product.serverId);

                            // The favourite link uses the productBookmarkToggle host, which
                            // overrideUrl routes to handleProductBookmarkToggle. FAVVISIBLE shows
                            // the star for every product row.
                            tpl.assign("OBJECTFAVURL", SyncEngine.urlscheme(activity) + "://productBookmarkToggle?product=" + product.product.serverId);
                            tpl.assign("FAVVISIBLE", "visible");
                            tpl.parse("main.content.section.item.list.list_item");
                        }
                        tpl.parse("main.content.section.item.list");
                        tpl.parse("main.content.section.item");
                    } catch(Exception e) {
                        e.printStackTrace();
                        FMApplication.handleSilentException(e);
                    }
                }

                tpl.assign("IID", "");
                // The section class is set just before the whole Resources section is parsed.
                tpl.assign("SECTIONCLASS", "section-resources");
                tpl.parse("main.content.section");
            }
        }

        private void parseCustomSection(Template tpl, JSONObject item) {
            if (item == null) {
                return;
            }

            // The contents are localized as a template first, then resource references and
            // variables are replaced. The result is inserted as raw HTML.
            String contents = SyncEngine.localizeTemplate(activity, item.optString("contents"), CAPTION_CONTEXT );

            String html = FMTemplateTheme.replaceResourceAndVariables(activity, contents, null);
            tpl.assign("HTML", html);
            // These values come from the item and stay set only until parseCustomDetail clears
            // them after this section.
            tpl.assign("SECTIONCLASS", item.optString("sectionClass"));
            tpl.assign("SECTIONHEADERCLASS", item.optString("sectionHeaderClass"));
            tpl.assign("TABNAME", item.optString("tabName"));
            tpl.assign("SECTIONID", item.optString("sectionId"));
            tpl.parse("main.content.section.item.raw");
            tpl.parse("main.content.section.item");
            tpl.parse("main.content.section");
        }
    }

    /**
     * Adds up to two blocks. The exhibitor block is added when theme_settings parses to a
     * non-empty object and theme_block holds JSON with "content". The show block is added when the
     * show record's features have a non-empty themeSettings and a themeBlock with "content".
     * Either, both or neither may appear.
     */
    private Template parseTheme(Template tpl) {
        String json = null;

        ShowDatabase db = FMDatabase.getDatabase(activity);
        QueryResults qr = db.rawQuery("SELECT value FROM objectAttributes WHERE objectId = ? AND objectType = 'exhibitor' AND value IS NOT NULL AND name = 'theme_settings'",
                new String[]{exhibitorId});
                
        if (qr.moveToFirst()) {
            JSONObject tObj = null;

            try {
                // A malformed theme_settings value leaves tObj null, which skips the exhibitor
                // block.
                tObj = new JSONObject(qr.getString(0));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (tObj != null && tObj.length() > 0) {
                QueryResults qr2 = db.rawQuery("SELECT value FROM objectAttributes WHERE objectId = ? AND value IS NOT NULL AND name = 'theme_block'",
                        new String[]{exhibitorId});

                if (qr2.moveToFirst()) {
                    json = qr2.getString(0);
                }

                if (json != null && json.length() > 0) {
                    try {
                        // tObj is reused here to hold the theme_block JSON. Only its "content"
                        // string is used.
                        tObj = new JSONObject(json);
                        if (tObj.has("content")) {
                            String val = tObj.getString("content");
                            tpl.assign("THEMEBLOCK", val);
                            tpl.parse("main.themeblock");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Show Theme
        try
        {
            JSONObject json_event = SyncEngine.getShowRecord(activity);
            JSONObject obj = null;

            // A show record without "features" throws a JSONException, which skips the show-level
            // block.
            JSONObject theme_json = json_event.getJSONObject("features");

            if (theme_json.has("themeSettings"))
                obj = theme_json.getJSONObject("themeSettings");

            if (theme_json.has("themeBlock") && obj != null && obj.length() > 0) {
                theme_json = theme_json.getJSONObject("themeBlock");
                if (theme_json.has("content")) {
                    String themeval = theme_json.getString("content");
                    tpl.assign("SHOWTHEMEBLOCK", themeval);
                    tpl.parse("main.showthemeblock");
                }
            }
        }
        catch(JSONException e) {
            e.printStackTrace();
        }

        return tpl;
    }

    @Override
    public String getTranslation(String attribute, String val) {
        // Translations are keyed by this exhibitor's id and the language read during loading.
        return Translation.getTranslation(activity, attribute, val, language, exhibitorId);
    }

    /**
     * Recursively prefixes the parent's path with " > ". For example, "Sensors" with parent
     * "Hardware", whose parentId is empty, gives "Hardware > Sensors". An id with no category row
     * returns null. Each name is translated under its own category id.
     */
    private String getCategoryById(String serverId) {
        String path = null;
        ShowDatabase db = FMDatabase.getDatabase(activity);
        QueryResults qr = db.rawQuery("SELECT name, parentId FROM categories WHERE serverId = ?",
                new String[]{serverId});
        if (qr.moveToFirst()) {
            String parentId = qr.getString(1);
            if(parentId != null && parentId.length() > 0) {
                path = getCategoryById(parentId) + " > ";
            }
            String val = qr.getString(qr.getColumnIndex("name"));
            if (val != null) {
                val = Translation.getTranslation(activity, "name", val, language, serverId);
                if(path == null) {
                    path = val;
                } else {
                    path += val;
                }
            }

        }
        return path;
    }

    private boolean areRoutesDefined() {
        boolean routesDefined = false;
        // True as soon as any row exists in routePoints.
        if (FMDatabase.queryHasResults(activity, "SELECT rowId FROM routePoints LIMIT 1", null)) {
            routesDefined = true;
        }

        return routesDefined;
    }

    /**
     * Returns false if the text contains any of the listed tag openings anywhere, and true
     * otherwise. It is a substring test, so "<abbr" also matches "<a". For example, "Visit
     * <b>us</b>" returns true, and "<p>Hi</p>" returns false.
     */
    private boolean isLinkifyRequired(String description) {
        String[] blockTags = new String[] { "<p", "<div", "<a", "<span" };

        for( String blockTag : blockTags) {
            if(description.contains(blockTag)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Reads each staff row of this exhibitor. It returns true when any row's meetingSlots parses
     * to a non-empty JSON array, and it records every staff server id it reaches in
     * staffAttendeeIds. A row that fails to parse ends the loop there, keeping the ids and result
     * gathered so far.
     */
    private boolean hasValidMeetingAvailability() {
        boolean valid = false;

        QueryResults dateCursor;
        try {
            dateCursor = FMDatabase.getDatabase(activity).rawQuery("SELECT meetingSlots, serverId FROM exhibitorStaff WHERE exhibitorId = ?", new String[]{exhibitorId});

            while(dateCursor.moveToNext()){
                JSONArray meetingJSON = new JSONArray(dateCursor.getString(0));

                staffAttendeeIds.add(dateCursor.getString(1));

                if (meetingJSON.length() > 0) {
                    valid = true;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return valid;
    }

    private boolean isDeviceLinkedToExhibitor() {
        // Two links count. The stored linkedStaffExhibitorId equals this exhibitor, or a
        // linkedStaffId is stored and either it or the stored FMID is one of the staff ids. For
        // example, linkedStaffId "s9" with staff ids ["s9"] returns true, and an empty
        // linkedStaffId skips the staff check entirely.
        SharedPreferences sharedFM = ShellUtils.getSharedPreferences(activity,"Prefs", Context.MODE_PRIVATE);
        String linkedStaffExhibitorId = sharedFM.getString("linkedStaffExhibitorId", null);

        if (linkedStaffExhibitorId != null && linkedStaffExhibitorId.equals(exhibitorId)) {
            return true;
        }

        if (!staffAttendeeIds.isEmpty()) {
            String linkedStaffId = sharedFM.getString("linkedStaffId", "");
            if (linkedStaffId.length() >= 1) {
                String fmId = sharedFM.getString("FMID", "");
                return staffAttendeeIds.contains(fmId) || staffAttendeeIds.contains(linkedStaffId);
            }
        }

        return false;
    }

    private void handleHandouts() {
        // Posts to the handler, so the database reads and JavaScript calls run on the handler's
        // thread. Each exhibitor handout and mp4 video gets Template.setButtonLoading(id, loading,
        // done). completed = 1 maps to (false, true), status above 1 maps to (false, false), any
        // other row maps to (true, false), and no row maps to (false, false). Unlike the loading
        // task, this handout query has no holdUntil or removeAfter filter.
        handler.post(new Runnable() {
            @Override
            public void run() {
                QueryResults qr = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId as id FROM handouts WHERE assignedId = ? AND assignedType = 'exhibitor' ORDER BY sortText, title COLLATE NOCASE"
                        , new String[]{ exhibitorId });
                while (qr.moveToNext()) {
                    String handoutId = qr.getString(0);

                    // Handout download rows are looked up by owning exhibitor and handout id.
                    Cursor dbc = UserDatabase.getDatabase(activity).rawQuery("SELECT completed, status FROM userDownloads WHERE owningServerId = ? AND id = ?", new String[]{exhibitorId, handoutId});
                    if (dbc.moveToFirst()) {
                        if (dbc.getInt(0) == 1) {
                            detailInterface.executeUiJavascript(activity, "Template.setButtonLoading(\"" + handoutId + "\", false, true)");
                        } else if (dbc.getInt(1) > 1) {
                            detailInterface.executeUiJavascript(activity, "Template.setButtonLoading(\"" + handoutId + "\", false, false)");
                        } else {
                            detailInterface.executeUiJavascript(activity, "Template.setButtonLoading(\"" + handoutId + "\", true, false)");
                        }
                    } else {
                        detailInterface.executeUiJavascript(activity, "Template.setButtonLoading(\"" + handoutId + "\", false, false)");
                    }
                    dbc.close();
                }

                // Video rows are found through their mp4 format. The variable named handoutId
                // below holds the video's server id.
                qr = FMDatabase.getDatabase(activity).rawQuery("SELECT videos.serverId as id, vf.url FROM videos INNER JOIN videoFormats vf ON videos.serverId = vf.videoId WHERE assignedId = ? AND assignedType = 'exhibitor' AND vf.type = 'mp4'" +
                                "ORDER BY title COLLATE NOCASE"
                        , new String[]{ exhibitorId });
                while (qr.moveToNext()) {
                    String handoutId = qr.getString(0);
                    // Videos without a format URL are skipped, because their download row is
                    // looked up by URL.
                    if (qr.isNull(1)) continue;


                    Cursor dbc = UserDatabase.getDatabase(activity).rawQuery("SELECT completed, status FROM userDownloads WHERE url = ?", new String[]{qr.getString(1)});
                    if (dbc.moveToFirst()) {
                        if (dbc.getInt(0) == 1) {
                            detailInterface.executeUiJavascript(activity, "Template.setButtonLoading(\"" + handoutId + "\", false, true)");
                        } else if (dbc.getInt(1) > 1) {
                            detailInterface.executeUiJavascript(activity, "Template.setButtonLoading(\"" + handoutId + "\", false, false)");
                        } else {
                            detailInterface.executeUiJavascript(activity, "Template.setButtonLoading(\"" + handoutId + "\", true, false)");
                        }
                    } else {
                        detailInterface.executeUiJavascript(activity, "Template.setButtonLoading(\"" + handoutId + "\", false, false)");
                    }
                    dbc.close();
                }
            }
        });
    }

    public void downloadsChanged() {
        // Any download change re-applies every handout and video button state.
        handleHandouts();
    }

    @Override
    public void onStart() {
        // Download updates are received only between onStart and onStop, so a stopped fragment
        // does not run JavaScript on its page.
        DownloadsManager.addListener(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        DownloadsManager.removeListener(this);
        super.onStop();
    }

    /**
     * Builds and shows a menu for the handout whose URL equals the given url, joined to its
     * exhibitor. Nothing happens if no row matches. Options and actions are added in matching
     * pairs: Open, Download and Stream depending on download state and type, then Email and notes
     * depending on features.
     */
    public static void handleHandoutAction(final Activity cActivity, final String url, final Fragment fragment) {
        ArrayList<String> menuOptions = new ArrayList<String>();
        ArrayList<DialogInterface.OnClickListener> menuActions = new ArrayList<DialogInterface.OnClickListener>();

        QueryResults qr = FMDatabase.getDatabase(cActivity).rawQuery("SELECT handouts.serverId, exhibitors.serverId, handouts.title, exhibitors.name, handouts.url, handouts.type, handouts.removeAfter FROM handouts INNER JOIN exhibitors ON exhibitors.serverId = handouts.assignedId WHERE handouts.url = ?", new String[]{ url });
        if(!qr.moveToFirst()) return;

        // If exhibitor handouts are locked, the unlock flow runs instead. This method runs again
        // only when the unlock succeeds and the returned feature ids include "exhibitorHandouts".
        if (SyncEngine.isFeatureLocked(cActivity, "exhibitorHandouts", false)) {
            SyncEngine.handleUnlock(cActivity, "exhibitorHandouts", new SyncEngine.UnlockDelegate() {
                @Override
                public void unlockFinished(Context context, Boolean unlocked, String[] featureIds) {
                    if (!unlocked || featureIds == null) {
                        return;
                    }

                    for (String s : featureIds) {
                        if ("exhibitorHandouts".equals(s)) {
                            handleHandoutAction(cActivity, url, fragment);
                            return;
                        }
                    }
                }
            });

            return;
        }

        final String handoutId = qr.getString(0);
        final String exhibitorId = qr.getString(1);
        final String handoutName = qr.getString(2);
        final String exhibitorName = qr.getString(3);
        final String handoutUrl = qr.getString(4);
        final String handoutType = qr.getString(5);

        {

            // Matches a download row either by full URL or by file name, which is the text after
            // the last slash. For example, ".../files/guide.pdf" also matches name "guide.pdf".
            Cursor dbc = UserDatabase.getDatabase(cActivity).rawQuery("SELECT completed, rowid, localPath, status FROM userDownloads WHERE url = ? OR name = ?", new String[]{url, url.substring(url.lastIndexOf("/") + 1)});
            if (dbc.moveToFirst()) {
                // Open is offered only when completed equals 1. A null completed adds no Open
                // option.
                if (!dbc.isNull(0)) {
                    boolean completed = dbc.getInt(0) == 1;
                    if (completed) {
                        final String filePath = dbc.getString(2);
                        menuOptions.add(SyncEngine.localizeString(cActivity, "Open", "Open", CAPTION_CONTEXT));
                        menuActions.add(new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                UserDatabase.logAction(cActivity, "Opening Exhibitor Handout", exhibitorId, handoutId);

                                // The skipSplashScreen preference is set before leaving the app
                                // for the viewer.
                                ShellUtils.getSharedPreferences(cActivity,"Prefs",Context.MODE_PRIVATE).edit().putBoolean("skipSplashScreen", true).commit();

                                if (handoutType == null || (handoutType.equalsIgnoreCase("pdf")) || filePath.toLowerCase().endsWith(".pdf")) {
                                    try {
                                        Intent intentUrl = new Intent(Intent.ACTION_VIEW);

                                        File file = new File(filePath);
                                        if (Build.VERSION.SDK_INT < 24) {
                                            intentUrl.setDataAndType(Uri.fromFile(file), "application/pdf");
                                        } else {
                                            intentUrl.setDataAndType(Links.createFileUri(cActivity, file), "application/pdf");
                                            intentUrl.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        }
                                        cActivity.startActivity(Intent.createChooser(intentUrl, "Open PDF:"));

                                    } catch (Exception e) {
                                        // Any exception while building or starting the viewer
                                        // intent shows an alert asking the user to install a
                                        // viewer.
                                        AlertDialog.Builder adb = new AlertDialog.Builder(cActivity);
                                        adb
                                                .setTitle(SyncEngine.localizeString(cActivity, "pdfApplicationNotFound", "Required Application Not Found", CAPTION_CONTEXT))
                                                .setMessage(SyncEngine.localizeString(cActivity, "installPdfViewer", "Please make sure you have installed an application to view files of this type."))
                                                .setNegativeButton(SyncEngine.localizeString(cActivity, "OK"), null)
                                                .create()
                                                .show();
                                    }
                                } else if (handoutType.equalsIgnoreCase("mp3") || filePath.toLowerCase().endsWith(".mp3")) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);

                                    File file = new File(filePath);
                                    if (Build.VERSION.SDK_INT < 24) {
                                        intent.setDataAndType(Uri.fromFile(file), "audio/mp3");
                                    } else {
                                        intent.setDataAndType(Links.createFileUri(cActivity, file), "audio/mp3");
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    }
                                    cActivity.startActivity(intent);
                                }
                            }
                        });
                    }
                }

                // A non-null status other than 1 offers Download again, plus Stream for mp3
                // handouts. A row with status 1 gets neither option.
                if (!dbc.isNull(3) && dbc.getInt(3) != 1) {
                    menuOptions.add(SyncEngine.localizeString(cActivity, "Download", "Download", CAPTION_CONTEXT));
                    menuActions.add(new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            ConnectivityCheck.isConnected(cActivity, new ConnectivityCheck.ConnectivityDeterminedListener() {
                                public void onConnectionEstablished() {

                                    UserDatabase.logAction(cActivity, "Downloading Exhibitor Handout", exhibitorId, handoutId);
                                    // The download is registered as "exhibitorHandout" with both
                                    // exhibitor and handout ids. These are the keys handleHandouts
                                    // later uses to find the row.
                                    DownloadsManager.addDownload(cActivity, "exhibitorHandout", exhibitorId, exhibitorName, handoutId, handoutName, url);
                                }
                            });
                        }
                    });

                    if (handoutType != null && handoutType.equalsIgnoreCase("mp3")) {
                        menuOptions.add(SyncEngine.localizeString(cActivity, "Stream", "Stream", CAPTION_CONTEXT));
                        menuActions.add(new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                ConnectivityCheck.isConnected(cActivity, new ConnectivityCheck.ConnectivityDeterminedListener() {
                                    public void onConnectionEstablished() {
                                        try {
                                            ShellUtils.getSharedPreferences(cActivity, "Prefs", Context.MODE_PRIVATE).edit().putBoolean("skipSplashScreen", true).commit();

                                            UserDatabase.logAction(cActivity, "Opening Exhibitor Handout", exhibitorId, handoutId);

                                            Intent myIntent = new Intent();
                                            myIntent.setAction(Intent.ACTION_VIEW);
                                            // Streaming hands the remote handout URL to any audio
                                            // viewer, without downloading it.
                                            myIntent.setDataAndType(Uri.parse(handoutUrl), "audio/*");
                                            cActivity.startActivity(myIntent);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
            } else {
                // With no download row at all, Download is always offered, and Stream as well for
                // mp3 handouts.
                menuOptions.add(SyncEngine.localizeString(cActivity, "Download", "Download", CAPTION_CONTEXT));
                menuActions.add(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        ConnectivityCheck.isConnected(cActivity, new ConnectivityCheck.ConnectivityDeterminedListener() {
                            public void onConnectionEstablished() {

                                UserDatabase.logAction(cActivity, "Downloading Exhibitor Handout", exhibitorId, handoutId);
                                DownloadsManager.addDownload(cActivity, "exhibitorHandout", exhibitorId, exhibitorName, handoutId, handoutName, url);

                            }
                        });
                    }
                });

                if (handoutType != null && handoutType.equalsIgnoreCase("mp3")) {
                    menuOptions.add(SyncEngine.localizeString(cActivity, "Stream", "Stream", CAPTION_CONTEXT));
                    menuActions.add(new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            ConnectivityCheck.isConnected(cActivity, new ConnectivityCheck.ConnectivityDeterminedListener() {
                                public void onConnectionEstablished() {
                                    try {
                                        ShellUtils.getSharedPreferences(cActivity,"Prefs",Context.MODE_PRIVATE).edit().putBoolean("skipSplashScreen", true).commit();

                                        UserDatabase.logAction(cActivity, "Opening Exhibitor Handout", exhibitorId, handoutId);

                                        Intent myIntent = new Intent();
                                        myIntent.setAction(Intent.ACTION_VIEW);
                                        myIntent.setDataAndType(Uri.parse(handoutUrl), "audio/*");
                                        cActivity.startActivity(myIntent);
                                    } catch(Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                    });
                }
            }
            // The cursor is closed after all options that read it have been added.
            dbc.close();
        }

        // Email is on unless the feature is turned off. The subject is "<handout> from
        // <exhibitor>" and the body is the handout URL, each part URI-encoded.
        if ( SyncEngine.isFeatureEnabled(cActivity, "emailExhibitorHandouts", true) ) {
            menuOptions.add(SyncEngine.localizeString(cActivity, "Email", "Email", CAPTION_CONTEXT));
            menuActions.add(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    UserDatabase.logAction(cActivity, "Emailing Exhibitor Handout", exhibitorId, handoutId);

                    String bodyText = handoutUrl;

                    Intent itSend = new Intent(Intent.ACTION_VIEW);
                    itSend.setData(Uri.parse(
                            "mailto:?subject=" +
                                    Uri.encode(handoutName) +
                                    "%20from%20" +
                                    Uri.encode(exhibitorName) +
                                    "&body=" +
                                    Uri.encode(bodyText)
                    )
                    );
                    cActivity.startActivity(itSend);
                }
            });
        }

        // notes are only offered for pdf handouts without a removal date
        if (handoutType == null || (handoutType.equalsIgnoreCase("pdf") && SyncEngine.isFeatureEnabled(cActivity, "handoutsTakeNotes", true) && qr.isNull(6))) {

            // A null handout type also qualifies here, without the feature or removal-date checks.
            // The label comes from PDFViewer for this handout and may reflect its existing notes.
            menuOptions.add(PDFViewer.getHandoutButtonText(cActivity, handoutId, "exhibitor", "Exhibitors"));
            menuActions.add(new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    ShellUtils.getSharedPreferences(cActivity,"Prefs",Context.MODE_PRIVATE).edit().putBoolean("skipSplashScreen", true).commit();

                    PDFViewer.handlePDFAction(cActivity, handoutId, "exhibitor");
                }
            });
        }

        // The option texts and actions are parallel lists. The action at index i runs when option
        // i is chosen.
        Ui.showHandoutMenu(cActivity, menuOptions, menuActions);
    }

    /**
     * Checks run from top to bottom and the first match wins. URLs that match nothing go to
     * PanesURILauncher. Every branch returns true, so the WebView never navigates on its own.
     */
    public boolean overrideUrl(WebView wv, String url) {
        HashMap<String,String> params;
        Uri uri = Uri.parse(url);
        params = Links.getUriParameters(activity, uri);

        if(url.startsWith("booth://")) {
            String[] idArr = url.substring(8).split(":");

            if(activity != null && (activity instanceof FragmentLauncher)) {
                Fragment fragment = com.talnora.android.followme.PlacesListFragment.handleMapFragmentAction(activity, idArr[0], idArr[1], 0);
                ((PanesActivity)activity).addFragment(ExhibitorDetailFragment.this, fragment);
            }

            UserDatabase.logAction(activity, "Locate Exhibitor on Map", exhibitorId);
            return true;
        }
        else if (url.startsWith("selectbooth://")) {

            // The chooser lists booth numbers in boothArrayList order, so the tapped index selects
            // the same booth from that list.
            String[] boothNumbers = new String[boothArrayList.size()];

            int i = 0;
            for (Booth bix : boothArrayList) {
                boothNumbers[i] = bix.number;
                i++;
            }

            AlertDialog.Builder build = new AlertDialog.Builder(this.activity);
            TextView titleView = new TextView(this.activity);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            int padding = Graphics.dpToPx(activity, 5);
            titleView.setPadding(padding, padding, padding, padding);
            titleView.setText(SyncEngine.localizeString(activity, "This exhibitor is located in multiple booths. Which booth would you like to see located on the map?"));
            build.setCustomTitle(titleView);
            build.setItems(boothNumbers, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();

                            Booth boothRecord = boothArrayList.get(which);

                            String url = SyncEngine.urlscheme(activity) + "://map?map=" + boothRecord.placeId + "&booth=" + boothRecord.serverId + "&exhibitor=" + exhibitor.serverId;
                            // Re-enters this method with a map URL. It matches none of the
                            // branches above, so it reaches PanesURILauncher at the end.
                            overrideUrl(wv, url);
                        }
                    });
            build.show();
            return true;
        }

        else if (url.startsWith(SyncEngine.urlscheme(activity) + "://toggleBookmark")) {
            toggleBookmark();
            return true;
        }

        else if (uri.getHost() != null && uri.getHost().equals("productBookmarkToggle")) {
            handleProductBookmarkToggle(params);
            return true;
        }

        else if (url.startsWith("event://")) {
            // Only the part before the first colon is used as the event id.
            String[] idArr = url.substring(8).split(":");
            System.out.println("Passing eventId of " + idArr[0]);
            String eventId = idArr[0];
            Fragment fragment = new EventDetailFragment();
            Bundle args = new Bundle();
            args.putString("id", eventId);
            fragment.setArguments(args);

            if (activity != null && (activity instanceof FragmentLauncher)) {
                ((PanesActivity)activity).addFragment(ExhibitorDetailFragment.this, fragment);
            }

            return true;
        }
        else if (uri != null && uri.getHost()!=null && uri.getHost().equals("rateExhibitor")) {
            try {
                Fragment fragment = new SurveyFragment();

                Bundle b = new Bundle();

                JSONObject obj = SyncEngine.getShowRecord(activity);
                // The show-wide exhibitor_survey_id is used unless this exhibitor has its own
                // survey id. The survey opens only if SurveyFragment reports it as live, and it
                // receives the exhibitor id as otherId.
                String exhibitorSurveyId = obj.optString("exhibitor_survey_id", "");

                if (this.exhibitorSurveyId!=null && !this.exhibitorSurveyId.isEmpty()) {
                    exhibitorSurveyId = this.exhibitorSurveyId;
                }

                if (SurveyFragment.isLiveSurvey(activity, exhibitorSurveyId)) {

                    ArrayList<String> idList = new ArrayList<String>();
                    idList.add(exhibitorSurveyId);

                    b.putStringArrayList("surveys", idList);
                    b.putString("otherId", this.exhibitorId);

                    fragment.setArguments(b);

                    if (activity != null && (activity instanceof FragmentLauncher)) {
                        ((PanesActivity)activity).addFragment(ExhibitorDetailFragment.this, fragment);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
            return true;
        }
        else if (uri != null && uri.getHost() != null && uri.getHost().equals("addToSchedule"))
        {
            // The schedule editor opens with the exhibitor id and edit flags. It is added without
            // passing this fragment as the source, unlike the other screens opened here.
            UserDatabase.logAction(activity, "Exhibitor Added to Schedule", exhibitorId);
            Fragment fragment = new EditEventFragment();
            Bundle args = new Bundle();
            args.putString("exhibitor", exhibitorId);
            args.putBoolean("editable", true);
            args.putBoolean("inSidebar", false);
            args.putBoolean("fromExhibitorDetail", true);
            fragment.setArguments(args);
            if ( activity != null && activity instanceof FragmentLauncher ) {
                ((PanesActivity) activity).addFragment(fragment);
            }

            return true;
        }


        else if (url.startsWith("ift11://")) {
            // Both this prefix and the toggleVisit URL toggle the visited mark.
            toggleVisited();
            return true;
        }

        else if (url.startsWith(SyncEngine.urlscheme(activity) + "://toggleVisit")) {
            toggleVisited();
            return true;
        }

        else if (url.startsWith(SyncEngine.urlscheme(activity) + "://notes")) {
            // NotesConveniences decides per exhibitor whether to hand off to its own notes flow.
            // Otherwise NotesFragment opens, linked to this exhibitor by id and translated name.
            if (NotesConveniences.useEvernote(activity, exhibitorId)) {
                NotesConveniences.openEvernote(activity, this, "exhibitor", exhibitorId, getTranslation("name", exhibitorName), null, null, null);
            } else {
                Fragment fragment = new NotesFragment();
                Bundle b = new Bundle();
                b.putString("linkedId", exhibitorId);
                b.putString("linkedName", getTranslation("name", exhibitorName));
                b.putString("type", "exhibitor");

                b.putString("exhibitorId", exhibitorId);
                fragment.setArguments(b);

                if (activity != null && (activity instanceof FragmentLauncher)) {
                    ((PanesActivity)activity).addFragment(ExhibitorDetailFragment.this, fragment);
                }
            }

            return true;
        }

        else if (url.startsWith(SyncEngine.urlscheme(activity) + "://requestMeeting")) {
            final Context ctx = activity;
            // A meeting request needs a connection and a filled-out profile. Without consent to
            // share the profile, the sharing dialog runs first. Once consent is saved, later
            // requests go straight to the schedule task.
            ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener()
            {
                public void onConnectionEstablished()
                {
                    if ( MyProfileFragment.profileFilledOut(ctx)) {
                        SharedPreferences userPrefsSharedFM = activity.getSharedPreferences("FM_Profile", Context.MODE_PRIVATE);
                        boolean acceptedProfileSharing = userPrefsSharedFM.getBoolean("acceptedProfileSharing", false);

                        if (acceptedProfileSharing) {
                            new OpenExhibitorSchedule().execute();
                        } else {
                            displayProfileSharingDialog();
                        }

                    } else {
                        // An incomplete profile gets a non-cancelable dialog. Not Now just closes
                        // it, and My Profile opens the profile screen.
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctx);
                        dialogBuilder.setMessage(SyncEngine.localizeString(activity,"You must complete your profile before you can request a meeting", "You must complete your profile before you can request a meeting", CAPTION_CONTEXT))
                                .setCancelable(false)
                                .setTitle(SyncEngine.localizeString(ctx, "Your Profile", "Your Profile",CAPTION_CONTEXT))
                                .setNegativeButton(SyncEngine.localizeString(ctx, "Not Now","Not Now",CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        }
                                )
                                .setPositiveButton(SyncEngine.localizeString(activity, "My Profile", "My Profile", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        if ( activity != null && activity instanceof FragmentLauncher ) {
                                            ((PanesActivity) activity).addFragment(ExhibitorDetailFragment.this, new MyProfileFragment());
                                        }
                                    }
                                });

                        AlertDialog alertDialog = dialogBuilder.create();
                        alertDialog.show();
                    }
                }
            });
            return true;
        }
        else if (url.startsWith(SyncEngine.urlscheme(activity) + "://exhibitorSearch" )) {
            // With a known current location, a route is drawn on the current place's map from the
            // booth at that location to largestBoothServerId. Otherwise the user picks a start
            // point in the locate screen or in exhibitor search, depending on the showLocateScreen
            // feature, which defaults to on, with the destination booth passed along.
            MapLocation location = MapsLocationProvider.getInstance(activity).getCurrentLocation();

            if (location != null) {
                try {
                    BoothWrapper startBooth = BoothWrapper.loadBoothFromLocation(location);
                    BoothWrapper endBooth = BoothWrapper.getBoothMatching(activity, "serverId = ?", new String[]{largestBoothServerId});

                    HashMap<String, BoothWrapper> map = new HashMap<String, BoothWrapper>();
                    map.put("startBooth", startBooth);
                    map.put("endBooth", endBooth);
                    Fragment fragment = new AcceleratedMapWrapperFragment();

                    Bundle args = new Bundle();
                    args.putString("id", location.place.serverId);
                    args.putSerializable("booths", map);
                    fragment.setArguments(args);

                    if ( activity != null && activity instanceof FragmentLauncher ) {
                        ((PanesActivity) activity).addFragment(ExhibitorDetailFragment.this, fragment);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    FMApplication.handleSilentException(e);
                }
            } else {
                Fragment fragment;
                if (SyncEngine.isFeatureEnabled(activity, "showLocateScreen", true)) {
                    fragment = new LocateFragment();
                } else {
                    fragment = new ExhibitorSearchFragment();
                }
                Bundle args = new Bundle();
                args.putBoolean("routing", true);
                args.putBoolean("routingFromExhibitorDetail", true);
                args.putString("destinationBooth", largestBoothServerId);
                fragment.setArguments(args);
                if ( activity != null && activity instanceof FragmentLauncher ) {
                    ((PanesActivity) activity).addFragment(ExhibitorDetailFragment.this, fragment);
                }
            }

            return true;
        }

        else if (uri!= null && uri.getHost() != null && uri.getScheme().equals("exhibitorcategory")) {
            Fragment fragment = new ExhibitorsListFragment();
            Bundle args = new Bundle();
            // The host of an exhibitorcategory URL is the category id, which filters the opened
            // exhibitor list.
            args.putString("categoryId", uri.getHost());
            fragment.setArguments(args);

            if ( activity != null && activity instanceof FragmentLauncher ) {
                ((PanesActivity) activity).addFragment(ExhibitorDetailFragment.this, fragment);
            }
            return true;
        }

        else if(url.startsWith(BOOKMARK_PRODUCT)) {
            Uri bookmarkURI = Uri.parse(url);
            // The bookmark is toggled first, then re-read, and the element whose id is the product
            // id gets or loses the "bookmarked" class.
            UserDatabase.toggleProductBookmark(activity, bookmarkURI.getHost());
            if(UserDatabase.isProductBookmarked(activity, bookmarkURI.getHost())) {
                webView.loadUrl("javascript:$('#" + bookmarkURI.getHost() + "').addClass('bookmarked');");
            } else {
                webView.loadUrl("javascript:$('#" + bookmarkURI.getHost() + "').removeClass('bookmarked');");
            }
            return true;
        }

        else if ( url.equals("tel:" + phone) ) {
            String phoneTelUrl = "tel://" + phone;
            PanesURILauncher.launchUri(activity, Uri.parse(phoneTelUrl), this);
            return true;
        }

        // Unmatched URLs are handed to PanesURILauncher with this fragment as the source.
        PanesURILauncher.launchUri(activity, Uri.parse(url), this);
        return true;
    }

    private void displayProfileSharingDialog() {
        // The message appends one profile value per line after the localized explanation, so the
        // user sees exactly what will be shared.
        List<String> listItems = getListItems();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle(SyncEngine.localizeString(activity, "profilePromptESMTitle", "Information Shared", CAPTION_CONTEXT));
        StringBuilder dialogMessage = new StringBuilder(SyncEngine.localizeString(activity,"profilePromptESMMessage", "By requesting a meeting with this exhibitor, your profile details are going to be accessible by the exhibitor. The details that they will be able to see are:\n\n", CAPTION_CONTEXT));
        for (String listItem : listItems) {
            dialogMessage.append(listItem + "\n");
        }

        dialogBuilder.setMessage(dialogMessage);

        dialogBuilder.setNegativeButton(SyncEngine.localizeString(activity, "Cancel", "Cancel", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialogBuilder.setPositiveButton(SyncEngine.localizeString(activity, "Ok", "Ok", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Consent is saved in FM_Profile before the schedule task starts. The
                // requestMeeting branch reads this flag, so the dialog is not shown again.
                SharedPreferences sharedPrefs = ShellUtils.getSharedPreferences(activity,"FM_Profile", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putBoolean("acceptedProfileSharing", true);
                editor.commit();
                new OpenExhibitorSchedule().execute();
            }
        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    private List<String> getListItems() {
        SharedPreferences sharedFM = ShellUtils.getSharedPreferences(activity,"FM_Profile", Context.MODE_PRIVATE);
        List<String> listItems = new ArrayList<String>();
        // A "Profile Picture" label is added if a picture is stored. Name and email are always
        // added. Title, company, phone and twitter profile are added only when non-blank.
        if ( sharedFM.getString("FM_Profile_Picture", null) != null) {
            listItems.add(SyncEngine.localizeString(activity, "Profile Picture", "Profile Picture", CAPTION_CONTEXT));
        }
        listItems.add(sharedFM.getString("first_name", null) + " " + sharedFM.getString("last_name", null));
        listItems.add(sharedFM.getString("email", null));
        String title = sharedFM.getString("title", "");

        if (title.trim().length() > 0) {
            listItems.add(title);
        }

        String company = sharedFM.getString("company", "");
        if (company.trim().length() > 0) {
            listItems.add(company);
        }

        String phone = sharedFM.getString("phone", "");
        if (phone.trim().length() > 0) {
            listItems.add(phone);
        }

        String twitterProfile = sharedFM.getString("twitter_profile", "");
        if (twitterProfile.trim().length() > 0) {
            listItems.add(twitterProfile);
        }
        return listItems;
    }

    public static TimedFragment handleExhibitorAction(Context cActivity, HashMap<String,String> params) {
        // Builds the fragment with the "exhibitor" URL parameter as its "id" argument. The caller
        // must attach it.
        ExhibitorDetailFragment fragment = new ExhibitorDetailFragment();
        Bundle args = new Bundle();
        args.putString("id", params.get("exhibitor"));
        fragment.setArguments(args);

        return fragment;
    }

    private void handleProductBookmarkToggle(HashMap<String, String> params) {
        // When bookmarking products requires login, a login dialog is shown and nothing is
        // toggled.
        if(BookmarkManager.requireLoginToBookmark(activity, "RequireLoginToBookmarkProducts")) {
            BookmarkManager.displayLoginRequiredDialog(activity, this, "RequireLoginToBookmarkProducts");
        } else {
            String productId = params.get("product");
            UserDatabase.toggleProductBookmark(activity, productId);
            updateProductBookmarkStar(productId);
        }
    }

    private void updateProductBookmarks() {
        // Pushes the stored bookmark state of every listed product into the page after loading.
        for(ExhibitorProduct product : products) {
            updateProductBookmarkStar(product.product.serverId);
        }
    }

    private void updateProductBookmarkStar(String serverId) {
        if(UserDatabase.isProductBookmarked(activity, serverId)) {
            // Calls the page's Template.setButtonStarred with the product id and its current
            // bookmark state.
            webView.loadUrl("javascript:Template.setButtonStarred(\""+serverId+"\", true)");
        } else {
            webView.loadUrl("javascript:Template.setButtonStarred(\""+serverId+"\", false)");
        }
    }

    private void toggleBookmark() {
        final String requiredLoginFeature = "RequireLoginToBookmarkExhibitors";

        // When bookmarking exhibitors requires login, a login dialog is shown instead. Otherwise
        // the bookmark is toggled, the sidebar is refreshed, and the activity is told so other
        // views can update.
        if (BookmarkManager.requireLoginToBookmark(activity, requiredLoginFeature)) {
            BookmarkManager.displayLoginRequiredDialog(activity, this, requiredLoginFeature);
        } else {
            UserDatabase.toggleExhibitorBookmark(activity, exhibitorId);
            updateBookmarkUI();
            FMPanesActivity.onExhibitorBookmarkToggled(activity, exhibitorId);
        }
    }

    public void updateBookmarkUI() {
        // Reads the stored bookmark state, speaks a matching phrase, and sets the add_favorite
        // button. It runs after loading, after each toggle and on exhibitorUpdated broadcasts.
        boolean bookmarked = UserDatabase.isExhibitorBookmarked(activity, exhibitorId);
        if (bookmarked) {
            speakText("Exhibitor Bookmarked");
        } else {
            speakText("Exhibitor Unbookmarked");
        }

        sidebar.toggleButton("add_favorite", bookmarked, CAPTION_CONTEXT);
    }

    private void toggleVisited() {
        // Unlike bookmarking, marking as visited never requires login.
        UserDatabase.toggleExhibitorVisited(activity, exhibitorId);
        updateVisitedUI();
        FMPanesActivity.onExhibitorUpdatedUpdated(activity);
    }

    public void updateVisitedUI() {
        // Reads the stored visited state, speaks a matching phrase, and sets the mark_visited
        // button.
        boolean visited = UserDatabase.isExhibitorVisited(activity, exhibitorId);
        if (visited) {
			speakText("Exhibitor Visited");
        } else {
			speakText("Exhibitor UnVisited");
        }

        sidebar.toggleButton("mark_visited", visited, CAPTION_CONTEXT);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A notes update adds the adornment to the handout named by the "id" extra. An
            // exhibitorUpdated broadcast re-reads both bookmark and visited state.
            if (intent.getAction().equals(HANDOUT_NOTES_UPDATED)) {
                Bundle bundle = intent.getExtras();
                String objectId = bundle.getString("id");

                detailInterface.addHandoutNotesAdornment(objectId);
            } else if(intent.getAction().equals("exhibitorUpdated")) {
                updateBookmarkUI();
                updateVisitedUI();
            }
        }
    };

    /**
     * Downloads this exhibitor's meeting JSON and succeeds as soon as any staff entry's
     * meeting_slots converts to at least one meeting block. Entries that fail to parse are
     * skipped. On success the staff list screen opens, and otherwise a toast says no staff is
     * available.
     */
    class OpenExhibitorSchedule extends AsyncTask<URL, Integer, Boolean> {
        private ProgressDialog progressDialog;
        String attendeeId;
        JSONArray values;

        @Override
        public void onPreExecute() {
            progressDialog = ProgressDialog.show(activity, "In progress", "Loading");
        }

        @Override
        protected Boolean doInBackground(URL... params) {
            Boolean success = false;
            SyncEngine.downloadMeetingJSON(activity, exhibitorId);
            values = SyncEngine.getMeetingJSON(activity, exhibitorId);
            if( values != null ) {
                for (int i = 0; i < values.length(); i++) {
                    JSONObject userDAta = null;
                    try {
                        userDAta = values.getJSONObject(i);
                        JSONArray slots = userDAta.getJSONArray("meeting_slots");
                        String attendeeId = userDAta.getString("attendee_id");
                        if(MeetingScheduleFragment.convertToMeetingBlock(slots, attendeeId).size() > 0) {
                            this.attendeeId = attendeeId;
                            return true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return success;
        }

        @Override
        protected void onProgressUpdate(Integer... integers) {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The progress dialog is dismissed before either outcome is shown.
            progressDialog.dismiss();
            progressDialog = null;
            if(result && (values != null) && (values.length() > 0)) {
                MeetingEmployeeListFragment fragment = new MeetingEmployeeListFragment();
                Bundle args = new Bundle();
                args.putString("exhibitorserverid", exhibitorId);
                fragment.setArguments(args);
                if(activity != null && (activity instanceof FragmentLauncher)) {
                    ((PanesActivity) activity).addFragment(ExhibitorDetailFragment.this, fragment);
                }
            } else {
                Toast.makeText(activity, SyncEngine.localizeString(activity, "noStaffAvailableToast", "No staff is currently available for a meeting request.", CAPTION_CONTEXT), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Orders bookmarked products before the rest, and orders products within each group by name
     * using HumanComparer. For example, an unbookmarked "Alpha" sorts after a bookmarked "Zeta",
     * because compareTo returns -1 when only this product is bookmarked.
     */
    private class ExhibitorProduct implements Comparable {
        Product product;
        boolean bookmarked;

        @Override
        public int compareTo(Object another) {
            ExhibitorProduct otherEP = (ExhibitorProduct)another;
            if(bookmarked == otherEP.bookmarked) {
                return HumanComparer.compareStringTo(product.name, otherEP.product.name);
            } else {
                if(otherEP.bookmarked == bookmarked) {
                    return 0;
                } else if (otherEP.bookmarked) {
                    return 1;
                } else {
                    return -1;
                }
            }
        }
    }
}
