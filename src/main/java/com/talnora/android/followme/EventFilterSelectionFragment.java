/*
 * Shows a screen where the user chooses track filters for the top-level events of one session
 * type, and saves those choices through EventFilterCache. Once the activity exists, the fragment
 * reads its arguments and starts InitializeFiltersTask. That task loads the theme colours and the
 * saved filters, then picks a mode. With more than one track type it is dual-pane: the primary
 * pane lists types and the secondary pane slides in with the tracks of the chosen type. Otherwise
 * the primary pane lists tracks straight away. Tapping a track toggles it in currentFilters, a
 * working copy of savedFilters. Apply persists that copy, and backing out with unsaved changes
 * asks first, then restores the copy from savedFilters. Track lists come from a
 * tracks/eventTracks/events query, arranged by the cached track hierarchy with indentation and
 * event counts.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.Conveniences.FMDatabaseConveniences;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.Utils.Translation;
import com.talnora.android.followme.aas_meetings.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * The two panes live in one layout. Which mode is used is decided once, in InitializeFiltersTask,
 * and kept in isDualPane. Most other methods branch on that flag, or on whether the secondary pane
 * is visible.
 */
public class EventFilterSelectionFragment extends TimedFragment {

    /**
     * Marks tracks whose trackType column is NULL. generateTrackList turns it into an "IS NULL"
     * condition and updateTrackTypes labels it "Track". getTrackCounts and topLevelTracks compare
     * against the same literal "track" directly.
     */
    public static final String NULL_TRACK_TYPE = "track";
    public static final String NULL_FILTER_SELECT_KEY = "NULL_FILTER_SELECT_KEY";
    public static final String CAPTION_CONTEXT = "Events";
    public static final String TAG = "EventFilterSelectionFragment";

    public EventFilterSelectionFragment() {
        // Stores the tag in the base class field fragmentTag.
        fragmentTag = TAG;
    }

    ///////////////////////////////////
    // static helpers
    public static String getTrackTitle(Context ctx, String serverId) {
        // Runs once per rendered track row from TracksListAdapter.getView, so each visible row
        // costs one query plus a translation lookup.
        String query = "SELECT title FROM tracks WHERE serverId = ?";
        QueryResults trackRS = FMDatabase.getDatabase(ctx).rawQuery(query, new String[] { serverId });
        trackRS.moveToFirst();
        // The raw title is handed to Translation together with the field name "title", the sync
        // language and the track id, so a translation for the current language can replace the
        // stored title.
        return Translation.getTranslation(ctx, "title", trackRS.getString(0), SyncEngine.getLanguage(ctx), serverId);
    }

    /**
     * Returns a flat list of track ids under parentId, or of root tracks of currentType when
     * parentId is null. Each top-level track is followed by its descendants that have events
     * matching the saved filters. A top-level track stays if it has its own events or at least one
     * qualifying sub-track. If anything throws, the error is reported silently and the ids
     * gathered so far are returned.
     */
    public static List<String> fetchTrackIds(Context ctx, String currentType, String sessionType, String parentId, Map<String,String> selectedTracks, boolean showEmptyTracks){
        List<String> trackIds = new ArrayList<String>();
        try {
            // Loads the persisted filters for this session type, parent and track type. The counts
            // below are limited to the events those filters match.
            EventFilterCache filters = EventFilterCache.getCache(ctx, sessionType, parentId, currentType, selectedTracks);
            // Maps each track id to its number of distinct top-level events. Tracks with no events
            // are absent, which the checks below treat as zero.
            Map<String, Integer> trackEventCounts = getTrackCounts(ctx, filters, currentType, sessionType, parentId);
            // The "tracks" entry of the cached hierarchy maps a track id to the ordered list of
            // its child ids.
            @SuppressWarnings("unchecked") HashMap<String, ArrayList<String>> trackHierarchy = (HashMap<String, ArrayList<String>>) FMDatabaseConveniences.cachedTrackHierarchy(ctx).get("tracks");
            // Rows come back ordered by sortText, then by case-insensitive title, and that order
            // becomes the order of the result.
            QueryResults trackRS = topLevelTracks(ctx, currentType, parentId);
            while (trackRS.moveToNext()) {
                String key = trackRS.getString(0);
                List<String> subTrackIds = trackHierarchy.get(key);
                List<String> subTracks = new ArrayList<String>();
                // Collects the qualifying descendants depth-first, each directly after its parent,
                // so they can be appended right behind the top-level id.
                if (subTrackIds != null && subTrackIds.size() > 0) {
                    addTracks(subTracks, subTrackIds, trackHierarchy, trackEventCounts);
                }
                // For example, parent P with count 0 and a child C with count 3 gives subTracks
                // [C]. P is still added because a child qualified, so the list gains P, then C. P
                // with count 0 and no qualifying children is skipped entirely. The contains check
                // keeps a top-level id from being listed twice.
                if (!trackIds.contains(key) && ((trackEventCounts.containsKey(key) && trackEventCounts.get(key) > 0) || subTracks.size() > 0)) {
                    trackIds.add(key);
                }
                // Descendants are appended even when the parent itself was already present, so
                // they always follow its first occurrence.
                trackIds.addAll(subTracks);
            }
        } catch (Exception ex) {
            // Errors go to the stack trace and to FMApplication.handleSilentException. The caller
            // gets a possibly shorter list instead of an exception.
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        }
        return trackIds;
    }

    ///////////////////////////////////
    // fields
    JSONObject listMetrics;
    /**
     * Both this and rowMetrics are sub-objects of the "default" list metrics loaded in
     * onCreateView. initListPane reads them to style both panes.
     */
    JSONObject tableMetrics;
    JSONObject rowMetrics;

    /**
     * The four filter colours are filled in by InitializeFiltersTask from theme variables. The
     * "Active" pair is used when the current type has filters, the other pair when it has none.
     */
    int filterTextActiveColor;
    int filterTextColor;
    int filterBackgroundActiveColor;
    int filterBackgroundColor;
    /**
     * The checkmark shown on selected rows in TracksListAdapter. It is hidden with INVISIBLE
     * rather than GONE so row widths stay the same.
     */
    Drawable checkmarkIcon;
    /**
     * Theme URL of the disclosure arrow. The image loader shows it on each track-type row.
     */
    String disclosureIconPath;
    private DisplayImageOptions imageDisplayOptions;
    private ImageLoader imageLoader;

    /**
     * The secondary pane is the one that slides in. Its visibility tells onBackPressed and
     * invalidateVisibleList whether a track list of one type is on screen.
     */
    View primaryListPane;
    View secondaryListPane;
    /**
     * The container holding the clear-filter button. It is taken from the secondary pane in
     * dual-pane mode and from the primary pane otherwise.
     */
    View filterControls;
    TextView clearAll;
    TextView apply;
    TextView clearFilterType;
    /**
     * Added to the action bar in onResume and removed in close(). Its label switches between
     * "Close" and "Cancel" with the current level, and its click behaves like a software back
     * press.
     */
    TextView cancelButton;

    /**
     * The filters as last persisted. It is reset to a copy of currentFilters on Apply, and cleared
     * together with it by the clear actions.
     */
    EventFilterCache savedFilters;
    /**
     * The working copy that track taps edit. On cancel it is rebuilt from savedFilters, so
     * unapplied taps are dropped without touching the saved state.
     */
    EventFilterCache currentFilters;
    Map<String, String> preSelectedTracks;
    Map<String, Integer> trackSubtotals;
    Map<String, ThemeVariable> themeVariables;

