/*
 * Shows the distinct local-place types found in the localPlaces table as a themed menu, with an
 * "All Listings" row and a section header above the list. onActivityCreated starts
 * InitializeCategoriesTask, whose background step loads theme metrics through initResources and
 * runs the query; its onPostExecute then binds the rows through LocalPlaceAdapter and styles the
 * button, header and row separators. Tapping a type or the all row hands a new
 * LocalPlacesListFragment to the hosting PanesActivity. The list's first visible row is saved on
 * pause and restored when the list is rebuilt.
 */
package com.talnora.android.followme;

import android.os.AsyncTask;
import android.os.Bundle;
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

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.aas_meetings.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

import org.json.JSONObject;

public class LocalPlaceCategoriesFragment extends TimedFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
	public final static String CAPTION_CONTEXT = "LocalPlaces";
	public final static String TAG = "LocalPlaceCategoriesFragment";
	
	/**
	 * First visible row saved in onPause; onPostExecute restores it only when above zero, so a
	 * list left at the top is not repositioned.
	 */
	int scrollPosition  = 0;
	
	/**
	 * These theme fields stay null until initResources runs inside the background task, so
	 * onPostExecute and the adapter may only read them after that.
	 */
	Map<String, ThemeVariable> variables;
	JSONObject menuMetrics, rowMetrics;
	String disclosureIconPath;
	
	// imageLoader is "ImageLoader", which downloads images from the server & manages cache.
	private ImageLoader imageLoader;
	private DisplayImageOptions imageDisplayOptions;
	
	public LocalPlaceCategoriesFragment() {
		super();
		this.fragmentTag = TAG;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup aContainer, Bundle savedInstanceState) {
		return onCreateView(inflater, aContainer, savedInstanceState, R.layout.menu_layout);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Local Places Categories");
		init();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Relies on parentView still holding the list inflated from menu_layout.
		ListView openList = (ListView)parentView.findViewById(android.R.id.list);
		scrollPosition = openList.getFirstVisiblePosition();
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Reads theme variables and the "default" menu metrics, keeps their "row" object, and resolves
	 * the disclosure icon URL from the theme variable named by that row's
	 * "disclosure-icon-variable" key.
	 */
	protected void initResources() {
		variables = SyncEngine.getThemeVariables(activity);
		menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
		rowMetrics = menuMetrics.optJSONObject("row"); 
		
		imageLoader = ImageLoader.getInstance();
		imageDisplayOptions = ListUtils.getListDisplayImageOptions();	
		
		disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, rowMetrics.optString("disclosure-icon-variable"));
	}
	
	private void init() {
		new InitializeCategoriesTask().execute(new Void[] {});
	}
	
	@Override
	public void onClick(View v) {
		
		// Navigation happens only when the host is a FragmentLauncher; otherwise the tap does
		// nothing. No arguments bundle is set for this fragment.
		if (activity != null && activity instanceof FragmentLauncher) {
			PanesActivity pActivity = (PanesActivity) activity;
			pActivity.addFragment(this, new LocalPlacesListFragment());
		}
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The type is taken from the tapped row's displayed title, which getView fills from column
		// 0 of the query, and is passed under the "type" key.
		TextView titleText = (TextView)view.findViewById(R.id.list_complex_title);
		String title = titleText.getText().toString();
		
		TimedFragment fragment = new LocalPlacesListFragment();
		Bundle bundle = new Bundle();
		bundle.putString("type", title);
		fragment.setArguments(bundle);
		
		
		if (activity != null && activity instanceof FragmentLauncher) {
			PanesActivity pActivity = (PanesActivity) activity;
			pActivity.addFragment(this, fragment);
		}
	}
	
	
	private class InitializeCategoriesTask extends AsyncTask<Void, Void, QueryResults> {
		
		@Override
		protected QueryResults doInBackground(Void... params) {
			
			// The caption is localized under CAPTION_CONTEXT before the theme resources are
			// loaded.
			setActionBarTitle(SyncEngine.localizeString(activity, "Local Places", "Local Places", CAPTION_CONTEXT));
			
			initResources();
			
			// SQL query
			FMDatabase db = FMDatabase.getDatabase(activity);
			
			// Null and empty types are dropped and duplicates merged, so rows typed "Park",
			// "Park", "" and NULL give a single "Park" entry, sorted alphabetically.
			String stmt = "SELECT DISTINCT type FROM localPlaces WHERE type IS NOT NULL AND type <> '' ORDER BY type";
			// The results go to onPostExecute, which runs on the UI thread and builds the adapter
			// from them.
			return db.rawQuery(stmt, null); 
		}
		@Override
		public void onPostExecute(QueryResults result) {
		    // ListView
			ListView menuList = (ListView)parentView.findViewById(android.R.id.list);
			
			LocalPlaceAdapter groupsAdapter = new LocalPlaceAdapter(result);
			menuList.setAdapter(groupsAdapter);
			menuList.setOnItemClickListener(LocalPlaceCategoriesFragment.this);
			if (scrollPosition > 0) {
				// An offset of 0 puts the saved row flush with the top of the list.
				menuList.setSelectionFromTop(scrollPosition, 0);
			}
			
			
			// All button, Disclosure View
			
	        // Container for entire row, including accessory (e.g., disclosure arrow)
			LinearLayout allButton = (LinearLayout)parentView.findViewById(R.id.allButton);
			
	        // Set container layout
			LinearLayout.LayoutParams containerLayout;
			// Existing layout params are reused so inflated attributes survive; without them the
			// row falls back to full width and content height.
			if (allButton.getLayoutParams() != null) {
				containerLayout = (LinearLayout.LayoutParams) allButton.getLayoutParams();
			} else {
				containerLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
	        ListUtils.applyMenuLayout(activity, allButton, containerLayout);
	        
	        // Set text
	        TextView button = (TextView)allButton.findViewById(R.id.list_complex_title);
	        button.setText(SyncEngine.localizeString(activity, "All Listings", "All Listings", CAPTION_CONTEXT));
	        allButton.setOnClickListener(LocalPlaceCategoriesFragment.this);
	        
	        // Disclosure arrow
			ImageView arrow = (ImageView) allButton.findViewById(R.id.arrow);
			imageLoader.displayImage(disclosureIconPath, arrow, imageDisplayOptions);
	        
			
			// Header container
			RelativeLayout headerContainer = (RelativeLayout)findViewById(R.id.groupsHeader);
			
			// Set header container layout
			LinearLayout.LayoutParams headerContainerLayout;
			if (headerContainer.getLayoutParams() != null) {
				headerContainerLayout = (LinearLayout.LayoutParams) headerContainer.getLayoutParams();
			} else {
				headerContainerLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			ListUtils.applyMenuHeaderLayout(activity, headerContainer, headerContainerLayout);

			// Set margins, use table padding as margins
	        int verticalMargins = ListUtils.getVerticalMenuMargins(activity);
			
	        // Get container padding to use as horizontal margins
			JSONObject menuItemContainer = menuMetrics.optJSONObject("item-container");
			JSONObject tableRowContainerPadding = menuItemContainer.optJSONObject("padding");
			
			// The item container's left and right padding become the header's horizontal margins
			// so it lines up with the row contents; optInt gives 0 for a missing key.
			int horizontalLeftMargin = tableRowContainerPadding.optInt("left"); // padding instead of margins
	        int horizontalRightMargin = tableRowContainerPadding.optInt("right");
	        
			headerContainerLayout.setMargins(horizontalLeftMargin, verticalMargins, horizontalRightMargin, verticalMargins);
			headerContainer.setLayoutParams(headerContainerLayout);
			
			// Sub-header
			TextView headerTitle = (TextView)findViewById(R.id.list_header_title);
			headerTitle.setText(SyncEngine.localizeString(activity, "Browse by %%Category%%", "Browse by %%Category%%", CAPTION_CONTEXT)); 
			
			// Row seperator
			ListUtils.setMenuRowSeparator(activity, menuList, rowMetrics);
			
			// Fired only after the list, button and header have been built.
			helpManager.trigger("ch_tmpl_local_places_menu");
		}
	}
	
	/**
	 * Serves rows straight from the query results by moving to a position and reading column 0.
	 */
	private class LocalPlaceAdapter extends BaseAdapter {
		QueryResults results = null;
		
		public LocalPlaceAdapter(QueryResults results) {
			this.results = results;
		}
		
		@Override
		public int getCount() {
			return results.getCount();
		}
	
		@Override
		public Object getItem(int position) {
			// getItem and getView both reposition the shared results before reading, so neither
			// depends on where the other left it.
			results.moveToPosition(position);
			return results.getString(0);
		}
	
		@Override
		public long getItemId(int position) {
			// The id is the row position itself.
			return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ListViewHolder holder;
			View row = convertView;
			
			// A new row gets its holder cached in the tag; the disclosure icon is loaded only here
			// because every row shows the same one, so recycled rows keep it.
			if (row == null)	{
		        row = ListUtils.getMenuLayout(activity);
				holder = new ListViewHolder();
				holder.arrow = (ImageView)row.findViewById(R.id.arrow);
				holder.listTitle = (TextView)row.findViewById(R.id.list_complex_title);
				
	
				imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);
				
				row.setTag(holder);
			}
			else
			{
				holder = (ListViewHolder)row.getTag();
			}
			
			// The title is rebound on every call because a recycled row still shows the text of
			// its previous position.
			results.moveToPosition(position);
			holder.listTitle.setText(results.getString(0));
			
			return row;
		}
	}
}
