/*
 * Lists the places that hold at least one exhibitor's booth, and opens an exhibitor list filtered
 * by the tapped place, or unfiltered from the "all" button. init starts an AsyncTask. Its
 * doInBackground reads the arguments, localized strings, menu metrics and the place query. Its
 * onPostExecute binds the adapter, restores the scroll position saved in onPause and styles the
 * header views. The fields menuMetrics, rowMetrics, disclosureIconPath, imageLoader and
 * imageDisplayOptions are filled in the background step and read both by onPostExecute and by the
 * adapter's getView, so the adapter relies on the task having run first.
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

import com.talnora.android.followme.DataClasses.Place;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.aas_meetings.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ExhibitorLocationsFragment extends TimedFragment implements AdapterView.OnItemClickListener, View.OnClickListener{

	public static final String TAG = "ExhibitorLocationsFragment";
	/**
	 * First visible row, saved in onPause and restored once by onPostExecute. It is then reset to
	 * 0 so a later reload starts at the top.
	 */
	int scrollPosition = 0;

	private ImageLoader imageLoader;
	private DisplayImageOptions imageDisplayOptions;
	JSONObject menuMetrics;
	JSONObject rowMetrics;
	String disclosureIconPath;
	
	public ExhibitorLocationsFragment() {
		fragmentTag = TAG;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.exhibitor_locations);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Exhibitor Locations");
		init();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		ListView listview = (ListView)parentView.findViewById(android.R.id.list);
		scrollPosition = listview.getFirstVisiblePosition();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void init() {
		new InitializeExhibitorLocationsTask().execute();
	}
	
	private class InitializeExhibitorLocationsTask extends AsyncTask<Void, Void, ListAdapter> {
		
		/**
		 * True when the arguments contain a "launcher" key, whatever its value. It is set in
		 * doInBackground and read in onPostExecute to hide the all button and the header.
		 */
		boolean launcherSelection = false;
		String allText;
		String browseText;

		@Override
		protected ListAdapter doInBackground(Void... params) {
			Bundle args = getArguments();
			launcherSelection = (args != null && args.containsKey("launcher"));

			if (launcherSelection) {
				setActionBarTitle(SyncEngine.localizeString(activity, "Locations", "Locations", "Maps"));
			}
			else {
				setActionBarTitle(SyncEngine.localizeString(activity, "Exhibitors", "Exhibitors", "Exhibitors"));
			}
			allText = SyncEngine.localizeString(activity, "All %%Exhibitors%%");
			browseText = SyncEngine.localizeString(activity, "Browse by %%Location%%");
			
			menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
			rowMetrics = menuMetrics.optJSONObject("row");
			imageLoader = ImageLoader.getInstance();
			imageDisplayOptions = ListUtils.getListDisplayImageOptions();
			disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, rowMetrics.optString("disclosure-icon-variable"));
			List<Place> rows = new ArrayList<Place>();
			// The inner joins keep only places with a booth that has an assignment to an
			// exhibitor. DISTINCT collapses a place with several booths or exhibitors into one
			// row. Column 0 is the place serverId and column 1 is its name, ordered by sortText
			// then name.
			QueryResults result = FMDatabase.getDatabase(activity).rawQuery("SELECT DISTINCT places.serverId as _id, places.name as name " +
					"FROM places " +
					"INNER JOIN booths ON booths.placeId = places.serverId " +
					"INNER JOIN boothAssignments ON boothAssignments.boothId = booths.serverId " +
					"INNER JOIN exhibitors ON boothAssignments.assignedId = exhibitors.serverId " +
					"ORDER BY places.sortText, places.name", null);
			
			while (result.moveToNext()) {
				Place place = new Place();
				place.name = result.getString(1);
				place.serverId = result.getString(0);
				
				rows.add(place);
			}
			
			// The adapter is only built here; it is attached to the list on the UI thread in
			// onPostExecute.
			return new ExhibitorLocationsAdapter(activity, rows);
		}
		
		@Override
		public void onPostExecute(ListAdapter adapter) {
			Bundle args = getArguments();

			ListView listview = (ListView)parentView.findViewById(android.R.id.list);
			
			listview.setAdapter(adapter);
			listview.setOnItemClickListener(ExhibitorLocationsFragment.this);
			
			// A saved position of 0 needs no restore, since a fresh list already starts at the
			// top.
			if (scrollPosition > 0) {
				listview.setSelectionFromTop(scrollPosition, 0);
				scrollPosition = 0;
			}
			ListUtils.setMenuRowSeparator(activity, listview, rowMetrics);
			ListUtils.applyMenuMetrics(activity, listview, menuMetrics.optJSONObject("table"));
			
		    LinearLayout allButton = (LinearLayout) findViewById(R.id.allButton);
			RelativeLayout groupsHeader = (RelativeLayout) findViewById(R.id.groupsHeader);
			if (launcherSelection) {
				allButton.setVisibility(View.GONE);
				groupsHeader.setVisibility(View.GONE);
			}
			else {
				allButton.setOnClickListener(ExhibitorLocationsFragment.this);
				
				// Reuses the view's existing LayoutParams (cast to the LinearLayout type) or falls
				// back to full width and wrapped height before the menu layout is applied.
				LinearLayout.LayoutParams allLayoutParams = 
						(allButton.getLayoutParams() != null) ? 
								(LinearLayout.LayoutParams)allButton.getLayoutParams() : 
								new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				ListUtils.applyMenuLayout(activity, allButton, allLayoutParams);
				
				LinearLayout.LayoutParams headerLayoutParams = 
						(groupsHeader.getLayoutParams() != null) ? 
								(LinearLayout.LayoutParams)groupsHeader.getLayoutParams() : 
								new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				ListUtils.applyMenuHeaderLayout(activity, groupsHeader, headerLayoutParams);
				
				TextView allLabel = (TextView) groupsHeader.findViewById(R.id.list_header_title);
				allLabel.setText(browseText);
				
				int margin = ListUtils.getVerticalMenuMargins(activity);
				// The margins are set after applyMenuHeaderLayout, and setLayoutParams is called
				// again so the changed params take effect.
				headerLayoutParams.setMargins(0, margin, 0, margin);
				groupsHeader.setLayoutParams(headerLayoutParams);
			}
			
			// Runs in both branches, so the all button's label and arrow are filled even when the
			// button is hidden.
			TextView allLabel = (TextView) allButton.findViewById(R.id.list_complex_title);
			allLabel.setText(allText);
			
			ImageView arrow = (ImageView) allButton.findViewById(R.id.arrow);
			imageLoader.displayImage(disclosureIconPath, arrow, imageDisplayOptions);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Passes the tapped place's serverId as "locationId" so the exhibitor list can filter by
		// that place.
		TimedFragment f = new ExhibitorsListFragment();

		Place item = (Place) parent.getItemAtPosition(position);
		Bundle args = new Bundle();
		args.putString("locationId", item.serverId);
		f.setArguments(args);
		launchFragment(f);
	}
	
	@Override
	public void onClick(View v) {
		// Launches the exhibitor list with no arguments, which is the "all exhibitors" case.
		TimedFragment f = new ExhibitorsListFragment();
		launchFragment(f);
	}
	
	protected void launchFragment(final TimedFragment f) {
		// Does nothing when the activity is null or is not a FragmentLauncher. Otherwise it adds f
		// as a new pane after this fragment.
		if (this.activity != null && this.activity instanceof FragmentLauncher) {
			((PanesActivity) this.activity).addFragment(this, f);
		}
	}

	public class ExhibitorLocationsAdapter extends BaseAdapter {

		Context ctx;
		List<Place> locations;
		
		public ExhibitorLocationsAdapter(Context ctx, List<Place> locations) {
			this.locations = locations;
			this.ctx = ctx;
		}
		
		@Override
		public int getCount() {
			return locations.size();
		}

		@Override
		public Object getItem(int index) {
			return locations.get(index);
		}

		@Override
		public long getItemId(int index) {
			// The id is the row position, not the place's serverId.
			return index;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			ListViewHolder holder = null;
			// View-holder reuse: the disclosure icon is loaded only when a row is first inflated,
			// since a recycled row keeps its icon. Only the title is rebound for each position.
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
			Place place = (Place) locations.get(index);
			
			holder.listTitle.setText(place.name);

			return convertView;
		}

	}

	
}
