/*
 * Shows the places stored in the localPlaces table as a searchable list, split into titled
 * sections by type, or by type and subtype, when the table holds those values. A static factory
 * counts distinct types or subtypes to choose between this list and a categories fragment, and
 * passes the chosen filter in the arguments bundle. Each load runs an InitializeLocalPlacesTask:
 * onPreExecute reads list metrics and switches the search bar to its busy state, doInBackground
 * builds a filtered and ordered query and groups the rows into adapters, and onPostExecute styles
 * the ListView and attaches the adapter. Each new filter cancels the tracked task if it is still
 * pending or running. Tapping a row opens a detail fragment keyed by the place's server id.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.LocalPlace;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.aas_meetings.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class LocalPlacesListFragment extends TimedSearchableListFragment implements AdapterView.OnItemClickListener {
    
    public static final String TAG = "LocalPlacesListFragment";
    /**
     * Context string passed to localization lookups and to the search action log.
     */
    private static final String CAPTION_CONTEXT = "LocalPlaces";
    
    /**
     * Most recent task started by filterList, kept so that a later search or cancelSearch can
     * cancel it; the first load from init is not stored here.
     */
    InitializeLocalPlacesTask st;
    /**
     * Filled in onPreExecute on the UI thread and read later in onPostExecute to style the list.
     */
    JSONObject listMetrics, tableMetrics, rowMetrics;
    String disclosureIconPath;
    /**
     * Set by getLocalPlaces on each load and read by setupLocalPlaceList to choose sectioned or
     * flat output.
     */
    boolean useTypes, useSubtypes;
    /**
     * Header of the section currently being collected; null means no section has started yet.
     */
    String previousCategory;
    private ImageLoader imageLoader;
    private DisplayImageOptions imageDisplayOptions;
    /**
     * Filter values copied from the fragment arguments at the start of every doInBackground run.
     */
    private String type;
    private String subtype;
    int disclosureSize;
    
    /**
     * Picks the fragment for a local-places action: a subtype argument gives this list filtered by
     * subtype; a type argument gives a categories fragment when that type has more than one
     * subtype, otherwise this list filtered by type; no argument gives a categories fragment when
     * there is more than one type, otherwise an unfiltered list.
     */
    public static TimedFragment handleLocalPlacesFragmentAction(Context context, HashMap<String, String> args) {
                
        TimedFragment retVal;
        Bundle bundle = new Bundle();
        
        // A subtype argument wins when both keys are present, so the type is then not put in the
        // bundle.
        if (args.containsKey("subtype")) {
            retVal = new LocalPlacesListFragment();
            bundle.putString("subtype", args.get("subtype"));
            retVal.setArguments(bundle);
            return retVal;
        } else if (args.containsKey("type")) {
            
            // Returns a single row holding the number of case-insensitive distinct subtypes.
            QueryResults cursor =
                    FMDatabase.getDatabase(context).rawQuery("SELECT COUNT(DISTINCT(upper(subType))) " +
                            "FROM localPlaces " +
                            "WHERE type = ?", new String[] {
                            args.get("type")
                    });
            // If the type has no rows the count is 0.
            cursor.moveToNext();
            // upper() folds case before counting, so subtypes "cafe", "Cafe" and "Bakery" under
            // one type count as 2 and lead to the categories fragment.
            int subTypeCount = cursor.getInt(0);
            
            if (subTypeCount > 1) {
                retVal = new LocalPlaceCategoriesFragment();
            } else {
                retVal = new LocalPlacesListFragment();
            }
            
            bundle.putString("type", args.get("type"));
            retVal.setArguments(bundle);
            return retVal;
        } else {
            // COUNT(DISTINCT type) skips NULL types, so a table whose rows all lack a type counts
            // 0 and gets the plain list.
            QueryResults cursor = FMDatabase.getDatabase(context).rawQuery("SELECT COUNT(DISTINCT(type)) FROM localPlaces", null);
            cursor.moveToNext();
            
            if (cursor.getInt(0) > 1) {
                retVal = new LocalPlaceCategoriesFragment();
            } else {
                retVal = new LocalPlacesListFragment();
                
            }
            // No bundle is attached here, so getArguments() is null in the task and no type or
            // subtype filter applies.
            return retVal;
        }
        
    }
    
    public LocalPlacesListFragment() {
        super();
        fragmentTag = TAG;
    }
    
    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts the timed action first; init then loads the list with whatever text is already in
        // the search box.
        setTimedAction("Local Places");
        init();
    }
    
    public void onDestroy() {
        super.onDestroy();
    }
    
    private void init() {
        // An empty search box yields "", which getLocalPlaces turns into null, so every place is
        // listed.
        new InitializeLocalPlacesTask().execute(etSearchText.getText().toString());
    }
    
    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long itemID) {
        // The tapped item's serverId becomes the "id" argument that the detail fragment receives.
        LocalPlace lp = (LocalPlace)parent.getAdapter().getItem(position);
        TimedFragment placeDetail = new LocalPlaceDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("id", lp.serverId);
        placeDetail.setArguments(bundle);
        
        // The detail is pushed only when the host is a FragmentLauncher; it is added through
        // PanesActivity beside this fragment.
        if ( (this.activity != null) && (this.activity instanceof FragmentLauncher) ) {
            ((PanesActivity) this.activity).addFragment(this, placeDetail);
        }
        parent.clearFocus();
    }
    
    @Override public void filterList() {
        String searchString = etSearchText.getText().toString();
        // Whitespace-only input such as "  " counts as no search and is sent as null.
        if (searchString != null && searchString.trim().length() < 1) {
            searchString = null;
        }
        // An AsyncTask can execute only once, so a finished task is replaced; a pending or running
        // one is cancelled and replaced, which means a fresh task always executes below.
        if (st == null || st.getStatus() == AsyncTask.Status.FINISHED) {
            st = new InitializeLocalPlacesTask();
        }
        if (st.getStatus() == AsyncTask.Status.RUNNING || st.getStatus() == AsyncTask.Status.PENDING) {
            st.cancel(true);
            st = new InitializeLocalPlacesTask();
        }
        st.execute(searchString);
    }
    
    @Override
    public void cancelSearch() {
        super.cancelSearch();
        // Only the task tracked in st can be stopped here; cancel(true) allows the worker thread
        // to be interrupted.
        if (st != null) {
            if (st.getStatus() == AsyncTask.Status.RUNNING || st.getStatus() == AsyncTask.Status.PENDING) {
                st.cancel(true);
            }
        }
    }
    
    /**
     * Takes the search string as its single parameter and produces the ListAdapter that
     * onPostExecute attaches.
     */
    private class InitializeLocalPlacesTask extends AsyncTask<String, Void, ListAdapter> {
        
        
        @Override
        public void onPreExecute() {
            
            // Loaded before background work because onPostExecute reads rowMetrics and
            // tableMetrics to style the list.
            listMetrics = SyncEngine.getListMetrics(activity, "default");
            tableMetrics = listMetrics.optJSONObject("table");
            rowMetrics = listMetrics.optJSONObject("row");
            
            imageLoader = ImageLoader.getInstance();
            imageDisplayOptions = ListUtils.getListDisplayImageOptions();
            disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
            // Icon size comes from the table metrics, 16 dp when absent, converted to pixels.
            disclosureSize = Graphics.dpToPx(activity, tableMetrics.optInt("disclosure-icon-size", 16));
            
            // The help button is wired up, then hidden while the search runs; progress and cancel
            // are shown, and onPostExecute reverses all three.
            searchHelp.setVisibility(View.VISIBLE);
            
            searchHelp.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    helpManager.forceTrigger("ch_tmpl_search_local");
                }
            });
            
            initSearchUI(listMetrics);
            ImageView searchImageView = (ImageView) searchLayout.findViewById(R.id.arrow);
            imageLoader.displayImage(disclosureIconPath, searchImageView, imageDisplayOptions);
            
            searchProgress.setVisibility(View.VISIBLE);
            searchCancel.setVisibility(View.VISIBLE);
            searchHelp.setVisibility(View.GONE);
            
            String currentSearchString = etSearchText.getText().toString();
            // Only a non-empty search text is written to the user action log.
            if (currentSearchString != null && !currentSearchString.isEmpty()) {
                UserDatabase.logAction(activity, "LocalSearch", currentSearchString, CAPTION_CONTEXT);
            }
        }
        
        protected ListAdapter doInBackground(String... params) {
            
            ListAdapter retVal;
            // Title and hint fall back in this order: subtype, then type, then the localized
            // "Local Places"; with type "Food" and no subtype the hint reads "Search Food".
            String navTitle = SyncEngine.localizeString(activity, "Local Places", "Local Places", CAPTION_CONTEXT);
            setActionBarTitle(SyncEngine.localizeString(activity, "Local Places", "Local Places", CAPTION_CONTEXT));
            // Cleared so values from earlier arguments do not carry into this run.
            type = null;
            subtype = null;
            
            String searchHint = navTitle;
            
            Bundle arguments = getArguments();
            if (arguments != null && arguments.containsKey("type")) {
                type = arguments.getString("type");
                setActionBarTitle(type);
                searchHint = type;
            }
            
            if (arguments != null && arguments.containsKey("subtype")) {
                subtype = arguments.getString("subtype");
                setActionBarTitle(subtype);
                searchHint = subtype;
            }
            
            setSearchBoxHint(SyncEngine.localizeString(activity, "Search", "Search") + " " + searchHint);
            
            // params[0] may be null, which getLocalPlaces treats as no search.
            retVal = setupLocalPlaceList(params[0]);
            return retVal;
        }
        
        /**
         * Returns false before any section exists, otherwise true only when the header differs
         * from the one being collected.
         */
        private boolean isPlaceInNewCategory(String categoryName) {
            
            if (previousCategory == null) {
                return false;
            }
            
            return !previousCategory.equals(categoryName);
        }
        
        private List<LocalPlace> getLocalPlaces(String searchString) {
            
            if (searchString != null && searchString.isEmpty()) {
                searchString = null;
            }
            
            BooleanSearch search = new BooleanSearch(activity);
            search.setSearchString(searchString);
            
            QueryBuilder queryBuilder = new QueryBuilder("SELECT * ");
            queryBuilder.addFrom("localPlaces");
            List<String> paramsList = new ArrayList<String>();
            
            // Probes the data to choose grouping: some row with both type and subtype non-empty
            // sorts and groups by both; otherwise a non-empty type sorts and groups by type;
            // otherwise a subtype argument still forces type grouping; otherwise the list is flat,
            // ordered by sortText and uppercased name.
            boolean hasTypes = FMDatabase.queryHasResults(activity,
                    "SELECT DISTINCT type, subtype FROM localPlaces" +
                            " WHERE type IS NOT NULL AND type != ''" +
                            " AND subtype IS NOT NULL AND subtype != '' LIMIT 1", null);
            
            if (hasTypes) {
                queryBuilder.addOrder("type, subtype, sortText");
                useTypes = true;
                useSubtypes = true;
            } else {
                hasTypes = FMDatabase.queryHasResults(activity,
                        "SELECT DISTINCT type FROM localPlaces" +
                                " WHERE type IS NOT NULL AND type != '' LIMIT 1", null);
                
                if (hasTypes) {
                    queryBuilder.addOrder("type, sortText, upper(name)");
                    useTypes = true;
                } else if (subtype != null) {
                    useTypes = true;
                    queryBuilder.addOrder("type, sortText, upper(name)");
                } else {
                    queryBuilder.addOrder("sortText, upper(name)");
                }
            }
            
            // A subtype filter takes precedence; the type filter applies only when type grouping
            // is on.
            if (subtype != null) {
                queryBuilder.appendAnd("subType = ?");
                paramsList.add(subtype);
            } else if (type != null && useTypes) {
                queryBuilder.appendAnd("type = ?");
                paramsList.add(type);
            }
            
            // Search terms are turned into a condition from this template, which matches against
            // the lowercased name with null names treated as empty.
            if (search.getSearchTerms().size() > 0) {
                queryBuilder.appendAnd(search.getQuery("(" + "IfNull(lower(name), '')" + " LIKE '%[[@]]%'" + ")"));
            }
            
            String[] paramsArray = new String[paramsList.size()];
            paramsArray = paramsList.toArray(paramsArray);
            List<LocalPlace> localPlaces;
            // Query failures are reported silently and produce an empty list, so the screen shows
            // no rows instead of failing.
            try {
                localPlaces = CoreAppsDatabase.getInstance(activity).rawQuery(LocalPlace.class, queryBuilder.getQuery(), paramsArray);
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
                localPlaces = new ArrayList<LocalPlace>();
            }
            return localPlaces;
        }
        
        private ListAdapter setupLocalPlaceList(String searchString) {
            
            BaseAdapter adapter;
            List<LocalPlace> adapterData = new LinkedList<LocalPlace>();
            resetPreviousSection();
            
            List<LocalPlace> localPlaces = getLocalPlaces(searchString);
            
            // Walks the rows in their sorted order and starts a new section whenever the header
            // changes; after the loop the last collected section is added, so each place lands in
            // one section. Rows Food/Bakery A, Food/Cafe B, Food/Cafe C give sections "Food -
            // Bakery" [A] and "Food - Cafe" [B, C].
            if (useTypes && useSubtypes) {
                adapter = new SeparatedListAdapter(activity);
                // An empty result returns an adapter with no sections.
                if (localPlaces.isEmpty()){ return adapter; }
                
                LocalPlace currentLocalPlace = localPlaces.get(0);
                String currentType = currentLocalPlace.type;
                String typeDisplay = null;
                
                // A null subtype gives the type alone as header, while an empty subtype still gets
                // the " - " suffix.
                if (currentLocalPlace.subType != null)
                    typeDisplay = currentType + " - " + currentLocalPlace.subType;
                else
                    typeDisplay = currentType;
                
                adapterData.add(currentLocalPlace);
                previousCategory = typeDisplay;
                
                for (int i = 1; i < localPlaces.size(); i++) {
                    currentLocalPlace = localPlaces.get(i);
                    currentType = currentLocalPlace.type;
                    
                    if (currentLocalPlace.subType != null)
                        typeDisplay = currentType + " - " + currentLocalPlace.subType;
                    else
                        typeDisplay = currentType;
                    
                    // Header changed: the collected rows become a closed section and a new batch
                    // begins.
                    if (isPlaceInNewCategory(typeDisplay)) {
                        ((SeparatedListAdapter) adapter).addSection(previousCategory, new LocalBusinessAdapter(activity, adapterData));
                        adapterData = new LinkedList<LocalPlace>();
                    }
                    previousCategory = typeDisplay;
                    adapterData.add(currentLocalPlace);
                }
                ((SeparatedListAdapter) adapter).addSection(previousCategory, new LocalBusinessAdapter(activity, adapterData));
            } else if (useTypes && !useSubtypes) {
                // Same walk as above, but the header is the type alone.
                adapter = new SeparatedListAdapter(activity);
                if (localPlaces.isEmpty()){ return adapter; }
                
                LocalPlace currentLocalPlace = localPlaces.get(0);
                String currentType = currentLocalPlace.type;
                adapterData.add(currentLocalPlace);
                previousCategory = currentType;
                
                for (int i = 1; i < localPlaces.size(); i++) {
                    currentLocalPlace = localPlaces.get(i);
                    currentType = currentLocalPlace.type;
                    
                    if (isPlaceInNewCategory(currentType)) {
                        ((SeparatedListAdapter) adapter).addSection(previousCategory, new LocalBusinessAdapter(activity, adapterData));
                        adapterData = new LinkedList<LocalPlace>();
                    }
                    previousCategory = currentType;
                    adapterData.add(currentLocalPlace);
                }
                ((SeparatedListAdapter) adapter).addSection(previousCategory, new LocalBusinessAdapter(activity, adapterData));
            } else {
                // Flat mode without results returns null, which leaves the ListView with no
                // adapter.
                if (!localPlaces.isEmpty()) {
                    adapter = new LocalBusinessAdapter(activity, localPlaces);
                } else {
                    adapter = null;
                }
            }
            return adapter;
        }
        
        @Override
        public void onPostExecute(ListAdapter adapter) {
            
            // The divider is taken from the row separator metrics, with its thickness given in dp.
            ListView listView = (ListView) parentView.findViewById(android.R.id.list);
            listView.setFastScrollEnabled(false);
            
            if (rowMetrics.has("separator")) {
                JSONObject separator = rowMetrics.optJSONObject("separator");
                listView.setDivider(new ColorDrawable(Color.parseColor(separator.optString("color"))));
                listView.setDividerHeight(Graphics.dpToPx(activity, separator.optInt("thickness")));
            }
            
            // Table padding becomes top and bottom margins of the list, and its background color
            // comes from the same metrics.
            if (tableMetrics != null) {
                JSONObject padding = tableMetrics.optJSONObject("padding");
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
                listView.setLayoutParams(lp);
                listView.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
            }
            
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(LocalPlacesListFragment.this);
            // Restores the scroll offset kept in scrollPosition, so a reload does not jump back to
            // the top.
            listView.setSelectionFromTop(scrollPosition, 0);
            
            helpManager.trigger("ch_tmpl_local_places_list");
            // Reports the load as finished, then swaps the busy controls back for the help button.
            initializationComplete();
            searchProgress.setVisibility(View.GONE);
            searchCancel.setVisibility(View.GONE);
            searchHelp.setVisibility(View.VISIBLE);
        }
        
    }
    
    /**
     * Plain adapter over one list of places; each row shows the place name with a disclosure
     * arrow, and one instance is used per section.
     */
    public class LocalBusinessAdapter extends BaseAdapter {
        
        Context ctx;
        List<LocalPlace> items;
        
        public LocalBusinessAdapter(Context context, List<LocalPlace> data) {
            ctx = context;
            items = data;
        }
        
        public int getCount() {
            return items.size();
        }
        
        public Object getItem(int position) {
            return items.get(position);
        }
        
        public long getItemId(int position) {
            // The position doubles as the id; onItemClick does not use it.
            return position;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
            
            ListViewHolder holder;
            
            // A new row is inflated only when none is recycled; the arrow image is loaded once at
            // that point and kept when the row is reused, and the holder saves repeated view
            // lookups.
            if (convertView == null) {
                convertView = ListUtils.getListLayout(ctx);
                holder = new ListViewHolder();
                holder.listTitle = (TextView) convertView.findViewById(R.id.list_complex_title);
                holder.arrow = (ImageView)convertView.findViewById(R.id.arrow);
                imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);
                convertView.setTag(holder);
            } else {
                holder = (ListViewHolder)convertView.getTag();
            }
            
            // Only the title changes per position; everything else comes from the reused row.
            if (items != null) {
                
                LocalPlace localPlace = items.get(position);
                holder.listTitle.setText(localPlace.name);
                
            }
            
            return convertView;
        }
    }
    
}
