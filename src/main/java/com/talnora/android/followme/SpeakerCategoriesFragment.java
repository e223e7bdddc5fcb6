/*
 * Shows the speaker types stored in the local database as a menu, below an "All" button and a
 * "Browse by Type" header. Loading runs in InitializeSpeakerCategoriesTask. onPreExecute shows
 * progress and reads the strings. doInBackground loads the theme metrics through initResources and
 * queries the types. onPostExecute binds the adapter, styles the button and header, and dismisses
 * progress. Tapping a type opens SpeakersListFragment with that type's serverId. The "All" button
 * opens it with no arguments. The first visible row is saved on pause and restored once after the
 * next load.
 */
package com.talnora.android.followme;

import android.graphics.drawable.Drawable;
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
import com.talnora.android.followme.DataClasses.SpeakerType;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.aas_meetings.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SpeakerCategoriesFragment extends TimedFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
	public static final String TAG = "SpeakerCategoriesFragment";
	private static final String CAPTION_CONTEXT = "Speakers";

	/**
	 * Filled by initResources on the background thread; read later on the UI thread by
	 * onPostExecute and the adapter.
	 */
	Map<String, ThemeVariable> variables;
	JSONObject menuMetrics, rowMetrics, tableMetrics;

	String disclosureIconPath;
	int disclosureSize;

	private ImageLoader imageLoader;
	private DisplayImageOptions imageDisplayOptions;

	String speakerType;

	/**
	 * Saved in onPause, applied once by onPostExecute, then reset to 0 so later loads start at the
	 * top.
	 */
	int scrollPosition = 0;

	public SpeakerCategoriesFragment() {
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.menu_layout);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Speaker Categories");
		Bundle arguments = getArguments();
		// Left unset when the argument is absent.
		if (arguments != null && arguments.containsKey("speakerType")){
			speakerType = arguments.getString("speakerType");
		}
		init();
	}

	public void onPause() {
		super.onPause();
		// Assumes the layout holds a list with the id android.R.id.list.
		scrollPosition = ((ListView) parentView.findViewById(android.R.id.list)).getFirstVisiblePosition();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	private void init() {
		new InitializeSpeakerCategoriesTask().execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Fragment fragment = new SpeakersListFragment();
		// The adapter's items are SpeakerType objects; serverId becomes the speakerTypeId
		// argument.
		SpeakerType speakerType = (SpeakerType) parent.getAdapter().getItem(position);
		Bundle arguments = new Bundle();
		arguments.putString("speakerTypeId", speakerType.serverId);
		fragment.setArguments(arguments);
		// A pane is added next to this fragment only when the activity is a FragmentLauncher;
		// otherwise the tap does nothing.
		if (activity != null && activity instanceof FragmentLauncher) {
			((PanesActivity) activity).addFragment(SpeakerCategoriesFragment.this, fragment);
		}
	}

	@Override
	public void onClick(View v) {
		Fragment fragment = new SpeakersListFragment();
		if (activity != null && activity instanceof FragmentLauncher) {
			((PanesActivity) activity).addFragment(SpeakerCategoriesFragment.this, fragment);
		}
	}

	private class InitializeSpeakerCategoriesTask extends AsyncTask<Void, Void, List<SpeakerType>> {
		Drawable browseBackgroundDrawable;
		String browseSpeakersString;
		String allSpeakersString;

		@Override
		protected void onPreExecute() {
			// The progress dialog shown here is dismissed at the end of onPostExecute.
			showProgressDialog();
			setActionBarTitle(SyncEngine.localizeString(activity, "Speakers", "Speakers", "Speakers"));
			// These strings are read on the UI thread so onPostExecute can use them without
			// another lookup.
			allSpeakersString = SyncEngine.localizeString(activity, "All %%Speakers%%", "All %%Speakers%%", "Speakers");
			browseSpeakersString = SyncEngine.localizeString(activity, "Browse by Type", "Browse by Type", "Speakers");
		}

		@Override
		protected List<SpeakerType> doInBackground(Void... params) {
			setActionBarTitle(SyncEngine.localizeString(activity, "Speakers", "Speakers", "Speakers"));
			// Must run before onPostExecute, which reads menuMetrics, rowMetrics, imageLoader and
			// disclosureIconPath.
			initResources();
			List<SpeakerType> types;
			try {
				// Types that are null are excluded; sorting on upper(type) puts the types in order
				// without regard to case.
				types = CoreAppsDatabase.getInstance(activity).query(SpeakerType.class, "type IS NOT NULL", null, "type", "upper(type)");
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
				// On failure the menu shows no rows, but the button and header are still built.
				types = new ArrayList<SpeakerType>();
			}
			return types;
		}

		public void onPostExecute(List<SpeakerType> result) {
			ListView list = (ListView) parentView.findViewById(android.R.id.list);
			list.setAdapter(new SpeakerCategoryAdapter(result));
			list.setOnItemClickListener(SpeakerCategoriesFragment.this);
			if (scrollPosition > 0) {
				list.setSelectionFromTop(scrollPosition, 0);
				scrollPosition = 0;
			}
			LinearLayout allSpeakersButton = (LinearLayout) parentView.findViewById(R.id.allButton);
			LinearLayout.LayoutParams allButtonLayoutParams;
			// Existing params are reused so the layout and margin changes apply to them; otherwise
			// new full-width, wrap-height params are made.
			if (allSpeakersButton.getLayoutParams() != null) {
				allButtonLayoutParams = (LinearLayout.LayoutParams) allSpeakersButton.getLayoutParams();
			} else {
				allButtonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			ListUtils.applyMenuLayout(activity, allSpeakersButton, allButtonLayoutParams);
			((TextView) allSpeakersButton.findViewById(R.id.list_complex_title)).setText(allSpeakersString);
			allSpeakersButton.setOnClickListener(SpeakerCategoriesFragment.this);
			ImageView arrow = (ImageView) allSpeakersButton.findViewById(R.id.arrow);
			imageLoader.displayImage(disclosureIconPath, arrow, imageDisplayOptions);
			RelativeLayout groupsHeader = (RelativeLayout) findViewById(R.id.groupsHeader);
			LinearLayout.LayoutParams groupsHeaderLayoutParams;
			if (groupsHeader.getLayoutParams() != null) {
				groupsHeaderLayoutParams = (LinearLayout.LayoutParams) groupsHeader.getLayoutParams();
			} else {
				groupsHeaderLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			ListUtils.applyMenuHeaderLayout(activity, groupsHeader, groupsHeaderLayoutParams);
			int rowMargins = ListUtils.getVerticalMenuMargins(activity);
			// Header margins take left and right from the item-container padding and top and
			// bottom from the vertical menu margin. For example, padding left 12, right 8 and
			// rowMargins 4 give margins (12, 4, 8, 4).
			JSONObject itemContainerMetrics = menuMetrics.optJSONObject("item-container");

			JSONObject padding = itemContainerMetrics.optJSONObject("padding");

			groupsHeaderLayoutParams.setMargins(padding.optInt("left"), rowMargins, padding.optInt("right"), rowMargins);
			// Needed so newly created params, and their margins, take effect on the header.
			groupsHeader.setLayoutParams(groupsHeaderLayoutParams);

			TextView browseTitle = (TextView) parentView.findViewById(R.id.list_header_title);
			browseTitle.setText(browseSpeakersString);
			ListUtils.setMenuRowSeparator(activity, list, rowMetrics);
			dismissProgressDialog();
			helpManager.trigger("ch_tmpl_speakers_menu");
		}
	}

	/**
	 * Item ids are plain row positions.
	 */
	private class SpeakerCategoryAdapter extends BaseAdapter {
		List<SpeakerType> list;

		public SpeakerCategoryAdapter(List<SpeakerType> list) {
			this.list = list;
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
			View row;
			// The disclosure arrow is loaded only for new rows; recycled rows keep the arrow they
			// already show.
			if (convertView == null) {
				row = ListUtils.getMenuLayout(activity);
				ImageView arrow = (ImageView) row.findViewById(R.id.arrow);
				imageLoader.displayImage(disclosureIconPath, arrow, imageDisplayOptions);
			} else {
				row = convertView;
			}

			SpeakerType type = list.get(position);
			TextView title = (TextView) row.findViewById(R.id.list_complex_title);

			String speakerType = type.type;

			// Capitalize the first letter
			speakerType = speakerType.substring(0, 1).toUpperCase().concat(speakerType.substring(1, speakerType.length()));
			title.setText(speakerType);

			return row;
		}
	}

	/**
	 * Runs on the background thread from doInBackground. The disclosure size defaults to 16 dp and
	 * is converted to pixels.
	 */
	protected void initResources() {
		variables = SyncEngine.getThemeVariables(activity);
		menuMetrics = SyncEngine.getMenuMetrics(activity, "default");

		rowMetrics = menuMetrics.optJSONObject("row");
		tableMetrics = menuMetrics.optJSONObject("table");

		imageLoader = ImageLoader.getInstance();
		imageDisplayOptions = ListUtils.getListDisplayImageOptions();
		disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, rowMetrics.optString("disclosure-icon-variable"));
		disclosureSize = Graphics.dpToPx(activity, tableMetrics.optInt("disclosure-icon-size", 16));
	}
}
