/*
 * Shows the speakers stored in the local database as a list grouped into alphabetical sections,
 * optionally limited to one speaker type, and opens a speaker's detail fragment when a row is
 * tapped. onActivityCreated starts InitializeSpeakersTask. Its onPreExecute sets up the image
 * loader, metrics and search UI on the main thread, its doInBackground resolves the type and the
 * photo flag and builds the adapter through getSpeakersCursor and setupListAdapter, and its
 * onPostExecute installs that adapter. Later searches run through filterList and SearchTask, which
 * rebuild the adapter the same way. The tasks and the row adapters share fields such as
 * speakerType, displaySpeakerPhotos, detailText and imageLoader, so rows depend on the init task
 * having filled them.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.Speaker;
import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.aas_meetings.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Hosts the list, receives its row taps, and saves and restores the scroll position across pauses.
 */
public class SpeakersListFragment extends TimedSearchableListFragment implements AdapterView.OnItemClickListener {
	
	public static final String TAG = "SpeakersListFragment";
	private static final String CAPTION_CONTEXT = "Speakers";
	
	/**
	 * Read in InitializeSpeakersTask.doInBackground from the fragment arguments; null means
	 * speakers of every type are listed.
	 */
	String speakerType;
	/**
	 * True when at least one speaker row has a non-null imageUrl; it decides whether rows show an
	 * avatar and whether the disclosure arrow is made visible.
	 */
	boolean displaySpeakerPhotos;
	
	String defaultImagePath;
	String disclosureIconPath;
	
	ImageLoader imageLoader;
	DisplayImageOptions options;
	DisplayImageOptions speakerOptions;
	
	JSONObject listMetrics;
	JSONObject tableMetrics;
	/**
	 * Detail captions keyed by speaker serverId, replaced on every setupListAdapter call and read
	 * by each row's getView.
	 */
	Map<String, String> detailText;
	/**
	 * The latest search task; filterList replaces it when it has finished, and both filterList and
	 * cancelSearch cancel it while it is pending or running.
	 */
	SearchTask st;

