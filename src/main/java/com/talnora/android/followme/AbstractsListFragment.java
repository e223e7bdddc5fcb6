/*
 * Shows a searchable list of conference abstracts read from FMDatabase, narrowed by the type,
 * category and subcategory passed in the fragment arguments. Optional favorites and visited
 * filters add ID lists taken from UserDatabase. Each search runs in a SearchAbstractsTask:
 * getAbstracts builds and runs the SQL off the UI thread, and setupListAdapter groups the rows
 * into lettered sections. The task then installs the adapter and restores the saved scroll
 * position. A static helper picks which abstracts screen to open, and a local "abstractUpdated"
 * broadcast redraws the visible rows without querying again.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.talnora.android.followme.DataClasses.Abstract;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.aas_meetings.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * List screen for one slice of abstracts; it also handles its own row clicks, each of which opens
 * a detail screen.
 */
public class AbstractsListFragment extends TimedSearchableListFragment
        implements AdapterView.OnItemClickListener {
    public static final String TAG = "AbstractsListFragment";
    /**
     * When a result has more than this many abstracts, rows are split into sections by the first
     * letter of alpha; at or below it, all rows share one untitled section.
     */
    private static final int HEADINGS_THRESHOLD = 25;
    private static final String CAPTION_CONTEXT = "Abstracts";
    ImageView favoriteFilter;
    /**
     * Layout settings from SyncEngine.getListMetrics; init reads the "table" and "row" objects out
     * of this into the two fields below.
     */
    JSONObject listMetrics;
    JSONObject rowMetrics;
    JSONObject tableMetrics;
    /**
     * Current search task; an AsyncTask can run only once, so filterList replaces it before each
     * search.
     */
    SearchAbstractsTask st;
    boolean filterFavorites = false;
    boolean filterVisited = false;
    int bookmarkIconDrawable = R.drawable.unfavorite_actionbar;
    int bookmarkIconActiveDrawable = R.drawable.favorite_actionbar;
    int visitedIconDrawable = R.drawable.unchecked_actionbar;
    int visitedIconActiveDrawable = R.drawable.checked_actionbar;
    ImageView visitedFilter;
    /**
     * Set from the fragment arguments in init; a null value adds no condition to the query.
     */
    String type = null;
    String category = null;
    String subcategory = null;
    /**
     * Lets init start the first search only once per instance, even if init runs again.
     */
    boolean initialized = false;
    /**
     * Only redraws the existing rows through updateUI; it does not run the query again.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // an abstract changed, refresh the visible rows
            if (action.equals("abstractUpdated")) {
                updateUI();
            }
        }
    };

    public AbstractsListFragment() {
        super();
        fragmentTag = TAG;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the first visible row so onPostExecute can scroll back to it when the list is
        // rebuilt.
        ListView listView = (ListView) parentView.findViewById(android.R.id.list);
        scrollPosition = listView.getFirstVisiblePosition();
    }

    /**
     * Create and return a TimedFragment for the correct page in an Abstracts section.
     * <p/>
     * Robust functionality uses Abstracts taxonomy to preserve visual hierarchy of abstracts:
     * Types > Categories
     *
     * @param context app context, required to retrieve data
     * @param params  existing params for an abstracts action (e.g. contains type or category); can be empty to indicate params should be retrieved and new filtering params set where necessary
     * @return intended fragment, e.g. types → topics → abstract lists
     */
    public static TimedFragment handleAbstractsAction(Context context, HashMap<String, String> params) {
        // With a "type" key, a LIMIT 1 existence check asks whether any visible abstract of that
        // type has a non-empty category. For example, {type: "Poster"} with no categorized posters
        // gives an AbstractsListFragment with type "Poster"; otherwise it gives the categories
        // screen for that type. Rows whose embargoType is 'all' and isEmbargoed is 1 are left out
        // of every check here.
        TimedFragment rootAction;
        if (params.containsKey("type")) {
            // go right to categories with category relation
            boolean hasCategories = FMDatabase.queryHasResults(context,
                    "SELECT serverId FROM abstracts WHERE category IS NOT NULL AND length(category) > 0 AND NOT (embargoType = 'all' AND isEmbargoed == 1) AND type = ? LIMIT 1",
                    new String[]{params.get("type")});

            if (!hasCategories) {
                // users view list with type
                Bundle arguments = new Bundle();
                arguments.putString("type", params.get("type"));

                rootAction = new AbstractsListFragment();
                rootAction.setArguments(arguments);
            } else {
                // show the categories list with a category relation before showing list
                Bundle selectedBundle = new Bundle();
                selectedBundle.putString("type", params.get("type"));

                rootAction = new AbstractCategoriesFragment();
                rootAction.setArguments(selectedBundle);
            }
        } else {
            // Without a type, the choice depends on the number of distinct visible types and
            // whether any category exists. More than one type with categories opens the launcher,
            // and more than one type alone opens the types screen. One or zero types with
            // categories open the categories screen, and neither case leads to a plain list with
            // no arguments. For example, 2 types and no categories give AbstractTypesFragment.
            QueryResults typesCount = FMDatabase.getDatabase(context).rawQuery(
                    "SELECT DISTINCT type FROM abstracts WHERE NOT (embargoType = 'all' AND isEmbargoed == 1)", null);
            boolean hasCategories = FMDatabase.getDatabase(context).queryHasResults(
                    "SELECT DISTINCT category FROM abstracts WHERE category IS NOT NULL AND length(category) > 0 AND NOT (embargoType = 'all' AND isEmbargoed == 1) LIMIT 1",
                    null);
            // more than one type object
            if (typesCount.getCount() > 1 && hasCategories) {
                // launcher with category relation
                rootAction = new AbstractsLauncherFragment();
            } else if (typesCount.getCount() > 1) {
                // Types page with types relation
                rootAction = new AbstractTypesFragment();
            } else if (hasCategories) {
                // categories page with categories relation
                rootAction = new AbstractCategoriesFragment();
            } else {
                // users view list with no object relations
                rootAction = new AbstractsListFragment();
            }
        }
        return rootAction;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction(CAPTION_CONTEXT);

        // Registered here and removed in onDestroy, so the receiver is active for the rest of the
        // fragment's life.
        LocalBroadcastManager.getInstance(activity).
                registerReceiver(mMessageReceiver, new IntentFilter("abstractUpdated"));

        init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
    }

    @Override
    protected void populateActionBarMenuItems(List<View> menu) {
        // Clicking flips the favorites flag, clears the search text and starts a new search, then
        // swaps the icon to match the new flag.
        favoriteFilter = new ImageView(activity);
        favoriteFilter.setClickable(true);
        favoriteFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterFavorites = !filterFavorites; // invert state

                // clear search text, filter
                resetSearchText();
                filterList();
                toggleFavoritesFilter();
            }
        });
        menu.add(favoriteFilter);
        // Sets the starting icon from the current flag value.
        toggleFavoritesFilter();

        // if action is for posters, provide filtering on visited
        if (type != null && type.toLowerCase().equals("poster")) {

            visitedFilter = new ImageView(activity);
            visitedFilter.setClickable(true);
            visitedFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    filterVisited = !filterVisited; // invert state

                    // clear search text, filter
                    resetSearchText();
                    filterList();
                    toggleVisitedFilter();
                }
            });
            menu.add(visitedFilter);
            toggleVisitedFilter();
        }
    }

    /**
     * Shows the active or inactive bookmark icon according to filterFavorites.
     */
    private void toggleFavoritesFilter() {
        if (filterFavorites) {
            favoriteFilter.setImageDrawable(activity.getResources().getDrawable(
                    bookmarkIconActiveDrawable));
        } else {
            favoriteFilter.setImageDrawable(activity.getResources().getDrawable(bookmarkIconDrawable));
        }
    }

    /**
     * Shows the checked or unchecked icon according to filterVisited.
     */
    private void toggleVisitedFilter() {
        if (filterVisited) {
            visitedFilter.setImageDrawable(activity.getResources().getDrawable(
                    visitedIconActiveDrawable));
        } else {
            visitedFilter.setImageDrawable(activity.getResources()
                    .getDrawable(visitedIconDrawable));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long idInDb) {
        // Takes the Abstract from the sectioned adapter at the clicked position and opens its
        // detail screen, passing serverId under the "id" key.
        Abstract abstrct = (Abstract) parent.getAdapter().getItem(position);
        Bundle arguments = new Bundle();
        arguments.putString("id", abstrct.serverId);
        TimedFragment fragment = new AbstractDetailFragment();
        fragment.setArguments(arguments);
        addFragment(this, fragment);
    }

    public void filterList() {
        // A finished task cannot be executed again, so it is replaced first.
        if (st == null || st.getStatus() == AsyncTask.Status.FINISHED) {
            st = new SearchAbstractsTask();
        }

        // A running or pending task is cancelled so its result is never shown; a cancelled
        // AsyncTask skips onPostExecute. A task just created by the check above is itself PENDING,
        // so it is also replaced here. In every case execute is called on a task that has not
        // started.
        if (st.getStatus() == AsyncTask.Status.RUNNING || st.getStatus() == AsyncTask.Status.PENDING) {
            st.cancel(true);
            st = new SearchAbstractsTask();
        }
        st.execute();
    }

    public void cancelSearch() {
        super.cancelSearch();

        // Stops an unfinished search so it does not install its adapter.
        if (st != null && (st.getStatus() == AsyncTask.Status.RUNNING || st.getStatus() == AsyncTask.Status.PENDING)) {
            st.cancel(true);
        }
    }

    /**
     * Redraws the current rows in place and keeps the user's scroll position; the data set itself
     * does not change.
     */
    public void updateUI() {
        ListView list = (ListView) parentView
                .findViewById(android.R.id.list);
        scrollPosition = list.getFirstVisiblePosition();

        list.invalidateViews();

        if (scrollPosition > 0) {
            list.setSelectionFromTop(scrollPosition, 0);
        }

    }

    public static boolean areAbstractsUnlocked(Context context) {
        // Abstracts count as unlocked unless SyncEngine reports the "abstracts" feature as locked.
        return !SyncEngine.isFeatureLocked(context, "abstracts", false);
    }

    public static void showUnlockDialog(Activity activity) {
        SyncEngine.handleUnlock(activity, "abstracts", null);
    }

    /**
     * The parameters shadow the fields of the same name. Bind values must be added to queryValues
     * in the same order as their "?" placeholders are appended: filter IDs first, then type,
     * category and subcategory.
     */
    private List<Abstract> getAbstracts(Context context, String type, String category, String subcategory) {

        String filter = getFilterText();

        BooleanSearch bs = new BooleanSearch(context);
        bs.setSearchString(filter);

        // The column order here sets the cursor indexes 0 to 5 read further down. DISTINCT
        // collapses the duplicate rows the author joins make for abstracts that have several
        // authors.
        QueryBuilder qb = new QueryBuilder("SELECT DISTINCT abstracts.serverId, abstracts.name, abstracts.alpha, abstracts.embargoDate, abstracts.embargoType, abstracts.sortText ");

        qb.addFrom("abstracts");

        boolean searchAuthor = SyncEngine.isFeatureEnabled(activity, "abstractsSearchAuthor", false);
        boolean searchBody = SyncEngine.isFeatureEnabled(activity, "abstractsSearchBody", false);
        if (searchAuthor) {
            // The joins are added only when author search is on, because only then does the search
            // clause refer to speakers.name.
            qb.addJoin("LEFT OUTER JOIN abstractAuthors ON abstracts.serverId = abstractAuthors.abstractId ");
            qb.addJoin("LEFT OUTER JOIN speakers ON speakers.serverId = abstractAuthors.speakerId ");
        }

        List<String> queryValues = new ArrayList<String>();

        // Every query leaves out abstracts with empty names and those fully embargoed.
        qb.appendAnd("length(abstracts.name) > 0");
        qb.appendAnd("NOT (abstracts.embargoType = 'all' AND abstracts.isEmbargoed == 1)");

        // With both filters on, only abstracts that are tagged with a tag not marked deleted and
        // also have a visit record are kept.
        if (filterVisited && filterFavorites) {

            Cursor c = null;
            try {
                c = UserDatabase.getDatabase(context).rawQuery(
                        "SELECT userAbstractTags.serverId FROM userAbstractTags " +
                                "INNER JOIN userAbstractVisits " +
                                "ON userAbstractVisits.serverId = userAbstractTags.serverId " +
                                "WHERE userAbstractTags.deleted IS NULL OR userAbstractTags.deleted = 0", null);

                // One placeholder is made for each ID row, and the loop then adds the IDs in the
                // same order.
                qb.appendAnd("abstracts.serverId IN ("
                        + QueryBuilder.createQueryPlaceholders(c.getCount())
                        + ")");

                while (c.moveToNext()) {
                    String eid = c.getString(0);
                    queryValues.add(eid);
                }

            } finally {

                if (c != null) {
                    c.close();
                }
            }

        } else if (!filterVisited && filterFavorites) {
            // filter by favorites
            Cursor c = null;
            try {

                String sql = "SELECT serverId FROM userAbstractTags " +
                        "WHERE deleted IS NULL or deleted = 0";

                c = UserDatabase.getDatabase(activity).rawQuery(sql, null);

                qb.appendAnd("abstracts.serverId IN ("
                        + QueryBuilder.createQueryPlaceholders(c.getCount())
                        + ")");

                while (c.moveToNext()) {
                    String eid = c.getString(0);

                    queryValues.add(eid);
                }

            } finally {

                if (c != null) {
                    c.close();
                }
            }
        } else if (filterVisited) {
            Cursor c = null;
            try {
                c = UserDatabase.getDatabase(activity).rawQuery(
                        "SELECT serverId FROM userAbstractVisits", null);

                qb.appendAnd("abstracts.serverId IN ("
                        + QueryBuilder.createQueryPlaceholders(c.getCount())
                        + ")");

                while (c.moveToNext()) {
                    String vid = c.getString(0);
                    queryValues.add(vid);
                }

            } finally {

                if (c != null) {
                    c.close();
                }
            }
        }

        // These conditions use bare column names, which resolve to the abstracts table in this
        // query.
        if (type != null) {
            qb.appendAnd("type = ?");
            queryValues.add(type);
        }
        if (category != null) {
            qb.appendAnd("category = ?");
            queryValues.add(category);
        }
        if (subcategory != null) {
            qb.appendAnd("subcategory = ?");
            queryValues.add(subcategory);
        }

        // Searches only when text was typed and BooleanSearch found at least one term in it. The
        // "[[@]]" template is handed to bs.getQuery, which returns the clause, so no bind values
        // are added for it.
        if (filter != null && filter.length() > 0 && bs.getSearchTerms().size() > 0) {
            StringBuilder filterQuery = new StringBuilder();
            filterQuery.append("(");
            filterQuery.append("IfNull(lower(abstracts.name), '') LIKE '%[[@]]%' OR IfNull(lower(abstracts.keywords), '') LIKE '%[[@]]%'");
            if (searchAuthor) {
                filterQuery.append(" OR IfNull(lower(abstracts.authors), '') LIKE '%[[@]]%'");
                filterQuery.append(" OR IfNull(lower(speakers.name), '') LIKE '%[[@]]%'");
            }
            if (searchBody) {
                filterQuery.append(" OR IfNull(lower(abstracts.body), '') LIKE '%[[@]]%'");
            }
            filterQuery.append(")");

            qb.appendAnd(bs.getQuery(filterQuery.toString()));
        }

        // Sorts case-insensitively by sortText, falling back to name; setupListAdapter sorts the
        // list again in memory.
        qb.addOrder("coalesce(upper(abstracts.sortText), upper(abstracts.name))");

        QueryResults cursor = null;
        List<Abstract> abstracts = new ArrayList<Abstract>();
        try {
            cursor = FMDatabase.getDatabase(context)
                    .rawQuery(qb.getQuery(),
                            queryValues.toArray(new String[queryValues
                                    .size()]));
            
            while (cursor.moveToNext()) {
                Abstract abstrct = new Abstract();
                abstrct.serverId = cursor.getString(0);
                abstrct.name = cursor.getString(1);
                if (!cursor.isNull(2)) {
                    abstrct.alpha = cursor.getString(2);
                }
                if (!cursor.isNull(3)) {
                    // The stored embargo date is in seconds, and Date takes milliseconds:
                    // 1,700,000,000 becomes 1,700,000,000,000.
                    abstrct.embargoDate = new Date(cursor.getLong(3) * 1000);
                }
                if (!cursor.isNull(4)) {
                    abstrct.embargoType = cursor.getString(4);
                }
                if (!cursor.isNull(5)) {
                    abstrct.sortText = cursor.getString(5);
                }

                abstracts.add(abstrct);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
            abstracts = new ArrayList<Abstract>();
        }

        return abstracts;
    }

    /**
     * Sorts the abstracts, buckets them by heading letter and wraps each bucket in an
     * AbstractAdapter section.
     */
    private SeparatedListAdapter setupListAdapter(
            List<Abstract> abstracts) {
        final SeparatedListAdapter listAdapter = new SeparatedListAdapter(activity);
        final TreeMap<String, List<Abstract>> utlEntries = new TreeMap<String, List<Abstract>>();

        ArrayList<Abstract> list = new ArrayList<Abstract>();

        for (Abstract abstrct : abstracts) {
            list.add(abstrct);
        }

        // sort the abstracts
        Collections.sort(list, new Comparator<Abstract>() {
            // With the favorites filter on, abstracts that have a sortText come before those
            // without one and are ordered by its uppercase form. All other cases, and ties, fall
            // back to HumanComparer on the names.
            public int compare(Abstract e1, Abstract e2) {

                if (filterFavorites) {

                    if (e1.sortText != null && e2.sortText == null) {
                        return -1;
                    }
                    if (e1.sortText == null && e2.sortText != null) {
                        return 1;
                    }

                    if (e1.sortText != null && e2.sortText != null) {

                        int sortTextCompare = e1.sortText.toUpperCase().compareTo(e2.sortText.toUpperCase());
                        if (sortTextCompare != 0) {
                            return sortTextCompare;
                        }
                    }
                }

                int value = HumanComparer.compareStringTo(e1.name, e2.name);

                return value;

            }
        });

        int abstractCount = list.size();

        for (Abstract abstrct : list) {
            String index = "";
            // For example, with 30 abstracts an alpha of "beta" files under "B"; with 20
            // abstracts, or an empty or null alpha, the row goes under "". The list is already
            // sorted, so each bucket keeps that order.
            if (abstractCount > HEADINGS_THRESHOLD && abstrct.alpha != null && abstrct.alpha.length() > 0) {
                index = abstrct.alpha
                        .substring(0, 1).toUpperCase();
            }
            List<Abstract> utlBucketEntries;
            if (!utlEntries.containsKey(index)) {
                utlBucketEntries = new ArrayList<Abstract>();

                utlEntries.put(index, utlBucketEntries);
            } else {
                utlBucketEntries = utlEntries.get(index);
            }
            utlBucketEntries.add(abstrct);
        }

        // Section keys come out in ascending string order, so the untitled "" section is always
        // first.
        for (String index : new TreeSet<String>(utlEntries.keySet())) {
            AbstractAdapter utlAdapter = new AbstractAdapter(activity, this,
                    utlEntries.get(index));
            listAdapter.addSection(index, utlAdapter);
        }

        return listAdapter;

    }

    private void init() {

        // The "table" object may be missing, which the null check below handles.
        listMetrics = SyncEngine.getListMetrics(activity, "default");
        tableMetrics = listMetrics.optJSONObject("table");
        rowMetrics = listMetrics.optJSONObject("row");

        searchHelp.setVisibility(View.VISIBLE);
        searchHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpManager.forceTrigger("ch_tmpl_search_local");
            }
        });

        Bundle arguments = getArguments();

        if (arguments != null) {
            type = arguments.getString("type");
            category = arguments.getString("category");
            subcategory = arguments.getString("subcategory");
        }

        // Title precedence is subcategory, then type, then category, then the localized
        // "Abstracts" caption. For example, type "Poster" with subcategory "Genetics" gives the
        // title "Genetics".
        String title = type != null ? type : (category != null ? category : null);
        if (subcategory != null) {
            title = subcategory;
        }
        if (title == null) {
            title = SyncEngine.localizeString(activity, CAPTION_CONTEXT, CAPTION_CONTEXT, CAPTION_CONTEXT);
        }

        setActionBarTitle(title);
        setSearchBoxHint(title);

        ListView list = (ListView) parentView.findViewById(android.R.id.list);

        // Applies the table's top and bottom padding as list margins and sets its background
        // color.
        if (tableMetrics != null) {
            JSONObject padding = tableMetrics.optJSONObject("padding");
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
            list.setLayoutParams(layoutParams);
            list.setBackgroundColor(Color.parseColor(tableMetrics
                    .optString("background-color")));

        }

        // A row separator, when given, sets the divider color and thickness, the thickness
        // converted from dp to pixels.
        if (rowMetrics.has("separator")) {
            JSONObject separator = rowMetrics.optJSONObject("separator");

            list.setDivider(new ColorDrawable(Color
                    .parseColor(separator.optString("color"))));
            list.setDividerHeight(Graphics.dpToPx(activity, separator.optInt("thickness")));

        }

        list.setOnItemClickListener(this);
        list.setTextFilterEnabled(true);

        initSearchUI(listMetrics);

        // Starts the first search; later searches come from the filter buttons and search input.
        if (!initialized) {
            filterList();
            initialized = true;
        }
    }

    /**
     * Runs one search: onPreExecute and onPostExecute update the UI thread, and doInBackground
     * does the database work off it.
     */
    private class SearchAbstractsTask extends
            AsyncTask<Void, Void, SeparatedListAdapter> {

        @Override
        protected void onPreExecute() {
            searchProgress.setVisibility(View.VISIBLE);
            searchCancel.setVisibility(ImageView.VISIBLE);
            searchHelp.setVisibility(View.GONE);

            // Non-empty search text is logged as a LocalSearch action under the "Abstracts"
            // context.
            String filterText = etSearchText.getText().toString();
            if (filterText != null && !filterText.isEmpty()) {
                UserDatabase.logAction(activity, "LocalSearch", filterText, CAPTION_CONTEXT);
            }
        }

        @Override
        protected SeparatedListAdapter doInBackground(Void... params) {
            // Runs the query and builds the sectioned adapter on the background thread, so neither
            // blocks the UI.
            return setupListAdapter(getAbstracts(
                    activity, type, category, subcategory));
        }

        @Override
        public void onPostExecute(SeparatedListAdapter listAdapter) {

            setListAdapter(listAdapter);
            ListView list = (ListView) parentView
                    .findViewById(android.R.id.list);

            list.setFastScrollEnabled(false);

            // Restores the saved scroll position once, then clears it so later searches start at
            // the top.
            if (scrollPosition > 0) {
                list.setSelectionFromTop(scrollPosition, 0);
                scrollPosition = 0;
            }

            searchProgress.setVisibility(View.GONE);
            searchCancel.setVisibility(ImageView.GONE);
            searchHelp.setVisibility(View.VISIBLE);
        }
    }

}
