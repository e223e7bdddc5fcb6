/*
 * Shows a three-button exhibitor menu leading to all exhibitors, exhibitors by category and
 * exhibitors by location. After the view is created, InitializeLauncherTask reads the menu
 * metrics, disclosure icon URL and localized captions into fields in the background. On the main
 * thread it then gives each button its layout, text, icon and click handler in turn and dismisses
 * the progress dialog. Every button opens its screen through launchFragment, which tags the new
 * fragment with a "launcher" argument.
 */
package com.talnora.android.followme;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnora.android.followme.aas_meetings.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

public class ExhibitorLauncherFragment extends TimedFragment {
	public static final String CAPTION_CONTEXT = "Exhibitors";
	public static final String TAG = "ExhibitorLauncherFragment";
	
	JSONObject tableMetrics;
	JSONObject rowMetrics;
	
	/**
	 * Localized captions for the three buttons, filled in the background and applied in
	 * onPostExecute.
	 */
	private String allExhibitorsString;
	private String allCategoriesString;
	private String allLocationsString;

	String disclosureIconPath;
	
	private ImageLoader imageLoader;
	private DisplayImageOptions imageDisplayOptions;
	
	JSONObject menuMetrics;
	
	public ExhibitorLauncherFragment() {
		this.fragmentTag = TAG;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.exhibitor_launcher);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void init() {
		new InitializeLauncherTask().execute();
	}
	
	/**
	 * The background step only fills fields and touches no view; onPostExecute relies on every one
	 * of them being set.
	 */
	private class InitializeLauncherTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}
		
		@Override
		protected Void doInBackground(Void... voids) {
			setActionBarTitle(SyncEngine.localizeString(activity, "Exhibitors", "Exhibitors", CAPTION_CONTEXT));
			
			// Read before the icon lookup below, which takes its variable name from the row
			// section.
			menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
			tableMetrics = menuMetrics.optJSONObject("table");
			rowMetrics = menuMetrics.optJSONObject("row");
			
			// initialize image loading
			imageLoader = ImageLoader.getInstance();
			// The shared loader is configured once per process; later runs reuse it as it is.
			if (!imageLoader.isInited()) {
				imageLoader.init(SyncEngine.getImageLoaderConfig(activity));
			}
			imageDisplayOptions = ListUtils.getListDisplayImageOptions();
			
			// One icon URL serves all three buttons.
			disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, rowMetrics.optString("disclosure-icon-variable"));
			allExhibitorsString = SyncEngine.localizeString(activity, "All %%Exhibitors%%", "All %%Exhibitors%%", CAPTION_CONTEXT);
			allCategoriesString = SyncEngine.localizeString(activity, "Browse by Category", "Browse by Category", CAPTION_CONTEXT);
			allLocationsString = SyncEngine.localizeString(activity, "Browse by Location", "Browse by Location", CAPTION_CONTEXT);
			
			return null;
		}
		
		@Override
		public void onPostExecute(Void v) {
			// apply menu item container layout to All button
			LinearLayout allExhibitors = (LinearLayout)parentView.findViewById(R.id.allExhibitorsButton);
			allExhibitors.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					launchFragment(new ExhibitorsListFragment());
				}
			});
			LinearLayout.LayoutParams layoutParams;
			// Keeps the button's own layout params when present, so applyMenuLayout adjusts them;
			// the same pattern repeats for the other two buttons.
			if (allExhibitors.getLayoutParams() != null) {
				layoutParams = (LinearLayout.LayoutParams)allExhibitors.getLayoutParams();
			} else {
				layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			ListUtils.applyMenuLayout(activity, allExhibitors, layoutParams);
			
			// apply All Exhibitors text
			TextView allExhibitorsText = (TextView)allExhibitors.findViewById(R.id.list_complex_title);
			allExhibitorsText.setText(allExhibitorsString);
			
			// apply disclosure icon to All button
			ImageView arrow = (ImageView)allExhibitors.findViewById(R.id.arrow);
			imageLoader.displayImage(disclosureIconPath, arrow, imageDisplayOptions);
			
			// apply menu item container layout to Categories button
			LinearLayout allCategories = (LinearLayout)parentView.findViewById(R.id.allCategoriesButton);
			allCategories.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					launchFragment(new ExhibitorCategoryFragment());
				}
			});
			LinearLayout.LayoutParams allCategoriesParams;
			if (allCategories.getLayoutParams() != null) {
				allCategoriesParams = (LinearLayout.LayoutParams)allCategories.getLayoutParams();
			} else {
				allCategoriesParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			ListUtils.applyMenuLayout(activity, allCategories, allCategoriesParams);

			// apply All Categories text
			TextView allCategoriesText = (TextView)allCategories.findViewById(R.id.list_complex_title);
			allCategoriesText.setText(allCategoriesString);
			
			// apply disclosure icon to Categories button
			ImageView allCategoriesArrow = (ImageView)allCategories.findViewById(R.id.arrow);
			imageLoader.displayImage(disclosureIconPath, allCategoriesArrow, imageDisplayOptions);
			
			// apply menu item container layout to Locations button
			LinearLayout allLocations = (LinearLayout)parentView.findViewById(R.id.allLocationsButton);
			allLocations.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					launchFragment(new ExhibitorLocationsFragment());
				}
			});
			LinearLayout.LayoutParams allLocationsLayoutParams;
			if (allLocations.getLayoutParams() != null) {
				allLocationsLayoutParams = (LinearLayout.LayoutParams)allLocations.getLayoutParams();
			} else {
				allLocationsLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			ListUtils.applyMenuLayout(activity, allLocations, allLocationsLayoutParams);

			// apply All Locations text
			TextView allLocationsText = (TextView)allLocations.findViewById(R.id.list_complex_title);
			allLocationsText.setText(allLocationsString);
			
			// apply disclosure icon to Locations button
			ImageView allLocationsArrow = (ImageView)allLocations.findViewById(R.id.arrow);
			imageLoader.displayImage(disclosureIconPath, allLocationsArrow, imageDisplayOptions);
			
			// Reached only after all three buttons are set up, so the dialog stays up until the
			// menu is complete.
			dismissProgressDialog();
			helpManager.trigger("ch_tmpl_exhibitors_menu");
		}

		/**
		 * Gives the new fragment a "launcher" argument; ExhibitorCategoryFragment reads it to
		 * change its title and hide its own All button and header. Nothing opens when the fragment
		 * or activity is null or the activity is not a FragmentLauncher.
		 */
		protected void launchFragment(TimedFragment fragment) {
			if (fragment != null && activity != null && activity instanceof FragmentLauncher) {
				Bundle bundle = new Bundle();
				bundle.putBoolean("launcher", true);
				fragment.setArguments(bundle);
				((PanesActivity)activity).addFragment(ExhibitorLauncherFragment.this, fragment);
			}
		}
	}
}
