/*
 * Lists product categories one level at a time from CoreAppsDatabase, where each row has three
 * category columns, and lets the user drill down or jump to the product list. The path chosen so
 * far arrives as the "categories" string list in the fragment arguments; its size, 0 to 2, picks
 * which column is listed and which ones are filtered. InitializeFragmentTask reads that path,
 * loads menu styling and runs getCategories off the UI thread, then builds the adapter, the "All"
 * row and the header on the UI thread. A row tap pushes either a deeper ProductCategoryFragment or
 * a ProductsListFragment, each given the extended path.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.ProductCategory;
import com.talnora.android.followme.aas_meetings.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ProductCategoryFragment extends TimedFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    public static final String TAG = "ProductCategoryFragment";
    /**
     * Names picked at earlier levels, in order; set in doInBackground, and onClick and onItemClick
     * call size() on it, so it must be set before they run. Its size selects the column shown: 0
     * gives category1, 1 gives category2, 2 gives category3.
     */
    private ArrayList<String> categories;
    private DisplayImageOptions imageDisplayOptions;
    JSONObject menuMetrics;
    JSONObject tableMetrics;
    JSONObject rowMetrics;
    private ImageLoader imageLoader;
    String disclosureIconPath;
    /**
     * Index of the first visible row, saved in onPause; onPostExecute scrolls back to it when it
     * is above 0 and then resets it, so it is applied once.
     */
    int scrollPosition = 0;

    private static final String CAPTION_CONTEXT = "Products";

    public ProductCategoryFragment() {
        super();
        fragmentTag = TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container,
                savedInstanceState, R.layout.menu_layout);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction("Product Categories");
        init();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Captured here because onPostExecute installs a new adapter whenever the task runs again;
        // without it the list would reopen at the top.
        ListView categoriesList = (ListView) parentView.findViewById(android.R.id.list);
        scrollPosition = categoriesList.getFirstVisiblePosition();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    protected void init() {
        new InitializeFragmentTask().execute();
    }

    /**
     * Handles the "All" row: opens the product list for the current path instead of descending
     * another level.
     */
    @Override
    public void onClick(View v) {
        Fragment nextFrag = new ProductsListFragment();
        Bundle nextBundle = new Bundle();
        // An empty path adds no "categories" key, so ProductsListFragment gets a bundle without it
        // rather than an empty list.
        if(categories.size() > 0)
        {
            nextBundle.putSerializable("categories", categories);
        }
        nextFrag.setArguments(nextBundle);

        if (activity != null && activity instanceof FragmentLauncher) {
            ((PanesActivity)activity).addFragment(ProductCategoryFragment.this, nextFrag);
        }
    }

    // doubles single quotes so a category name can be embedded in a quoted SQL literal
    private static String escapeSql(String value) {
        // For example, Men's becomes Men''s, which the quoted literal built in getCategories reads
        // back as the original name.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Builds a WHERE clause that fixes each chosen level and requires the next column to be
     * non-null, then queries ProductCategory rows, passing that next column name as both of the
     * last two query arguments. Any exception, including one from a null previousCategories, is
     * reported through handleSilentException and yields an empty list.
     */
    public static List<ProductCategory> getCategories(Context context, ArrayList<String> previousCategories) {
        List<ProductCategory> allCategories;
        try {
            // The next column to list: an empty path gives 1, two names give 3.
            int index = previousCategories.size() + 1;

            // Traces: [] gives "category1 IS NOT NULL"; [Shoes] gives "category1 = 'Shoes' AND
            // category2 IS NOT NULL"; [Shoes, Boots] gives "category1 = 'Shoes' AND category2 =
            // 'Boots' AND category3 IS NOT NULL". Only the first two names are used.
            String where = "category1 ";
            if(previousCategories.size() > 0)
            {
                where += "= '" + escapeSql(previousCategories.get(0)) + "' AND category2 ";
            }
            if(previousCategories.size() > 1)
            {
                where += "= '" + escapeSql(previousCategories.get(1)) + "' AND category3 ";
            }
            where += "IS NOT NULL";

            allCategories = CoreAppsDatabase.getInstance(context).query(ProductCategory.class, where.toString(), null, "category"+index, "category"+index);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
            allCategories = new ArrayList<>();
        }
        return allCategories;
    }

    /**
     * Adapter over the rows returned by getCategories; it reads the outer categories field to
     * decide which column each row shows, so it is tied to the fragment instance.
     */
    public class ProductCategoryAdapter extends BaseAdapter {
        List<ProductCategory> list;
        ImageLoader imageLoader;
        DisplayImageOptions displayImageOptions;
        Context context;
        String disclosureIconPath;

        public ProductCategoryAdapter(Context context, List<ProductCategory> list, String disclosureIconPath) {
            this.context = context;
            this.list = list;
            this.disclosureIconPath = disclosureIconPath;
            imageLoader = ImageLoader.getInstance();
            displayImageOptions = ListUtils.getListDisplayImageOptions();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only newly created rows load the disclosure icon; a recycled view keeps the icon it
            // already has, so the image loader is not called again on each scroll.
            if (convertView == null) {
                convertView = ListUtils.getMenuLayout(context);
                if(disclosureIconPath != null)
                {
                    ImageView disclosureIcon = (ImageView) convertView.findViewById(R.id.arrow);
                    imageLoader.displayImage(disclosureIconPath, disclosureIcon, displayImageOptions);
                }
            }

            ProductCategory category = list.get(position);

            TextView title = (TextView) convertView.findViewById(R.id.list_complex_title);
            // Shows the column one level below the chosen path; a path longer than two sets no
            // text, leaving whatever the view already holds.
            if(categories == null || categories.size() == 0)
            {
                title.setText(category.category1);
            }
            else if(categories.size() == 1)
            {
                title.setText(category.category2);
            }
            else if(categories.size() == 2)
            {
                title.setText(category.category3);
            }

            return convertView;
        }
    }

    /**
     * onPreExecute titles the bar and shows the progress dialog on the UI thread, doInBackground
     * reads the path, styling and rows on a worker thread, and onPostExecute wires the views and
     * dismisses the dialog.
     */
    private class InitializeFragmentTask extends AsyncTask<Void, Void, List<ProductCategory>> {
        @Override
        public void onPreExecute() {
            setActionBarTitle(SyncEngine.localizeString(activity, "Product Categories", "Product Categories", "Products"));
            showProgressDialog();
        }

        @Override
        protected List<ProductCategory> doInBackground(Void... params) {
            // getting categories that this user has already passed through
            categories = new ArrayList<String>();
            // Without a "categories" argument the path stays empty, so the top level, category1,
            // is listed.
            Bundle args = getArguments();
            if(args != null && args.containsKey("categories"))
            {
                categories = args.getStringArrayList("categories");
                // Joins the path with commas, e.g. [Shoes, Boots] becomes "Shoes, Boots"; a single
                // name is used as is.
                String categoriesText = "";
                if(categories.size() == 1)
                {
                    categoriesText = categories.get(0);
                }
                else{
                    for(int i = 0; i < categories.size(); i++)
                    {
                        categoriesText += categories.get(i);
                        if(i < categories.size() - 1)
                        {
                            categoriesText += ", ";
                        }
                    }
                }
                final String allText = categoriesText;
                // This method runs on a worker thread, so the view change is posted to the UI
                // thread; the runnable reads only allText, a final copy of the joined text.
                activity.runOnUiThread(new Runnable(){
                    public void run() {
                        LinearLayout allLayout = (LinearLayout) findViewById(R.id.allButton);
                        TextView allButton = (TextView) allLayout.findViewById(R.id.list_complex_title);
                        if (allButton != null) {
                            allButton.setText(SyncEngine.localizeString(activity, "All") +" "+ allText);
                        }
                    }
                });
            }

            // menuMetrics must be non-null and contain "row", because rowMetrics is dereferenced
            // below with no null check.
            menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
            tableMetrics = menuMetrics.optJSONObject("table");
            rowMetrics = menuMetrics.optJSONObject("row");

            imageLoader = ImageLoader.getInstance();
            imageDisplayOptions = ListUtils.getListDisplayImageOptions();

            // Kept in a field so the "All" row in onPostExecute and the adapter's rows show the
            // same icon.
            disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, rowMetrics.optString("disclosure-icon-variable"));


            return getCategories(activity, categories);
        }

        @Override
        public void onPostExecute(List<ProductCategory> categoryList) {
            // Builds a fresh adapter from the query result each time the task completes; row taps
            // go to onItemClick.
            ListView productsList = (ListView) parentView.findViewById(android.R.id.list);
            ProductCategoryAdapter adapter = new ProductCategoryAdapter(activity, categoryList, disclosureIconPath);
            productsList.setAdapter(adapter);
            productsList.setOnItemClickListener(ProductCategoryFragment.this);

            if(scrollPosition > 0)
            {
                productsList.setSelectionFromTop(scrollPosition, 0);
                scrollPosition = 0;
            }

            LinearLayout allLayout = (LinearLayout) parentView.findViewById(R.id.allButton);
            // Reuses existing layout params when present so applyMenuLayout adjusts them in place;
            // the cast requires LinearLayout params.
            LinearLayout.LayoutParams params = (allLayout.getLayoutParams() != null) ?
                    (LinearLayout.LayoutParams) allLayout.getLayoutParams() :
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);


            ListUtils.applyMenuLayout(activity, allLayout, params);
            TextView allButton = (TextView) allLayout.findViewById(R.id.list_complex_title);
            allButton.setText(SyncEngine.localizeString(activity, "All %%Products%%", "All %%Products%%", "Products"));
            allLayout.setOnClickListener(ProductCategoryFragment.this);
            ImageView allDisclosureIcon = (ImageView) allLayout.findViewById(R.id.arrow);
            imageLoader.displayImage(disclosureIconPath, allDisclosureIcon, imageDisplayOptions);


            RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.groupsHeader);
            LinearLayout.LayoutParams headerParams;
            if(headerLayout.getLayoutParams() != null){
                headerParams = (LinearLayout.LayoutParams) headerLayout.getLayoutParams();
            }
            else{
                headerParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            ListUtils.applyMenuHeaderLayout(activity, headerLayout, headerParams);

            // The header gets the menu items' left and right padding as horizontal margins, plus
            // the menu's vertical margin above and below; e.g. padding 12 and 12 with margin 8
            // gives margins 12, 8, 12, 8. "item-container" and its "padding" must both exist.
            int verticalMargins = ListUtils.getVerticalMenuMargins(activity);
            JSONObject container = menuMetrics.optJSONObject("item-container");
            JSONObject itemPadding = container.optJSONObject("padding");
            int leftPadding = itemPadding.optInt("left");
            int rightPadding = itemPadding.optInt("right");
            headerParams.setMargins(leftPadding, verticalMargins, rightPadding, verticalMargins);
            headerLayout.setLayoutParams(headerParams);

            TextView headerTitle = (TextView) findViewById(R.id.list_header_title);
            headerTitle.setText(SyncEngine.localizeString(activity, "Browse by %%Category%%", "Browse by %%Category%%", "Products"));


            ListUtils.setMenuRowSeparator(activity, productsList, rowMetrics);
            dismissProgressDialog();

            helpManager.trigger("ch_tmpl_products_menu");
        }
    }

    /**
     * Appends the tapped row's name at the current level to a copy of the path, then checks the
     * row's next column: a value means a deeper level exists, so another ProductCategoryFragment
     * is pushed; null, or a path already two long, opens ProductsListFragment. E.g. path [] and
     * row (Shoes, Boots) gives [Shoes] and a new category screen; row (Shoes, null) gives [Shoes]
     * and the product list.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ProductCategory category = (ProductCategory) parent.getAdapter().getItem(position);
        String newCategoryName = category.category1;
        if(categories.size() == 1){
            newCategoryName = category.category2;
        }
        else if(categories.size() == 2){
            newCategoryName = category.category3;
        }
        // Copied so the next fragment's path does not share this fragment's list.
        ArrayList<String> newCategories = new ArrayList<>(categories);
        newCategories.add(newCategoryName);
        String nextCategory = null;
        if(categories.size() == 0)
        {
            nextCategory = category.category2;
        }
        else if(categories.size() == 1)
        {
            nextCategory = category.category3;
        }

        if(nextCategory != null)
        {
            Fragment nextFrag = new ProductCategoryFragment();
            Bundle nextBundle = new Bundle();
            nextBundle.putSerializable("categories", newCategories);
            nextFrag.setArguments(nextBundle);
            if (activity != null && activity instanceof FragmentLauncher) {
                ((PanesActivity)activity).addFragment(ProductCategoryFragment.this, nextFrag);
            }
        }
        else{
            Fragment nextFrag = new ProductsListFragment();
            Bundle nextBundle = new Bundle();
            nextBundle.putSerializable("categories", newCategories);
            nextFrag.setArguments(nextBundle);
            if (activity != null && activity instanceof FragmentLauncher) {
                ((PanesActivity)activity).addFragment(ProductCategoryFragment.this, nextFrag);
            }
        }

    }
}