	public SpeakersListFragment() {
		fragmentTag = TAG;
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction(CAPTION_CONTEXT);
        init();
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Picks the fragment for a speakers action. With a "type" parameter, such as {type: "author"},
	 * it returns a list whose arguments carry speakerType "author". Otherwise it returns the
	 * category picker when any speakerTypes row has a non-null type, and the unfiltered list when
	 * none does.
	 */
	public static TimedFragment handleSpeakersFragmentAction(Context context, HashMap<String, String> params) {
		// Check first if the caller wants to display speakers by a specific type
		if (params.containsKey("type")) {
			TimedFragment f = new SpeakersListFragment();
			Bundle args = new Bundle();
			args.putString("speakerType", params.get("type"));
			f.setArguments(args);			
			return f;
		}

		final String sql = "SELECT serverId as _id FROM speakerTypes WHERE type IS NOT NULL";
		if (FMDatabase.queryHasResults(context, sql, null)) {
			return new SpeakerCategoriesFragment();
		} else {
			return new SpeakersListFragment();
		}
	}

	
	private void init() {
		new InitializeSpeakersTask().execute();
	}
	
	/**
	 * Builds and runs the speaker query, requiring a non-empty name. A type filter adds the join
	 * and binds the type as the only "?" argument. Each search term applies the LIKE template,
	 * with its [[@]] marker, to name, bio and title through BooleanSearch.getQuery, and the result
	 * is ANDed into the query.
	 */
	private List<Speaker> getSpeakersCursor(String searchText) {
		// If an empty string, convert it to null
		if (searchText != null && searchText.toString().trim().length() == 0)
			searchText = null;
		QueryBuilder builder = new QueryBuilder("SELECT speakers.*");
		builder.addFrom("speakers");
		builder.appendAnd("length(name) > 0");
		
		final List<String> args = new ArrayList<String>();
		if (speakerType != null) {
			builder.addJoin("INNER JOIN speakerTypes ON speakerTypes.speakerId = speakers.serverId");
			builder.appendAnd("speakerTypes.type = ?");
			args.add(speakerType);
		}

		BooleanSearch s = new BooleanSearch(activity);
		s.setSearchString(searchText);
		List<String> searchTerms = s.getSearchTerms();
		if (searchTerms.size() > 0) {
			String q = "(" +
				"IfNull(lower(name), '') LIKE '%[[@]]%' OR " +
				"IfNull(lower(bio), '') LIKE '%[[@]]%' OR " +
				"IfNull(lower(title), '') LIKE '%[[@]]%'" +
				")";
			builder.appendAnd(s.getQuery(q));
		}
		// Matches the upper-casing of sortText in setupListAdapter, so the SQL order and the
		// in-memory sort agree.
		builder.addOrder("upper(sortText)");
		
		List<Speaker> speakers;
		// A failed query is reported silently and gives an empty list, so the screen shows no rows
		// instead of crashing.
		try {
			speakers = CoreAppsDatabase.getInstance(activity).rawQuery(Speaker.class, builder.toString(), args.toArray(new String[args.size()]));
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
			speakers = new ArrayList<Speaker>();
		}
		
		return speakers;
	}

	/**
	 * Wraps each speaker for sorting, sorts the wrappers, then walks them in order, collecting
	 * consecutive speakers into one SpeakersListAdapter per section. With sections A, A, B, the
	 * set [A1, A2] is added when B is reached, using getSectionTitle() while previousSection still
	 * holds A. The set holding B is added after the loop.
	 */
	private SeparatedListAdapter setupListAdapter(List<Speaker> speakers) {		
		// Clears the section state left over from a previous build, because both tasks call this
		// method on the same fragment.
		resetPreviousSection();	
		detailText = SpeakerDataSource.getSpeakersDetailText(activity, speakers);
		List<SortableSpeaker> sspeakers = new ArrayList<SortableSpeaker>();
		for (Speaker speaker : speakers) {
			SortableSpeaker spk = new SortableSpeaker(activity);
			spk.speaker= speaker;
			spk.name = speaker.name;
			// Upper-cased to match the upper(sortText) order used in the query.
			spk.sortText = speaker.sortText.toUpperCase();
			
			final String localImageUrl = speaker.imageUrl;
			if (localImageUrl != null) {
				// Re-cache the image if a local version exists
				final Uri oldURL = ImageCaching.localURLForURL(activity, speaker.imageUrl, false);
				if (oldURL != null)
					ImageCaching.cacheURL(activity, speaker.imageUrl, null);
			}
			
			sspeakers.add(spk);
		}
		// Orders by SortableListData's comparison, which also gives the sections that getSection
		// returns.
		Collections.sort(sspeakers);

		SeparatedListAdapter secsAdapter = new SeparatedListAdapter(activity);
		List<Speaker> newSpeakerSet = new LinkedList<Speaker>();
		// An empty result gives an adapter with no sections.
		if (!sspeakers.isEmpty()) {
			for (SortableSpeaker speaker : sspeakers) {
				currentSection = speaker.getSection();
				if (isListItemInNewSection()) {
					secsAdapter.addSection(getSectionTitle(), new SpeakersListAdapter(activity, newSpeakerSet));
					newSpeakerSet = new LinkedList<Speaker>();
				}
				previousSection = currentSection;
				newSpeakerSet.add(speaker.speaker);
			}
			// Add last speaker set
			secsAdapter.addSection(getSectionTitle(), new SpeakersListAdapter(activity, newSpeakerSet));
		}
		return secsAdapter;
	}

	
	/**
	 * Adapter for a single section's rows; item ids are just positions within that section.
	 */
	public class SpeakersListAdapter extends BaseAdapter {
		List<Speaker> items;
		Context ctx;

		public SpeakersListAdapter(Context ctx, List<Speaker> items) {
			this.ctx = ctx;
			this.items = items;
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
			// Holder pattern: a freshly inflated view gets its holder through setTag at the end of
			// this method, and the disclosure image is loaded only when the view is created, not
			// when it is recycled.
			View view = convertView;
            ListViewHolder holder;
            if(view == null)
            {
                view = ListUtils.getListLayout(ctx);
                holder = new ListViewHolder();
                holder.listTitle = (TextView)view.findViewById(R.id.list_complex_title);
                holder.listCaption = (TextView)view.findViewById(R.id.list_complex_caption);
                holder.listImage = (ImageView)view.findViewById(R.id.fixedSizeImage);
                holder.arrow = (ImageView)view.findViewById(R.id.arrow);
                imageLoader.displayImage(disclosureIconPath, holder.arrow, options);
            }
            else
            {
                holder = (ListViewHolder)view.getTag();
            }
            // The arrow is made visible only when photos are shown; otherwise the visibility from
            // the layout is left unchanged.
            if(displaySpeakerPhotos)
            {
            	holder.arrow.setVisibility(View.VISIBLE);
            }
            
            
            // Set default image as placeholder
            holder.listImage.setImageResource(R.drawable.nopicture2);
            holder.listImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Sets the row's accessibility description from the speaker name.
            ContentDescriptionManager cdl = new ContentDescriptionManager(ctx, view);

			Speaker speaker = items.get(position);
			
			// Title
			cdl.add(speaker.name);
			cdl.complete();
            holder.listTitle.setText(speaker.name);
            
            // Detail text
            if(detailText != null && detailText.containsKey(speaker.serverId))
            {
            	holder.listCaption.setText(detailText.get(speaker.serverId));
            	holder.listCaption.setVisibility(View.VISIBLE);
            }
            else
            {
            	// Hidden rather than left alone, so a recycled row never shows another speaker's
            	// caption.
            	holder.listCaption.setVisibility(View.GONE);
            }

			
			if(displaySpeakerPhotos)
            {
            	holder.listImage.setVisibility(View.VISIBLE);

	            // Set the speaker avatar
	            Uri oldURL = null;
	            if (speaker.imageUrl != null) {
					// The upgrade to https changes the Speaker object itself, so the cache lookup
					// and any later load use the https form.
					speaker.imageUrl = speaker.imageUrl.replace("http://", "https://");
	                // get cached image, if it's cached.
	                oldURL = ImageCaching.localURLForURL(activity, speaker.imageUrl, false);
	            } 
	            // Prefers the locally cached copy, then the remote URL.
	            if (oldURL != null) {
	                imageLoader.displayImage(ImageCaching.makeUrlLoadable(oldURL), holder.listImage, speakerOptions);
	            } else if (speaker.imageUrl != null){
	                imageLoader.displayImage(speaker.imageUrl, holder.listImage, speakerOptions);
	            } else {
	                imageLoader.displayImage("", holder.listImage, speakerOptions);
	            }
	        }
            
			// Reattached on every call so that a view created in this call carries its holder when
			// it is recycled.
			view.setTag(holder);
			return view;
		}

	}
	/**
	 * First load of the screen: UI setup runs on the main thread, database work runs in the
	 * background, and the views are bound on the main thread.
	 */
	private class InitializeSpeakersTask extends AsyncTask<Void, Void, ListAdapter> {
		String searchText;
		String speakerTypes;

		@Override
		public void onPreExecute() {
            // Set the background, padding and metrics for list items and table
	    	listMetrics =  SyncEngine.getListMetrics(activity, "default");
	    	
	    	// May be null when the metrics have no "table" entry; onPostExecute checks for this
	    	// before styling.
	    	tableMetrics = listMetrics.optJSONObject("table");
	    	
	    	// Initialize the image loader
	    	imageLoader = ImageLoader.getInstance();
			// The shared loader is set up only once; later fragments reuse the existing
			// configuration.
			if (!imageLoader.isInited()) {
				imageLoader.init(SyncEngine.getImageLoaderConfig(activity));
			}
			
			options = ListUtils.getListDisplayImageOptions();
	    	
	    	speakerOptions = ListUtils.getListDisplayImageOptions(R.drawable.nopicture2, R.drawable.nopicture2);
	    	
	    	defaultImagePath = SyncEngine.getThemeResourceUrl(activity,"user-icon-dark");
	        disclosureIconPath = SyncEngine.getThemeResourceUrl(activity,"img-list-item-disclosure");
	        
	    	initSearchUI(listMetrics);
	        
			// populate searchLayout arrow
			ImageView imageArrow = (ImageView)searchLayout.findViewById(R.id.arrow);
			imageLoader.displayImage(disclosureIconPath, imageArrow, options);
	    	
			// The search box is read here on the main thread so that doInBackground never touches
			// views; blank input becomes null.
			searchText = etSearchText.getText().toString();
			if (searchText != null && searchText.trim().length() < 1) {
				searchText = null;
			}

	    	// Show the search flow help
			searchHelp.setVisibility(View.VISIBLE);
			searchHelp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					helpManager.forceTrigger("ch_tmpl_search_local");
				}
			});
			
		}
		
		@Override
		protected ListAdapter doInBackground(Void... arg0) {	
			displaySpeakerPhotos = FMDatabase.queryHasResults(activity, "SELECT serverId FROM speakers WHERE imageUrl IS NOT NULL LIMIT 1;", null);
			
			Bundle args = getArguments();
			// A "speakerType" argument takes priority over "speakerTypeId". The id is resolved
			// through the speakerTypes table, and if no row matches, speakerType stays null and
			// every speaker is listed.
			if (args != null && args.containsKey("speakerType")) {
				speakerType = args.getString("speakerType");
			} else if (args != null && args.containsKey("speakerTypeId")) {
				QueryResults cur = FMDatabase.getDatabase(activity).rawQuery("SELECT type FROM speakerTypes WHERE serverId = ? LIMIT 1", new String[] { args.getString("speakerTypeId") });
				if (cur.moveToNext()) {
					speakerType = cur.getString(0);
				}
			}
	    	
			// Builds the plural caption: "author" becomes "Authors", "panelists" stays as it is,
			// and "keynote" becomes "keynotes", each passed through localizeString.
			speakerTypes = SyncEngine.localizeString(activity, "Speakers", "Speakers", CAPTION_CONTEXT);
	    	if (speakerType != null && speakerType.equals("author")) {
	    		speakerTypes = SyncEngine.localizeString(activity, "Authors", "Authors", CAPTION_CONTEXT);
	    	} else if (speakerType != null) {
	    		if (speakerType.endsWith("s")) {
	    			speakerTypes = SyncEngine.localizeString(activity, speakerType, speakerType, CAPTION_CONTEXT);
	    		} else {
	    			speakerTypes = SyncEngine.localizeString(activity, speakerType + "s", speakerType + "s", CAPTION_CONTEXT);
	    		}
	    	}
	    	
			return setupListAdapter(getSpeakersCursor(searchText));
		}
		
		@Override
		public void onPostExecute(ListAdapter result) {
            setActionBarTitle(speakerTypes);
            setSearchBoxHint(SyncEngine.localizeString(activity, "Search", "Search", CAPTION_CONTEXT) + " " + speakerTypes);
	    	
	    	TextView searchingText = (TextView) searchLayout.findViewById(R.id.search_layout_title);
	    	if (searchingText != null) {
	    		searchingText.setText(SyncEngine.localizeString(activity, "Searching") + " " + speakerTypes);
	    	}
	    	
			final ListView list = (ListView)parentView.findViewById(android.R.id.list);
			list.setAdapter(result);
			list.setOnItemClickListener(SpeakersListFragment.this);
			// scrollPosition is saved in onPause, so returning to the screen restores the first
			// visible row.
			list.setSelectionFromTop(scrollPosition, 0); // Restore previous scroll position
			list.setScrollingCacheEnabled(false);
			list.setAnimationCacheEnabled(false);
			list.setFastScrollEnabled(false);
			
			// The table's top and bottom padding become the list's margins, and its
			// background-color is parsed as the list's background.
			if(tableMetrics != null) {
				// Setup the list container
				JSONObject containerPadding = tableMetrics.optJSONObject("padding");
				LinearLayout.LayoutParams cParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				cParams.setMargins(0, containerPadding.optInt("top"), 0, containerPadding.optInt("bottom"));
				list.setLayoutParams(cParams);
				
				list.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
			}
			helpManager.trigger("ch_tmpl_speakers_list");
			initializationComplete();
		}
	}

	/**
	 * Starts a fresh search for each call. A finished or missing task is replaced, and a pending
	 * or running one is cancelled and replaced. A cancelled AsyncTask skips onPostExecute, so
	 * stale results never overwrite newer ones.
	 */
	@Override
	public void filterList() {
        if (st == null || st.getStatus() == AsyncTask.Status.FINISHED) {
            this.st = new SearchTask();
        }
        if (this.st.getStatus() == AsyncTask.Status.RUNNING ||
           this.st.getStatus() == AsyncTask.Status.PENDING) {
        	this.st.cancel(true);
        	this.st = new SearchTask();
        	
        }

        st.execute();
	}
	
    private class SearchTask extends AsyncTask<Void, Void, ListAdapter> {
    	String searchText;

		@Override
		public void onPreExecute() {

			searchText = etSearchText.getText().toString();
			if (searchText != null && searchText.trim().length() < 1) {
				searchText = null;
			}
			
			searchProgress.setVisibility(View.VISIBLE);
			searchCancel.setVisibility(View.VISIBLE);
			searchHelp.setVisibility(View.GONE);
			
			// Only non-blank searches are logged.
			if (searchText != null)
				UserDatabase.logAction(activity, "LocalSearch", searchText, CAPTION_CONTEXT);
			
		}

		@Override
		protected ListAdapter doInBackground(Void...arg0) {
			// Uses the same query and grouping pipeline as the initial load, with the current
			// search text.
			return setupListAdapter(getSpeakersCursor(searchText));
		}

		@Override
		public void onPostExecute(ListAdapter result) {
			final ListView list = (ListView)parentView.findViewById(android.R.id.list);
			list.setAdapter(result);
			searchProgress.setVisibility(View.GONE);
			searchCancel.setVisibility(View.GONE);
			searchHelp.setVisibility(View.VISIBLE);
		}

    }
	
	@Override
    public void cancelSearch () {
		super.cancelSearch();
		if (st != null) {
			if (st.getStatus() == AsyncTask.Status.RUNNING || st.getStatus() == AsyncTask.Status.PENDING) {
	        	st.cancel(true);
			}
		}
	}
	
	/**
	 * Wraps a Speaker with the name and sortText that SortableListData uses for ordering and for
	 * getSection.
	 */
	private class SortableSpeaker extends SortableListData {
	    public SortableSpeaker(Context context) {
			super(context);
		}
		Speaker speaker;
	    String detailText;
	}
    
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The item is cast to Speaker, so getItem on the SeparatedListAdapter must return a
		// Speaker for any tappable row.
		Speaker speaker = (Speaker) parent.getAdapter().getItem(position);
		String serverId = speaker.serverId;
	    Fragment newFragment = new SpeakerDetailFragment();
		Bundle args = new Bundle();
		args.putString("id", serverId);
		newFragment.setArguments(args);
		// The detail fragment, keyed by the speaker's serverId under "id", is opened only when the
		// activity is a FragmentLauncher.
		if (activity != null && activity instanceof FragmentLauncher) {
			((PanesActivity) activity).addFragment(this, newFragment);
		}
	}
	
	@Override
	public void onPause() {
	    // The saved position is what onPostExecute passes to setSelectionFromTop.
	    super.onPause();
	    // Save scroll position
	    scrollPosition = ((ListView)parentView.findViewById(android.R.id.list)).getFirstVisiblePosition();
	}
}
