/*
 * Shows one local place: a fragment built from a map holding the place id runs a background task
 * that loads the place, fills a template with custom JSON sections or a default heading, and loads
 * the HTML into a WebView. When the page finishes, the WebView client checks storage permission
 * and then shows an osmdroid map with one marker at the place's coordinates. Link taps in the page
 * go to the fragment's URL handler, which turns "location" links into a maps search on the
 * address. The place, id and language fields are set by the task, and the later map, link and
 * translation handlers read them.
 */
package com.talnora.android.followme;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.LocalPlace;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Utils.Html;
import com.talnora.android.followme.Utils.Translation;
import com.talnora.android.followme.aas_meetings.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class LocalPlaceDetailFragment extends TimedFragment implements TranslationInterface {
    /**
     * Context name passed to every localizeString and localizeTemplate call here, so captions are
     * looked up under local places.
     */
    public static final String CAPTION_CONTEXT = "LocalPlaces";

    public static final String TAG = "LocalPlaceDetailFragment";
    /**
     * Filled by the background task; the heading builder rewrites its name and website in place,
     * and the map and location-link handlers read it afterwards.
     */
    LocalPlace place;
    /**
     * Static, so the value set by the most recent task is shared by every instance of this
     * fragment.
     */
    static String language;
    /**
     * Server id from the arguments; used for the database lookup, translations, the timed id and
     * the address link.
     */
    String id;

    /**
     * Copies the "localPlace" entry into the "id" argument the task reads; if the map lacks that
     * key the argument is null.
     */
    public static Fragment handleLocalPlace(HashMap<String, String> map) {
        Fragment mFragment;

        Bundle b = new Bundle();
        b.putString("id",map.get("localPlace"));

        mFragment = new LocalPlaceDetailFragment();
        mFragment.setArguments(b);

        return mFragment;
    }

    /**
     * Public no-argument constructor, as Android needs to recreate fragments; it only sets the
     * inherited tag and pane flag.
     */
    public LocalPlaceDetailFragment() {
        fragmentTag = TAG;
        leftPaneFragment = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The timed action is set before init starts the task, which later supplies the id through
        // setTimedId.
        setTimedAction("Local Place");
        init();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The old content is dropped and the layout inflated again, so init must reload the place
        // and rebuild the page and map from scratch.
        FrameLayout mScrollView = (FrameLayout)getView();
        mScrollView.removeAllViews();
        parentView = ((LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.local_place, null);
        parentView.setBackgroundColor(Color.WHITE);
        mScrollView.addView(parentView);
        init();

    }

    @Override
    public void onStop() {
        super.onStop();

        // Clear the osmdroid first-run preference.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove("osmdroid_first_ran");
        // commit writes synchronously, so the key is gone before onStop returns.
        edit.commit();
    }

    private void init() {
        FixedPointMapView mapView = (FixedPointMapView)parentView.findViewById(R.id.mapview);
        // Hidden until the page finishes loading and initMapView decides whether the coordinates
        // can be shown.
        mapView.setVisibility(View.GONE);

        InitializeLocalPlaceTask task = new InitializeLocalPlaceTask();
        task.execute();

    }

    private void initMapView() {
        // This can run from a page callback or after a delay, so it stops if the fragment is no
        // longer attached, before touching resources or views.
        if (!isAdded() || isDetached()) {
            return;
        }
        FixedPointMapView mapView = (FixedPointMapView)parentView.findViewById(R.id.mapview);
        // Hidden when either coordinate is null, when both are exactly zero (&& binds tighter than
        // ||), or when latitude is outside ±90 or longitude outside ±180; for example 0,0 is
        // hidden but 0,10 is shown.
        boolean outOfBounds = place.longitude == null || place.latitude == null || place.latitude == 0 && place.longitude == 0 || place.latitude > 90 || place.latitude < -90 || place.longitude > 180 || place.longitude < -180;
        if (place.longitude != null && place.latitude != null&&!outOfBounds) {

            mapView.setVisibility(View.VISIBLE);
            // The check is asynchronous: the map is made visible first and is hidden again, with a
            // localized label, only if the device turns out offline or limited.
            ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {

                @Override
                public void onConnectionDetermined(boolean online, boolean connectionLimited) {
                    if (!online || connectionLimited) {
                        ((FixedPointMapView)parentView.findViewById(R.id.mapview)).setVisibility(View.GONE);
                        TextView mNoConnectivityLabel = (TextView) findViewById(R.id.no_connectivity_label);
                        String text = SyncEngine.localizeString(activity, "An internet connection is required to view %%Local Places%% on a map",
                                "An internet connection is required to view %%Local Places%% on a map", CAPTION_CONTEXT);
                        mNoConnectivityLabel.setText(text);
                        mNoConnectivityLabel.setVisibility(View.VISIBLE);
                    }
                }
            });

            mapView.setBuiltInZoomControls(true);
            mapView.getController().setZoom(15);
            mapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);

            List<OverlayItem> myItems = new ArrayList<OverlayItem>();
            Drawable marker= getResources().getDrawable(R.drawable.androidmarker);

            // GeoPoint takes integer microdegrees; 51.5 becomes 51500000, and the cast truncates
            // towards zero.
            GeoPoint myPoint1 = new GeoPoint((int)(place.latitude*1E6),(int)(place.longitude*1E6));
            mapView.getController().setCenter(myPoint1);

            // Title is the description and snippet the name, so the tap dialog below shows the
            // name as its title and the description as its message.
            myItems.add(new OverlayItem(place.description,place.name, myPoint1));

            ItemizedIconOverlay<OverlayItem> mOverlay = new ItemizedIconOverlay<OverlayItem>(myItems, marker,
                    new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
                        @Override
                        public boolean onItemLongPress(final int index,
                                                       final OverlayItem item) {
                            // Returning false leaves long presses unconsumed.
                            return false;
                        }

                        @Override
                        public boolean onItemSingleTapUp(final int index,
                                                         final OverlayItem item) {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                            dialog.setTitle(item.getSnippet());
                            dialog.setMessage(item.getTitle());
                            dialog.show();
                            return true;
                        }
                    },activity);
            mapView.getOverlays().add(mOverlay);

            // Redraws so the new centre, zoom and marker overlay appear.
            mapView.invalidate();
        } else {
            mapView.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The osmdroid configuration is loaded from default preferences before the layout holding
        // the map view is inflated.
        org.osmdroid.config.Configuration.getInstance().load(activity, PreferenceManager.getDefaultSharedPreferences(activity));
        return super.onCreateView(inflater, parent,savedInstanceState, R.layout.local_place);
    }

    /**
     * Depends on the task having set language and id first.
     */
    public String getTranslation(String key, String string) {
        return Translation.getTranslation(activity, key, string, language, id);
    }

    /**
     * Returns true in both branches, so the WebView never navigates itself. A "location" address
     * such as "12 Main St" becomes a maps query q=12+Main+St; every other scheme goes to
     * PanesURILauncher.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);

        if (uri.getScheme().equals("location")) {
            Uri mapsUri = Uri.parse("http://maps.google.com/maps?q="+place.address.replace(" ", "+"));
            Intent mapsIntent = new Intent(Intent.ACTION_VIEW, mapsUri);
            startActivity(mapsIntent);
        } else {
            PanesURILauncher.launchUri(activity, Uri.parse(url), this);
        }

        return true;
    }

    /**
     * The outer "main" block is parsed last, after the content and theme blocks, so its output
     * contains both.
     */
    protected String finishParsingTemplate(Template listTemplate) {
        listTemplate.parse("main");
        return listTemplate.out();
    }

    /**
     * The theme block is added only when features has themeBlock with content and themeSettings is
     * present and non-empty; a JSON error, such as a missing "features" key, is printed and the
     * template is returned as it stood.
     */
    private Template parseTheme(Template t) {
        try {
            JSONObject showObj = SyncEngine.getShowRecord(activity);
            JSONObject featuresObj = showObj.getJSONObject("features");
            JSONObject themeSettings = null;

            if (featuresObj.has("themeSettings")) {
                themeSettings = featuresObj.getJSONObject("themeSettings");
            }

            if (featuresObj.has("themeBlock") && themeSettings != null && themeSettings.length() > 0) {
                JSONObject themeBlock = featuresObj.getJSONObject("themeBlock");
                if (themeBlock.has("content")) {
                    t.assign("SHOWTHEMEBLOCK", themeBlock.getString("content"));
                    t.parse("main.showthemeblock");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return t;
    }

    private class InitializeLocalPlaceTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            setActionBarTitle(SyncEngine.localizeString(activity, "Local Place", "Local Place", CAPTION_CONTEXT));

            Bundle args = getArguments();
            // These fields must be set here, before any parse step calls getTranslation.
            id = args.getString("id");
            language = SyncEngine.getLanguage(activity);

            try {
                // On failure the task returns an empty string, not null, so onPostExecute still
                // loads a blank page.
                place = CoreAppsDatabase.getInstance(activity).load(LocalPlace.class, "serverId = ?", new String[] {id});
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
                return "";
            }

            setTimedId(id);

            Template t = FMTemplateTheme.getTemplate(activity, "LocalPlaces", null, id);
            t.assign("DETAILTYPE", "local-place");
            JSONArray sections = null;
            // Fetches at most one custom_detail value for this place whose locale matches the
            // language or is unset.
            QueryResults results = FMDatabase.getDatabase(activity).rawQuery("SELECT value FROM objectAttributes WHERE objectId = ? AND (locale = ? OR locale IS NULL OR locale = '') AND value IS NOT NULL AND name = 'custom_detail' LIMIT 1", new String[] {place.serverId, language});

            // Custom layout is used only when a row exists and its value parses as a JSON array;
            // "[{\"name\":\"Heading\"}]" gives a custom page with only the heading, while a value
            // that is not JSON leaves sections null and falls back to the default.
            if (results.moveToFirst()) {
                try {
                    String sectionString = results.getString(0);
                    if (sectionString != null) {
                        sections = new JSONArray(sectionString);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (sections != null) {
                    parseCustomDetail(t, sections);
                } else {
                    parseDefaultDetail(t);
                }
            } else {
                parseDefaultDetail(t);
            }

            // Closes the content block after all sections have been parsed into it.
            t.parse("main.content");

            String html = finishParsingTemplate(parseTheme(t));
            return html;
        }

        @Override
        public void onPostExecute(String html) {
            // Skips WebView setup if the fragment was detached while the task ran.
            if (!isAdded() || html == null) {
                return;
            }
            final WebView wv = (WebView)parentView.findViewById(R.id.webview);

            wv.getSettings().setAllowFileAccess(true);

            // Colour 0 is fully transparent, letting the white layout background show through.
            wv.setBackgroundColor(0);

            wv.setWebViewClient(new LocalPlaceWebViewClient());
            wv.getSettings().setJavaScriptEnabled(true);
            // Exposes the generic interface to page scripts under the name "Android".
            wv.addJavascriptInterface(new GenericJavascriptInterface(activity, wv), "Android");
            wv.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

            wv.setScrollBarStyle(android.view.View.SCROLLBARS_INSIDE_OVERLAY);

            // Fires the help trigger for this template once the page content is set.
            helpManager.trigger("ch_tmpl_local_place");
        }

        /**
         * Sections are handled in array order and dispatched by name; unknown names add nothing.
         * Each section's errors are caught on their own, so one bad entry does not stop the rest.
         */
        private void parseCustomDetail(Template t, JSONArray sections) {
            for (int i = 0; i < sections.length(); i++) {
                JSONObject section = sections.optJSONObject(i);
                String sectionName = section.optString("name");
                try {
                    if (sectionName.equals("Heading")) {
                        parseHeading(t);
                    } else if (sectionName.equals("Custom")) {
                        parseCustomSection(t, section);
                    }
                    // Section-level variables are reset after each section so a later section does
                    // not inherit the classes, tab name or id set by a custom one.
                    t.assign("SECTIONCLASS", "");
                    t.assign("SECTIONHEADERCLASS", "");
                    t.assign("TABNAME", "");
                    t.assign("SECTIONID", "");
                    t.assign("BTNCLASS", "");
                    t.assign("LISTCLASS", "");
                    t.assign("ITEMCLASS", "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        private void parseDefaultDetail(Template t) {
            parseHeading(t);
        }

        /**
         * Builds the header section: a title item, then one table item with up to three rows, then
         * a paragraph item. Inner blocks are parsed before the blocks that contain them.
         */
        private void parseHeading(Template t) {
            try {
                // The translated name replaces the stored name on the shared place object.
                place.name = getTranslation("name", place.name);
                t.assign("TEXT",place.name);
                t.parse("main.content.section.item.title");
                t.parse("main.content.section.item");
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }

            boolean needsTable = false;

            try {
                if (place.website != null && place.website.length() > 0) {
                    if (!place.website.contains("://")) {
                        place.website = "http://"+place.website;
                    }
                    String encodedWebsite = TextUtils.htmlEncode(place.website);
                    String websiteString = "<a href=\""+encodedWebsite+"\">"+encodedWebsite+"</a>";
                    t.assign("NAME", SyncEngine.localizeString(activity, "Website", "Website", CAPTION_CONTEXT));
                    t.assign("VALUE", websiteString);
                    t.parse("main.content.section.item.table.table_row");
                    needsTable = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
                needsTable = false;
            }

            try {
                if (place.phone != null && place.phone.length() > 0) {
                    t.assign("NAME", SyncEngine.localizeString(activity, "Phone", "Phone", CAPTION_CONTEXT));
                    String encodedPhone = TextUtils.htmlEncode(place.phone.trim());
                    t.assign("VALUE", "<a href=\"tel://"+encodedPhone+"\">"+encodedPhone+"</a>");
                    t.parse("main.content.section.item.table.table_row");
                    needsTable = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }

            try {
                if (place.address != null && place.address.length() > 0) {
                    t.assign("NAME", SyncEngine.localizeString(activity, "Address", "Address", CAPTION_CONTEXT));
                    // The link carries the id, but the URL handler ignores it and searches on
                    // place.address.
                    t.assign("VALUE", "<a href=\"location://"+TextUtils.htmlEncode(id)+"\">"+TextUtils.htmlEncode(place.address)+"</a>");
                    t.parse("main.content.section.item.table.table_row");
                    needsTable = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }

            // The table is wrapped into an item only when at least one row succeeded.
            if (needsTable) {
                t.parse("main.content.section.item.table");
                t.parse("main.content.section.item");
            }

            try {
                if (place.description != null && place.description.length() > 0) {
                    t.assign("TEXT", Html.convertPlainTextToHtml(activity, place.description, 2));
                    t.parse("main.content.section.item.paragraph");
                    t.parse("main.content.section.item");
                }
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }

            // Marks the section as the header before closing it.
            t.assign("SECTIONCLASS", "header");
            t.parse("main.content.section");
        }

        /**
         * Contents are localized, then resource and variable references are replaced, and the
         * result is inserted as raw HTML. Missing class, tab or id keys become empty strings
         * through optString.
         */
        private void parseCustomSection(Template t, JSONObject section) {
            if (section == null) {
                return;
            }
            String contents = SyncEngine.localizeTemplate(activity, section.optString("contents"), CAPTION_CONTEXT);

            t.assign("HTML", FMTemplateTheme.replaceResourceAndVariables(activity, contents,null));
            t.assign("SECTIONCLASS", section.optString("sectionClass"));
            t.assign("SECTIONHEADERCLASS", section.optString("sectionHeaderClass"));
            t.assign("TABNAME", section.optString("tabName"));
            t.assign("SECTIONID", section.optString("sectionId"));
            t.parse("main.content.section.item.raw");
            t.parse("main.content.section.item");
            t.parse("main.content.section");
        }
    }

    /**
     * Sends page link taps to the fragment and starts the map once the page has loaded.
     */
    public class LocalPlaceWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView w, String url) {
            // Below API 24 the string overload is the one called; from 24 on the request overload
            // handles links, so this one just blocks navigation.
            if (Build.VERSION.SDK_INT < 24) {
                return handleOverride(w, url);
            }
            return true;
        }

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView w, WebResourceRequest request) {
            return handleOverride(w, request.getUrl().toString());
        }

        protected boolean handleOverride(WebView w, String url) {
            if (LocalPlaceDetailFragment.this.shouldOverrideUrlLoading(w, url)) {
                return true;
            }

            return super.shouldOverrideUrlLoading(w, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The map waits for the external storage write permission, which is used for caching
            // tiles.
            if (PermissionHandler.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                initMapView();
            } else {
                // The splash screen is turned off during the permission request and turned back on
                // in both the granted and the denied callbacks.
                disableSplashScreen();
                requestPermissions(SyncEngine.localizeString(activity,"mapCachePermissionRequested", "The external storage write permission is required for caching the map."),
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionHandler.PermissionCallback() {
                            @Override
                            public void onPermissionGranted() {
                                // The map is started only if the fragment is still attached,
                                // visible and not being removed, and then after a 500 ms delay on
                                // the main thread.
                                if (!isDetached() && !isHidden() && !isRemoving()) {
                                    // Initialise the map on the main thread after a short delay.
                                    Handler mHandler = new Handler(Looper.getMainLooper());
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            initMapView();
                                        }
                                    }, 500);
                                }
                                enableSplashScreen();
                            }

                            @Override
                            public void onPermissionDenied() {
                                enableSplashScreen();
                            }
                        }, true);
            }
        }
    }
}
