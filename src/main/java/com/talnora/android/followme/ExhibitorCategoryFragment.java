/*
 * Decides which exhibitor screen a navigation request opens, and shows a list of exhibitor
 * categories read from the local database. handleExhibitorsFragmentAction picks a fragment from
 * the request keys or, when none match, from what the database holds. Once the view exists,
 * InitializeCategoriesTask loads theme metrics, localized captions and the category rows off the
 * main thread. Its onPostExecute then fills the list through ExhibitorCategoriesAdapter and styles
 * the All button and the Browse by header. The adapter reads fields the task sets (image loader,
 * display options, icon path), so rows can only be drawn after the task's background step has run.
 * Tapping a row opens an exhibitor list filtered by that category, and onPause records the scroll
 * position that the next load restores.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.Translation;
import com.talnora.android.followme.aas_meetings.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class ExhibitorCategoryFragment
	extends TimedFragment
	implements AdapterView.OnItemClickListener
{
	private static final String CAPTION_CONTEXT = "Exhibitors";
	public static final String TAG = "ExhibitorCategoryFragment";
	
	/**
	 * Theme URL of the arrow shown on each row and on the All button; it is set in the background
	 * task before the adapter is created.
	 */
	String disclosureIconPath;
	
	private ImageLoader imageLoader;
	private DisplayImageOptions imageDisplayOptions;
	
	JSONObject menuMetrics;
	JSONObject rowMetrics;
	
	String language;
	
	/**
	 * Index of the first visible row, saved in onPause and applied in onPostExecute; it lives only
	 * on this instance, not in the saved-state bundle.
	 */
	int scrollPosition = 0;
	
	public ExhibitorCategoryFragment()
	{
		this.fragmentTag = TAG;
	}
	
	/**
	 * Checks the params in the order category, location, exhibitor, so a request holding several
	 * keys takes the first match. With none of them it asks the database two things: whether more
	 * than one distinct place has a booth assigned to an exhibitor, and whether any visible
	 * top-level exhibitor category has items. Categories plus two or more places give the
	 * launcher, and categories plus at most one place give this fragment. No categories plus two
	 * places give the locations screen; otherwise, or if a query throws, the plain list.
	 */
	public static TimedFragment handleExhibitorsFragmentAction(Context context, HashMap<String, String> params) {
		TimedFragment fragment;
		Bundle bundle = new Bundle();
		
		if (params.containsKey("category")) {
			fragment = new ExhibitorsListFragment();
			bundle.putString("categoryId", params.get("category"));
			fragment.setArguments(bundle);
		} else if (params.containsKey("location")) {
			fragment = new ExhibitorsListFragment();
			bundle.putString("locationId", params.get("location"));
			fragment.setArguments(bundle);
		} else if (params.containsKey("exhibitor")) {
			fragment = new ExhibitorDetailFragment();
			bundle.putString("id", params.get("exhibitor"));
			fragment.setArguments(bundle);
		} else {
			try {
				// LIMIT 2 is enough to tell one place from many: booths in places A and B give 2
				// rows, so getCount() > 1, while a single place or none gives at most 1.
				QueryResults results = FMDatabase.getDatabase(context).rawQuery("SELECT DISTINCT placeId FROM booths INNER JOIN boothAssignments ON booths.serverId = boothAssignments.boothId WHERE boothAssignments.assignedId IS NOT NULL AND boothAssignments.assignedType = 'exhibitor' LIMIT 2", null);
				if (FMDatabase.queryHasResults(context, "SELECT categories.serverId FROM categories WHERE categories.hidden = 0 AND categories.parentId is NULL AND itemCount > 0 AND categoryType = 'exhibitor' LIMIT 1", null)) {
					if (results.getCount() > 1) {
						fragment = new ExhibitorLauncherFragment();
					} else {
						fragment = new ExhibitorCategoryFragment();
					}
				} else {
					if (results.getCount() > 1) {
						fragment = new ExhibitorLocationsFragment();
					} else {
						fragment = new ExhibitorsListFragment();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
				
				fragment = new ExhibitorsListFragment();
			}
		}
		
		return fragment;
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.exhibitor_categories);
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}
	
	@Override public void onPause() {
		super.onPause();
		
		// Stored so that a later InitializeCategoriesTask run, started again from
		// onActivityCreated, can scroll back to the same row.
		scrollPosition = (((ListView)parentView.findViewById(android.R.id.list)).getFirstVisiblePosition());
	}
	
	private void init() {
		new InitializeCategoriesTask().execute();
	}
	
	/**
	 * Builds the category adapter in the background and applies it and the header styling on the
	 * main thread; its fields carry captions and flags from one step to the other.
	 */
	private class InitializeCategoriesTask extends AsyncTask<Void, Void, ListAdapter> {
		private String parentId;
		Drawable listSeparatorImage;
		boolean launcherSelection = false;
		String allExhibitorsText;
		String browseByText;
		
		@Override protected void onPreExecute() {
			showProgressDialog();
		}
		
		@Override protected ListAdapter doInBackground(Void... voids) {
			try {
				// load parameters
				Bundle args = getArguments();
				
				// The launcher fragment passes a "launcher" key; it changes the title here and
				// hides the All button and header in onPostExecute.
				launcherSelection = args != null && args.containsKey("launcher");
				
				if (launcherSelection) {
					setActionBarTitle(SyncEngine.localizeString(activity, "Categories", "Categories", CAPTION_CONTEXT));
				} else {
					setActionBarTitle(SyncEngine.localizeString(activity, CAPTION_CONTEXT, CAPTION_CONTEXT, CAPTION_CONTEXT));
				}
				
				setTimedAction("Exhibitor Categories");
				
				language = SyncEngine.getLanguage(activity);
				
				// menu customizations
				menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
				
				// Read before the disclosure icon lookup below, which takes its variable name from
				// this row section.
				rowMetrics = menuMetrics.optJSONObject("row");
				
				// initialize image loading
				imageLoader = ImageLoader.getInstance();
				imageDisplayOptions = ListUtils.getListDisplayImageOptions();
				
				disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, rowMetrics.optString("disclosure-icon-variable"));
				
				Bundle args2 = getArguments();
				// With a parentId the query lists that category's children; without one it lists
				// the top-level categories.
				if (args2 != null && args2.containsKey("parentId")) {
					parentId = args2.getString("parentId");
				}
				
				ArrayList<ExhibitorCategory> categories = new ArrayList<ExhibitorCategory>();
				
				// open database
				// query categories table
				try {
					QueryResults results;
					if (parentId != null) {
						// Only visible exhibitor categories with at least one item are listed,
						// sorted by sortText and then by name ignoring case.
						results = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId as _id, name, itemCount FROM categories WHERE parentId = ? AND itemCount > 0 and hidden = 0 AND categoryType = 'exhibitor' ORDER BY sortText, upper(name)", new String[] {parentId});
					} else {
						results = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId as _id, name, itemCount FROM categories WHERE parentId IS NULL AND itemCount > 0 and hidden = 0 AND categoryType = 'exhibitor' ORDER BY sortText, upper(name)", null);
					}
					// while loop - build category objects
					while (results.moveToNext()) {
						ExhibitorCategory category = new ExhibitorCategory();
						
						category.serverId = results.getString(0);
						category.name = results.getString(1);
						// The shown text is the translation keyed by the category's server id with
						// the item count appended, so a category whose itemCount is 12 shows its
						// translated name followed by " (12)".
						category.nameTranslated = Translation.getTranslation(activity, "name", results.getString(1), language, results.getString(0)) + " (" + results.getString(2) + ")";
						
						categories.add(category);
					}
				} catch (Exception e) {
					e.printStackTrace();
					FMApplication.handleSilentException(e);
				}
				
				// translate 'All' and 'Browse by' localization keys
				allExhibitorsText = SyncEngine.localizeString(activity, "All %%Exhibitors%%", "All %%Exhibitors%%", CAPTION_CONTEXT);
				browseByText = SyncEngine.localizeString(activity, "Browse by %%Category%%", "Browse by %%Category%%", CAPTION_CONTEXT);
				
				listSeparatorImage = ListUtils.getListSeparatorImage(activity);
				
				return new ExhibitorCategoriesAdapter(activity, categories);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		
		/**
		 * Runs on the main thread, so all view work happens here; any exception skips the
		 * remaining steps, including dismissing the progress dialog, and is reported silently.
		 */
		@Override public void onPostExecute(ListAdapter adapter) {
			try {
				ListView listView = (ListView)parentView.findViewById(android.R.id.list);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(ExhibitorCategoryFragment.this);
				// Position 0 is where a new list starts anyway, so only a saved nonzero position
				// needs restoring.
				if (scrollPosition > 0) {
					listView.setSelectionFromTop(scrollPosition, 0);
				}
				
				ListUtils.setMenuRowSeparator(activity, listView, rowMetrics);
				ListUtils.applyMenuMetrics(activity, listView, menuMetrics.optJSONObject("table"));
				
				LinearLayout allGroupsButton = (LinearLayout)findViewById(R.id.allExhibitorsButton);
				RelativeLayout allGroupsHeader = (RelativeLayout)findViewById(R.id.groupsHeader);
				
				if (launcherSelection) {
					allGroupsButton.setVisibility(View.GONE);
					allGroupsHeader.setVisibility(View.GONE);
				} else {
					allGroupsButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							Fragment fragment = new ExhibitorsListFragment();
							// Navigation only happens when the hosting activity is a
							// FragmentLauncher; otherwise the tap does nothing.
							if (activity != null && activity instanceof FragmentLauncher) {
								((PanesActivity)activity).addFragment(ExhibitorCategoryFragment.this, fragment);
							}
						}
					});
					
					// apply menu item container layout to All button
					LinearLayout.LayoutParams groupsLayoutParams;
					// Reuses the layout's own params when present, so applyMenuLayout adjusts them
					// rather than starting from defaults.
					if (allGroupsButton.getLayoutParams() != null) {
						groupsLayoutParams = (LinearLayout.LayoutParams)allGroupsButton.getLayoutParams();
					} else {
						groupsLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					}
					ListUtils.applyMenuLayout(activity, allGroupsButton, groupsLayoutParams);
					
					// apply All Exhibitors text
					TextView groupsText = (TextView)allGroupsButton.findViewById(R.id.list_complex_title);
					groupsText.setText(allExhibitorsText);
					
					// menu item container layout to "Browse by ..." header
					LinearLayout.LayoutParams browseByHeaderLayoutParams;
					if (allGroupsHeader.getLayoutParams() != null) {
						browseByHeaderLayoutParams = (LinearLayout.LayoutParams)allGroupsHeader.getLayoutParams();
					} else {
						browseByHeaderLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					}
					ListUtils.applyMenuHeaderLayout(activity, allGroupsHeader, browseByHeaderLayoutParams);
					
					// apply browse by header text
					TextView browseByHeaderText = (TextView)allGroupsHeader.findViewById(R.id.list_header_title);
					browseByHeaderText.setText(browseByText);
					
					// apply item container padding and vertical menu margins to the header
					int menuVerticalMargins = ListUtils.getVerticalMenuMargins(activity);
					JSONObject paddingMetrics = menuMetrics.optJSONObject("item-container").optJSONObject("padding");
					// Horizontal margins come from the menu's item-container padding and vertical
					// margins from the shared menu margin, so the header lines up with the rows.
					browseByHeaderLayoutParams.setMargins(paddingMetrics.optInt("left"), menuVerticalMargins, paddingMetrics.optInt("right"), menuVerticalMargins);
					allGroupsHeader.setLayoutParams(browseByHeaderLayoutParams);
				}
				
				// apply disclosure icon to All button
				ImageView arrow = (ImageView)allGroupsButton.findViewById(R.id.arrow);
				// Runs in both branches, so the arrow is loaded even when the button is hidden.
				imageLoader.displayImage(disclosureIconPath, arrow, imageDisplayOptions);
				
				// apply list row separator
				JSONObject rowMetrics = SyncEngine.getListMetrics(activity, "default").optJSONObject("row");
				if (rowMetrics != null && rowMetrics.has("separator")) {
					JSONObject separatorMetrics = rowMetrics.optJSONObject("separator");
					
					listView.setDivider(new ColorDrawable(Color.parseColor(separatorMetrics.optString("color"))));
					// Thickness is given in dp and converted to pixels for the screen density.
					listView.setDividerHeight(Graphics.dpToPx(activity, separatorMetrics.optInt("thickness")));
				}
				
				dismissProgressDialog();
				
				helpManager.trigger("ch_tmpl_exhibitors_menu");
			} catch (Exception e) {
				e.printStackTrace();
				
				FMApplication.handleSilentException(e);
			}
		}
	}
	
	/**
	 * Row model built in the background task; the adapter displays nameTranslated and onItemClick
	 * passes serverId on.
	 */
	private static class ExhibitorCategory {
		String serverId;
		String name;
		String nameTranslated;
		int exhibitorCount;
	}
	
	/**
	 * Serves the list built by the task; rows use the shared imageLoader, imageDisplayOptions and
	 * disclosureIconPath fields set before this adapter was created.
	 */
	private class ExhibitorCategoriesAdapter extends BaseAdapter {
		ArrayList<ExhibitorCategory> categories;
		Context ctx;
		
		public ExhibitorCategoriesAdapter(Context ctx, ArrayList<ExhibitorCategory> categories) {
			this.ctx = ctx;
			this.categories = categories;
		}
		
		@Override public int getCount() {
			return categories.size();
		}
		
		@Override public Object getItem(int index) {
			return categories.get(index);
		}
		
		/**
		 * Positions double as ids; a row's category is identified by serverId only when it is
		 * clicked.
		 */
		@Override public long getItemId(int index) {
			return index;
		}
		
		@Override public View getView(int index, View convertView, ViewGroup parent) {
			View listView;
			ListViewHolder listViewHolder;
			
			// A new row gets a holder cached in its tag and loads the arrow once, since every row
			// shows the same icon; a recycled row only needs its title reset.
			if (convertView == null) {
				listView = ListUtils.getMenuLayout(ctx);
				listViewHolder = new ListViewHolder();
				
				listViewHolder.listTitle = (TextView)listView.findViewById(R.id.list_complex_title);
				
				// apply disclosure icon
				listViewHolder.arrow = (ImageView)listView.findViewById(R.id.arrow);
				imageLoader.displayImage(disclosureIconPath, listViewHolder.arrow, imageDisplayOptions);
				
				listView.setTag(listViewHolder);
			} else {
				listView = convertView;
				listViewHolder = (ListViewHolder)listView.getTag();
			}
			
			ExhibitorCategory category = categories.get(index);
			
			// apply translated category name
			listViewHolder.listTitle.setText(category.nameTranslated);
			
			return listView;
		}
	}
	
	/**
	 * Takes the tapped category from the adapter and opens an exhibitor list filtered by its
	 * serverId, without the launcher flag.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
		Adapter adapter = parent.getAdapter();
		ExhibitorCategory category = (ExhibitorCategory)adapter.getItem(position);
		
		Fragment fragment = new ExhibitorsListFragment();
		Bundle args = new Bundle();
		args.putString("categoryId", category.serverId);
		fragment.setArguments(args);
		
		if (activity != null && activity instanceof FragmentLauncher) {
			((PanesActivity)activity).addFragment(ExhibitorCategoryFragment.this, fragment);
		}
		
		parent.clearFocus();
    }
}
