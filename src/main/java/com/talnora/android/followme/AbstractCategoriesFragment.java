/*
 * Shows a menu of abstract categories, or the subcategories of one category when a category is
 * passed in the arguments, optionally narrowed by an abstract type. Once the activity exists, a
 * background task runs one of four grouped queries on the abstracts table that skip fully
 * embargoed rows, and builds a list of Bundles for the inner adapter. The UI thread then binds
 * that list, styles it, and sets up the All button and the header. Tapping a top-level category
 * opens another instance of this fragment if that category has subcategories, otherwise the
 * abstracts list. Tapping a subcategory or All opens the abstracts list with the filters that are
 * set. The scroll position saved on pause is restored after the next load.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.aas_meetings.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AbstractCategoriesFragment extends TimedFragment implements AdapterView.OnItemClickListener {
    public static final String TAG = "AbstractCategoriesFragment";
    
    /**
     * An empty category means top-level categories are listed, and an empty type means no type
     * filter. Both are read from the arguments in onPreExecute.
     */
    String category = "";
    String type = "";
    String disclosureIconPath;
    private ImageLoader imageLoader;
    private DisplayImageOptions imageDisplayOptions;
    JSONObject menuMetrics;
    JSONObject rowMetrics;
    
    private static final String CAPTION_CONTEXT = "Abstracts";
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return onCreateView(inflater, parent, savedInstanceState, R.layout.menu_layout);
    }
    
    public AbstractCategoriesFragment() {
        fragmentTag = TAG;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
    }
    
    /**
     * The first visible row is saved in onPause, then restored and cleared in onPostExecute, so
     * the next load of the list scrolls back to it.
     */
    int scrollPosition = 0;
    @Override
    public void onPause() {
        super.onPause();
        ListView listView = (ListView)parentView.findViewById(android.R.id.list);
        scrollPosition = listView.getFirstVisiblePosition();
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The chosen label is read from the row's title view, which getView fills with the
        // Bundle's category value.
        String subCategory = ((TextView)view.findViewById(R.id.list_complex_title)).getText().toString();
        
        // At the top level, the clicked row is itself a category.
        if (category == null || category.length() == 0) {
            UserDatabase.logAction(activity, "Abstract Category Selected", subCategory);
            
            // Check if the selected category has any subcategories
            String sql = "SELECT subCategory FROM abstracts WHERE category = ? AND subCategory IS NOT NULL AND length(subCategory) > 0 AND NOT (embargoType = 'all' AND isEmbargoed == 1) ";
            // The check uses the same embargo filter as the list queries, so a category whose
            // subcategories are all embargoed goes straight to the abstracts list.
            if (FMDatabase.queryHasResults(activity, sql, new String[] { subCategory })) {
                Bundle bundle = new Bundle();
                bundle.putString("category", subCategory);
                // Here type is always passed, even when empty, while the other branches add it
                // only when it is set.
                bundle.putString("type", type);
                TimedFragment fragment = new AbstractCategoriesFragment();
                fragment.setArguments(bundle);
                addFragment(this, fragment);
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("category", subCategory);
                if (type.length() > 0) {
                    bundle.putString("type", type);
                }
                TimedFragment fragment = new AbstractsListFragment();
                fragment.setArguments(bundle);
                addFragment(this, fragment);
            }
            
            return;
        }
        
        // Past this point a category is already set, so the click is on a subcategory, and both
        // values are sent to the list.
        UserDatabase.logAction(activity, "Abstract Category Selected", category, subCategory);
        
        Bundle bundle = new Bundle();
        bundle.putString("category", category);
        bundle.putString("subcategory", subCategory);
        if (type.length() > 0) {
            bundle.putString("type", type);
        }
        
        TimedFragment fragment = new AbstractsListFragment();
        fragment.setArguments(bundle);
        addFragment(this, fragment);
    }
    
    private void init() {
        new InitializeCategoriesTask().execute();
    }
    
    /**
     * Adapter over Bundles with a category key. As an inner class it reads the fragment's
     * imageLoader, display options and icon path, which onPreExecute sets before this adapter is
     * created.
     */
    public class AbstractsCategoriesAdapter extends BaseAdapter {
        Context ctx;
        List<Bundle> items;
        
        public AbstractsCategoriesAdapter(Context context, List<Bundle> array) {
            ctx = context;
            items = array;
        }
        
        @Override
        public int getCount() {
            return items.size();
        }
    
        @Override
        public Object getItem(int position) {
            return items.get(position);
        }
    
        @Override
        public long getItemId(int position) {
            return position;
        }
    
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Bundle item = items.get(position);
            ListViewHolder holder = null;
            
            if (convertView == null) {
                convertView = ListUtils.getMenuLayout(ctx);
                
                holder = new ListViewHolder();
                holder.listTitle = (TextView) convertView.findViewById(R.id.list_complex_title);
                holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
                
                
                imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);
                
                convertView.setTag(holder);
            } else {
                holder = (ListViewHolder) convertView.getTag();
            }
    
            // At the subcategory level, this key holds the subcategory, because the query aliases
            // that column as category.
            String itemTitle = item.getString("category");
            
            TextView listTitle = holder.listTitle;
            listTitle.setText(itemTitle);
    
            return convertView;
        }
    }
    
    /**
     * onPreExecute runs on the UI thread and sets the fields the later steps rely on. Category and
     * type pick the query in doInBackground, and the metrics and icon path style the rows and
     * header in onPostExecute.
     */
    private class InitializeCategoriesTask extends AsyncTask<Void, Void, ListAdapter> {
        String allText;
        String browseByText;
        
        @Override 
        protected void onPreExecute() {
            setActionBarTitle(SyncEngine.localizeString(activity, "Abstracts", "Abstracts", CAPTION_CONTEXT));
            setTimedAction("Abstract Categories");
            
            allText = SyncEngine.localizeString(activity, "All %%Abstracts%%", "All %%Abstracts%%", CAPTION_CONTEXT);
            browseByText = SyncEngine.localizeString(activity, "Browse by %%Category%%", "Browse by %%Category%%", CAPTION_CONTEXT);
    
            Bundle bundle = getArguments();
            
            // With a category argument, the labels switch to subcategory wording. For example,
            // category Oncology gives the All button the text "All Oncology", using the localized
            // word for All.
            if (bundle != null && bundle.containsKey("category")) {
                category = bundle.getString("category");
                allText = SyncEngine.localizeString(activity, "All", "All", CAPTION_CONTEXT) + " " + category;
                browseByText = SyncEngine.localizeString(activity, "Browse by %%Subcategory%%", "Browse by %%Subcategory%%", CAPTION_CONTEXT);
            }
    
            if (category != null) {
                setTimedId(category);
            }
    
            if (bundle != null && bundle.containsKey("type")) {
                type = bundle.getString("type");
            }
            
            menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
            rowMetrics = menuMetrics.optJSONObject("row");
            
            imageLoader = ImageLoader.getInstance();
            imageDisplayOptions = ListUtils.getListDisplayImageOptions();
            // The theme variable name for the disclosure icon comes from the row metrics rather
            // than from a fixed key.
            disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, rowMetrics.optString("disclosure-icon-variable"));
         }
    
        @Override
        protected ListAdapter doInBackground(Void... params) {
            QueryResults query;
            
            // Four queries cover the cases of category set or not and type set or not. Each groups
            // by the shown column so every name appears once, sorts case-insensitively, and
            // excludes rows where embargoType is 'all' and isEmbargoed is 1. In SQLite, the
            // serverId aliased as _id comes from one row of each group.
            if (category.length() > 0) {
                if (type.length() > 0) {
                    query = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId as _id, subCategory as category FROM abstracts " +
                            "WHERE category = ? AND subCategory IS NOT NULL AND type = ? AND length(subCategory) > 0 AND NOT (embargoType = 'all' AND isEmbargoed == 1) " +
                            "GROUP BY subCategory ORDER BY subCategory COLLATE NOCASE ",
                            new String[] { category, type });
                } else {
                    query = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId as _id, subcategory as category FROM abstracts " +
                            "WHERE category = ? AND subCategory IS NOT NULL AND length(subCategory) > 0 AND NOT (embargoType = 'all' AND isEmbargoed == 1) " +
                    		"GROUP BY subCategory ORDER BY subCategory COLLATE NOCASE",
                            new String[] { category });
                }
            } else {
                if (type.length() > 0) {
                    query = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId as _id, category FROM abstracts " +
                            "WHERE category IS NOT NULL AND type = ? AND length(category) > 0 AND NOT (embargoType = 'all' AND isEmbargoed == 1) " +
                            "GROUP BY category ORDER BY category COLLATE NOCASE",
                            new String[] { type });
                } else {
                    query = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId as _id, category FROM abstracts " +
                            "WHERE category IS NOT NULL AND length(category) > 0 AND NOT (embargoType = 'all' AND isEmbargoed == 1) " +
                            "GROUP BY category ORDER BY category COLLATE NOCASE", null);
                }
            }
            
            // Rows are copied into Bundles for the adapter. Column 0 is the _id and column 1 is
            // the category or subcategory name.
            List<Bundle> cursorAsList = new ArrayList<Bundle>();
            while(query.moveToNext()) {
                Bundle item = new Bundle();
                item.putString("_id", query.getString(0));
                item.putString("category", query.getString(1));
                cursorAsList.add(item);
            }
            
            return new AbstractsCategoriesAdapter(activity, cursorAsList);
        }
        
        @Override
        protected void onPostExecute(ListAdapter listAdapter) {
            // Runs on the UI thread once the query finishes. It binds the adapter, makes this
            // fragment handle row clicks, and applies the menu separator and table metrics.
            ListView listView = (ListView) parentView.findViewById(android.R.id.list);
            listView.setAdapter(listAdapter);
            listView.setOnItemClickListener(AbstractCategoriesFragment.this);
            ListUtils.setMenuRowSeparator(activity, listView, rowMetrics);
            ListUtils.applyMenuMetrics(activity, listView, menuMetrics.optJSONObject("table"));
            
            // The All button sits outside the list and opens every abstract for the current
            // category and type.
            LinearLayout layout = (LinearLayout) findViewById(R.id.allButton);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    allAbstractsClicked();
                    
                }
            });
            
            // Existing layout params are reused when present; otherwise a full-width, wrap-height
            // set is made before the menu layout is applied.
            LinearLayout.LayoutParams params = (layout.getLayoutParams() != null) ?
                    (LinearLayout.LayoutParams) layout.getLayoutParams() :
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ListUtils.applyMenuLayout(activity, layout, params);
            
            TextView allButtonTitle = (TextView) layout.findViewById(R.id.list_complex_title);
            allButtonTitle.setText(allText);
            
            ImageView arrow = (ImageView) layout.findViewById(R.id.arrow);
            imageLoader.displayImage(disclosureIconPath, arrow, imageDisplayOptions);
            
            RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.groupsHeader);
            LinearLayout.LayoutParams headerLayoutParams;
            if (headerLayout.getLayoutParams() != null) {
            	headerLayoutParams = (LinearLayout.LayoutParams) headerLayout.getLayoutParams();
            } else {
            	headerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);	
            }
            ListUtils.applyMenuHeaderLayout(activity, headerLayout, headerLayoutParams);
            
            TextView headerTitle = (TextView)headerLayout.findViewById(R.id.list_header_title);
            headerTitle.setText(browseByText);

            // The header gets the vertical menu margin at top and bottom, and the item container's
            // left and right padding as side margins. The params are set back on the view so the
            // change takes effect.
            int verticalMargins = ListUtils.getVerticalMenuMargins(activity);
            JSONObject itemContainerMetrics = menuMetrics.optJSONObject("item-container");
            JSONObject innerMargins = itemContainerMetrics.optJSONObject("padding");
            headerLayoutParams.setMargins(innerMargins.optInt("left"), verticalMargins, innerMargins.optInt("right"), verticalMargins);
            headerLayout.setLayoutParams(headerLayoutParams);

            // The saved position is applied once and then zeroed, so later loads start at the top.
            // Position 0 needs no restore.
            ListView listView1 = (ListView)parentView.findViewById(android.R.id.list);
            if (scrollPosition > 0) {
                listView1.setSelectionFromTop(scrollPosition, 0);
                scrollPosition = 0;
            }
        }
    }
    
    /**
     * Opens the abstracts list with only the filters that are set. At the top level with no type,
     * the bundle is empty.
     */
    public void allAbstractsClicked() {
        Bundle bundle = new Bundle();
        if (category.length() > 0) {
            bundle.putString("category", category);
        }
        
        if (type.length() > 0) {
            bundle.putString("type", type);
        }
        
        TimedFragment fragment = new AbstractsListFragment();
        fragment.setArguments(bundle);
        addFragment(this, fragment);
    }
}