    boolean initialized = false;
    /**
     * The value matched against events.type. A null or empty value selects events whose type is
     * NULL.
     */
    String sessionType = null;
    /**
     * When set, track lists are restricted to this track and its descendants, and only its
     * children are rendered as the top level.
     */
    String parentTrack = null;
    /**
     * The track type passed in as "trackType". In single-pane mode it also becomes
     * currentFilterType.
     */
    String selectedType = null;
    boolean isDualPane = false;
    Bundle extras = null;
    String selectionKey = null;
    /**
     * The track type whose tracks are being edited. It is null while the type list is shown, and
     * it is the key for every add, remove or clear on the filter caches.
     */
    String currentFilterType = null;
    /**
     * Set by any track tap and cleared by Apply or the clear actions. While it is true, backing
     * out asks for confirmation.
     */
    boolean filtersChanged = false;
    boolean overrideSavedFilters = false;

    /**
     * The layout is inflated through the base class overload. Metrics, the image loader and the
     * icons are prepared here because initListPane and the adapters read them. onActivityCreated,
     * which leads to initListPane, runs after this method.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutId = R.layout.event_filter_list;
        View v = onCreateView(inflater, container, savedInstanceState, layoutId);
        // initialized is only read here, so in the code shown this block runs on every view
        // creation.
        if(!initialized){
            listMetrics = SyncEngine.getListMetrics(activity, "default");
            tableMetrics = listMetrics.optJSONObject("table");
            rowMetrics = listMetrics.optJSONObject("row");
            imageLoader = ImageLoader.getInstance();
            imageDisplayOptions = ListUtils.getListDisplayImageOptions();
            disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
            checkmarkIcon = getResources().getDrawable(R.drawable.checked);
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With no arguments, or an empty bundle, the fragment is embedded in a parent activity and
        // reads that activity's intent extras instead.
        extras = getArguments();
        //check to see if this is being used in a dual-pane context or not
        if (extras == null || extras.isEmpty()) {
            //if we're in a dual-pane context we need to fetch the extras bundle for the parent activity
            Activity parent = activity.getParent();
            if (parent != null) {
                extras = parent.getIntent().getExtras();
            }
            // Falls back to an empty bundle so the getString calls below return null instead of
            // failing on a null bundle.
            if (extras == null) {
                extras = new Bundle();
            }

            // overrideSaved is read only when the values came from the parent intent or from the
            // empty fallback.
            overrideSavedFilters = extras.getBoolean("overrideSaved", false);
        }
        sessionType = extras.getString("type");
        parentTrack = extras.getString("parentTrack");
        selectedType = extras.getString("trackType");
        // The unchecked cast yields null when "selectedTracks" is absent.
        preSelectedTracks = (HashMap<String, String>) extras.getSerializable("selectedTracks");

        trackSubtotals = new HashMap<String, Integer>();
        quickAccessBarVisible = false;
        // Must run after the extras are read, because init's background task uses sessionType,
        // parentTrack, selectedType and extras.
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the action bar icon while the fragment is shown and adds the cancel or close
        // button. close() reverses both before leaving.
        defaultBar.setIconEnabled(false);
        defaultBar.addViewToRight(cancelButton);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // When the working copy still holds filters, their JSON is logged as the final
        // configuration under the session type, or under "Events" when there is no session type.
        if(currentFilters != null && currentFilters.hasFilters()) {
            JSONObject properties = currentFilters.getJson();
            UserDatabase.logAction(activity, "Events - Applied Filter Configuration", this.sessionType != null ? this.sessionType : "Events", properties.toString());
        }
    }

    @Override
    public void onBackPressed(boolean hardwareBackPressed) {
        // A visible secondary pane means the user is inside one type's track list in dual-pane
        // mode, so back returns to the type list instead of leaving the fragment.
        if (secondaryListPane.getVisibility() == View.VISIBLE) {
            if (!filtersChanged) {
                //we're moving from track-selection to type selection
                closeTrackSelection();
            } else {
                //need to ask if the user is sure she wants to break out of the filter-selection
                AlertDialog.Builder adb=new AlertDialog.Builder(activity);
                adb.setMessage(SyncEngine.localizeString(activity, "Are you sure you want to cancel this selection?"));
                adb.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Discards the unapplied taps by copying savedFilters again. The type list
                        // is then redrawn, because its captions count currentFilters.
                        currentFilters = new EventFilterCache(savedFilters);
                        invalidatePrimaryList();
                        dialog.dismiss();
                        closeTrackSelection();
                    }
                });
                adb.setNegativeButton(SyncEngine.localizeString(activity, "No"), new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                adb.setCancelable(true);
                adb.show();
            }
        } else {
            //moving out of the filter-system
            if (!isDualPane && filtersChanged) {
                // Copied into a final local so the dialog listener can pass it on to close().
                final boolean hButtonPressed = hardwareBackPressed;
                //need to ask if the user is sure she wants to break out of the filter-selection
                AlertDialog.Builder adb=new AlertDialog.Builder(activity);
                adb.setMessage(SyncEngine.localizeString(activity, "Are you sure you want to cancel this selection?"));
                adb.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        currentFilters = new EventFilterCache(savedFilters);
                        invalidatePrimaryList();
                        dialog.dismiss();
                        close(hButtonPressed);
                    }
                });
                adb.setNegativeButton(SyncEngine.localizeString(activity, "No"), new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                adb.setCancelable(true);
                adb.show();
            } else {
                //no unsaved changes, just close
                close(hardwareBackPressed);
            }
        }
        // Runs right away, before any dialog is answered, so the type list captions are redrawn
        // for the current filters.
        invalidatePrimaryList();
    }

    /**
     * Both action bar buttons start hidden. InitializeFiltersTask, LoadTracksTask and
     * closeTrackSelection toggle them, so Clear All shows only on the type list and Apply only on
     * a track list.
     */
    @Override
    protected void populateActionBarMenuItems(List<View> menuItems) {
        clearAll = new TextView(activity);
        clearAll.setText(SyncEngine.localizeString(activity, "Clear All"));
        Theming.applyNavBarTheme(activity, clearAll);
        clearAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AlertDialog.Builder adb=new AlertDialog.Builder(activity);
                adb.setMessage(SyncEngine.localizeString(activity, "Are you sure you want to clear all selections?"));
                adb.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        clearAllFilters();
                    }
                });
                adb.setNegativeButton(SyncEngine.localizeString(activity, "No"), new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                adb.setCancelable(true);
                adb.show();
            }
        });
        menuItems.add(clearAll);
        // Hidden after being added, so the base class still owns the view while the current level
        // decides when it shows.
        clearAll.setVisibility(View.GONE);

        apply = new TextView(activity);
        apply.setText(SyncEngine.localizeString(activity, "Apply"));
        Theming.applyNavBarTheme(activity, apply);
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                applyFilters();
            }
        });
        menuItems.add(apply);
        apply.setVisibility(View.GONE);
    }

    /**
     * initMenu runs synchronously first, because InitializeFiltersTask.onPostExecute needs the
     * panes and cancelButton to exist.
     */
    protected void init() {
        initMenu();
        InitializeFiltersTask ift = new InitializeFiltersTask();
        ift.execute();
    }

    protected void initMenu() {

        primaryListPane = findViewById(R.id.primary_filter_pane);
        initListPane(primaryListPane);

        secondaryListPane = findViewById(R.id.secondary_filter_pane);
        initListPane(secondaryListPane);

        // The button is created only once, so repeated calls reuse it. It stays hidden with empty
        // text until InitializeFiltersTask picks the mode and sets its label.
        if (cancelButton == null) {
            cancelButton = new TextView(activity);
            cancelButton.setText("");
            cancelButton.setTextColor(Color.WHITE);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    onBackPressed(false);
                }
            });
            cancelButton.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the themed background when custom backgrounds are enabled. It also styles the pane's
     * list from tableMetrics and rowMetrics, which onCreateView must already have loaded.
     */
    protected void initListPane(View listPane) {
        if(isCustomBackgroundEnabled()) {
            Theming.applyBackgroundWebView(activity, listPane);
        }

        ListView dataList = (ListView) listPane.findViewById(R.id.filter_list);
        // The table padding becomes the list's top and bottom margins, and the table background
        // colour fills the list.
        if(tableMetrics != null) {
            JSONObject padding = tableMetrics.optJSONObject("padding");
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
            dataList.setLayoutParams(lp);
            dataList.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
        }

        // When the row metrics define a separator, its colour becomes the divider and its
        // thickness, given in dp, is converted to pixels for the divider height.
        if (rowMetrics.has("separator")) {
            JSONObject separatorMetrics = rowMetrics.optJSONObject("separator");
            dataList.setDivider(new ColorDrawable(Color.parseColor(separatorMetrics.optString("color"))));
            dataList.setDividerHeight(Graphics.dpToPx(activity, separatorMetrics.optInt("thickness")));
        }
    }

    /**
     * Restores the action bar icon and removes cancelButton before handing the back press to the
     * base class. This mirrors onResume.
     */
    protected void close(boolean hardwareBackPressed) {
        defaultBar.setIconEnabled(true);
        defaultBar.removeViewFromRight(cancelButton);
        super.onBackPressed(hardwareBackPressed);
    }

    /**
     * Returns the action bar to the type-list state: Clear All shown, Apply hidden, a "Close"
     * label and the generic title. currentFilterType goes back to null because no type is being
     * edited.
     */
    protected void closeTrackSelection() {
        clearAll.setVisibility(View.VISIBLE);
        apply.setVisibility(View.GONE);

        hideSecondaryList();
        cancelButton.setText(SyncEngine.localizeString(activity, "Close"));
        setActionBarTitle(SyncEngine.localizeString(activity, "Filter %%Events%%"));
        currentFilterType = null;
        // Ends the per-type selection timing before starting the type-selection timer, so the two
        // timed actions do not overlap.
        stopTiming();
        startFilterTypeSelectionTimer();
    }

    /**
     * Persists the working copy and then snapshots it into savedFilters, so later taps on
     * currentFilters do not change the saved state.
     */
    protected void applyFilters() {
        EventFilterCache.saveCache(activity, currentFilters);
        savedFilters = new EventFilterCache(currentFilters);
        UserDatabase.logAction(activity, "Events - Applied Filters", this.sessionType != null ? this.sessionType: "Events", currentFilterType);
        // Cleared before the back press below, so onBackPressed treats the state as saved and
        // leaves the track list or the fragment without asking.
        filtersChanged = false;
        onBackPressed(false);
        // Other panes are told to refresh only after the cache has been saved and the view has
        // moved back.
        FMPanesActivity.onEventFiltersUpdated(activity, sessionType);
    }

    /**
     * Clears every type in both the saved state and the working copy, and persists the empty state
     * at once, with no Apply step.
     */
    protected void clearAllFilters() {
        savedFilters.clearAllFilters();
        currentFilters.clearAllFilters();

        EventFilterCache.saveCache(activity, currentFilters);
        UserDatabase.logAction(activity, "Events - Cleared All Filters", this.sessionType != null ? this.sessionType: "Events", currentFilterType);

        ListView list1 = (ListView)primaryListPane.findViewById(R.id.filter_list);
        ListView list2 = (ListView)secondaryListPane.findViewById(R.id.filter_list);

        // Both lists are redrawn because either one may still show checkmarks or counts from the
        // cleared filters.
        list1.invalidateViews();
        list2.invalidateViews();

        FMPanesActivity.onEventFiltersUpdated(activity, sessionType);

        // The type list is rebuilt, because updateTrackTypes decides which types appear from the
        // filters that are now empty.
        UpdateTrackTypesTask utt = new UpdateTrackTypesTask();
        utt.execute();

        // Nothing is left unsaved after a persisted clear, so backing out will not ask.
        filtersChanged = false;
    }

    /**
     * Starts with the inactive colours. A tap offers to clear filters only when the working copy
     * has some filters, but clearTypeFilters then clears only currentFilterType. The closing call
     * sets the real text and colours in the background.
     */
    protected void initClearFilterButton() {
        Theming.applyViewColor(filterTextColor, clearFilterType);
        clearFilterType.setBackgroundColor(filterBackgroundColor);

        clearFilterType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (currentFilters.hasFilters()){
                    AlertDialog.Builder adb=new AlertDialog.Builder(activity);
                    adb.setMessage(SyncEngine.localizeString(activity, "Are you sure you want to clear all selections?"));
                    adb.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            clearTypeFilters();
                            dialog.dismiss();
                        }
                    });
                    adb.setNegativeButton(SyncEngine.localizeString(activity, "No"), new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    adb.setCancelable(true);
                    adb.show();
                }
            }
        });
        updateClearFilterButton();
    }

    /**
     * Clears the current type in the saved state and in the working copy, persists the result and
     * redraws whichever pane is visible. Like clearAllFilters, this takes effect without Apply.
     */
    protected void clearTypeFilters() {
        savedFilters.clearFilters(currentFilterType);
        currentFilters.clearFilters(currentFilterType);

        EventFilterCache.saveCache(activity, currentFilters);
        UserDatabase.logAction(activity, "Events - Cleared Filters", this.sessionType != null ? this.sessionType: "Events", currentFilterType);

        invalidateVisibleList();

        FMPanesActivity.onEventFiltersUpdated(activity, sessionType);

        updateClearFilterButton();
        filtersChanged = false;
    }

    /**
     * The text is computed on a background thread because counting matching events goes through
     * EventFilterCache. The colours are applied afterwards on the UI thread.
     */
    protected void updateClearFilterButton() {
        new AsyncTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... params) {
                String filterText;
                if (currentFilters.hasTypeFilters(currentFilterType)) {
                    Set<String> matchingIds = currentFilters.getMatchingEventIds(activity, sessionType, false);
                    // Counts events matching all current filters, not only the current type, with
                    // null treated as zero. For example, 12 matching events turns the first "%i"
                    // of the localized template into "12".
                    int eventCount = (matchingIds != null ? matchingIds.size() : 0);
                    filterText = SyncEngine.localizeString(activity, "EventsFilterNumSelectedInTrack", "%i %%Events%% Selected - %%Tap to Clear%%").replaceFirst("%i", Integer.toString(eventCount));
                } else {
                    // This text is a literal and is not passed through localizeString.
                    filterText = "Nothing Selected";
                }
                return filterText;
            }

            @Override
            public void onPostExecute(final String result) {
                // onPostExecute already runs on the UI thread, so runOnUiThread runs this block
                // immediately.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        clearFilterType.setText(result);
                        // hasTypeFilters is checked again here, so the colours match the filters
                        // at display time even if they changed while counting.
                        if (currentFilters.hasTypeFilters(currentFilterType)) {
                            Theming.applyViewColor(filterTextActiveColor, clearFilterType);
                            clearFilterType.setBackgroundColor(filterBackgroundActiveColor);
                        } else {
                            Theming.applyViewColor(filterTextColor, clearFilterType);
                            clearFilterType.setBackgroundColor(filterBackgroundColor);
                        }
                    }
                });
            }
        }.execute();
    }

    /**
     * Rebuilds the track list of currentFilterType in the background. UpdateTracksTask picks the
     * pane.
     */
    protected void updateVisibleTracks() {
        UpdateTracksTask ut = new UpdateTracksTask(currentFilterType);
        ut.execute();
    }

    /**
     * Sub-id null marks the type-list level. The id falls back to "Events" when there is no
     * session type.
     */
    protected void startFilterTypeSelectionTimer() {
        setTimedAction("Events - Filter Type Selection");
        setTimedId(sessionType != null ? sessionType : "Events");
        setTimedSubId(null);
    }

    /**
     * Records currentFilterType as the sub-id, so it must be set before this call. LoadTracksTask
     * sets it first.
     */
    protected void startFilterSelectionTimer() {
        setTimedAction("Events - Filter Selection");
        setTimedId(sessionType != null ? sessionType : "Events");
        setTimedSubId(currentFilterType);
    }

    private void openTrackType(TrackType trackType) {
        // The type's display text is localized and replaces "%@". For example, a displayText of
        // "Speaker" gives "Filter  by Speaker" with the default template.
        setActionBarTitle(SyncEngine.localizeString(activity, "EventFilterTitle","Filter  by %@").replace("%@", SyncEngine.localizeString(activity, trackType.displayText)));
        cancelButton.setText(SyncEngine.localizeString(activity, "Cancel"));

        // Tracks load off the UI thread. The secondary pane slides in only once the adapter is
        // ready, in LoadTracksTask.onPostExecute.
        LoadTracksTask tt = new LoadTracksTask(trackType.trackType);
        tt.execute();
    }

    private void invalidatePrimaryList() {
        ListView list1 = (ListView)primaryListPane.findViewById(R.id.filter_list);
        list1.invalidateViews();
    }

    /**
     * Redraws the secondary list while it is visible, and the primary list otherwise.
     */
    private void invalidateVisibleList() {
        ListView list;
        if (secondaryListPane.getVisibility() == View.VISIBLE) {
            list = (ListView)secondaryListPane.findViewById(R.id.filter_list);
        } else {
            list = (ListView)primaryListPane.findViewById(R.id.filter_list);
        }
        list.invalidateViews();
    }

    /**
     * Attaching the animation before making the pane visible makes it slide in from the right.
     * hideSecondaryList mirrors this.
     */
    private void showSecondaryList() {
        Animation slide = AnimationUtils.loadAnimation(activity, R.anim.slide_from_right);
        secondaryListPane.setAnimation(slide);
        secondaryListPane.setVisibility(View.VISIBLE);
    }

    private void hideSecondaryList() {
        Animation slide = AnimationUtils.loadAnimation(activity, R.anim.slide_to_right);
        secondaryListPane.setAnimation(slide);
        secondaryListPane.setVisibility(View.GONE);
    }

    /**
     ** Helper classes
     **/
    private class TrackClickListener implements AdapterView.OnItemClickListener {
        /**
         * Toggles the tapped track in the working copy under currentFilterType and shows or hides
         * the row's checkmark directly, without rebinding the adapter.
         */
        @Override
        public void onItemClick(AdapterView<?> a, View v, int i, long id) {
            Track track = (Track) a.getItemAtPosition(i);
            ListViewHolder viewHolder = (ListViewHolder) v.getTag();
            String filterType = currentFilterType;

            // The track's serverId is the filter value, so a second tap on the same row removes
            // what the first tap added.
            if (currentFilters.containsFilter(filterType, track.serverId)) {
                currentFilters.removeFilter(filterType, track.serverId);
                viewHolder.arrow.setVisibility(View.INVISIBLE);
            } else {
                currentFilters.addFilter(filterType, track.serverId);
                viewHolder.arrow.setVisibility(View.VISIBLE);
            }
            // In dual-pane mode the type list is rebuilt, because its captions and the set of
            // visible types depend on the filters just changed.
            if (isDualPane) {
                UpdateTrackTypesTask utt = new UpdateTrackTypesTask();
                utt.execute();
            }
            updateClearFilterButton();
            // Marks unsaved work, so back now asks before discarding it.
            filtersChanged = true;
        }
    }

    /**
     * Opens the tapped track type in the secondary pane.
     */
    private class TrackTypeClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int i, long id) {
            TrackType trackType = (TrackType) a.getItemAtPosition(i);
            openTrackType(trackType);
        }
    }

    /**
     * Builds a fresh track adapter for the given type from the working filters. The result goes to
     * the secondary list in dual-pane mode, otherwise to the primary list.
     */
    private class UpdateTracksTask extends AsyncTask<Void, Void, ListAdapter> {
        String selectedType;

        public UpdateTracksTask(String trackType) {
            this.selectedType = trackType;
        }

        @Override
        protected ListAdapter doInBackground(Void... params) {
            ListAdapter lAdapt = new TracksListAdapter(activity, generateTrackList(currentFilters, selectedType, sessionType, parentTrack));
            return lAdapt;
        }

        @Override
        public void onPostExecute(ListAdapter adapter) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // In dual-pane mode the primary list holds types, so tracks always belong in
                    // the secondary list there.
                    ListView dataList = (ListView)(isDualPane ? secondaryListPane.findViewById(R.id.filter_list) : primaryListPane.findViewById(R.id.filter_list));
                    dataList.setAdapter(adapter);
                    updateClearFilterButton();
                }
            });
        }
    }

    /**
     * Loads one type's tracks into the secondary list, slides the list in and switches the action
     * bar to the track-list state.
     */
    private class LoadTracksTask extends AsyncTask<Void, Void, ListAdapter> {
        String selectedType;

        public LoadTracksTask(String trackType) {
            this.selectedType = trackType;
        }

        @Override
        protected ListAdapter doInBackground(Void... params) {
            ListAdapter lAdapt = new TracksListAdapter(activity, generateTrackList(currentFilters, selectedType, sessionType, parentTrack));
            return lAdapt;
        }

        @Override
        public void onPostExecute(ListAdapter adapter) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Always targets the secondary list, because this task only runs when a type
                    // is opened from the type list.
                    ListView dataList = (ListView)(secondaryListPane.findViewById(R.id.filter_list));
                    dataList.setAdapter(adapter);
                    showSecondaryList();
                    filterControls.setVisibility(View.VISIBLE);
                    apply.setVisibility(View.VISIBLE);
                    clearAll.setVisibility(View.GONE);
                    updateClearFilterButton();
                    // Set inside the runnable, which runs immediately on the UI thread.
                    // startFilterSelectionTimer below therefore already sees the new type.
                    currentFilterType = selectedType;
                    // An empty list shows a dialog whose OK triggers a back press, which leads
                    // back to the type list.
                    if (adapter.getCount() < 1) {
                        displayNoFiltersDialog();
                    }
                }
            });
            // The timing switches from type selection to selection within this type.
            stopTiming();
            startFilterSelectionTimer();
        }
    }

    /**
     * Rebuilds the type list after filters change. With one type or fewer the adapter is null,
     * which empties the primary list.
     */
    private class UpdateTrackTypesTask extends AsyncTask<Void, Void, ListAdapter> {
        @Override
        protected ListAdapter doInBackground(Void... params) {
            // selectedTracks is read from the arguments again on each run, and is null when the
            // key is absent.
            HashMap<String,String> selectedTracks = extras.containsKey("selectedTracks") ? (HashMap<String,String>)extras.getSerializable("selectedTracks") : null;
            FMDatabaseConveniences.TrackCacher cacher = new FMDatabaseConveniences.TrackCacher(activity, selectedTracks, parentTrack, sessionType, selectedType);
            List<TrackType> trackTypes = updateTrackTypes(cacher);

            ListAdapter adapter =  cacher.unselectedTrackTypes.size() > 1 ? new TracksFilterListAdapter(activity, trackTypes) : null;
            return adapter;
        }

        @Override
        public void onPostExecute(ListAdapter adapter) {
            ListView dataList = (ListView)primaryListPane.findViewById(R.id.filter_list);
            dataList.setAdapter(adapter);
            dataList.invalidate();
        }
    }

    /**
     * Loads the theme colours and the saved filters, then decides between the type list and a
     * direct track list. That decision sets isDualPane, which the rest of the fragment relies on.
     */
    private class InitializeFiltersTask extends AsyncTask<Void, Void, ListAdapter> {
        @Override
        protected ListAdapter doInBackground(Void... params) {
            HashMap<String,String> selectedTracks = extras.containsKey("selectedTracks") ? (HashMap<String,String>)extras.getSerializable("selectedTracks") : null;
            // Used for both backgrounds when the theme gives neither "secondary-theme-color" nor a
            // specific background colour.
            int defaultColor = Color.parseColor("#006BBD"); // default color
            themeVariables = SyncEngine.getThemeVariables(activity);
            // Each colour comes from its own theme variable. Without one, text falls back to
            // white, active text to red and both backgrounds to defaultColor. A theme with no
            // variables at all gets the same four fallbacks.
            if (themeVariables != null) {
                if (themeVariables.containsKey("secondary-theme-color")) {
                    defaultColor = Color.parseColor(themeVariables.get("secondary-theme-color").value);
                }
                if(themeVariables.containsKey("ev-no-filters-selected-text-color")){
                    filterTextColor = Color.parseColor(themeVariables.get("ev-no-filters-selected-text-color").value);
                }else{
                    filterTextColor = Color.WHITE;
                }
                if(themeVariables.containsKey("ev-no-filters-selected-bg-color")){
                    filterBackgroundColor = Color.parseColor(themeVariables.get("ev-no-filters-selected-bg-color").value);
                }else{
                    filterBackgroundColor = defaultColor;
                }

                if(themeVariables.containsKey("ev-filters-selected-text-color")){
                    filterTextActiveColor = Color.parseColor(themeVariables.get("ev-filters-selected-text-color").value);
                }else{
                    filterTextActiveColor = Color.RED;
                }
                if(themeVariables.containsKey("ev-filters-selected-bg-color")){
                    filterBackgroundActiveColor = Color.parseColor(themeVariables.get("ev-filters-selected-bg-color").value);
                }else{
                    filterBackgroundActiveColor = defaultColor;
                }
            } else {
                filterTextColor = Color.WHITE;
                filterTextActiveColor = Color.RED;
                filterBackgroundColor = defaultColor;
                filterBackgroundActiveColor = defaultColor;
            }

            // savedFilters is loaded from storage and currentFilters starts as a separate copy, so
            // taps do not touch the saved state until Apply.
            savedFilters = EventFilterCache.getCache(activity, sessionType, parentTrack, selectedType, selectedTracks);
            currentFilters = new EventFilterCache(savedFilters);

            FMDatabaseConveniences.TrackCacher cacher = new FMDatabaseConveniences.TrackCacher(activity, selectedTracks, parentTrack, sessionType, selectedType);
            List<TrackType> trackTypes = updateTrackTypes(cacher);
            ListAdapter adapter;
            // More than one unselected type means dual-pane mode with a type list. Otherwise the
            // selected type is edited directly and its tracks fill the primary list.
            if (cacher.unselectedTrackTypes.size() > 1) {
                setActionBarTitle(SyncEngine.localizeString(activity, "Events", "Events", "Events"));
                adapter =  new TracksFilterListAdapter(activity, trackTypes);
                isDualPane = true;
            } else {
                // Single-pane mode edits the given type directly, so the track adapter and the
                // filter calls use selectedType.
                currentFilterType = selectedType;
                adapter = new TracksListAdapter(activity, generateTrackList(currentFilters, selectedType, sessionType, parentTrack));
            }
            return adapter;
        }

        @Override
        public void onPostExecute(ListAdapter adapter) {
            ListView dataList = (ListView)primaryListPane.findViewById(R.id.filter_list);
            dataList.setAdapter(adapter);
            // In dual-pane mode the primary list opens types and the secondary list toggles
            // tracks. The filter controls come from the secondary pane and become visible only
            // when a type is opened.
            if (isDualPane) {
                dataList.setOnItemClickListener(new TrackTypeClickListener());

                ListView list = (ListView) secondaryListPane.findViewById(R.id.filter_list);
                list.setOnItemClickListener(new TrackClickListener());

                clearAll.setVisibility(View.VISIBLE);
                apply.setVisibility(View.GONE);
                filterControls = secondaryListPane.findViewById(R.id.filter_controls);
                clearFilterType = (TextView)filterControls.findViewById(R.id.filter_button);
                cancelButton.setText(SyncEngine.localizeString(activity, "Close"));
                initClearFilterButton();
                startFilterTypeSelectionTimer();

                // if we have a filter-type, trackType key we should automatically open that filter type
                if (extras != null && extras.containsKey("autoOpenTrackTypeFilter")) {
                    // Opens the first type whose trackType equals the requested value. If none
                    // matches, the type list stays on screen.
                    String filterTypeValue = extras.getString("autoOpenTrackTypeFilter");
                    TrackType autoTrackType = null;
                    for (int i = 0; i < adapter.getCount(); i++) {
                        TrackType aTrackType = (TrackType) adapter.getItem(i);
                        if (filterTypeValue.equals(aTrackType.trackType)) {
                            autoTrackType = aTrackType;
                            break;
                        }
                    }

                    if (autoTrackType != null) {
                        EventFilterSelectionFragment.this.openTrackType(autoTrackType);
                    }
                }
            } else {
                // In single-pane mode the primary list toggles tracks directly. The filter
                // controls are shown at once and the button reads "Cancel".
                dataList.setOnItemClickListener(new TrackClickListener());
                startFilterSelectionTimer();

                apply.setVisibility(View.VISIBLE);
                clearAll.setVisibility(View.GONE);
                filterControls = primaryListPane.findViewById(R.id.filter_controls);
                filterControls.setVisibility(View.VISIBLE);
                clearFilterType = (TextView)filterControls.findViewById(R.id.filter_button);
                cancelButton.setText(SyncEngine.localizeString(activity, "Cancel"));
                initClearFilterButton();
            }
            // The cancel or close button appears only now that its label matches the chosen mode.
            cancelButton.setVisibility(View.VISIBLE);
            setActionBarTitle(SyncEngine.localizeString(activity, "Filter %%Events%%"));
        }
    }

    /**
     * Convenience overload that builds the TrackCacher from the fragment's own parent, session
     * type and selected type.
     */
    private List<TrackType> updateTrackTypes(HashMap<String,String> selectedTracks) {
        return updateTrackTypes(new FMDatabaseConveniences.TrackCacher(activity, selectedTracks, parentTrack, sessionType, selectedType));
    }

    /**
     * Returns the types worth listing, sorted by display text, or an empty list when there is no
     * more than one unselected type. This runs a full generateTrackList for each type, so its cost
     * grows with the number of types.
     */
    private List<TrackType> updateTrackTypes(FMDatabaseConveniences.TrackCacher cacher) {
        List<TrackType> trackTypes = new ArrayList<TrackType>();

        if (cacher.unselectedTrackTypes.size() > 1) {
            for (String type : cacher.unselectedTrackTypes) {
                TrackType trackType = new TrackType(type);
                // The NULL-type marker is labelled with the translation of "Track" instead of its
                // raw key.
                if (NULL_TRACK_TYPE.equals(type)) {
                    trackType.displayText = Translation.getTrackTypeTranslation(activity, "Track");
                } else {
                    trackType.displayText = Translation.getTrackTypeTranslation(activity, trackType.trackType);
                }

                List<Track> trackList = generateTrackList(currentFilters, trackType.trackType, sessionType, parentTrack);
                // A type stays listed when it still has tracks under the current filters, or when
                // it already has filters of its own, so those can still be seen and cleared even
                // when its tracks drop to zero.
                if (trackList.size() > 0 || currentFilters.hasTypeFilters(trackType.trackType)) {
                    trackTypes.add(trackType);
                }
            }
            // The sort relies on TrackType.compareTo, which compares displayText, so every
            // displayText has to be set before this line.
            Collections.sort(trackTypes);
        }
        return trackTypes;
    }

    /**
     ** Backend methods for fetching data
     **/

    /* generateTrackList
     * Generates an ArrayList of the tracks tied to top-level events of the session type,
     * ordered by the track hierarchy, each parent followed by its children.
     */

    protected List<Track> generateTrackList(
            EventFilterCache filters,
            String trackType,
            String sessionType,
            String parentTrack
    ) {
        // Each result row is one track and event pair. Rows are merged into one Track per id
        // below, then ordered and indented by the cached hierarchy.
        ArrayList<Track> eventTrackList = new ArrayList<Track>();
        try {
            //build the query for tracks/ events
            QueryBuilder trackQuery = new QueryBuilder("SELECT DISTINCT tracks.serverId, tracks.parentId, events.serverId");
            trackQuery.addFrom("tracks");
            // The order is kept by the LinkedHashMap below and used by the fallback for tracks
            // without a parent.
            trackQuery.addOrder("tracks.sortText, upper(tracks.title)");
            List<String> queryParams = new ArrayList<String>();

            //start the joins
            trackQuery.addJoin("LEFT OUTER JOIN eventTracks on tracks.serverId = eventTracks.trackId");
            // Because of the outer joins, a track with no linked event still yields a row with
            // NULL event columns when sessionType is empty. Both "IS NULL" conditions accept that
            // row. The isNull check further down keeps such rows from adding an event.
            trackQuery.addJoin("LEFT OUTER JOIN events ON eventTracks.eventId = events.serverId");

            //add the filter to the top level
            if (sessionType != null && sessionType.length() >= 1) {
                // Only a non-empty sessionType is bound. Null and the empty string both select
                // events with a NULL type.
                trackQuery.appendAnd("events.type = ?");
                queryParams.add(sessionType);
            } else {
                trackQuery.appendAnd("events.type IS NULL");
            }

            //we need to grab a special case for filtering by null values
            if (NULL_TRACK_TYPE.equals(trackType)) {
                // The marker type matches tracks with no trackType. A null trackType adds no type
                // condition at all.
                trackQuery.appendAnd("tracks.trackType IS NULL");
            } else if(trackType != null) { // only run filter if a type is specified
                trackQuery.appendAnd("tracks.trackType = ?");
                queryParams.add(trackType);
            }

            if (parentTrack != null) { // only needs to be run if a parent was specified, otherwise we'll grab EVERYTHING
                // For example, P with children A and B, where A has child A1, gives {P, A, B, A1}.
                // Tracks are then matched when their own id or their parent's id is in that set.
                Set<String> tracks = getTrackWithDescendants(activity, parentTrack); // grab all children of root to match tracks
                StringBuilder tracks_ids = new StringBuilder();
                for (String id : tracks) {
                    if (tracks_ids.length() > 0) {
                        tracks_ids.append(",");
                    }
                    tracks_ids.append("'").append(id).append("'");
                }

                // The ids are quoted and written into the SQL text, not bound as parameters.
                trackQuery.appendAnd("(tracks.serverId IN (" + tracks_ids + ") OR tracks.parentId IN (" + tracks_ids + "))");
            }

            //if other filters have been applied, extend this query further
            if(trackType != null && filters.hasFiltersExcludingType(trackType)) {
                // When hasFiltersExcludingType reports other filters, rows are limited to the
                // event ids this call returns. An empty result produces "IN ()", which matches no
                // rows in SQLite.
                Set<String> eventIds = filters.getMatchingEventIds(activity, sessionType, true, trackType);
                StringBuilder events_ids = new StringBuilder();
                for (String id : eventIds) {
                    if (events_ids.length() > 0) {
                        events_ids.append(",");
                    }
                    events_ids.append("'").append(id).append("'");
                }

                // Filters on the event id in the join table, so tracks linked to none of those
                // events drop out of the rows.
                trackQuery.appendAnd("eventTracks.eventId IN (" + events_ids + ")");
            }

            //remove sub-events - greater than root level
            trackQuery.appendAnd("events.parentId IS NULL");

            // Only the session type and track type are bound. Every other value is already in the
            // query text.
            QueryResults trackRS = FMDatabase.getDatabase(activity).rawQuery(trackQuery.toString(), queryParams.toArray(new String[queryParams.size()]));

            // A LinkedHashMap keeps tracks in query order while merging rows. For example, rows
            // (T1, null, E1) and (T1, null, E2) become one Track T1 with events {E1, E2}.
            Map<String, Track> trackMap = new LinkedHashMap<>();
            while (trackRS.moveToNext()) {
                String id = trackRS.getString(0);
                Track track;
                if (trackMap.containsKey(id)) {
                    track = trackMap.get(id);
                } else {
                    track = new Track(id, 0);
                    track.events = new HashSet<>();
                    // The parent id is taken from the first row seen for a track. Tracks with no
                    // parent keep null, which the fallback below relies on.
                    if (!trackRS.isNull(1)) {
                        track.parentId = trackRS.getString(1);
                    }
                }
                if (!trackRS.isNull(2)) {
                    track.events.add(trackRS.getString(2));
                }
                trackMap.put(id, track);
            }

            // walk the cached hierarchy recursively
            Map hierarchy = FMDatabaseConveniences.cachedTrackHierarchy(activity);
            // Maps each track id to the ordered list of its child ids, as with the static helpers.
            @SuppressWarnings("unchecked") Map<String, ArrayList<String>> trackHierarchy = (Map<String, ArrayList<String>>) hierarchy.get("tracks");

            // When the parent track has cached children, those children are the top level and the
            // parent itself is not listed.
            List<String> topLevel = trackHierarchy.get(parentTrack); // if set then this is track children rendering
            if (topLevel != null) {
                for (String id : topLevel) {
                    addTracksByHierarchy(eventTrackList, id, trackMap, trackHierarchy, null);
                }
            } else { // otherwise rendering top level roots
                @SuppressWarnings("unchecked") List<String> roots = (List<String>) hierarchy.get("roots");
                // Without cached roots, the queried tracks that have no parent are used as roots,
                // in query order.
                if (roots == null || roots.size() <= 0) {
                    // no roots cached: fall back to the queried tracks that have no parent
                    for (Track t : new ArrayList<>(trackMap.values())) {
                        // Tracks added through another root's recursion are skipped by the
                        // contains check in addTracksByHierarchy.
                        if (t != null && t.parentId == null) {
                            addTracksByHierarchy(eventTrackList, t.serverId, trackMap, trackHierarchy, null);
                        }
                    }
                } else {
                    // Roots are used in cached order. Roots absent from the query get an empty
                    // Track and are dropped unless a descendant brings events up to them.
                    for (String id : roots) {
                        addTracksByHierarchy(eventTrackList, id, trackMap, trackHierarchy, null);
                    }
                }
            }
        } catch (Exception ex) {
            // Failures are reported silently, and the list built so far is returned, possibly
            // empty.
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        }
        return eventTrackList;
    }

    /**
     * Locates the current track in the tracks map and adds it, followed by its descendants, to the list.
     *
     * A parent track may be tied to no events while its children are, so the events of all
     * descendants are added to the parent to establish complete indenting.
     *
     * @param curTracks - the current state of the list
     */
    protected void addTracksByHierarchy(List<Track> curTracks, String currentTrack, Map<String, Track> trackMap, Map<String, ArrayList<String>> children, Track parent) {
        // lookup the current track in the map
        Track current;
        // An id in the hierarchy that the query did not return gets an empty Track. It appears
        // only if its descendants contribute events.
        if (trackMap.containsKey(currentTrack)) {
            current = trackMap.get(currentTrack);
        } else {
            current = new Track(currentTrack, 0);
        }

        // if the track exists already, bomb the method
        if (curTracks.contains(current)) {
            // Track does not override equals, so this is an identity check. It stops a track
            // object that is already placed from being added twice.
            return;
        }

        // Indentation depth is one more than the parent's, and 0 for a root. TracksListAdapter
        // indents by this value.
        current.level = (parent != null) ? parent.level + 1 : 0;

        // Children are collected into a separate list first, so they can be placed right after
        // this track, and only if this track ends up shown.
        List<Track> childList = new ArrayList<Track>();
        List<String> subTracks = children.get(currentTrack);
        if (subTracks != null && subTracks.size() > 0) {
            for(String subTrack : subTracks) {
                //recursively add children through all layers
                addTracksByHierarchy(childList, subTrack, trackMap, children, current);
            }
        }

        // A child's events are merged into the parent after the child has absorbed its own
        // descendants. For example, P has none, child C has {E1} and grandchild G has {E2}. G
        // gives E2 to C, so C has {E1, E2}, and P also ends with {E1, E2}. Each set counts an
        // event once.
        if (parent != null) {
            parent.events.addAll(current.events);
        }

        // Tracks with no events after merging are left out together with their children. A child
        // with events would have given events to this track, so no child is lost this way.
        if (current.events.size() > 0) {
            curTracks.add(current);
            if (childList.size() > 0) { // children follow their parent
                curTracks.addAll(childList);
            }
        }
    }

    /**
     * Adds the ids of all tracks with events, each followed by its descendants.
     * Assumes the passed in list is already ordered as a hierarchy.
     */
    protected static void addTracks(List<String> tracks, List<String> subTrackIds, HashMap<String, ArrayList<String>> trackHierarchy, Map<String, Integer> counts) {
        // Only children with a positive count are added and explored. A child with count zero
        // stops the descent, so its own sub-tracks are never visited.
        for (String trackId : subTrackIds) {
            // Tracks missing from counts had no matching events and are treated as zero.
            if (counts.containsKey(trackId) && counts.get(trackId) > 0) {
                if (!tracks.contains(trackId)) {
                    tracks.add(trackId);
                }
                // Recursing straight after the add keeps each track followed by its own qualifying
                // descendants, depth-first.
                List<String> kids = trackHierarchy.get(trackId);
                if (kids != null && kids.size() > 0) {
                    addTracks(tracks, kids, trackHierarchy, counts);
                }
            }
        }
    }

    //counts the top-level events per track for the given track type and parent track
    protected static Map<String, Integer> getTrackCounts(Context ctx, EventFilterCache filters, String currentType, String sessionType, String parentId) {

        // Counts distinct top-level events per track. The inner joins leave tracks with no events
        // out of the result, which callers read as zero.
        QueryBuilder eventTrackCountQuery = new QueryBuilder("SELECT tracks.serverId, COUNT(DISTINCT eventTracks.eventId)");
        eventTrackCountQuery.addFrom("tracks");
        List<String> queryParams = new ArrayList<String>();

        //filter by the parent track
        if (parentId != null) {
            // Matches only direct children of parentId, unlike generateTrackList, which covers
            // every descendant.
            eventTrackCountQuery.appendAnd("tracks.parentId = ?");
            queryParams.add(parentId);
        }

        //filter by the track type
        if (currentType != null && currentType.equals("track")) {
            // "track" is the marker for tracks with a NULL trackType, and a null currentType adds
            // no type condition.
            eventTrackCountQuery.appendAnd("trackType IS NULL");
        } else if(currentType != null) {
            eventTrackCountQuery.appendAnd("trackType = ?");
            queryParams.add(currentType);
        }

        //now we start the actual joins
        eventTrackCountQuery.addJoin("INNER JOIN eventTracks ON tracks.serverId = eventTracks.trackId");
        // sessionType never appears in this query. It only reaches the counts through
        // getMatchingEventIds below.
        eventTrackCountQuery.addJoin("INNER JOIN events ON eventTracks.eventId = events.serverId");

        //eliminate sessions with sub-session parents, should only be string counting top level
        eventTrackCountQuery.appendAnd("events.parentId IS NULL");

        String eventIds;

        //events matching the current filters
        Set<String> eventIdSet = filters.getMatchingEventIds(ctx, sessionType, false);
        // An empty set of matching events adds no restriction, so every top-level event is
        // counted.
        if (eventIdSet.size() > 0) {
            StringBuilder inClause = new StringBuilder();
            for (String id : eventIdSet) {
                if (inClause.length() > 0) {
                    inClause.append(",");
                }
                inClause.append("'").append(id).append("'");
            }
            eventIds = "events.serverId IN (" + inClause + ")";
            eventTrackCountQuery.appendAnd(eventIds);
        }

        // Grouping by track id gives one count per track.
        eventTrackCountQuery.addGroup("tracks.serverId");

        QueryResults results = FMDatabase.getDatabase(ctx).rawQuery(
                eventTrackCountQuery.toString(),
                queryParams.toArray(new String[queryParams.size()])
        );

        Map<String, Integer> counts = new HashMap<String, Integer>();
        // A null result yields an empty map, so every track reads as having no events.
        if (results != null) {
            while (results.moveToNext()) {
                counts.put(results.getString(0), results.getInt(1));
            }
        }
        return counts;

    }

    /**
     * With a parent, returns its direct children of any type, because the type condition is only
     * added for roots. Without a parent, returns root tracks, filtered by type when one is given.
     */
    protected static QueryResults topLevelTracks(Context ctx, String currentType, String parentId) {
        // children of the parent track, or the root tracks of the given type

        QueryBuilder trackQuery = new QueryBuilder("SELECT tracks.serverId");
        trackQuery.addFrom("tracks");
        trackQuery.addOrder("sortText, upper(title)");
        List<String> queryParams = new ArrayList<String>();

        //add the filter to the top level
        if (parentId != null) {
            trackQuery.appendAnd("parentId = ?");
            queryParams.add(parentId);
        } else {
            // "track" again stands for a NULL trackType.
            trackQuery.appendAnd("parentId IS NULL");

            //we need to grab a special case for filtering by null values
            if (currentType != null && currentType.equals("track")) {
                trackQuery.appendAnd("trackType IS NULL");
            } else if (currentType != null) {
                trackQuery.appendAnd("trackType = ?");
                queryParams.add(currentType);
            }
        }

        return FMDatabase.getDatabase(ctx).rawQuery(trackQuery.toString(), queryParams.toArray(new String[queryParams.size()]));
    }

    /**
     * Returns the track first, then its direct children, then deeper descendants depth-first. The
     * LinkedHashSet drops repeats. A null track gives an empty set.
     */
    public Set<String> getTrackWithDescendants(Context ctx, String track) {
        Map hierarchy = FMDatabaseConveniences.cachedTrackHierarchy(ctx);
        @SuppressWarnings("unchecked") Map<String, ArrayList<String>> trackHierarchy = (Map<String, ArrayList<String>>) hierarchy.get("tracks");

        Set<String> trackAndDescendants = new LinkedHashSet<>();

        if (track != null) {
            trackAndDescendants.add(track);

            // grab direct children as an optimization
            List<String> children = trackHierarchy.get(track);
            // A track with no cached children yields a set containing only itself.
            if (children != null && children.size() > 0) {
                trackAndDescendants.addAll(children);
                for(String child : children) {
                    addAllDescendants(trackAndDescendants, child, trackHierarchy);
                }
            }
        }

        return trackAndDescendants;
    }

    /**
     * Adds the whole list of a track's children before recursing into each one, so every level is
     * present even if the recursion goes deeper.
     */
    protected void addAllDescendants(Set<String> descendants, String track, Map<String, ArrayList<String>> trackHierarchy) {
        List<String> subTrackIds = trackHierarchy.get(track);
        if (subTrackIds != null && subTrackIds.size() > 0) {
            descendants.addAll(subTrackIds);
            for(String subTrack : subTrackIds) {
                //recursively add children
                addAllDescendants(descendants, subTrack, trackHierarchy);
            }
        }
    }

    /**
     * Shown when an opened type has no tracks. OK triggers a back press, which leaves this empty
     * track list.
     */
    private void displayNoFiltersDialog() {
        //Display box with "No filters applicable"
        AlertDialog.Builder adb=new AlertDialog.Builder(activity);
        adb.setMessage(SyncEngine.localizeString(activity, "noFiltersApplicable", "No %%filters%% applicable.", "Events"));
        adb.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Passing false reports a software back press, the same as the cancel button.
                onBackPressed(false);
                dialog.dismiss();
            }
        });
        adb.setCancelable(true);
        adb.show();
    }

    /**
     ** List Adapters
     **/
    private class TrackType implements Comparable<TrackType> {
        public String trackType;
        /**
         * Localized label shown in the type list and used for sorting. It is set in
         * updateTrackTypes before the list is sorted.
         */
        public String displayText;

        public TrackType(String type) {
            this.trackType = type;
        }

        /**
         * Orders types by display text, which must not be null.
         */
        @Override
        public int compareTo(TrackType trackType) {
            return displayText.compareTo(trackType.displayText);
        }
    }

    /**
     * Each row says "Filter by" a type, with a caption counting the filters already chosen for
     * that type in the working copy.
     */
    private class TracksFilterListAdapter extends BaseAdapter{
        Context ctx;
        LayoutInflater inflater;
        List<TrackType> trackTypes;

        String eventFilterTitle;
        String selectedTrackCount;

        public TracksFilterListAdapter(Context ctx, List<TrackType> trackTypes){
            this.ctx = ctx;
            this.inflater = LayoutInflater.from(ctx);
            this.trackTypes = trackTypes;
        }

        public int getCount() {
            return trackTypes.size();
        }

        public Object getItem(int position) {
            return trackTypes.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // The templates are localized once, on the first getView, and reused for every later
            // row.
            if (eventFilterTitle == null) {
                eventFilterTitle = SyncEngine.localizeString(activity, "EventFilterTitle", "Filter by %@", "Events");
            }

            if (selectedTrackCount == null) {
                selectedTrackCount = SyncEngine.localizeString(activity, "selectedTrackCount", "%i %@ Selected");
            }

            ListViewHolder viewHolder;
            if (v == null) {
                v = ListUtils.getListLayout(ctx);
                viewHolder = new ListViewHolder();

                viewHolder.listTitle = (TextView) v.findViewById(R.id.list_complex_title);
                viewHolder.listCaption = (TextView) v.findViewById(R.id.list_complex_caption);
                viewHolder.arrow = (ImageView)v.findViewById(R.id.arrow);
                // The disclosure arrow is loaded only when a row view is created. Recycled rows
                // keep the image they already have.
                imageLoader.displayImage(disclosureIconPath, viewHolder.arrow, imageDisplayOptions);
                v.setTag(viewHolder);
            } else {
                viewHolder = (ListViewHolder) v.getTag();
            }

            TrackType trackType = trackTypes.get(position);
            viewHolder.listTitle.setText(eventFilterTitle.replace("%@", SyncEngine.localizeString(activity, trackType.displayText)));

            // A null trackType is looked up under the "track" key, the same key the marker type
            // uses.
            String type = trackType.trackType != null ? trackType.trackType : "track";
            if(currentFilters.caches.containsKey(type)) {
                int filterCount = currentFilters.caches.get(type).filterCount();
                if (filterCount > 0) {
                    // "%@" becomes "Filter" or "Filters" and "%i" becomes the count. For example,
                    // a count of 1 gives "1 Filter Selected" with the default template. A count of
                    // zero hides the caption.
                    String trackCount = selectedTrackCount.replace("%@", SyncEngine.localizeString(activity, filterCount == 1 ? "Filter" : "Filters")).replace("%i", Integer.toString(filterCount));
                    viewHolder.listCaption.setText(trackCount);
                    viewHolder.listCaption.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.listCaption.setVisibility(View.GONE);
                }
            } else {
                viewHolder.listCaption.setVisibility(View.GONE);
            }
            return v;
        }
    }

    /**
     * One row of a track list. generateTrackList fills it in, and addTracksByHierarchy adds the
     * events of all descendants to it.
     */
    public static class Track {
        public String serverId;
        /**
         * Indentation depth. 0 is a top-level row.
         */
        public int level = 0;
        /**
         * Ids of the distinct events counted for this track. After addTracksByHierarchy it
         * includes the events of every shown descendant.
         */
        public Set<String> events;
        public String parentId = null;

        public Track(String i, int l) {
            serverId = i;
            level = l;
            events = new HashSet<>();
        }
    }

    /**
     * Lists tracks with indentation and event counts. A row's checkmark shows whether the track is
     * in the working filters for currentFilterType.
     */
    private class TracksListAdapter extends BaseAdapter{
        Context ctx;
        LayoutInflater inflater;
        List<Track> tracks;

        public TracksListAdapter(Context ctx, List<Track> tracks){
            this.ctx = ctx;
            this.inflater = LayoutInflater.from(ctx);
            this.tracks = tracks;
        }

        public int getCount() {
            return tracks.size();
        }

        public Object getItem(int position) {
            return tracks.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ListViewHolder viewHolder;
            if (v == null) {
                v = ListUtils.getListLayout(ctx);
                viewHolder = new ListViewHolder();

                viewHolder.listTitle = (TextView) v.findViewById(R.id.list_complex_title);
                viewHolder.arrow = (ImageView)v.findViewById(R.id.arrow);
                viewHolder.arrow.setImageDrawable(checkmarkIcon);
                viewHolder.arrow.setVisibility(View.INVISIBLE);
                v.setTag(viewHolder);
            } else {
                viewHolder = (ListViewHolder) v.getTag();
            }
            Track track = tracks.get(position);
            // Each row triggers a database lookup and translation through getTrackTitle.
            String title = getTrackTitle(ctx, track.serverId);

            // Four spaces are added per level. For example, level 2 puts eight spaces before the
            // title.
            if (track.level > 0) {
                for(int i = 0; i < track.level; i++) {
                    title = "    " + title;
                }
            }

            // The count is the merged event set, so a parent shows the total across itself and its
            // descendants. For example, 3 events gives "Title (3)".
            title += " (" +  track.events.size() + ")";

            viewHolder.listTitle.setText(title);

            // Visibility is set on every bind, because recycled rows can carry the checkmark state
            // of another track.
            if (currentFilters.containsFilter(currentFilterType, track.serverId)) {
                viewHolder.arrow.setVisibility(View.VISIBLE);
            } else {
                viewHolder.arrow.setVisibility(View.INVISIBLE);
            }

            return v;
        }
    }
}
