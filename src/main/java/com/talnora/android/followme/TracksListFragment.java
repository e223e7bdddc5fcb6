/*
 * Shows the tracks from the local tracks table as a tappable list, keeping only those that, added
 * to the tracks already selected, still match at least one schedule. A background task reads the
 * fragment arguments, picks the action bar title and header texts, builds the filtered list of
 * track ids, and hands an adapter to the list view back on the UI thread. Tapping a row adds that
 * track to a copy of the selection under the current track type. It then pushes another track
 * list, a filter fragment or an events list onto the panes activity, depending on subtracks and on
 * whether the remaining choices would change the matching schedules. The scroll position saved in
 * onPause is restored once the adapter is set.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Color;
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.Conveniences.FMDatabaseConveniences;
import com.talnora.android.followme.Conveniences.FMDatabaseConveniences.TrackCacher;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.Utils.Translation;
import com.talnora.android.followme.aas_meetings.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class TracksListFragment extends TimedFragment {

	public static final String TAG = "TracksListFragment";
	/**
	 * Theme resource URL for the row arrow image, loaded in initResources and shown only when the
	 * adapter builds a new row.
	 */
	String disclosureIconPath;

	/**
	 * First visible row saved in onPause; onPostExecute restores it only when it is above 0 and
	 * then resets it to 0.
	 */
	int scrollPosition = 0;

	/**
	 * Both header views are looked up in onPreExecute, before the runnables posted from
	 * doInBackground set their text.
	 */
	private TextView browseBy;
	private TextView browseByDay;
	private DisplayImageOptions imageDisplayOptions;
	private ImageLoader imageLoader;

	/**
	 * Theme metrics of the "default" menu; rowMetrics is its "row" object, which optJSONObject
	 * returns as null when that key is absent.
	 */
	JSONObject menuMetrics;
	JSONObject rowMetrics;
	Map<String, ThemeVariable> variables;

	public TracksListFragment() {
		super();
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.tracks);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The task is started only once the activity exists, since every step of it reads activity
		// or parentView.
		init();
	}

	@Override
	public void onPause() {
		super.onPause();
		ListView listview = ((ListView) parentView.findViewById(android.R.id.list));
		// Kept so that a later onPostExecute can scroll back to the same row.
		scrollPosition = listview.getFirstVisiblePosition();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void init() {
		  new InitializeTracksTask().execute();
	}

	/**
	 * Called from doInBackground, so it runs on the worker thread, and it must finish before the
	 * adapter's getView uses imageLoader, imageDisplayOptions or disclosureIconPath.
	 */
	protected void initResources(){
		variables = SyncEngine.getThemeVariables(activity);
		menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
		rowMetrics = menuMetrics.optJSONObject("row");
		imageLoader = ImageLoader.getInstance();
		imageDisplayOptions = ListUtils.getListDisplayImageOptions();
		disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
	}

	/**
	 * Loads the track list off the UI thread, and also serves as the click listener for the
	 * "Browse by Day" header, reusing the argument fields it reads.
	 */
	private class InitializeTracksTask extends AsyncTask<Void, Void, ListAdapter>
			implements View.OnClickListener{

		private static final String CAPTION_CONTEXT = "Events";
		/**
		 * Type name used for tracks whose trackType column is null; reloadCachedTracks maps it to
		 * an IS NULL condition.
		 */
		private static final String NULL_TRACK_TYPE = "track";


		/**
		 * All of these come from the fragment arguments; with no arguments they stay null and
		 * singleTrack stays false.
		 */
		String language;
		ArrayList<String> cachedTracks;
		HashMap<String, String> selectedTracks;
		boolean singleTrack;
		String parentTrack;
		String sessionType;
		String trackType;

		@Override
		protected void onPreExecute() {
			showProgressDialog();
			browseBy = (TextView) parentView.findViewById(R.id.list_header_title);
			browseByDay = (TextView) parentView.findViewById(R.id.list_complex_title);
		}

		@Override
		protected ListAdapter doInBackground(Void... params) {
			initResources();
			language = SyncEngine.getLanguage(activity);
			//get data from the arguments
			Bundle args = getArguments();
			if(args != null) {
				trackType = args.getString("trackType");
				selectedTracks = (HashMap<String, String>) args.getSerializable("selectedTracks");
                parentTrack = args.getString("parentTrack");
				sessionType = args.getString("type");
				singleTrack = args.getBoolean("singleTrack");
			}

			if (selectedTracks == null) {
				selectedTracks = new HashMap<String, String> ();  //empty map when no tracks were passed in
			}

			// Title choice, for example selectedTracks {"track":"42"} with singleTrack set shows
			// track 42's title; a null or "track" type shows "Tracks"; any other type shows its
			// translated name.
			if (singleTrack && selectedTracks.size() == 1 && selectedTracks.get(NULL_TRACK_TYPE) != null){
				setActionBarTitle(getTrackTitle(activity, selectedTracks.get(NULL_TRACK_TYPE)));
			} else if ((trackType == null) || (trackType!= null && trackType.equals(NULL_TRACK_TYPE))) {
				setActionBarTitle(SyncEngine.localizeString(activity, "Tracks", "Tracks", CAPTION_CONTEXT));
			} else {
				//get translated string key
				String trackTypeKey = Translation.getTrackTypeTranslation(activity, trackType);
				setActionBarTitle(SyncEngine.localizeString(activity, trackTypeKey, trackTypeKey, CAPTION_CONTEXT));
			}

			// UI changes are posted to the UI thread because this method runs on the worker
			// thread; the header reads "Sub-Track" when a parent track is being browsed.
			activity.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					if (parentTrack != null) {
						browseBy.setText(SyncEngine.localizeString(activity, "Browse by %%Sub-Track%%", "Browse by %%Sub-Track%%", CAPTION_CONTEXT));
					}else{
						browseBy.setText(SyncEngine.localizeString(activity, "Browse by %%Track%%", "Browse by %%Track%%", CAPTION_CONTEXT));
					}
					ImageView backgroundImage = (ImageView) parentView.findViewById(R.id.background);
					if(backgroundImage != null) {
						backgroundImage.setBackgroundColor(Color.WHITE);
					}
				}
			});

			// In single-track mode the menu layout is kept and styled; otherwise both headers, the
			// background image and the menu layout are hidden.
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {					
					browseByDay.setText(SyncEngine.localizeString(activity, "Browse by Day", "Browse by Day", CAPTION_CONTEXT));
					
					LinearLayout menuLayout = (LinearLayout) parentView.findViewById(R.id.menuLayout);
					if(singleTrack == true){

						LinearLayout.LayoutParams params = menuLayout.getLayoutParams() != null ? (LinearLayout.LayoutParams) menuLayout.getLayoutParams() : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						
						ListUtils.applyMenuLayout(activity, menuLayout, params);
						
					}else{
						browseByDay.setVisibility(View.GONE);
						browseBy.setVisibility(View.GONE);
						ImageView backgroundImage = (ImageView) parentView.findViewById(R.id.background);
						backgroundImage.setVisibility(View.GONE);
						menuLayout.setVisibility(View.GONE);
					}
				}
			});
			// Must run before the adapter is returned, because the adapter reads cachedTracks for
			// every count and row.
			reloadCachedTracks();
            return new TracksListAdapter(activity);
		}

		/**
		 * Opens the events list for the current selection, passing type and trackType only when
		 * set and never a parent track.
		 */
		@Override
		public void onClick(View v){
			
			UserDatabase.logAction(activity, "Session Browse By", "Day");
			
            Fragment fragment = new EventsListFragment();
            Bundle args = new Bundle();
			if(sessionType != null){
				args.putString("type", sessionType);
			}
			if(trackType != null){
				args.putString("trackType", trackType);
			}
			args.putSerializable("selectedTracks", selectedTracks);
            fragment.setArguments(args);
            // The fragment is pushed only when the activity is a FragmentLauncher, and it is then
            // cast to PanesActivity to add it beside this fragment.
            if (activity != null && activity instanceof FragmentLauncher){
                ((PanesActivity)activity).addFragment(TracksListFragment.this, fragment);
            }
		}

        @Override
		public void onPostExecute(ListAdapter result) {
			// Runs on the UI thread after doInBackground, so cachedTracks and the argument fields
			// are already filled.
			browseByDay.setOnClickListener(this);
            final ListView listView = (ListView) parentView.findViewById(android.R.id.list);
            listView.setAdapter(result);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parentList, View clickedView,
                        int position, long rowId) {

                	// Row positions map one to one onto cachedTracks, so the position indexes it
                	// directly.
                	UserDatabase.logAction(activity, "Track Click", cachedTracks.get(position));
                	
                    // A copy, so this fragment's own selection stays unchanged; for example
                    // trackType "room" and a tap on "7" gives the previous entries plus
                    // {"room":"7"}.
                    HashMap<String, String> newSelectedTracks = new HashMap<String, String>(selectedTracks);
                    newSelectedTracks.put(trackType, cachedTracks.get(position));
                    // A track with children leads to another level of choice; a leaf track goes to
                    // the schedule comparison in the else branch.
                    boolean hasSubTracks = FMDatabase.queryHasResults(activity, "SELECT tracks.serverId FROM tracks WHERE parentId = ?", new String[]{cachedTracks.get(position)});
                    if(hasSubTracks){

                        TrackCacher trackCacher = new TrackCacher(activity, newSelectedTracks, cachedTracks.get(position), sessionType, trackType);
                        boolean collapseMultiEvents = false;
                        int allTracksSelected = 0;
                        // If only the "track" type is still unselected and it has no filtered
                        // tracks under the tapped one, or the remaining tracks share the same
                        // events, the choice is skipped and events are shown; with no type left
                        // unselected the next screen lists subtracks.
                        if(trackCacher.unselectedTrackTypes.size() == 1 && trackCacher.unselectedTrackTypes.get(0).equals(NULL_TRACK_TYPE)){
                        	List<String> tracks = TrackCacher.getFilteredTracks(activity, trackCacher.unselectedTrackTypes.get(0), sessionType, cachedTracks.get(position), newSelectedTracks);
                        	if(tracks.size() < 1){
                        		collapseMultiEvents = true;
                        	}
                        }else if(trackCacher.unselectedTrackTypes.size() == 0){
                        	allTracksSelected = 1;
                        }else if(trackCacher.allRemainingTracksHaveSameEvents(activity)){
                        	collapseMultiEvents = true;
                        }
                        Bundle args = new Bundle();
                        Fragment fragment;
                        if (collapseMultiEvents){
                        	fragment = new EventsListFragment();
                            if(sessionType != null){
                                args.putString("type", sessionType);
                            }
                            args.putSerializable("selectedTracks", newSelectedTracks);
                        }else{
                            // Single-track mode and the all-selected case show the subtracks as
                            // another list with parentTrack set; otherwise a filter fragment takes
                            // the same arguments.
                            if (singleTrack || allTracksSelected == 1){
                                fragment = new TracksListFragment();
                            }else{
                                fragment = new TracksFilterFragment();
                            }
                            if(sessionType != null){
								args.putString("type", sessionType);
							}
							if(trackType != null){
								args.putString("trackType", trackType);
							}
							args.putString("parentTrack", cachedTracks.get(position));
							args.putSerializable("selectedTracks", newSelectedTracks);
							if(singleTrack){
								args.putSerializable("singleTrack", singleTrack);
							}
                        }
                        fragment.setArguments(args);
                        if (activity != null && activity instanceof FragmentLauncher){
                            ((PanesActivity)activity).addFragment(TracksListFragment.this, fragment);
                        }
                    }else{
                        // Leaf track: remaining choices are computed under the current parent, not
                        // under the tapped track.
                        TrackCacher trackCacher = new TrackCacher(activity, newSelectedTracks, parentTrack, sessionType, trackType);
                        boolean sameSchedule = false;
                        // The detailed comparison runs only when one type is unselected, or two
                        // are and one of them is "track".
                        if ((trackCacher.unselectedTrackTypes.size() == 2 && trackCacher.unselectedTrackTypes.contains("track"))
                        		|| (trackCacher.unselectedTrackTypes.size() == 1)) {
                        	// Picks the type that is not "track" when two remain and "track" is
                        	// first: ["track","room"] gives index 1, while ["room","track"] and
                        	// ["room"] give 0.
                        	int trackTypeIndex = trackCacher.unselectedTrackTypes.size() == 2 && trackCacher.unselectedTrackTypes.indexOf(NULL_TRACK_TYPE) == 0 ? 1 : 0;
                        	TrackCacher tc1 = new TrackCacher(activity, newSelectedTracks, parentTrack, sessionType, trackCacher.unselectedTrackTypes.get(trackTypeIndex));
                        	
                        	// Only when choosing that type would leave exactly one type unselected
                        	// are its tracks compared schedule by schedule.
                        	if (tc1.unselectedTrackTypes.size() == 1){
                        		List<String> tracks = TrackCacher.getFilteredTracks(activity, trackCacher.unselectedTrackTypes.get(trackTypeIndex), sessionType, parentTrack, newSelectedTracks);
                        		//get schedules for all, perform comparison to see if the set is the same
                        		ArrayList<String> currentSelections = new ArrayList<String>();
                        		// Null values are skipped, so only real track ids go into the
                        		// schedule query.
                        		for(String value: newSelectedTracks.values()){
                        			if(value != null){
                        				currentSelections.add(value);
                        			}
                        		}
                        		// Baseline: schedules matching the selection as it stands after
                        		// the tap.
                        		Set<String> itSchedules = FMDatabaseConveniences.schedulesMatchingTracks(activity, currentSelections, sessionType);
                        		// sameSchedule ends true only if every candidate gives a set of
                        		// the same size containing each baseline schedule; baseline {a,b}
                        		// against {a,b} keeps going, against {a} stops with false, and an
                        		// empty candidate list leaves it false.
                        		for(String newCurrent: tracks){
                        			ArrayList<String> subCurrent = new ArrayList<String>(currentSelections);
                        			subCurrent.add(newCurrent);
                        			Set<String> neoSchedules = FMDatabaseConveniences.schedulesMatchingTracks(activity, subCurrent, sessionType);
                        			if (itSchedules.size() == neoSchedules.size()){
                        				sameSchedule = true;
                        				for(String schedule:itSchedules){
                        					if(!neoSchedules.contains(schedule)){
                        						sameSchedule = false;
                        						break;
                        					}
                        				}
                        				if(!sameSchedule){
                        					break;
                        				}
                        			}else{
                        				sameSchedule = false;
                        				break;
                        			}
                        		}
                        	}
                        }else{
                        	//check to see if combinations of remaining combos have the same filtered sessions - TrackCacher takes care of this
                        	sameSchedule = trackCacher.allRemainingTracksHaveSameEvents(activity);

                        }
                        	
                        // Further filtering is offered only when schedules differ and at least one
                        // type is unselected, except when exactly one remains in single-track
                        // mode; otherwise the events list opens.
                        if (!sameSchedule && (trackCacher.unselectedTrackTypes.size() >= 1 && !(trackCacher.unselectedTrackTypes.size() == 1 && singleTrack))){
                            Fragment fragment;
                            if(singleTrack){
								fragment = new TracksListFragment();
                            }else{
                            	fragment = new TracksFilterFragment();
							}
                            Bundle args = new Bundle();
                            if (sessionType != null){
                            	args.putString("type", sessionType);
                            }
                            args.putSerializable("selectedTracks", newSelectedTracks);
                            if(singleTrack){
								args.putBoolean("singleTrack", singleTrack);
							}
                            fragment.setArguments(args);
                            if (activity != null && activity instanceof FragmentLauncher){
                                ((PanesActivity)activity).addFragment(TracksListFragment.this, fragment);
                            }
                        }else{
                            Fragment fragment = new EventsListFragment();
                            Bundle args = new Bundle();
                            if (sessionType != null){
                                args.putString("type", sessionType);
                            }
                            // A title is passed only for a single selection, as the title of that
                            // one track.
                            if (newSelectedTracks.size() > 0){
                                args.putSerializable("selectedTracks", new HashMap<String, String>(newSelectedTracks));
                                if (newSelectedTracks.size() == 1){
                                    List<String> newSelectedTrackTitles = new ArrayList(newSelectedTracks.values());
                                    args.putString("title", getTrackTitle(activity, newSelectedTrackTitles.get(0)));
                                }
                            }
                            fragment.setArguments(args);
                            if (activity != null && activity instanceof FragmentLauncher){
                                ((PanesActivity)activity).addFragment(TracksListFragment.this, fragment);
                            }
                        }
                
                    }

                }

            });
            // The saved position is used once and cleared, so a later load starts from the top
            // unless onPause saves it again.
            if(scrollPosition > 0) {
            	listView.setSelectionFromTop(scrollPosition,0);
            	scrollPosition = 0;
            }

            // rowMetrics may be null when the theme has no "row" entry.
            ListUtils.setMenuRowSeparator(activity, listView, rowMetrics);
            
            TracksListFragment.this.dismissProgressDialog();
            
            helpManager.trigger("ch_tmpl_sessions_menu");
		}

		
		/**
		 * Builds cachedTracks on the worker thread: loads candidate ids, then drops those that
		 * would leave no matching schedule.
		 */
		private void reloadCachedTracks() {
            ArrayList<String> tracks = new ArrayList<String>();
            if (parentTrack != null){
                // Children of the parent track, ordered by sortText, or by lowercase title where
                // sortText is null.
                QueryResults results = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId FROM tracks WHERE parentId = ? ORDER BY case when sortText is null then lower(tracks.title) else sortText end", new String[]{parentTrack});
                while (results.moveToNext()){
                    tracks.add(results.getString(0));
                }
            }else{
                // Without a parent only top-level tracks are listed, where parentId is null or
                // empty.
                StringBuilder selectAllQuery = new StringBuilder("SELECT serverId FROM tracks WHERE (parentId IS NULL OR parentId = '')");
                ArrayList<String> queryArgs = new ArrayList<String>();
                if(trackType != null && trackType.equals(NULL_TRACK_TYPE)){
                	selectAllQuery.append(" AND (trackType IS NULL) ");
                }else if(trackType != null){
              	selectAllQuery.append(" AND (trackType = ?)");
              	queryArgs.add(trackType);
                }
                selectAllQuery.append(" ORDER BY case when sortText is null then lower(tracks.title) else sortText end");
                // Null is passed instead of an empty array when the query has no placeholder.
                QueryResults results = FMDatabase.getDatabase(activity).rawQuery(selectAllQuery.toString(), queryArgs.isEmpty() ? null : queryArgs.toArray(new String[0]));
                while (results.moveToNext()){
                    tracks.add(results.getString(0));
                }
            }
            ArrayList<String> nonNullSelectedTracks = new ArrayList<String>();
            for (String track : selectedTracks.values()) {
                if (track != null) nonNullSelectedTracks.add(track);
            }
            // Removals go to a copy so the loop over tracks is not changed while it iterates.
            ArrayList<String> tempTracks = new ArrayList<String> (tracks);
            for (String track : tracks) {
            	ArrayList <String> possibleSelectedTracks = new ArrayList<String>(nonNullSelectedTracks);
                possibleSelectedTracks.add(track);
                Set<String> scheduleResults = FMDatabaseConveniences.schedulesMatchingTracks(activity, possibleSelectedTracks, sessionType);
                // For example selection {"room":"7"} and candidate "3" queries schedules for
                // ["7","3"]; the candidate is dropped if the result is null or empty.
                if (scheduleResults == null || scheduleResults.size() < 1) {
                    tempTracks.remove(track);
                }
            }
            // With nothing left to choose, the events list is opened at once on the UI thread;
            // "type" is put even when sessionType is null.
            if (tempTracks.size() == 0 && activity != null && activity instanceof FragmentLauncher){
                activity.runOnUiThread(new Runnable(){

                    @Override
                    public void run() {
                        Fragment fragment = new EventsListFragment();
                        Bundle args = new Bundle();
                        args.putString("type", sessionType);
                        args.putSerializable("selectedTracks", selectedTracks);
                        fragment.setArguments(args);
                        ((PanesActivity)activity).addFragment(TracksListFragment.this, fragment);                        
                    }
                    
                });
            }
            // Assigned on the worker thread before doInBackground returns the adapter that reads
            // it.
            cachedTracks = tempTracks;
		}





		/**
		 * Each row is one cachedTracks id shown by its translated title.
		 */
		private class TracksListAdapter extends BaseAdapter {

			Context ctx;
			LayoutInflater inflater;

			public TracksListAdapter(Context context) {

				ctx = context;
				inflater = LayoutInflater.from(ctx);
			}

			@Override
			public int getCount() {
				return cachedTracks.size();
			}

			@Override
			public Object getItem(int position) {
				return cachedTracks.get(position);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView;
				// Only new rows get the layout and the arrow image; recycled rows keep their arrow
				// and just get a new title.
				if (row == null) {
					row = ListUtils.getMenuLayout(ctx);
					ImageView arrowIndicator = (ImageView) row.findViewById(R.id.arrow);
					imageLoader.displayImage(disclosureIconPath, arrowIndicator, imageDisplayOptions);
				}
				((TextView) row.findViewById(R.id.list_complex_title)).setText(getTrackTitle(ctx, (String) cachedTracks.get(position)));
				return row;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}
		}

	}

	/**
	 * Reads the stored title of the track with this server id, then returns its translation for
	 * the current language, passing the field name, the raw title and the id.
	 */
	public static String getTrackTitle(Context context, String serverId){
		String selectTrackTitleSql = "SELECT title FROM tracks WHERE serverId = ?";
		QueryResults selectTrackResult = FMDatabase.getDatabase(context).rawQuery(selectTrackTitleSql, new String[] {serverId});
		selectTrackResult.moveToFirst();

		String language = SyncEngine.getLanguage(context);

		return Translation.getTranslation(context, "title", selectTrackResult.getString(0), language, serverId);
	}

}
