/*
 * Shows a people menu made of a fixed "all people" row and a list of distinct group names read
 * from the local database, where each tapped row opens a PeopleListFragment. When the activity is
 * created, a background task loads theme variables, menu metrics, the image loader and localized
 * captions, then runs the group query. Its onPostExecute styles the header, the static row and the
 * list from those metrics and binds the results through MenuQueryAdapter. The first visible row is
 * saved in onPause and restored once after the next load.
 */
package com.talnora.android.followme;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.aas_meetings.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Map;

import org.json.JSONObject;

public class PeopleGroupsFragment extends TimedFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	public static final String TAG = "PeopleGroupsFragment";
	/**
	 * Context argument passed to each localizeString call in this fragment.
	 */
	private static final String CAPTION_CONTEXT = "People";
	private ImageLoader imageLoader;
	private DisplayImageOptions imageDisplayOptions;
	/**
	 * Filled by initResources on the background thread and read in onPostExecute, which the task
	 * runs only after doInBackground returns.
	 */
	Map<String, ThemeVariable> variables;

	JSONObject menuMetrics;
	JSONObject rowMetrics;
	String disclosureIconPath;
	/**
	 * Zero means there is nothing to restore, because the restore step in onPostExecute checks for
	 * a value above zero.
	 */
	int scrollPosition = 0;

	public PeopleGroupsFragment() {
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Delegates to the TimedFragment overload, which takes the layout id.
		return onCreateView(inflater, container, savedInstanceState, R.layout.people_groups);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setTimedAction("Attendee Groups");

		init();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		ListView list = (ListView) parentView.findViewById(android.R.id.list);
		// Recorded so that returning from a PeopleListFragment put on top of this one puts the
		// list back at the same row.
		scrollPosition = list.getFirstVisiblePosition();
	}

	private void init() {
		new InitializePeopleGroupsTask().execute();
	}

	/**
	 * Order matters: rowMetrics is read from menuMetrics, and disclosureIconPath is built from the
	 * "disclosure-icon-variable" key of rowMetrics.
	 */
	protected void initResources() {
		variables = SyncEngine.getThemeVariables(activity);
		menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
		rowMetrics = menuMetrics.optJSONObject("row");
		imageLoader = ImageLoader.getInstance();
		// Runs on every load; the loader is the shared singleton from getInstance.
		imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
		imageDisplayOptions = ListUtils.getListDisplayImageOptions();
		disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, rowMetrics.optString("disclosure-icon-variable"));
	}

	@Override
	public void onClick(View v) {
		// Opens the person list with no arguments, so no groupName is passed.
		addFragment(new PeopleListFragment());
		return;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// The group name is taken from the tapped row's title text, not from the adapter data; a
		// row showing "Speakers" passes groupName "Speakers".
		PeopleListFragment f = new PeopleListFragment();
		TextView titleView = (TextView) view.findViewById(R.id.list_complex_title);
		Bundle args = new Bundle();
		args.putString("groupName", titleView.getText().toString());
		f.setArguments(args);
		addFragment(f);

		return;
	}

	private class InitializePeopleGroupsTask extends AsyncTask<Void,Void,QueryResults>{

		String btnAllPeopleText, browseByGroupText;

		@Override
		protected QueryResults doInBackground(Void... params) {

			setActionBarTitle(SyncEngine.localizeString(activity, "Persons", "Persons", CAPTION_CONTEXT));

			initResources();

			btnAllPeopleText = SyncEngine.localizeString(activity, "All %%Persons%%", "All %%Persons%%", CAPTION_CONTEXT);
			browseByGroupText = SyncEngine.localizeString(activity, "Browse by %%Group%%", "Browse by %%Group%%", CAPTION_CONTEXT);

			FMDatabase db = FMDatabase.getDatabase(activity);
			// The join drops groups whose people are all hidden and skips empty or null names;
			// GROUP BY keeps one row per name, and serverId is aliased to _id for the adapter.
			String query = "SELECT DISTINCT pg.serverId as _id, pg.groupName FROM personGroups pg " +
					"INNER JOIN persons p ON pg.personId = p.serverId " +
					"WHERE p.isHidden <> 1 AND groupName IS NOT '' AND groupName IS NOT NULL " +							
					"GROUP BY pg.groupName";
			return db.rawQuery(query, null);
		}

		public void onPostExecute(QueryResults groups) {
			LinearLayout btnAllPeople = (LinearLayout) findViewById(R.id.btnAllPeople);
			LinearLayout.LayoutParams itemParams = null;
			// Existing params are reused so applyMenuLayout adjusts the ones the layout already
			// set; otherwise full width and wrapped height are used.
			if (btnAllPeople.getLayoutParams() != null) {
				itemParams = (LinearLayout.LayoutParams) btnAllPeople.getLayoutParams();
			} else {
				itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			ListUtils.applyMenuLayout(activity, btnAllPeople, itemParams);
			btnAllPeople.setOnClickListener(PeopleGroupsFragment.this);

			TextView label = (TextView) btnAllPeople.findViewById(R.id.list_complex_title);
			label.setText(btnAllPeopleText);

			ImageView arrow = (ImageView) btnAllPeople.findViewById(R.id.arrow);
			imageLoader.displayImage(disclosureIconPath, arrow, imageDisplayOptions);

			RelativeLayout menuHeader = (RelativeLayout) findViewById(R.id.groupsHeader);
			LinearLayout.LayoutParams headerParams = null;
			if (menuHeader.getLayoutParams() != null) {
				// The cast requires the header's parent to be a LinearLayout.
				headerParams = (LinearLayout.LayoutParams) menuHeader.getLayoutParams();
			} else {
				headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);	
			}

			ListUtils.applyMenuHeaderLayout(activity, menuHeader, headerParams);
			TextView headerTitle = (TextView) menuHeader.findViewById(R.id.list_header_title);
			headerTitle.setText(browseByGroupText);
			int verticalMargins = ListUtils.getVerticalMenuMargins(activity);
			JSONObject padding = menuMetrics.optJSONObject("item-container").optJSONObject("padding");
			// Horizontal margins come from the item-container padding and vertical ones from
			// getVerticalMenuMargins; the params must be set again for the change to take effect.
			headerParams.setMargins(padding.optInt("left"), verticalMargins, padding.optInt("right"), verticalMargins);
			menuHeader.setLayoutParams(headerParams);

			// apply metrics to static list options
			View staticListOptions = findViewById(R.id.staticListOptions);
			ListUtils.applyMenuMetrics(activity, staticListOptions, menuMetrics.optJSONObject("table"));

			ListView list = (ListView) findViewById(android.R.id.list);
			list.setOnItemClickListener(PeopleGroupsFragment.this);

			ListUtils.setMenuRowSeparator(activity, list, rowMetrics);

			ListUtils.applyMenuMetrics(activity, list, menuMetrics.optJSONObject("table"));

			MenuQueryAdapter adapter = new MenuQueryAdapter(activity, groups, disclosureIconPath);
			list.setAdapter(adapter);
			
			// The saved row is restored once and then cleared, so a later load starts at the top;
			// offset 0 puts that row at the top edge.
			if(scrollPosition > 0) {
				list.setSelectionFromTop(scrollPosition, 0);
				scrollPosition = 0;
			}
		}

	}

}
