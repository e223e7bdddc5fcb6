package com.talnora.android.followme;

import android.app.Activity;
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.Conveniences.FMDatabaseConveniences;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.Track;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.Utils.Translation;
import com.talnora.android.followme.aas_meetings.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TracksFilterFragment extends TimedFragment {
	public static final String TAG = "TracksFilterFragment";
	private static final String CAPTION_CONTEXT = "Events";
	
	JSONObject menuMetrics;
	JSONObject rowMetrics;
	Map<String, ThemeVariable> variables;
	ArrayList<TrackType> unselectedTrackTypesSorted;
	
	
	/** Cached URL of the disclosure icon shown on each row. */
	String disclosureIconPath;

	int scrollPosition = 0;
	private DisplayImageOptions imageDisplayOptions;
	private ImageLoader imageLoader;

	
	public TracksFilterFragment() {
		fragmentTag = TAG;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.tracks);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		ListView lv = (ListView)parentView.findViewById(android.R.id.list);
		// The first visible row is saved here so onPostExecute can restore the scroll when the
		// list is rebuilt.
		scrollPosition = lv.getFirstVisiblePosition();
	}
	
	private void init(){
		new InitializeTracksTask().execute();
	}
	
	protected void initResources() {
		variables = SyncEngine.getThemeVariables(activity);
		
		// Load and cache the menu metrics for this screen:
		menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
		rowMetrics = menuMetrics.optJSONObject("row");
		imageLoader = ImageLoader.getInstance();
		imageDisplayOptions = ListUtils.getListDisplayImageOptions();

		// Cache the icon paths:
		disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, rowMetrics.optString("disclosure-icon-variable"));
	}	
		
	private class TrackType implements Comparable<TrackType> {	
		String trackType;
		
		public TrackType(String trackType) {
			this.trackType = trackType;
		}
		
    	String displayText;

    	/**
    	 * Sorting is by the localized display text, not by the trackType key, so the row order
    	 * follows the menu labels the user sees.
    	 */
    	public int compareTo(TrackType another) {
    		return displayText.compareTo(another.displayText);
    	}
	}
	
	private class TracksFilterListAdapter extends BaseAdapter {
	    Context ctx;
		LayoutInflater inflater;
		public TracksFilterListAdapter(Context ctx){
			this.ctx = ctx;
			inflater = LayoutInflater.from(ctx);
		}
	
		@Override
		public int getCount() {
			// One track type for each unselected track type, plus
			// day row.
			return unselectedTrackTypesSorted.size() + 1;
		}
	
		@Override
		public Object getItem(int position) {
			// Position 0 is the "Browse by Day" row, so this index is one off from the track row
			// that getView and the click handler read with position-1.
			return unselectedTrackTypesSorted.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Views are recycled, so the arrow icon is loaded only when a row is first inflated;
			// the title below is set on every call because a recycled row keeps its old text.
			if(convertView == null){
				convertView = ListUtils.getMenuLayout(ctx);
				try {
					ImageView arrow = (ImageView)convertView.findViewById(R.id.arrow);
					// Load the arrow icon:
					if (imageLoader.isInited()) {
						imageLoader.displayImage(disclosureIconPath, arrow, imageDisplayOptions);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			TextView listTitle = (TextView) convertView.findViewById(R.id.list_complex_title);
			// Row 0 is always the day row, so a list with no track types still shows one row.
			if (position == 0) {
				listTitle.setText(SyncEngine.localizeString(ctx, "Browse by Day", "Browse by Day", CAPTION_CONTEXT));
			}
			else {
				listTitle.setText(unselectedTrackTypesSorted.get(position-1).displayText);
			}
			return convertView;
		}
	}
	
	private class InitializeTracksTask extends AsyncTask<Void, Void, ListAdapter>{
		ArrayList<String> unselectedTrackTypes;
		/**
		 * The selected tracks are the track types that are already filtered
		 * and shown in the trail, e.g. Business Track, Finance Subtrack, 
		 * Presentation Type and Afternoon Time.
		 */
		HashMap<String, String> selectedTracks;
		/**
		 * The trackType will be null unless a specific track type was provided before
		 * being redirected to this track filter page.  For example, if someone selects
		 * to browse by any track type and then chooses one of the track types, they will be
		 * brought here with a trackType field, but only with that track type's track types.
		 */
		String trackType;
		ArrayList<String> trackTypes;
		Bundle extras;
		/**
		 * The parentTrack is the subtrack that we are currently looking at.
		 * It will be used to check if the current parent track is the only value
		 * for the selected track type, and if so go directly into the next track type.
		 */
		String parentTrack;
		String sessionType;
		
		/**
		 * The literal "track" marks the tracks type itself, as opposed to a named track type.
		 */
		final String NULL_TRACK_TYPE = "track";
		
		@Override
		protected void onPreExecute(){
			showProgressDialog();
		}
		
		@Override
		protected ListAdapter doInBackground(Void... v) {
			
			// The sessions filter menu lets the user select to browse by day,
			// so they always have the ability to see all events and only apply
			// track filters.
			
			extras = getArguments();
			
			initResources();
			
			// An empty arguments bundle falls back to the parent activity's intent extras; a null
			// bundle skips this and is handled by the argument-free TrackCacher below.
			if (extras != null && extras.isEmpty()) {
				Activity uncle = activity.getParent();
				if (uncle != null) {
					extras = uncle.getIntent().getExtras();
				}
			}
			
			if (extras != null) {
				sessionType = extras.getString("type");
				selectedTracks = (HashMap<String, String>)extras.getSerializable("selectedTracks");
				trackType = extras.getString("trackType");
				parentTrack = extras.getString("parentTrack");
				
				FMDatabaseConveniences.TrackCacher tc = new FMDatabaseConveniences.TrackCacher(activity, selectedTracks,parentTrack, sessionType, trackType);
				unselectedTrackTypes = tc.unselectedTrackTypes;
				// Passed-in selectedTracks take priority; the cacher's own selection is used only
				// when none were passed.
				if (selectedTracks == null) {
					selectedTracks = tc.selectedTracks;
				}
			}
			else {
				FMDatabaseConveniences.TrackCacher tc = new FMDatabaseConveniences.TrackCacher(activity);
				unselectedTrackTypes = tc.unselectedTrackTypes;
				selectedTracks = tc.selectedTracks;
			}
			
			// No filters left, so go straight to the list of events:
			if (unselectedTrackTypes.size() == 0) {
				Fragment nf = new EventsListFragment();
				Bundle bundle = new Bundle();
				if (sessionType != null) {
					bundle.putString("type", sessionType);
				}
				if (selectedTracks.size() > 0) {
					// A copy is put in the bundle so the next fragment does not share this task's
					// map.
					bundle.putSerializable("selectedTracks", new HashMap<String, String>(selectedTracks));
				}
				nf.setArguments(bundle);
				
				if (activity != null && activity instanceof FragmentLauncher) {
					final Fragment f = nf;
					activity.runOnUiThread(new Runnable() {
						public void run() {
							((PanesActivity)activity).addFragment(TracksFilterFragment.this, f);
						}
					});
				}
			}
			
			unselectedTrackTypesSorted = new ArrayList<TrackType>();
			Map<String, String> trackMap = new HashMap<String, String>();
			QueryResults c = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId, title FROM tracks", null);
			while (c.moveToNext()) {
				trackMap.put(c.getString(0), c.getString(1));
			}
			
			// Get any track types filters that
			// still have options left (within the given
			// context of the selected track types).
			for ( String track : unselectedTrackTypes ) {
				TrackType tt = new TrackType(track);
				// Check if the current track type has only one entry:
				List<String> currentTrackTypeValues = FMDatabaseConveniences.TrackCacher.getFilteredTracks(activity, track, sessionType, parentTrack,selectedTracks);
				String onlyTrack = null;
				String onlyTrackTitle = null;
				String onlyTrackServerId = null;
				// A track type counts as having a single value only if that value is also a known
				// serverId in the tracks table; otherwise the generic label is used.
				if (currentTrackTypeValues.size() == 1 && trackMap.containsKey(currentTrackTypeValues.get(0))) {
					onlyTrack = currentTrackTypeValues.get(0);
					onlyTrackTitle = trackMap.get(onlyTrack);
					onlyTrackServerId = onlyTrack;
				}
				
				// The "track" type names the tracks themselves, so its label reads Track or
				// Sub-Track, chosen by whether a parent track is set.
				if(track.equals(NULL_TRACK_TYPE)) {
					if(onlyTrack != null) {
						String menuText = SyncEngine.localizeString(activity, "Browse by %@", "Browse by %@", CAPTION_CONTEXT);
						tt.displayText = menuText.replace("%@", Translation.getTranslation(activity, "title", onlyTrackTitle, SyncEngine.getLanguage(activity), onlyTrackServerId));
					}
					else if (parentTrack != null) {
						tt.displayText = SyncEngine.localizeString(activity, "Browse by %%Sub-Track%%", "Browse by %%Sub-Track%%", CAPTION_CONTEXT);
					}
					else {
						tt.displayText = SyncEngine.localizeString(activity, "Browse by %%Track%%", "Browse by %%Track%%", CAPTION_CONTEXT);
					}
				}
				else {
					if (onlyTrack != null) {
						String menuText = SyncEngine.localizeString(activity, "Browse by %@", "Browse by %@", CAPTION_CONTEXT);
						tt.displayText = menuText.replace("%@", Translation.getTranslation(activity, "title", onlyTrackTitle, SyncEngine.getLanguage(activity), onlyTrackServerId));
					} 
					else if (parentTrack != null && selectedTracks.get(track) != null) {
						String menuText = SyncEngine.localizeString(activity, "Browse by Sub-%@", "Browse by Sub-%@", CAPTION_CONTEXT);
						tt.displayText = menuText.replace("%@", Translation.getTrackTypeTranslation(activity, track));
					}
					else {
						String menuText = SyncEngine.localizeString(activity, "Browse by %@", "Browse by %@", CAPTION_CONTEXT);
						menuText = menuText.replace("%@", Translation.getTrackTypeTranslation(activity, track));
						// The composed label is passed through localization a second time, so a
						// translation keyed on the full phrase replaces it if one exists.
						tt.displayText = SyncEngine.localizeString(activity, menuText, menuText, CAPTION_CONTEXT);
					}
				}

				unselectedTrackTypesSorted.add(tt);
			}
			Collections.sort(unselectedTrackTypesSorted);
			
			// The caption falls back to "Events" when no session type is given.
			String captionText = sessionType != null ? sessionType : "Events";
			
			// Use the key of the matching session type as the caption,
			// if there is one.
			if (sessionType != null) {
				JSONObject sessionTypesObj = SyncEngine.getShowRecord(activity).optJSONObject("session_types");
				for (Iterator<String> i = sessionTypesObj.keys(); i.hasNext();) {
					String key = i.next();
					String value = sessionTypesObj.optString(key);
					if ( value.equals(sessionType)) {
						captionText = key; 
						break;
					}
				}
			}
			
			setActionBarTitle(SyncEngine.localizeString(activity, captionText, captionText, CAPTION_CONTEXT));
			return new TracksFilterListAdapter(activity);
		}
		@Override
		public void onPostExecute(ListAdapter adapter){
			// Runs on the UI thread after doInBackground, so unselectedTrackTypesSorted is fully
			// built before the adapter is read.
			ListView lv = (ListView)parentView.findViewById(android.R.id.list);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {					
					Fragment nf = null;
					if (position == 0) {
						UserDatabase.logAction(activity, "Session Browse By", "Day");
						// When browsing by day, treat this like it's
						// equivalent to the 'Browse Events', and just
						// show the list of events.
						nf = new EventsListFragment();
						Bundle bundle = new Bundle();
						bundle.putString("type", sessionType);
						bundle.putSerializable("selectedTracks", selectedTracks);
						nf.setArguments(bundle);
					}
					else {
						// position-1 skips the leading day row.
						String trackType = unselectedTrackTypesSorted.get(position-1).trackType;
						
						if( NULL_TRACK_TYPE.equals(trackType) || "track".equals(trackType)) {
							UserDatabase.logAction(activity, "Session Browse By", (parentTrack != null ? "Subtrack" : "Track"));
						}
						else {
							String logTrackType = (parentTrack != null ? "Subtype" : "Type");
							UserDatabase.logAction(activity, "Session Browse By", logTrackType, trackType);
						}
						
						// A copy is made so that adding the chosen value below does not change
						// this screen's selectedTracks for later clicks.
						HashMap<String, String> sTracks = new HashMap<String, String>(selectedTracks);
						
						List<String> currentTrackTypeValues = FMDatabaseConveniences.TrackCacher.getFilteredTracks(activity, trackType, sessionType, parentTrack, selectedTracks);
						String onlyTrack = currentTrackTypeValues.size() == 1 ? currentTrackTypeValues.get(0) : null;
						// If no events are left, don't go any further, and let the user
						// apply filters instead.
						if (currentTrackTypeValues.size() == 0) {
							nf = new EventsListFragment();
							Bundle bundle = new Bundle();
							if (sessionType != null) {
								bundle.putString("type", sessionType);
							}
							if (selectedTracks.size() > 0) {
								bundle.putSerializable("selectedTracks", selectedTracks);
							}
							bundle.putString("trackType", trackType);
							nf.setArguments(bundle);
						}
						// If there is only one value left, add the track type/value
						// to the list with the final result: 
						else if (onlyTrack != null) {
								// Essentially, if there is nothing in the next level
								// deep, don't even create the intermediate filter
								// page to display the singular filter we applied
								// (this current track type, e.g. 'Types', and the
								// sub-value, 'Keynote') and just go straight to the
								// list of events.
								List<String> currentTrackTypeSubValues = FMDatabaseConveniences.TrackCacher.getFilteredTracks(activity, trackType, sessionType, onlyTrack, selectedTracks);
								// When the single value has more than one child, a sub-track list
								// is opened rooted at that value; otherwise the value is recorded
								// as a filter and the events open directly.
								if (currentTrackTypeSubValues.size() > 1) {
									nf = new TracksListFragment();
									Bundle sBundle = new Bundle();
									sBundle.putString("type", sessionType);
									sBundle.putString("trackType", trackType);
									sBundle.putSerializable("selectedTracks", sTracks);
									sBundle.putString("parentTrack", onlyTrack);
									nf.setArguments(sBundle);
								}
								else {
							 		sTracks.put(trackType, onlyTrack);
									nf = new EventsListFragment();
									Bundle bundle = new Bundle();
									if (sessionType != null) {
										bundle.putString("type", sessionType);
									}
									// sTracks holds at least the filter just added, so it is
									// passed on even if no filters were selected before.
									bundle.putSerializable("selectedTracks", sTracks);
									nf.setArguments(bundle);
								}
						}
						// With more than one track value left at this level, continue
						// on to browse by tracks:
						else {
							String currentTrackType = unselectedTrackTypesSorted.get(position-1).trackType;
							String parentTrackType = null;
							// The parent track's own type decides below whether parentTrack is
							// carried into the next list.
							if (parentTrack != null) {
								try {
									// At this point, we need to know what track type the parent is
									// in order what track type the sub sub tracks might be.  If we don't
									// do this, we won't show the next level of tracks when looking
									// at a parent track.
									List ts = CoreAppsDatabase.getInstance(activity).query(Track.class, "serverId = ?", new String[]{parentTrack}, null, null, "1");
									if (ts.size() > 0) {
										parentTrackType = ((Track) ts.get(0)).trackType;
									}
								}
								catch (Exception e) {
									e.printStackTrace();
									FMApplication.handleSilentException(e);
								}
							}
							
							// There are more than one available filters left, so browse
							// by this track type:
							nf = new TracksListFragment();
							Bundle bundle = new Bundle();
							bundle.putString("type", sessionType);
							bundle.putString("trackType", currentTrackType);
							bundle.putSerializable("selectedTracks", sTracks);
							
							// A parent whose type could not be found is treated as the "track"
							// type.
							if ( parentTrackType == null) {
					   			parentTrackType = NULL_TRACK_TYPE;
					   		}
							// Only carry over the parent track when browsing top-level tracks,
							// or when the chosen track type is the parent track's type.
							if( ((currentTrackType.equals(NULL_TRACK_TYPE) && parentTrack == null) || currentTrackType.equals(parentTrackType))) {
								bundle.putString("parentTrack", parentTrack);
							}
							nf.setArguments(bundle);
						}
					}
					if (activity != null && activity instanceof FragmentLauncher) {
						((PanesActivity)activity).addFragment(TracksFilterFragment.this, nf);
					}
				}
			});
			// This restores the scroll position saved in onPause once, then resets it so a later
			// reload starts at the top.
			if (scrollPosition > 0) {
				lv.setSelectionFromTop(scrollPosition, 0);
				scrollPosition = 0;
			}			
			ListUtils.setMenuRowSeparator(activity, lv, rowMetrics);
			parentView.findViewById(R.id.list_header_title).setVisibility(View.GONE);
			parentView.findViewById(R.id.browseByDay).setVisibility(View.GONE);
			parentView.findViewById(R.id.background).setVisibility(View.GONE);
			parentView.findViewById(R.id.menuLayout).setVisibility(View.GONE);
			dismissProgressDialog();
			
			helpManager.trigger("ch_tmpl_sessions_menu");
		}
	}
	

}
