package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.Conveniences.FMDatabaseConveniences;
import com.talnora.android.followme.Conveniences.NotesConveniences;
import com.talnora.android.followme.Conveniences.Scheduling;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.BoothWrapper;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.aas_meetings.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;

public class EventsListFragment extends TimedFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	public static String defaultProfilePhoto = "drawable://2131230896";
	/**
	 * Arguments bundle, captured in init. Many later steps read it without a null check, so the
	 * fragment has to be created with arguments, as both factory methods below do.
	 */
	Bundle extras;
	/**
	 * Theme list metrics loaded once in onCreateView. tableMetrics supplies the list padding, the
	 * background and the disclosure icon size; rowMetrics supplies the separator colour and
	 * thickness.
	 */
	JSONObject listMetrics;
	JSONObject rowMetrics;
	JSONObject tableMetrics;
	/**
	 * Maps an event id to its title in the current language. generateSubsessionIndices rebuilds it
	 * for the selected day, and createItem and getView prefer it over the stored title.
	 */
	Map<String, String> titleTranslations;
	/**
	 * Formatters created in getDates, all set to the show's time zone: dateFormatter gives the
	 * picker caption, hourFormatter the section labels, timeFormatter the row start and end times,
	 * and dayButtonFormatter the text measured for day-button width.
	 */
	SimpleDateFormat dateFormatter;
	SimpleDateFormat hourFormatter;
	SimpleDateFormat timeFormatter;
	SimpleDateFormat dayButtonFormatter;
	/**
	 * Event type from the arguments. Null lists untyped events, and this value also decides which
	 * eventFilterUpdated broadcasts the list reacts to.
	 */
	String type;
	String language;
	/**
	 * Both colours are read from list metrics in initListTheme. bgColor fills rows that have no
	 * row colour of their own, and fontColor tints the presentation icon and attributed titles.
	 */
	Integer fontColor;
	Integer bgColor;
	/**
	 * Theme resource URLs for the row icons. For the presentation, notes, handout and evernote
	 * icons, init swaps in a local cached file URL when one exists.
	 */
	String bookmarkIconPath, bookmarkIconActivePath, disclosureIconPath, presentationIconPath, surveyIconPath;
	String notesIconPath, handoutIconPath, evernoteIconPath;
	private String searchBoxHint;
	public String actionBarTitle;
	private ImageButton leftButton;
	private ImageButton rightButton;
	private DisplayImageOptions imageDisplayOptions;
	private DisplayImageOptions adornmentDisplayOptions;
	private ImageLoader imageLoader;
	private ListAdapter listAdapter;
	/**
	 * Pixel sizes computed in init from dp values; getView applies them to the bookmark button,
	 * the adornment icons and the disclosure arrow.
	 */
	int adornmentSize = 0;
	int disclosureSize = 0;
	int buttonSize = 0;
	/**
	 * Maximum title lines for standard rows, from a theme variable, defaulting to 1.
	 */
	int listItemMaxTitleLines;
	View dateLayout;
	LinearLayout dayButtonContainer;
	ImageView calendarIcon;
	/**
	 * One entry per day that has events, in the order the data source returns them. After getDates
	 * it is never empty, because an empty result is replaced by a single entry for today.
	 */
	ArrayList<Calendar> calendars;
	/**
	 * Picker captions produced by dateFormatter, index for index with calendars.
	 */
	ArrayList<String> captions;
	/**
	 * Hour buckets used while setupAdapter walks the cursor. Each holds an event start with its
	 * minutes zeroed, and isCurrentEventInNewHour compares the two to decide where a section ends.
	 */
	Calendar currentSection;
	Calendar previousSection;
	public static final String TAG = "EventsListFragment";
	/**
	 * Day-picker limits: at most 6 buttons, each at least 50 dp wide plus 5 dp margin on every
	 * side, labelled at font size 12. useScrollSelect and addDateButtons read them.
	 */
	private static final int MAX_DAY_BUTTON_COUNT = 6;
	private static final int DAY_BUTTON_MIN_WIDTH = 50;
	private static final int DAY_BUTTON_SPACE = 5;
	private static final int DAY_BUTTON_FONT_SIZE = 12;
	/**
	 * Widest day-button label in pixels, measured in getDates. It only grows, across every call.
	 */
	int dateButtonTextWidth = 0;
	/**
	 * Last adapter built by setupAdapter. updateScrollPosition walks its items to find today's
	 * current hour.
	 */
	SeparatedListAdapter adapter;
	
	EditText etSearchText;
	ProgressBar searchProgress;
	ImageView searchHelp;
	TextView searchCancel;
	/**
	 * Current search task. An AsyncTask can be executed only once, so filterList creates a fresh
	 * one before each run.
	 */
	SearchEventsTask st;
	boolean sessionRating;
	boolean rateSubsessionAtSessionLevel;
	boolean disableRatingsOnSubsessions;
	boolean disableRatingsOnParentSessions;
	boolean sessionListLocationNames;
	/**
	 * Survey icon tints: unfilled marks a rateable event not yet rated, filled marks one already
	 * rated.
	 */
	int surveyUnfilledColor;
	int surveyFilledColor;
	/**
	 * Filter button colours, set in initFilterButton. The two "Active" colours are used while
	 * filters are applied.
	 */
	int filterTextColor, filterBackgroundColor, filterTextActiveColor, filterBackgroundActiveColor;
	/**
	 * Id lists read by getView for adornments and rating state. The session lists come from
	 * whole-database queries. The subsession and parent lists are rebuilt for the selected day in
	 * generateSubsessionIndices, and a parent id appears in a subsession list when any of its
	 * subsessions has that item.
	 */
	List<String> unratableSessions;
	List<String> ratedSessions;
	List<String> parentSessions;
	List<String> subsessions;
	Map<String, String> parentIndex;
	List<String> sessionsWithHandouts;
	List<String> sessionsWithPresentations;
	List<String> subsessionsWithHandouts;
	List<String> subsessionsWithPresentations;
	List<String> subsessionsWithSurveys;
	List<String> noteLinkedIds;
	List<String> evernoteLinkedIds;
	List<String> subsessionNoteLinkedIds;
	List<String> subsessionEvernoteLinkedIds;
	/**
	 * Drawables built in initListTheme. They are passed as adornments only for rows drawn from a
	 * cell definition.
	 */
	Drawable surveyAdornment;
	Drawable surveySubmittedAdornment;
	Drawable conferenceNotesAdornment;
	Drawable notesAdornment;
	Drawable handoutsAdornment;
	Drawable evernoteAdornment;
	/**
	 * Set in init when the current track selection covers exactly one track type. Whenever a
	 * filter cache key is built, this value is preferred over the trackType argument.
	 */
	String trackType = null;
	/**
	 * Number of top-level listed events for this type; updateFilterButton uses it as the
	 * denominator of its caption.
	 */
	int totalSessionsForType = 0;
	public String boothId;
	public String duringEvent;
	Map<String, ThemeVariable> themeVariables;
	/**
	 * Set when a matching eventFilterUpdated broadcast arrives. onResume then refreshes the days,
	 * the list and the filter button once, and clears the flag.
	 */
	boolean eventFilterUpdated = false;
	/**
	 * True when the newEventFiltering feature is on or the list shows custom events; concurrent
	 * and booth lists switch it off. It selects the EventFilterCache path in getDates,
	 * setupAdapter and search.
	 */
	boolean filteringEnabled = false;
	/**
	 * Tracks whether the filter controls are showing, so the slide animation plays only on a real
	 * change.
	 */
	boolean filterButtonVisible = false;
	boolean filtersActive = false;
	boolean useCustomEvents = false;
	/**
	 * True for the list of events running during another event. That list has no filtering, no
	 * search and no calendar icon.
	 */
	boolean concurrentEvents = false;
	
	/**
	 * -1 means no day has been chosen yet. Otherwise it indexes calendars, captions and the
	 * day-button children. previousSelectionIndex holds the index used by the last adapter build,
	 * so that other panes are notified only when the day actually changes.
	 */
	int selectionIndex = -1;
	int previousSelectionIndex = -1;
	
	/**
	 * Cleared when the last build or search found no rows; toggleListDisplay then hides the list.
	 */
	boolean displayList = true;
	/**
	 * First visible row to restore after a rebuild. 0 means none is remembered, and
	 * updateScrollPosition then picks today's current hour instead.
	 */
	int scrollPosition = 0;
	/**
	 * Set once the first adapter is shown. When the view is created again, onCreateView then skips
	 * loading metrics and setting up search.
	 */
	boolean initialized = false;

	private static final int LOCATION_INDENT = 16;
	public static final String CAPTION_CONTEXT = "Events";
	
	/**
	 * Text handed to filterList by the text watcher's delayed runnable. The global search row and
	 * handleSearch read it.
	 */
	private String filterText = null; 
	private boolean globalSearchEnabled = false;
	private RelativeLayout searchLayout;
	/**
	 * Tapping the global search row opens app-wide search through the app's own URL scheme, with
	 * the text URI-encoded; for example "keynote hall" is sent as query=keynote%20hall.
	 */
	private View.OnClickListener universalSearchListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (filterText!=null && filterText.length()>0) {
				PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity)+"://search?query="+Uri.encode(filterText)), EventsListFragment.this);
			}
		}
		
	};
	/**
	 * Divider under the global search row; it is shown and hidden together with that row.
	 */
	View separator = null;

	/**
	 * The tag identifies this fragment to the TimedFragment base class.
	 */
	public EventsListFragment() {
		fragmentTag = "EventsListFragment";
	}
	
	/**
	 * Opens the detail screen of one event. The id comes from the "event" action parameter and is
	 * passed as the "id" argument, the same argument onItemClick uses.
	 */
	public static TimedFragment handleEventFragmentAction(Context ctx, HashMap<String, String> actionParams) {
		TimedFragment fragment = new EventDetailFragment();
		Bundle args = new Bundle();
		args.putString("id", actionParams.get("event"));
		fragment.setArguments(args);
    	return fragment;
	}
	
	/**
	 * Chooses the fragment for an events action. With duringEvent it opens the concurrent list.
	 * With newEventFiltering or customEvents it opens this list with the track selection.
	 * Otherwise it counts tracks and track types for the event type and may open a track list or a
	 * track filter screen before falling back to this list.
	 */
	public static TimedFragment handleEventsFragmentAction(Context ctx, HashMap<String, String> actionParams) {
		Bundle args = new Bundle();
		
		// Only the presence of the key matters; its value is ignored.
		boolean useCustomEvents = actionParams.containsKey("customEvents");
		
		String type = null;
		if (actionParams.containsKey("type")) {
			type = actionParams.get("type");
		}
		
		// A concurrent-events list keeps only type and duringEvent, and ignores any track
		// parameters.
		if (actionParams.containsKey("duringEvent")) {
			Map<String, String> trackMap = new HashMap<String, String>();
			TimedFragment fragment = new EventsListFragment();
			args.putString("type", type);
			args.putString("duringEvent", actionParams.get("duringEvent"));
			fragment.setArguments(args);
			return fragment;
		}
		
		Map<String, String> trackMap = null;
		// The "track" key yields a map even when its value is empty. In that case the map stays
		// empty and non-null, so the legacy branch below skips the track-screen routing and opens
		// the plain list without a selection.
		if (actionParams.containsKey("track")) {
			trackMap = new HashMap<String, String>();
			if (actionParams.get("track") != null && !actionParams.get("track").isEmpty()) {
				trackMap.put(actionParams.get("track"), actionParams.get("track"));
			}
		}
		// New filtering path. The selection goes straight to this list, and the applied
		// configuration is logged.
		if (SyncEngine.isFeatureEnabled(ctx, "newEventFiltering", false) || useCustomEvents) {
			TimedFragment fragment = new EventsListFragment();
			if (actionParams.containsKey("track")) {
				String parentTrack = actionParams.get("parentTrack");
				logAppliedConfiguration(ctx, trackMap);
			} else if (actionParams.containsKey("tracks")) {
				trackMap = new HashMap<String, String>();
				String[] trackIds = actionParams.get("tracks").split(",");
				for (String trackId : trackIds) {
					trackMap.put(trackId, trackId);
				}
				logAppliedConfiguration(ctx, trackMap);
			}
			// Only a non-empty selection is stored, so an empty map behaves like no selection.
			if (trackMap != null && trackMap.size()>0) args.putSerializable("selectedTracks", (HashMap<String, String>)trackMap);
			args.putString("type", type);
			if (actionParams.containsKey("autoOpenFilters")) args.putBoolean("autoOpenFilters", true);
			if (actionParams.containsKey("autoOpenTrackTypeFilter")) args.putString("autoOpenTrackTypeFilter", actionParams.get("autoOpenTrackTypeFilter"));
			if (useCustomEvents) args.putBoolean("customEvents", true);
			fragment.setArguments(args);
			return fragment;
		} else {
			// sessionDepth counts the distinct tracks linked to events of the type. For untyped
			// events it counts only tracks of top-level events, those with a null parentId.
			int sessionDepth = -1;
			if (type != null) {
				sessionDepth = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT tracks.serverId FROM tracks " +
						"INNER JOIN eventTracks ON eventTracks.trackId = tracks.serverId " +
						"INNER JOIN events ON events.serverId = eventTracks.eventId " +
						"WHERE events.type = ?", new String[] {type}).getCount();
			} else {
				sessionDepth =  FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT tracks.serverId FROM tracks " +
						"INNER JOIN eventTracks ON eventTracks.trackId = tracks.serverId " +
						"INNER JOIN events ON events.serverId = eventTracks.eventId " +
						"WHERE events.parentId IS NULL AND (events.type IS NULL OR events.type = '')", null).getCount();
			}
			// Each GROUP BY trackType group gives one row, so typeCount is the number of distinct
			// track types among those tracks; NULL types form a single group.
			int typeCount = 0;
			if (type == null) {
				typeCount = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT tracks.serverId FROM tracks " +
						"INNER JOIN eventTracks ON eventTracks.trackId = tracks.serverId " +
						"INNER JOIN events ON events.serverId = eventTracks.eventId " +
						"WHERE events.type IS NULL OR events.type = '' " +
						"GROUP BY tracks.trackType", null).getCount();
			} else {
				typeCount = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT tracks.serverId FROM tracks " +
						"INNER JOIN eventTracks ON eventTracks.trackId = tracks.serverId " +
						"INNER JOIN events ON events.serverId = eventTracks.eventId " +
						"WHERE events.type = ? " +
						"GROUP BY tracks.trackType", new String[] {type}).getCount();
			}
			// Routing applies only when no track was named. With one track type and some tracks it
			// opens the track list, with several types it opens the filter screen, and with no
			// tracks it falls through to the plain list; for example, one type and three tracks
			// gives TracksListFragment.
			if (trackMap == null) {
				if (typeCount==1 && sessionDepth>0) {
					// With exactly one track, the track screen is skipped when every event of the
					// type already lies in that track, since the list then shows the same events
					// directly.
					if (sessionDepth == 1) {
						Set<String> sessionsToCheck = new HashSet<String>();
						List<String> tracksToCheck = new ArrayList<String>();
						QueryResults qr = null;
						if (type == null) {
							qr = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM events WHERE type IS NULL", null);
							while (qr.moveToNext()) {
								sessionsToCheck.add(qr.getString(0));
							}
							qr = FMDatabase.getDatabase(ctx).rawQuery("SELECT tracks.serverId FROM tracks " +
									"INNER JOIN eventTracks ON eventTracks.trackId = tracks.serverId " +
									"INNER JOIN events ON events.serverId = eventTracks.eventId " +
									"WHERE events.type IS NULL", null);
							// The cursor is left on the first track row; the check below reads the
							// same row again as the selected track.
							qr.moveToFirst();
							tracksToCheck.add(qr.getString(0));
						} else {
							qr = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM events WHERE type = ?", new String[] {type});
							while (qr.moveToNext()) {
								sessionsToCheck.add(qr.getString(0));
							}
							qr = FMDatabase.getDatabase(ctx).rawQuery("SELECT tracks.serverId FROM tracks " +
									"INNER JOIN eventTracks ON eventTracks.trackId = tracks.serverId " +
									"INNER JOIN events ON events.serverId = eventTracks.eventId " +
									"WHERE events.type = ?", new String[] {type});
							qr.moveToFirst();
							tracksToCheck.add(qr.getString(0));
						}
						// Events reachable through the single track. containsAll checks that every
						// event of the type is among them.
						Set<String> topSessions = FMDatabaseConveniences.schedulesMatchingTracks(ctx, tracksToCheck, type);
						if (topSessions.containsAll(sessionsToCheck)) {
							Map<String, String> selectedTracks = new HashMap<String, String>();
							// qr still points at the first track row read above, so the selected
							// track is the same id that was checked.
							selectedTracks.put(qr.getString(0), qr.getString(0));
							args.putString("type", type);
							args.putSerializable("selectedTracks", (HashMap<String, String>) selectedTracks);
							TimedFragment fragment = new EventsListFragment();
							fragment.setArguments(args);
							return fragment;
						}
					}
					// Track list for the single track type. singleTrack is set only when a track
					// row was found.
					TimedFragment fragment = new TracksListFragment();
					String whereClause = "";
					String[] whereArgs = null;
					if (type != null) {
						whereClause = "WHERE " + "events.type" + " = ?";
						whereArgs = new String[] {type};
						args.putString("type", type);
					} else {
						whereClause = "WHERE " +
								"events.type IS NULL OR events.type = ''";
					}
					QueryResults qr = FMDatabase.getDatabase(ctx).rawQuery("SELECT " +
							"trackType FROM tracks " +
							"INNER JOIN eventTracks ON eventTracks.trackId = tracks.serverId " +
							"INNER JOIN events ON events.serverId = eventTracks.eventId " + whereClause + " LIMIT 1", whereArgs);
					if (qr.moveToFirst()) {
						if (!qr.isNull(0)) {
							args.putString("trackType", qr.getString(0));
						} else {
							args.putString("trackType", "track");
						}
						
						args.putBoolean("singleTrack", true);
					}
					fragment.setArguments(args);
					return fragment;
				} else if (sessionDepth > 0) {
					// Several track types lead to the filter screen. Arguments are attached only
					// when type is non-null, so an untyped call opens it with no arguments.
					TimedFragment fragment = new TracksFilterFragment();
					if (type != null) {
						args.putString("type", type);
						fragment.setArguments(args);
					}
					return fragment;
				}
			}
			// otherwise use the standard events list
			TimedFragment fragment = new EventsListFragment();
			// The raw "track" value is stored as well; init uses it to look up the title shown in
			// the action bar.
			if (trackMap != null && trackMap.size()>0) args.putSerializable("selectedTracks", (HashMap<String, String>)trackMap);
			if (type != null) args.putString("type", type);
			if (actionParams.containsKey("track")) args.putString("track", actionParams.get("track"));
			fragment.setArguments(args);
			return fragment;
		}
	}
	
	/**
	 * Builds an EventFilterCache only to turn the track-type/track pairs into JSON, then logs that
	 * JSON as a user action. Any exception is printed and dropped, so a failure to log never stops
	 * the caller from returning its fragment.
	 */
	private static void logAppliedConfiguration(Context ctx, Map<String, String> selectedTracks) {
		try {
			List<String> tracks = new ArrayList<String>(selectedTracks.values());
			EventFilterCache request = new EventFilterCache("dummy");
			if (tracks.size() > 0) {
				Map<String, String> tracksToTypes = FMDatabaseConveniences.getTypesForTracks(ctx, tracks);
				for (String trackId : tracks) {
					request.addFilter(tracksToTypes.get(trackId), trackId);
				}
			}
			UserDatabase.logAction(ctx, "Events - Applied Filter Configuration", "Events", request.getJson().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated on every call; metrics and search are set up only before the
		// first adapter is shown.
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.events_list_new);
		if (!initialized) {
			listMetrics = SyncEngine.getListMetrics(activity, "default");
			tableMetrics = listMetrics.optJSONObject("table");
			rowMetrics = listMetrics.optJSONObject("row");
			// initSearch reads tableMetrics padding, so it has to run after the metrics are
			// loaded.
			initSearch();
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// One receiver object serves every action. invalidateList is registered in onResume, and
		// onDestroy unregisters the receiver from all of its filters at once.
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
				new IntentFilter("eventUpdated"));
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
				new IntentFilter("eventsDateSelectionChanged"));
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
				new IntentFilter("surveyCompleted"));
		// Filter-change broadcasts are heard only when new filtering is on, matching the flag init
		// uses.
		if (SyncEngine.isFeatureEnabled(activity, "newEventFiltering", false)) {
			LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
					new IntentFilter("eventFilterUpdated"));
		}
		// init runs after the base class has set activity and parentView, which it uses
		// throughout.
		init();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		RelativeLayout dateRow = ((RelativeLayout)findViewById(R.id.dateLayout));
		LinearLayout dayRow = ((LinearLayout)findViewById(R.id.day_button_container));
		if (!isPanesTablet()) {
			if (useScrollSelect()) {
				dateRow.setVisibility(View.VISIBLE);
				dayRow.setVisibility(View.GONE);
				// The arrow buttons are looked up and bound again so that they respond in the
				// scroll layout.
				leftButton = ((ImageButton)findViewById(R.id.leftButton));
				leftButton.setOnClickListener(this);
				rightButton = ((ImageButton)findViewById(R.id.rightButton));
				rightButton.setOnClickListener(this);
			} else {
				dateRow.setVisibility(View.GONE);
				dayRow.setVisibility(View.VISIBLE);
				addDateButtons();
			}
			setupButtons();
		}
	}
	
	@Override
	public void onBackPressed(boolean panesTablet) {
		if (st != null && (st.getStatus() == AsyncTask.Status.RUNNING || st.getStatus() == AsyncTask.Status.PENDING)) {
			cancelSearch();
		} else {
			super.onBackPressed(panesTablet);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View container, int position, long id) {
		try {
    	HashMap<String, String> selEvent = (HashMap<String, String>)adapter.getItemAtPosition(position);
    	Fragment fragment = new EventDetailFragment();
		Bundle args = new Bundle();
		args.putString("id", (String)selEvent.get("serverId"));
		fragment.setArguments(args);
		
		if (activity != null && activity instanceof FragmentLauncher)
			((PanesActivity) activity).addFragment(this, fragment);
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
	}	
	
	/**
	 * Builds the screen from the arguments. It loads the theme, resolves the title, starts
	 * getDates in the background and then the adapter build, sets up the filter button, and on
	 * tablets opens the calendar pane. onResume calls it again when the list has been invalidated.
	 */
	private void init() {
		setTimedAction(CAPTION_CONTEXT);

		dateLayout = parentView.findViewById(R.id.dateLayout);
		dayButtonContainer = (LinearLayout)parentView.findViewById(R.id.day_button_container);
		themeVariables = SyncEngine.getThemeVariables(activity);
		etSearchText = (EditText) findViewById(R.id.searchText);
		LinearLayout searchBar = (LinearLayout) parentView.findViewById(com.evernote.androidsdk.R.id.search_bar);
		ListUtils.applySearchBarMetrics(activity, searchBar);
		
		// The image loader is a shared singleton; it is configured only on first use.
		imageLoader = ImageLoader.getInstance();
		if(!imageLoader.isInited()) {
			imageLoader.init(SyncEngine.getImageLoaderConfig(activity));
		}
		imageDisplayOptions = ListUtils.getListDisplayImageOptions();
		adornmentDisplayOptions = ListUtils.getListDisplayImageOptions(R.drawable.presentation_white, R.drawable.presentation_white);
		bookmarkIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-star");
		bookmarkIconActivePath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-selected-star");
		disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
		presentationIconPath = SyncEngine.getThemeResourceUrl(activity, "cn-pres-btn-icon");
		surveyIconPath = SyncEngine.getThemeResourceUrl(activity, "survey_adornment_icon");
		notesIconPath = SyncEngine.getThemeResourceUrl(activity, "note-adornment-icon");
		handoutIconPath = SyncEngine.getThemeResourceUrl(activity, "handout-adornment-icon");
		evernoteIconPath = SyncEngine.getThemeResourceUrl(activity, "evernote-adornment-icon");
		
		// If a cached local copy of the icon exists it is used; otherwise caching starts and the
		// remote URL is kept for this run.
		Uri preoUrl = ImageCaching.localURLForURL(activity, presentationIconPath, false);
		if (preoUrl != null) {
			presentationIconPath = preoUrl.toString(); 
		} else {
			ImageCaching.cacheURL(activity, presentationIconPath, null);
		}

		Uri notesUrl = ImageCaching.localURLForURL(activity, notesIconPath, false);
		if (notesUrl != null) {
			notesIconPath = notesUrl.toString(); 
		} else {
			ImageCaching.cacheURL(activity, notesIconPath, null);
		}

		Uri handoutsUrl = ImageCaching.localURLForURL(activity, handoutIconPath, false);
		if (handoutsUrl != null) {
			handoutIconPath = handoutsUrl.toString(); 
		} else {
			ImageCaching.cacheURL(activity, handoutIconPath, null);
		}
		
		Uri evernoteUrl = ImageCaching.localURLForURL(activity, evernoteIconPath, false);
		if (evernoteUrl != null) {
			evernoteIconPath = evernoteUrl.toString(); 
		} else {
			ImageCaching.cacheURL(activity, evernoteIconPath, null);
		}
		
		// The theme value is parsed as an integer; without the variable, titles are limited to one
		// line.
		if (SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-events")!=null) {
			listItemMaxTitleLines = Integer.parseInt(SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-events").value);
		} else {
			listItemMaxTitleLines = 1;
		}

		buttonSize = Graphics.dpToPx(activity, 30);
		adornmentSize = Graphics.dpToPx(activity, 16);
		// Disclosure size comes from table metrics in dp, defaulting to 16.
		disclosureSize = Graphics.dpToPx(activity, tableMetrics.optInt("disclosure-icon-size", 16));
		
		extras = getArguments();
		language = SyncEngine.getLanguage(activity);
		searchHelp = (ImageView) parentView.findViewById(R.id.search_help_button);
		searchHelp.setVisibility(View.VISIBLE);
		searchHelp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				helpManager.forceTrigger("ch_tmpl_search_local");
			}
		});
		searchProgress = (ProgressBar) parentView.findViewById(R.id.searchProgress);
		searchCancel = (TextView) parentView.findViewById(R.id.search_cancel_button);
		searchCancel.setText(SyncEngine.localizeString(activity, "Cancel"));
		searchCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cancelSearch();
			}
		});
		initSearchUI();
		filteringEnabled = SyncEngine.isFeatureEnabled(activity, "newEventFiltering", false);
		initListTheme(activity);
		
		// Title and mode come from the arguments in priority order: type, then track, then
		// duringEvent, then boothId. A "title" argument overrides all of them.
		if (extras != null) {
			useCustomEvents = extras.getBoolean("customEvents", false);
			if (extras.containsKey("type") && extras.getString("type") != null) {
				type = (String)extras.getString("type");
				String displayName = type;
				// session_types maps display titles to type codes. The loop picks the title whose
				// code equals type; for example {"Posters":"poster"} with type "poster" gives
				// "Posters". If nothing matches, the code itself is shown.
				JSONObject eventTypes = SyncEngine.getShowRecord(activity).optJSONObject("session_types");
				if (eventTypes != null && eventTypes.length() > 0) {
					Iterator<String> keys = eventTypes.keys();
					while(keys.hasNext() ) {
						String title = keys.next();
						if (eventTypes.optString(title).equals(type)) {
							displayName = title;
							break;
						}
					}
				}
				actionBarTitle = SyncEngine.localizeString(activity, displayName, displayName, CAPTION_CONTEXT);
			} else if (extras.containsKey("track") && extras.getString("track") != null) {
				String trackId =  extras.getString("track");
				actionBarTitle = TracksListFragment.getTrackTitle(activity, trackId);
				setTimedId(trackId);
			} else if (extras.containsKey("duringEvent")) {
				// Concurrent lists turn off filtering and hide search, the search bar and the
				// calendar icon.
				filteringEnabled = false;
				concurrentEvents = true;
				duringEvent = extras.getString("duringEvent");
				actionBarTitle = SyncEngine.localizeString(activity, "whatsOnAtThisTimeHeader", "Concurrent", CAPTION_CONTEXT);
				if (searchLayout != null) searchLayout.setVisibility(View.GONE); 
				if (searchBar != null) searchBar.setVisibility(View.GONE);
				if (calendarIcon != null) calendarIcon.setVisibility(View.GONE);
			} else if (extras.containsKey("boothId")) {
				// no support for filters
				filteringEnabled = false;
				boothId = extras.getString("boothId");
				BoothWrapper booth = BoothWrapper.getBoothMatching(activity, "serverId = ?", new String[] {boothId});
				if (booth != null && booth.fullCaption != null) {
					actionBarTitle = booth.fullCaption;
				}
			}
			if (extras.containsKey("title")) {
				actionBarTitle = extras.getString("title");
			}
		}
		// Custom events switch filtering back on even after the booth or concurrent branch turned
		// it off, so this order decides the final value.
		if (useCustomEvents) {
			filteringEnabled = true;
		}

		if (actionBarTitle==null) {
			actionBarTitle = SyncEngine.localizeString(activity, "Events", "Events", CAPTION_CONTEXT);
		}
		// The final title also becomes the search hint and the timed id, replacing the track id
		// set above.
		if (actionBarTitle!=null) {
			setActionBarTitle(actionBarTitle);
			setSearchBoxHint(actionBarTitle);
			setTimedId(actionBarTitle);
		}
		

		// The arrows are bound later, and only if the day count leads to the scroll layout.
		leftButton = ((ImageButton)parentView.findViewById(R.id.leftButton));
		rightButton = ((ImageButton)parentView.findViewById(R.id.rightButton));

		// These locals shadow the fields of the same names. TrackCacher gets the type field, which
		// equals this type argument when one was given.
		String parentTrack =  extras.getString("parentTrack");
		String trackType =  extras.getString("trackType");
		String type =  extras.getString("type");
		HashMap<String,String>selectedTracks =  extras.containsKey("selectedTracks") ? (HashMap<String, String>) extras.getSerializable("selectedTracks") : null;
		
		FMDatabaseConveniences.TrackCacher tracks = new FMDatabaseConveniences.TrackCacher(activity, selectedTracks, parentTrack, this.type, trackType);
		// A single track type is remembered so that every filter cache lookup uses it as the
		// selected type.
		if(tracks.trackTypes.size() == 1) {
			this.trackType  = tracks.trackTypes.get(0);
		}			

		
		// Clears cached filter state for this key combination before any cache is read below.
		if (useCustomEvents) {
			EventFilterCache.deleteCache(activity, parentTrack, type, trackType, selectedTracks);
		}

		// getDates queries the database off the main thread. onPostExecute then shows either the
		// scroll row with arrows or the day buttons, based on the day count and the screen width.
		AsyncTask<Void, Void, Void> getDatesTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					getDates();
				} catch (Exception e) {
					e.printStackTrace();
					FMApplication.handleSilentException(e);
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				if (useScrollSelect()) {
					dateLayout.setVisibility(View.VISIBLE);
					dayButtonContainer.setVisibility(View.GONE);
					LinearLayout.LayoutParams dateLayoutParams = (LayoutParams) (dateLayout.getLayoutParams() != null ? dateLayout.getLayoutParams() : new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					ListUtils.applyDatePickerMetrics(activity, (RelativeLayout)dateLayout, dateLayoutParams);
					leftButton.setOnClickListener(EventsListFragment.this);
					rightButton.setOnClickListener(EventsListFragment.this);
				} else {
					dateLayout.setVisibility(View.GONE);
					dayButtonContainer.setVisibility(View.VISIBLE);
					addDateButtons();
					setupButtons();
				}
			}
			
		};
		getDatesTask.execute();
		
		

		// Row taps open event details through onItemClick.
		ListView listview = (ListView)parentView.findViewById(android.R.id.list);
		listview.setOnItemClickListener(this);
		// Table padding gives the list's top and bottom margins; a missing key reads as 0.
		if (tableMetrics!=null) {
			JSONObject padding = tableMetrics.optJSONObject("padding");

			LinearLayout.LayoutParams tableLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			tableLayoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
			listview.setLayoutParams(tableLayoutParams);
			listview.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
		}
		
		// When rows have a separator style, the list divider and the three fixed separators under
		// the date picker, the search bar and the results all take its colour and thickness.
		if (rowMetrics.has("separator")) {
			
			JSONObject separator = rowMetrics.optJSONObject("separator");
			listview.setDivider(new ColorDrawable(Color.parseColor(separator.optString("color"))));
			listview.setDividerHeight(Graphics.dpToPx(activity, separator.optInt("thickness")));
			
			View datePicker = parentView.findViewById(R.id.datepicker_separator);
			JSONObject rowSeparator = rowMetrics.optJSONObject("separator");
			LinearLayout.LayoutParams separatorParams = (LayoutParams) (datePicker.getLayoutParams() != null ? datePicker.getLayoutParams() : new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
			separatorParams.height = Graphics.dpToPx(activity, rowSeparator.optInt("thickness"));
			datePicker.setLayoutParams(separatorParams);
			datePicker.setBackgroundColor(Color.parseColor(rowSeparator.optString("color")));
			
			View searchBarSeparator = parentView.findViewById(R.id.searchbar_separator);
			separatorParams = (LayoutParams) (searchBarSeparator.getLayoutParams() != null ? searchBarSeparator.getLayoutParams() : new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
			separatorParams.height = Graphics.dpToPx(activity, rowSeparator.optInt("thickness"));
			searchBarSeparator.setLayoutParams(separatorParams);
			searchBarSeparator.setBackgroundColor(Color.parseColor(rowSeparator.optString("color")));
			
			View resultsSeparator = parentView.findViewById(R.id.results_separator);
			separatorParams = (LayoutParams) (resultsSeparator.getLayoutParams() != null ? resultsSeparator.getLayoutParams() : new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
			separatorParams.height = Graphics.dpToPx(activity, rowSeparator.optInt("thickness"));
			resultsSeparator.setLayoutParams(separatorParams);
			resultsSeparator.setBackgroundColor(Color.parseColor(rowSeparator.optString("color")));
		}	
		
		// The global search row shows the same disclosure arrow as list rows.
		ImageView arrow = (ImageView)searchLayout.findViewById(R.id.arrow);
		imageLoader.displayImage(disclosureIconPath, arrow, imageDisplayOptions);
		
		// Builds the first day's adapter in the background. It needs calendars and selectionIndex
		// from getDates; both tasks are started with AsyncTask.execute, which runs them one after
		// another in submission order on current platforms.
		AsyncTask<Void, Void, Void> displayTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				listAdapter = setupAdapter();
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				((ListView)parentView.findViewById(android.R.id.list)).setAdapter(listAdapter);
				updateScrollPosition();
				toggleListDisplay();
				initialized = true;
				// When filters should open on arrival, they open 1500 ms after the list is shown,
				// optionally focused on one track type.
				if (extras.getBoolean("autoOpenFilters")) {
					Handler main = new Handler(Looper.getMainLooper());
					main.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							openFilters(extras.getString("autoOpenTrackTypeFilter"));
						}
					}, 1500);
					
				}
			}
			
		};
		displayTask.execute();
		initFilterButton();
		
		// On a panes tablet with the eventCalendar feature, a calendar pane opens next to the
		// list, showing the same type, booth, tracks and title, with its own day picker hidden.
		if(isPanesTablet() && SyncEngine.isFeatureEnabled(activity, "eventCalendar", false) && !concurrentEvents) {
			EventCalendarFragment calendar = new EventCalendarFragment();
			calendar.leftPaneFragment = false;
			Bundle calendarArgs = new Bundle();
			if(boothId != null && !boothId.isEmpty()) {
				calendarArgs.putString("boothId", boothId);
			}
			
			if(extras != null) {
				calendarArgs.putString("eventType", extras.getString("type"));
				calendarArgs.putSerializable("selectedTracks", extras.getSerializable("selectedTracks"));
				if(extras.containsKey("title")) {
					calendarArgs.putString("title",  extras.getString("title"));
				}
			}
			
			calendarArgs.putString("day", String.valueOf(selectionIndex));
			calendarArgs.putBoolean("allowCalendarFlip", false);
			calendarArgs.putBoolean("hideDayPicker", true);
			calendar.setArguments(calendarArgs);
			
			if (activity != null && activity instanceof FragmentLauncher)
				((PanesActivity) activity).addFragment(this, calendar);
		}
		
		helpManager.trigger("ch_tmpl_sessions_list");
	}
	
	/**
	 * Loads list colours, rating and location feature flags, survey tint colours and the adornment
	 * drawables used by cell-definition rows. init calls it once per run.
	 */
	private void initListTheme(Context ctx) {
		JSONObject listMetrics = SyncEngine.getListMetrics(ctx, "default");
		if (listMetrics!=null) {
			// The secondary font colour is read from cell, then secondary-font, then color in the
			// list metrics.
			fontColor = ListUtils.getColorFromHex(listMetrics.optJSONObject("cell").optJSONObject("secondary-font").optString("color"));
			bgColor = Color.parseColor(listMetrics.optJSONObject("row").optString("background-color"));
		}
		
		// Feature defaults: rating is on and location names are shown unless switched off; the
		// three subsession rating switches default to off.
		sessionRating = SyncEngine.isFeatureEnabled(activity, "sessionRating", true);
		rateSubsessionAtSessionLevel = SyncEngine.isFeatureEnabled(activity, "rateSubsessionSpeakersAtSessionLevel", false);
		disableRatingsOnSubsessions = SyncEngine.isFeatureEnabled(activity, "disableRatingsOnSubsessions", false);
		disableRatingsOnParentSessions = SyncEngine.isFeatureEnabled(activity, "disableRatingsOnParentSessions", false);
		sessionListLocationNames = SyncEngine.isFeatureEnabled(ctx, "SessionListLocationNames", true);

		if(themeVariables != null && themeVariables.containsKey("list-survey-adornment-unfilled-color")) {
			surveyUnfilledColor = Color.parseColor(themeVariables.get("list-survey-adornment-unfilled-color").value);
		} else {
			surveyUnfilledColor = Color.parseColor("#ff444444");
		}
		
		if(themeVariables != null && themeVariables.containsKey("list-survey-adornment-filled-color")) {
			// The filled survey colour falls back to the secondary theme colour, and then to a
			// fixed blue.
			surveyFilledColor = Color.parseColor(themeVariables.get("list-survey-adornment-filled-color").value);
		} else if(themeVariables != null && themeVariables.containsKey("secondary-theme-color")) {
			surveyFilledColor = Color.parseColor(themeVariables.get("secondary-theme-color").value);
		} else {
			surveyFilledColor = Color.parseColor("#006BBD");
		}

		try {
			// The same icon is loaded twice so that each drawable can carry its own tint, unfilled
			// for unrated events and filled for rated ones.
			surveyAdornment = ImageCaching.getDrawableForName(ctx, surveyIconPath);
			surveyAdornment.setColorFilter(surveyUnfilledColor, PorterDuff.Mode.SRC_ATOP);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			surveySubmittedAdornment = ImageCaching.getDrawableForName(ctx, surveyIconPath);
			surveySubmittedAdornment.setColorFilter(surveyFilledColor, PorterDuff.Mode.SRC_ATOP);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Each drawable has its own try, so a failed icon leaves only that adornment null.
		try {
			conferenceNotesAdornment = ImageCaching.getDrawableForName(ctx, presentationIconPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
			
		
		try {
			notesAdornment = ImageCaching.getDrawableForName(ctx, notesIconPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			evernoteAdornment = ImageCaching.getDrawableForName(ctx, evernoteIconPath);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			handoutsAdornment = ImageCaching.getDrawableForName(ctx, handoutIconPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Hides the filter controls when filtering is off. Otherwise it colours the button, wires it
	 * to openFilters, and decides on a background thread whether the button should appear.
	 * updateFilterButton then always sets the caption.
	 */
	public void initFilterButton() {
		if (!filteringEnabled) {
	        findViewById(R.id.filter_controls).setVisibility(View.GONE);
		} else {
			View filterButton = findViewById(R.id.filter_button);
			TextView filterText = (TextView) filterButton.findViewById(R.id.filter_button_text);
			ImageView filterIcon = (ImageView) filterButton.findViewById(R.id.filter_button_icon);
			
			// Fixed blue used when the theme gives neither a secondary colour nor a filter
			// background.
			int defaultColor = Color.parseColor("#006BBD");
			
			if(themeVariables != null) {
				int secondaryColor;
				
				if (themeVariables.containsKey("secondary-theme-color")) {
					secondaryColor = Color.parseColor(themeVariables.get("secondary-theme-color").value);
				} else {
					secondaryColor = defaultColor;
				}

				if(themeVariables.containsKey("ev-no-filters-selected-text-color")) {
					filterTextColor = Color.parseColor(themeVariables.get("ev-no-filters-selected-text-color").value);
				} else {
					filterTextColor = Color.WHITE;
				}

				if(themeVariables.containsKey("ev-no-filters-selected-bg-color")) {
					filterBackgroundColor = Color.parseColor(themeVariables.get("ev-no-filters-selected-bg-color").value);
				} else {
					filterBackgroundColor = secondaryColor;
				}

				if(themeVariables.containsKey("ev-filters-selected-text-color")) {
					filterTextActiveColor = Color.parseColor(themeVariables.get("ev-filters-selected-text-color").value);
				} else {
					filterTextActiveColor = Color.RED;
				}

				if(themeVariables.containsKey("ev-filters-selected-bg-color")) {
					filterBackgroundActiveColor = Color.parseColor(themeVariables.get("ev-filters-selected-bg-color").value);
				} else {
					filterBackgroundActiveColor = secondaryColor;
				}
			} else {
				filterTextColor = Color.WHITE;
				filterTextActiveColor = Color.RED;
				filterBackgroundColor = defaultColor;
				filterBackgroundActiveColor = defaultColor;
			}
			
			filterButton.setBackgroundColor(filterBackgroundColor);
			Theming.applyViewColor(filterTextColor, filterText);
			Theming.applyViewColor(filterTextColor, filterIcon);
			
			filterButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openFilters(null);
				}
			});

			// The decision reads the database and the filter cache, so it runs off the main
			// thread; its fields carry the result to the UI runnable.
			Thread t = new Thread(new Runnable() {
				
				String sessionType, parentTrack, selectedType;
				HashMap<String,String> selectedTracks = null;
				int trackTypeCount = 0, trackCount = 0;
				boolean showFilterButton = false;
			
				@Override
				public void run() {
					sessionType = extras.getString("type");
					parentTrack = extras.getString("parentTrack");
					selectedType = extras.getString("trackType");
					// The track type found in init overrides the argument, as it does everywhere
					// else the cache is keyed.
					if (trackType != null) {
						selectedType = trackType;
					}
					if (extras.containsKey("selectedTracks")) selectedTracks = (HashMap<String, String>) extras.getSerializable("selectedTracks");
					
					try {
						FMDatabaseConveniences.TrackCacher trkCache = new FMDatabaseConveniences.TrackCacher(activity, selectedTracks, parentTrack, sessionType, selectedType);
						trackTypeCount = trkCache.unselectedTrackTypes.size();
						
						List<String> tracks = null;
						tracks = EventFilterSelectionFragment.fetchTrackIds(activity, selectedType, sessionType, parentTrack, selectedTracks, useCustomEvents);
						trackCount = tracks.size();
						
						boolean needToCacheSchedule = false;
						// The button shows when more than one unselected track type and more than
						// one track remain, or when several tracks are selected; for example two
						// types with five tracks shows it. Otherwise a single selected track shows
						// it only if that track has child tracks, and every other case is settled
						// by the cache check below.
						if ((trackTypeCount>1 && trackCount>1) || (selectedTracks != null && selectedTracks.size()>1)) {
							showFilterButton = true;
						} else {
							if (selectedTracks != null && selectedTracks.size() >0) {
								String trackId = null;
								// Takes the first non-null track id among the selected values; if
								// every value is null, no cache check is made.
								for (String key: selectedTracks.values()) {
									if (key != null) {
										trackId = key;
										break;
									}
								}
								if (trackId == null) {
									needToCacheSchedule = false;									
								} else {
									// Child track ids from the cached track hierarchy. Any child
									// means there is still something to filter within that one
									// track.
									List<String> children = (List<String>) ((HashMap) FMDatabaseConveniences.cachedTrackHierarchy(activity).get("tracks")).get(trackId);
									if (children != null && children.size() > 0) {
										showFilterButton = true;
									} else {
										needToCacheSchedule = true;
									}
								}
							} else {
								needToCacheSchedule = true;
							}
						}
						if (needToCacheSchedule) {
							EventFilterCache cache = EventFilterCache.getCache(activity, sessionType, parentTrack, selectedType, selectedTracks);
							// With more than one track, or filters already saved, the button is
							// shown.
							showFilterButton = trackCount>1 || cache.hasFilters();
							// With one track and no saved filters, the button still appears when
							// the cached event set and the track's events differ in either
							// direction; the two containsAll checks together test that the sets
							// are equal.
							if (trackCount == 1 && !showFilterButton) {
								Set<String> trackSet = new HashSet<String>();
								trackSet.add(tracks.get(0));
								Set<String> events = FMDatabaseConveniences.eventsInTracks(activity, trackSet, sessionType);
								Set<String> cacheSet = cache.getMatchingEventIds(activity, sessionType, false);
								if (!cacheSet.containsAll(events) || !events.containsAll(cacheSet)) {
									showFilterButton = true;
								}
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
						FMApplication.handleSilentException(e);
					}
					// Nothing is drawn if the activity has gone or is closing.
					if (activity == null || activity.isFinishing()) return;
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if (showFilterButton) {
								((ListView)parentView.findViewById(android.R.id.list)).setOnScrollListener(new AbsListView.OnScrollListener() {
									
									@Override
									public void onScrollStateChanged(AbsListView view, int scrollState) {
										
									}
									
									@Override
									public void onScroll(AbsListView view, int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
										// Example: 9 visible of 10 total meets 9 >= 9, so the
										// button stays visible.
										if (visibleItemCount >= (totalItemCount-1)) {
											activity.runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													showFilterButton();
												}
											});
										} else if(firstVisibleItem == 0) {
											activity.runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													showFilterButton();
												}
											});
										} else {
											activity.runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													hideFilterButton();
												}
											});
										}
									}
								});
								// Created inside the UI runnable, so it posts to the main thread.
								// The delayed call shows the button again if an early scroll
								// callback has hidden it; showFilterButton does nothing while the
								// button is already visible.
								Handler main = new Handler();
								main.postDelayed(new Runnable() {
									
									@Override
									public void run() {
										showFilterButton();
									}
								}, 100);
								showFilterButton();	
							}
							// The caption is refreshed whether or not the button will show.
							updateFilterButton();
						}
					});
					
				}
			});
			t.start();
		}
		
		
	}
	
	/**
	 * Recomputes every adornment and rating index in the background, then redraws the visible rows
	 * through updateUI without rebuilding the adapter. The receiver calls it after invalidateList
	 * and surveyCompleted.
	 */
	protected void updateAdornments() {
		
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				sessionsWithHandouts = generateSessionHandoutIndex(activity);
				sessionsWithPresentations = generateSessionPresentationIndex(activity);
				unratableSessions = EventDataSource.generateUnratableSessions(activity);
				ratedSessions = generateRatedSessionList(activity);
				generateSubsessionIndices(activity);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						updateUI();
					}
				});
			}
			
		};
		task.execute();
		
	}
	
	/**
	 * Builds the filter caption in the background and recolours the button on the main thread.
	 * filtersActive records whether the cache holds filters, and it selects the active or plain
	 * colours.
	 */
	protected void updateFilterButton() {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				// Refreshes totalSessionsForType, which the caption below uses as its denominator.
				updateTotalSessionCount();
				String sessionType = extras.getString("type");
				String parentTrack = extras.getString("parentTrack");
				String trackType =  extras.getString("trackType");
				String type = EventsListFragment.this.trackType != null ? EventsListFragment.this.trackType : trackType;
				HashMap<String,String>selectedTracks =  (HashMap<String, String>) extras.getSerializable("selectedTracks");
				
				String caption = "";
				EventFilterCache cache = EventFilterCache.getCache(activity, sessionType, parentTrack, type, selectedTracks);
				// With the default template, 2 filters and 14 of 60 events displayed give "2
				// Active Filters: Displaying 14/60 %%Events%%". The singular word is chosen when
				// exactly one event is displayed, and the three %i fields are filled in order.
				if (cache.hasFilters()) {
					int displayingSesions = cache.getMatchingEventIds(activity, sessionType, false).size();
					String filterString = displayingSesions == 1 ? "Filter" : "Filters";
					String localizedFilterString = SyncEngine.localizeString(activity, filterString);
					caption = SyncEngine.localizeString(activity, "eventFilterButtonText", "%i Active %@: Displaying %i/%i %%Events%%");
					caption = caption.replace("%@", localizedFilterString);
					caption = caption.replaceFirst("%i", Integer.toString(cache.filterCount()));
					caption = caption.replaceFirst("%i", Integer.toString(displayingSesions));
					caption = caption.replaceFirst("%i", Integer.toString(totalSessionsForType));
					filtersActive = true;
				} else {
					// Without filters the caption invites the user to filter, and the plain
					// colours are used.
					caption = SyncEngine.localizeString(activity, "Tap To Filter %%Events%%");
					filtersActive = false;
				}
				return caption;
			}
			
			@Override
			protected void onPostExecute(String caption) {
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						View filterButton = findViewById(R.id.filter_button);
						TextView filterText = (TextView) filterButton.findViewById(R.id.filter_button_text);
						filterText.setText(caption);
						ImageView filterIcon = (ImageView) filterButton.findViewById(R.id.filter_button_icon);
		
						if (filtersActive) {
							Theming.applyViewColor(filterTextActiveColor, filterText);
							Theming.applyViewColor(filterTextActiveColor, filterIcon);
							filterButton.setBackgroundColor(filterBackgroundActiveColor);
						} else {
							Theming.applyViewColor(filterTextColor, filterText);
							Theming.applyViewColor(filterTextColor, filterIcon);
							filterButton.setBackgroundColor(filterBackgroundColor);
						}
					}
				});
			}
			
		};
		task.execute();
		
	}

	/**
	 * The controls slide up only when hidden, and the flag prevents the animation from replaying
	 * on every scroll callback.
	 */
	protected void showFilterButton() {
		if (!filterButtonVisible) {
			View filterControls = findViewById(R.id.filter_controls);
			Animation slideUp = AnimationUtils.loadAnimation(activity, R.anim.bottom_up);
			filterControls.setAnimation(slideUp);
	        filterControls.setVisibility(View.VISIBLE);
	        filterButtonVisible = true;
		}
	}
	
	/**
	 * The view is hidden before the slide-down animation is attached, and the flag is cleared so
	 * that a later show plays again.
	 */
	protected void hideFilterButton() {
		if (filterButtonVisible) {
			View filterControls = findViewById(R.id.filter_controls);
			Animation slideDown = AnimationUtils.loadAnimation(activity, R.anim.bottom_down);
			filterControls.setVisibility(View.GONE);
			filterControls.setAnimation(slideDown);
			filterButtonVisible = false;		
		}
	}
	
	/**
	 * Counts listed top-level events. The type condition applies only when the EventFiltering
	 * feature is on; otherwise every listed top-level event counts. For example, 60 such rows make
	 * totalSessionsForType 60.
	 */
	protected void updateTotalSessionCount() {
		QueryBuilder qb = new QueryBuilder("SELECT e.serverId");
		qb.addFrom("events e");
		qb.appendAnd("e.parentId is NULL");
		List<String> params = new ArrayList<String>();
		if (SyncEngine.isFeatureEnabled(activity, "EventFiltering", false)) {
			if (type != null) {
				qb.appendAnd("e.type = ? AND unlisted = 0");
				params.add(type);
			} else {
				qb.appendAnd("e.type IS NULL AND unlisted = 0");
			}
		} else {
			qb.appendAnd("unlisted = 0");
		}
		String[] paramArray = params.size()>0 ? params.toArray(new String[params.size()]) : null;
		totalSessionsForType =  FMDatabase.getDatabase(activity).rawQuery(qb.getQuery(), paramArray).getCount();
		
	}
	
	/**
	 * Opens the filter screen with the current type, single track type, parent track and
	 * selection. A non-null argument asks that screen to open that track type's filter directly.
	 */
	protected void openFilters(String trackType) {	
		Bundle args = new Bundle();
		if (type != null) {
			args.putString("type", type);
		}
		if (EventsListFragment.this.trackType != null) {
			args.putString("trackType", EventsListFragment.this.trackType);
		}
		if (extras.getString("parentTrack")!=null) args.putString("parentTrack", extras.getString("parentTrack"));
		if (extras.getSerializable("selectedTracks")!=null) args.putSerializable("selectedTracks", extras.getSerializable("selectedTracks"));
		if (trackType!=null) {
			args.putString("autoOpenTrackTypeFilter", trackType);
		}
		
		// Custom event lists ask the filter screen to override saved filters.
		if (useCustomEvents) {
			args.putBoolean("overrideSaved", true);
		}
		Fragment fragment = new EventFilterSelectionFragment();
		fragment.setArguments(args);

		// The opening is logged under the type, or "Events" when untyped.
		String title = type;
		if (title==null) title = "Events";
		UserDatabase.logAction(activity, "Events - Opened Filters", title);
		
		if (activity != null && activity instanceof FragmentLauncher)
			((PanesActivity) activity).addFragment(this, fragment);

	}
	
	/**
	 * Arrow buttons step selectionIndex by one within calendars. Each step clears the list, builds
	 * the new day's adapter on a worker thread, and then on the main thread sets it, shows or
	 * hides the list, resets the scroll and updates the arrows.
	 */
	@Override
	public void onClick(View v) {
		try {
			final ListView lv = (ListView)parentView.findViewById(android.R.id.list);
	    	switch (v.getId()) {
		    	case R.id.rightButton:
		    		// For example, with 4 days the right arrow works only while selectionIndex is
		    		// below 3.
		    		if (selectionIndex < (calendars.size()-1)) {
		    			scrollPosition = 0;
		    			selectionIndex++;
		    			// Removing the adapter first keeps the old day's rows off screen while the
		    			// new day is being built.
		    			lv.setAdapter(null);
		    			Thread t = new Thread(new Runnable() {
							
							@Override
							public void run() {
								final SeparatedListAdapter listAdapter = setupAdapter();
								activity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										lv.setAdapter(listAdapter);
										toggleListDisplay();
						    			updateScrollPosition();
										setupButtons();
									}
								});
							}
						});
		    			t.start();
		    		}
		    		break;
		    		
		    	case R.id.leftButton:
		    		if (selectionIndex > 0) {
		    			scrollPosition = 0;
		    			selectionIndex--;
		    			lv.setAdapter(null);
		    			Thread t = new Thread(new Runnable() {
							
							@Override
							public void run() {
								final SeparatedListAdapter listAdapter = setupAdapter();
								activity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										lv.setAdapter(listAdapter);
										toggleListDisplay();
						    			updateScrollPosition();
										setupButtons();
									}
								});
							}
						});
		    			t.start();
		    		}
		    		break;
	    	}
    	} catch (Exception e) {
    		e.printStackTrace();
    		FMApplication.handleSilentException(e);
    	}
	}
	
	/**
	 * Stores the hint and shows it as "Search <hint>" in the box and "Searching <hint>" in the
	 * global search row. searchLayout must already be set by initSearch.
	 */
	public void setSearchBoxHint(String hint) {
		searchBoxHint = hint;
		if (etSearchText != null) 
			etSearchText.setHint(SyncEngine.localizeString(activity, "Search", "Search", CAPTION_CONTEXT) + " " + searchBoxHint);
		TextView title = (TextView)searchLayout.findViewById(R.id.search_layout_title);
		if (title != null)
			title.setText(SyncEngine.localizeString(activity, "Searching", "Searching", CAPTION_CONTEXT) + " " + searchBoxHint);
	}
	
	/**
	 * A remembered position wins. Otherwise, when the selected day is today, it scrolls to the row
	 * just before the first event starting in or after the current hour; other days keep the list
	 * at the top.
	 */
	private void updateScrollPosition() {
		ListView lv = (ListView)parentView.findViewById(android.R.id.list);
		if (scrollPosition>0) {
			// use remembered position (same screen)
			lv.setSelectionFromTop(scrollPosition, 0);
		} else {
			if (calendars.size()>0) {
				int scrollTo = 0;
				Calendar currentDate = calendars.get(selectionIndex);
				Calendar today = new GregorianCalendar(FMDatabase.getTimeZone(activity));
				// are we showing today?
				if (currentDate.get(Calendar.YEAR)==today.get(Calendar.YEAR) &&
						currentDate.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
					// Positions count section headers too; only map rows are events. Example: if
					// the first event at or after hour 14 sits at position 5, the list scrolls to
					// position 4. If none qualifies, it stays at 0.
					for (int i=0; i<adapter.getCount(); i++) {
						if (adapter.getItem(i) instanceof Map<?, ?>) {
							HashMap<String, String>row = (HashMap<String, String>) adapter.getItem(i);
							if (row.get("date")==null) continue;
							Calendar d = new GregorianCalendar(FMDatabase.getTimeZone(activity));
							d.setTimeInMillis(Long.parseLong(row.get("date")) * 1000l);
							if (today.get(Calendar.HOUR_OF_DAY) <= d.get(Calendar.HOUR_OF_DAY)) {
								// set list scroll position here
								if (i>0) {
									scrollTo = i-1;
								}
								break;
							}
						}
					}
					lv.setSelectionFromTop(scrollTo, 0);
				}
			}
		}
	}
	 
	/**
	 * Loads the days with events, their captions and the formatters, then chooses selectionIndex.
	 * It runs on a worker thread from init and on the main thread from updateDateSelect, and posts
	 * the caption and buttons to the main thread.
	 */
	void getDates() {
		String type =  extras.getString("type");
		HashMap<String,String>selectedTracks =  (HashMap<String, String>) extras.getSerializable("selectedTracks");
		
		if (filteringEnabled) {
			String parentTrack = extras.getString("parentTrack");
			String trackType =  extras.getString("trackType");
			String selectedType = this.trackType != null ? this.trackType : trackType;
			// With filtering, the days come from the filter cache for the current key, limited to
			// the booth when one is set.
			EventFilterCache cache = EventFilterCache.getCache(activity, type, parentTrack, selectedType, selectedTracks);
			calendars = cache.getEventDays(activity, boothId, type);
		}

		// Without filtering, or when the cache returns null, the data source supplies the days. A
		// list left from an earlier call is kept in that case, because this runs only while
		// calendars is null.
		if (calendars == null) {
			calendars = EventDataSource.getEventDays(activity, boothId, duringEvent, type, selectedTracks);
		}
		
		// An empty result becomes a single entry for today, so index 0 is always valid.
		if (calendars.size()==0) {
			calendars.add(new GregorianCalendar(FMDatabase.getTimeZone(activity)));
		}
		
		captions = new ArrayList<String>();

		this.dateFormatter = Temporal.getDateFormat(activity);
		dateFormatter.setTimeZone(FMDatabase.getTimeZone(activity));

		this.hourFormatter = Temporal.getTimeFormat(activity);
		this.timeFormatter = Temporal.getTimeFormat(activity);
		this.hourFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
		this.timeFormatter.setTimeZone(FMDatabase.getTimeZone(activity));

		Calendar today = new GregorianCalendar(FMDatabase.getTimeZone(activity));
		// Today is floored to the start of the day, so a day entry from earlier today still counts
		// as today or later below.
		today.setTime(FMDatabase.floorDateToDay(activity, new Date()));
		
		Calendar showEnd = new GregorianCalendar(FMDatabase.getTimeZone(activity));
		showEnd.setTime(SyncEngine.getShowEndDate(activity));
		
		this.dayButtonFormatter = Temporal.getDayFormat(activity);
		this.dayButtonFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
		// The old index is saved so that a day already chosen survives the recount.
		int keptSelectionIndex = selectionIndex;
		selectionIndex = -1;
		for (Calendar d : calendars) {
			captions.add(dateFormatter.format(d.getTime()));
			// The widest label sets dateButtonTextWidth.
			Rect r = Graphics.getTextDrawDimensions(dayButtonFormatter.format(d.getTime()), DAY_BUTTON_FONT_SIZE);
			if (r.width()>dateButtonTextWidth) dateButtonTextWidth = r.width();
			
			// set initial selection
			if (selectionIndex == -1 && d.getTimeInMillis() >= today.getTimeInMillis()) {
				selectionIndex = calendars.indexOf(d);
			}
		}
		// A day already chosen, here or in another pane, is kept while it still exists.
		if (keptSelectionIndex >= 0 && keptSelectionIndex < calendars.size()) {
			selectionIndex = keptSelectionIndex;
		}
		// No day is kept and none is today or later. The choice between the last day and the first day depends on
		// whether the show has already ended.
		if (selectionIndex == -1) {
			// we're after the event, select last day
			if (showEnd.getTimeInMillis() < today.getTimeInMillis()) {
				// Example: three past days with the show over give index 2; before the show
				// starts, index 0 is chosen.
				selectionIndex = calendars.size()-1;
			} else {
			// we're before the event, select first day
				selectionIndex = 0;
			}
		}

		// Views may only be touched on the main thread, and this method can run in the background.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				((TextView) parentView.findViewById(R.id.dateText)).setText(captions.get(selectionIndex));
				setupButtons();
			}
		});
	}
	
	/**
	 * Returns true for the arrow layout. Example: each button needs 50 dp plus 2 × 5 dp, so 60 dp;
	 * at density 2, five days need 600 px, which fits a 720 px screen, so day buttons are used.
	 */
	private boolean useScrollSelect() {
		// Use the scroll bar when there is at most one day, more than MAX_DAY_BUTTON_COUNT days,
		//   or when the day buttons would be wider than the screen.
		if (calendars == null) return false;
		int totalWidth = (Graphics.dpToPx(activity, DAY_BUTTON_MIN_WIDTH) + (Graphics.dpToPx(activity, DAY_BUTTON_SPACE)*2)) * calendars.size();
		int screenWidth = Graphics.getScreenWidthInPixels(activity);
		
		return ((calendars == null || calendars.size() <=1 || calendars.size()>MAX_DAY_BUTTON_COUNT ||
				totalWidth>screenWidth) ? true : false);
	}
	
	/**
	 * Rebuilds one equal-width button per day in the day row. Each button's tag holds its day
	 * index, and a tap selects that day and rebuilds the list on a worker thread.
	 */
	private void addDateButtons() {
		LinearLayout dayButtonContainer = (LinearLayout)findViewById(R.id.day_button_container);
		if (dayButtonContainer.getChildCount()>0) {
			dayButtonContainer.removeAllViews();
		}
		
		int margin = Graphics.dpToPx(activity, DAY_BUTTON_SPACE);
		float textSize = Graphics.ptToSp(activity, DAY_BUTTON_FONT_SIZE);
		
		SimpleDateFormat formatter = Temporal.getDayFormat(activity);
		formatter.setTimeZone(FMDatabase.getTimeZone(activity));
		
		if (calendars != null) {
			// The weight sum equals the day count, and each button has weight 1 with width 0, so
			// the buttons share the row equally.
			dayButtonContainer.setWeightSum(calendars.size());
			for (Calendar currentDate : calendars) {
				Date date = currentDate.getTime();
				TextView dayButton = new TextView(activity);
				GradientDrawable buttonBackground = new GradientDrawable();
		        buttonBackground.setColor(Color.parseColor((themeVariables.containsKey("daypicker-normal-bg") ? themeVariables.get("daypicker-normal-bg").value : "#555555")));
		        buttonBackground.setCornerRadius(Graphics.dpToPx(activity, 5));
	            dayButton.setBackgroundDrawable(buttonBackground);
				
	            LinearLayout.LayoutParams dayButtonLayoutParams = (LayoutParams) (dayButton.getLayoutParams() != null ? dayButton.getLayoutParams() : new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT));
	            dayButtonLayoutParams.weight = 1;
	            dayButtonLayoutParams.width = 0;
				dayButtonLayoutParams.setMargins(margin, margin, margin, margin);
				dayButton.setLayoutParams(dayButtonLayoutParams);
				
	            dayButton.setGravity(Gravity.CENTER);
				dayButton.setTextSize(textSize);
				dayButton.setText(formatter.format(date));
				// indexOf uses Calendar.equals, so two equal day entries would both be tagged with
				// the first one's index.
				dayButton.setTag(calendars.indexOf(currentDate));
				dayButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The tag gives the chosen day; the rebuild then follows the same steps as
						// the arrows.
						selectionIndex = (int) v.getTag();
						final ListView lv = (ListView)parentView.findViewById(android.R.id.list);
						scrollPosition = 0;
		    			lv.setAdapter(null);
		    			Thread t = new Thread(new Runnable() {
							
							@Override
							public void run() {
								final SeparatedListAdapter listAdapter = setupAdapter();
								activity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										lv.setAdapter(listAdapter);
										updateScrollPosition();
										setupButtons();
								    	toggleListDisplay();
									}
								});
							}
						});
		    			t.start();
					}
				});
				dayButtonContainer.addView(dayButton);
			}
		}
	}
	
	/**
	 * Reloads the days after a filter change and switches between the arrow and button layouts to
	 * match the new count. It runs getDates on the calling thread.
	 */
	private void updateDateSelect() {
		getDates();
		if (useScrollSelect()) {
			dateLayout.setVisibility(View.VISIBLE);
			dayButtonContainer.setVisibility(View.GONE);
			LinearLayout.LayoutParams dateLayoutParams = (LayoutParams) (dateLayout.getLayoutParams() != null ? dateLayout.getLayoutParams() : new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			ListUtils.applyDatePickerMetrics(activity, (RelativeLayout)dateLayout, dateLayoutParams);
			leftButton.setOnClickListener(this);
			rightButton.setOnClickListener(this);
		} else {
			dateLayout.setVisibility(View.GONE);
			dayButtonContainer.setVisibility(View.VISIBLE);
			addDateButtons();
			setupButtons();
		}
	}

	/**
	 * Ids of events that have at least one handout visible now: its hold time has passed or is
	 * unset, and its removal time is unset or still ahead, both compared in epoch seconds. An
	 * event with several handouts appears once per handout.
	 */
	public static ArrayList<String> generateSessionHandoutIndex(Context ctx) { 
		ArrayList<String> sessionsWithHandouts = new ArrayList<String>();
		
		QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT assignedId FROM handouts WHERE (holdUntil IS NULL OR holdUntil < ?) AND (removeAfter IS NULL OR removeAfter > ?) AND assignedType = 'event'",
				new String[] {Long.toString(new Date().getTime()/1000), Long.toString(new Date().getTime()/1000) });
		while(c.moveToNext()) {
			sessionsWithHandouts.add(c.getString(0));
		}
		
		return sessionsWithHandouts;
	}
	
	/**
	 * Ids of every event that has a presentation, with one entry per presentation row.
	 */
	public static ArrayList<String> generateSessionPresentationIndex(Context ctx) { 
		ArrayList<String> sessionsWithPresentations = new ArrayList<String>();
		
		QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT eventId FROM presentations", new String[] {});
		while(c.moveToNext()) {
			sessionsWithPresentations.add(c.getString(0));
		}
		
		return sessionsWithPresentations;
	}
	
	/**
	 * Builds the ids shown as rated: survey targets, sessions whose speaker survey names them as
	 * subOtherId, and scheduled ratings. Failures in the user database queries are reported
	 * silently, and whatever was collected is still returned.
	 */
	public static ArrayList<String> generateRatedSessionList(Context ctx) {
		ArrayList<String> ratedSessions = new ArrayList<String>();
    	
		StringBuilder otherIds = new StringBuilder();
		List<String> speakerSessionIds = new ArrayList<String>();
		
    	Cursor c = null;
    	try {
	    	// otherId is the rated object, which may be a session or a speaker; subOtherId, when
	    	// present, is the session that a speaker survey was about.
	    	c = UserDatabase.getDatabase(ctx).rawQuery("SELECT otherId, subOtherId FROM survey_responses", null);
	    	while (c.moveToNext()) {
	    		if (!c.isNull(0)) {
		    		ratedSessions.add(c.getString(0));
		    		if (otherIds.length()>0) otherIds.append(",");
		    		// Ids are quoted for an SQL IN list with single quotes doubled; for example
		    		// a'b becomes 'a''b'.
		    		otherIds.append("'" + c.getString(0).replace("'", "''") + "'");
		    		if (!c.isNull(1)) {
		    			speakerSessionIds.add(c.getString(1));
		    		}
	    		}
	    	}
    	} catch (Exception e) {
    		e.printStackTrace();
    		FMApplication.handleSilentException(e);
    	} finally {
    		if (c!=null) c.close();
    		c = null;
    	}

		// Speaker ids among the survey targets map back to their sessions, but a session counts as
		// rated only if a survey named it as subOtherId.
		if (otherIds.length() > 0) {
		    if(SyncEngine.isFeatureEnabled(ctx, "rateSubsessionSpeakersAtSessionLevel", false)) {
				// With session-level speaker rating, the parent of such a session is marked rated
				// too. Example: speaker S rated for subsession X, whose parent is P, adds both X
				// and P.
				QueryResults qr = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT es.eventId, e.parentId FROM eventSpeakers es " +
						"JOIN events e ON es.eventId = e.serverId " +
						"WHERE es.speakerId IN (" + otherIds.toString() + ")", null);
				while(qr.moveToNext()) {
					if(!ratedSessions.contains(qr.getString(0))) {
						if(speakerSessionIds.contains(qr.getString(0))) {
							ratedSessions.add(qr.getString(0));
							if(!qr.isNull(1) && !ratedSessions.contains(qr.getString(1))) {
								ratedSessions.add(qr.getString(1));
							}
						}
					}
				}
		    } else {
		    	// a session whose rated speaker survey belongs to it counts as rated
		        QueryResults qr = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT es.eventId FROM eventSpeakers es " +
						"WHERE es.speakerId IN (" + otherIds.toString() + ")", null);
		        while(qr.moveToNext()) {
		        	if(!ratedSessions.contains(qr.getString(0))) {
		        		if(speakerSessionIds.contains(qr.getString(0))) {
		        			ratedSessions.add(qr.getString(0));
		        		}
		        	}
		        }
		    }
		}
		
    	// Sessions rated through schedule ratings are added as well; an id may then appear twice,
    	// which contains checks ignore.
    	try {
	    	c = UserDatabase.getDatabase(ctx).rawQuery("SELECT scheduleId FROM userScheduleRatings", null);
	    	while (c.moveToNext()) {
	    		ratedSessions.add(c.getString(0));
	    	}
    	} catch (Exception e) {
    		e.printStackTrace();
    		FMApplication.handleSilentException(e);
    	} finally {
    		if (c!=null) c.close();
    		c = null;
    	}
		
		return ratedSessions;
	}
	
	/**
	 * Rebuilds the note lists, translated titles and the subsession and parent indices for the
	 * selected day. It reads sessionsWithHandouts, sessionsWithPresentations, unratableSessions,
	 * calendars and selectionIndex, so those have to be set first, as updateIndices does.
	 */
	public void generateSubsessionIndices(Context ctx) {
		noteLinkedIds = UserDatabase.fetchAllNoteLinkedIds(activity, false);
		evernoteLinkedIds = UserDatabase.fetchAllNoteLinkedIds(activity, true);
		parentSessions = new ArrayList<String>();
		subsessions = new ArrayList<String>();
		parentIndex = new HashMap<String, String>();
		titleTranslations = new HashMap<String, String>();
		subsessionsWithHandouts = new ArrayList<String>();
		subsessionsWithPresentations = new ArrayList<String>();
		subsessionNoteLinkedIds = new ArrayList<String>();
		subsessionEvernoteLinkedIds = new ArrayList<String>();
		subsessionsWithSurveys = new ArrayList<String>();
		
		// The window runs from the selected day's time with the HOUR, MINUTE and SECOND fields
		// cleared to one day later, in epoch seconds. An event qualifies if it starts or ends
		// inside the window.
		Calendar date = GregorianCalendar.getInstance(FMDatabase.getTimeZone(ctx));
		date.setTimeInMillis(calendars.get(selectionIndex).getTimeInMillis());
		date.set(Calendar.HOUR, 0);
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 1);
		long startDate = date.getTimeInMillis()/1000;
		
		date.add(Calendar.DAY_OF_MONTH, 1);
		long endDate = date.getTimeInMillis()/1000;

		// Titles for the current language are stored as attributes named title_ plus the language
		// code. They are matched with LIKE, in which _ matches any one character, and deleted
		// attributes are skipped.
		QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT e.serverId, oa.value FROM events e " +
				"LEFT JOIN objectAttributes oa ON e.serverId = oa.objectId " +
				"WHERE ((date >= ? AND date < ?) OR (date + (duration*60) >= ? AND date + (duration*60) < ?)) " +
				"AND e.unlisted = 0 " +
				"AND oa.name LIKE ? " +
				"AND oa.deleted <> 1",
				new String[] {Long.toString(startDate), Long.toString(endDate), Long.toString(startDate), Long.toString(endDate), "title_" + language});
		while(c.moveToNext()) {
			titleTranslations.put(c.getString(0), c.getString(1));
		}
		
		// Listed subsessions of the day. Each one marks its parent with any handouts, notes,
		// Evernote notes or presentations of its own, so the parent row shows those adornments.
		c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, parentId FROM events " +
				"WHERE ((date >= ? AND date < ?) OR (date + (duration*60) >= ? AND date + (duration*60) < ?)) " +
				"AND parentId IS NOT NULL " +
				"AND unlisted = 0",
				new String[] {Long.toString(startDate), Long.toString(endDate), Long.toString(startDate), Long.toString(endDate)});
		while (c.moveToNext()) {
			String sessionId = c.getString(0);
			String parentId = c.getString(1);
			parentIndex.put(sessionId, parentId);

			if(!subsessions.contains(sessionId)) {
				subsessions.add(sessionId);
			}
			
			if(!parentSessions.contains(parentId)) {
				parentSessions.add(parentId);
			}
			
			if(!subsessionsWithHandouts.contains(parentId) && sessionsWithHandouts.contains(sessionId)) {
				subsessionsWithHandouts.add(parentId);
			}
			
			if(!subsessionNoteLinkedIds.contains(parentId) && noteLinkedIds.contains(sessionId)) {
				subsessionNoteLinkedIds.add(parentId);
			}
			
			if(!subsessionEvernoteLinkedIds.contains(parentId) && evernoteLinkedIds.contains(sessionId)) {
				subsessionEvernoteLinkedIds.add(parentId);
			}
			
			if(!subsessionsWithPresentations.contains(parentId) && sessionsWithPresentations.contains(sessionId)) {
				subsessionsWithPresentations.add(parentId);
			}

			// A parent counts as having surveys when one of its subsessions is rateable; with
			// session-level speaker rating, the parent itself must also be rateable.
			if(SyncEngine.isFeatureEnabled(activity, "rateSubsessionSpeakersAtSessionLevel", false)) {
				// Add the parent session when neither the subsession nor the parent is unratable
				if(!subsessionsWithSurveys.contains(parentId) && (!unratableSessions.contains(sessionId) && !unratableSessions.contains(parentId))) {
					subsessionsWithSurveys.add(parentId);
				}
			} else {
				// Add the parent session when the subsession is not unratable
				if(!subsessionsWithSurveys.contains(parentId) && !unratableSessions.contains(sessionId)) {
					subsessionsWithSurveys.add(parentId);
				}
			}
		}
	}
	
	/**
	 * True for the first event, or when its hour differs from the previous event's. Only the hour
	 * is compared, so equal hours on different days count as the same section.
	 */
	boolean isCurrentEventInNewHour() {
		return previousSection==null || currentSection.get(Calendar.HOUR_OF_DAY) != previousSection.get(Calendar.HOUR_OF_DAY);
	}

	/**
	 * Turns one cursor row into a row map. Columns must come in this order: server id, title,
	 * start in epoch seconds, duration in minutes, location, row colour, optional cell definition.
	 * Both the day query and the search query follow it.
	 */
	HashMap<String, String> createItem(QueryResults c) {
		HashMap<String, String> item = new HashMap<String, String>();
		String serverId = c.getString(0);
		item.put("serverId", serverId); 
		if(titleTranslations.containsKey(serverId)) {
			item.put("title", titleTranslations.get(serverId));
		} else {
			item.put("title", c.getString(1));
		}
		item.put("date", Long.toString(c.getLong(2)));
		item.put("duration", Long.toString(c.getLong(3)));
		item.put("location", c.getString(4));
		// The colour is stored as text; getView treats -1 as "no row colour".
		item.put("color", Integer.toString(c.getInt(5)));
		if(!c.isNull(6)) {
			item.put("cellDefinition", c.getString(6));
		}
		return item;
	}
	
	/**
	 * Applies selection styling for whichever picker the current day count uses.
	 */
	void setupButtons() {
		if (useScrollSelect()) {
			setupScollSelectButtons();
		} else {
			setupDayButtons();
		}
		
	}

	/**
	 * Colours each day button, selected or normal, from theme variables with grey, white and black
	 * defaults. Child index i matches calendar index i because addDateButtons adds the buttons in
	 * calendar order.
	 */
	void setupDayButtons() {
		LinearLayout dayButtonContainer = (LinearLayout)findViewById(R.id.day_button_container);
		GradientDrawable normalButton = new GradientDrawable();
		normalButton.setColor(Color.parseColor((themeVariables.containsKey("daypicker-normal-bg") ? themeVariables.get("daypicker-normal-bg").value : "#555555")));
		normalButton.setCornerRadius(Graphics.dpToPx(activity, 5));
		int normalFg =  (themeVariables.containsKey("daypicker-normal-fg") ? Color.parseColor(themeVariables.get("daypicker-normal-fg").value) : Color.WHITE);
		GradientDrawable selectedButton = new GradientDrawable();
		int selectedBg = Color.parseColor((themeVariables.containsKey("daypicker-selected-bg") ? themeVariables.get("daypicker-selected-bg").value : "#aaaaaa"));
		int selectedFg =  (themeVariables.containsKey("daypicker-selected-fg") ? Color.parseColor(themeVariables.get("daypicker-selected-fg").value) : Color.BLACK);
		selectedButton.setColor(selectedBg);
		selectedButton.setCornerRadius(Graphics.dpToPx(activity, 5));
		for (int i=0; i<dayButtonContainer.getChildCount(); i++) {
			TextView dayButton = (TextView)dayButtonContainer.getChildAt(i);
    		if (selectionIndex == i) {
    			dayButton.setBackgroundDrawable(selectedButton);
    			dayButton.setTextColor(selectedFg);
    		} else {
    			dayButton.setBackgroundDrawable(normalButton);
    			dayButton.setTextColor(normalFg);
    		}
		}
	}
	
	/**
	 * Hides the left arrow on the first day and the right arrow on the last, and shows them
	 * otherwise; with a single day both stay hidden. The caption then shows the selected day.
	 */
	void setupScollSelectButtons() {
		if (selectionIndex == 0) {
			leftButton.setVisibility(View.INVISIBLE);
		} 
		if (selectionIndex == calendars.size()-1) {
			rightButton.setVisibility(View.INVISIBLE);
		}
 		if (selectionIndex > 0) {
 			leftButton.setVisibility(View.VISIBLE);
		}
		if (selectionIndex < calendars.size()-1) {
			rightButton.setVisibility(View.VISIBLE);
		}
		try {
			((TextView) parentView.findViewById(R.id.dateText)).setText(captions.get(selectionIndex));
		} catch (Exception e) {
			FMApplication.handleSilentException(e);
		}
	}

	/**
	 * Whole-database indices are computed once and then reused. The subsession indices depend on
	 * the selected day, so they are rebuilt on every call.
	 */
	private void updateIndices() {
		if (sessionsWithHandouts == null) sessionsWithHandouts = generateSessionHandoutIndex(activity);
		if (sessionsWithPresentations == null) sessionsWithPresentations = generateSessionPresentationIndex(activity);
		if (unratableSessions == null) unratableSessions = EventDataSource.generateUnratableSessions(activity);
		if (ratedSessions == null) ratedSessions = generateRatedSessionList(activity);
		generateSubsessionIndices(activity);
	}
	/**
	 * Builds a sectioned adapter for the selected day. Events come from the filter cache or from
	 * the track, booth and concurrent query, and consecutive events sharing an hour go into one
	 * section labelled with that hour. When the day is today, the section for the current hour is
	 * highlighted. Runs on worker threads.
	 */
	private SeparatedListAdapter setupAdapter() {
		updateIndices();
		SeparatedListAdapter adapter = new SeparatedListAdapter(activity, SyncEngine.isFeatureEnabled(activity, "sessionsListShowTimeHeaders", true));
		ArrayList<HashMap<String, String>> hour = new ArrayList<HashMap<String, String>>();

		QueryResults c = null;
		String type =  extras.getString("type");
		HashMap<String,String>selectedTracks =  (HashMap<String, String>) extras.getSerializable("selectedTracks");
		String booth = extras != null && extras.containsKey("boothId") ? extras.getString("boothId") : null;
		TimeZone tz = FMDatabase.getTimeZone(activity);
		Calendar today = new GregorianCalendar(tz);
		Calendar showLocalTime = calendars.get(selectionIndex);
		// On a tablet, a real day change is broadcast so other panes can follow. The first build,
		// with the previous index at -1, sends nothing.
		if (selectionIndex != previousSelectionIndex && previousSelectionIndex!=-1 && isPanesTablet()) {
			// we need to send an update event
			FMPanesActivity.onEventDateSelectionChanged(activity, selectionIndex);
		}
		previousSelectionIndex = selectionIndex;
		// Today is in view when year and day of year match in the show's time zone.
		boolean todayIsInView = today.get(Calendar.YEAR)==showLocalTime.get(Calendar.YEAR) &&
				today.get(Calendar.DAY_OF_YEAR) == showLocalTime.get(Calendar.DAY_OF_YEAR);
		int currentHourSection = -1;
		int sectionCount = 0;
		if (filteringEnabled) {
			String parentTrack = extras.getString("parentTrack");
			String trackType = extras.getString("trackType");
			String selectedType = this.trackType != null ? this.trackType : trackType;
			EventFilterCache cache = EventFilterCache.getCache(activity, type, parentTrack, selectedType, selectedTracks);
			c = cache.eventsOnDay(activity, showLocalTime.getTime(), type, booth);
		} else {
			// The non-filtering path passes only the non-null selected track ids.
			ArrayList<String> trackList = new ArrayList<String>();
			if (selectedTracks != null) {
				for (String val : selectedTracks.values()) {
					if (val !=  null) trackList.add(val);
				}
			}
			
			c = FMDatabaseConveniences.eventsOnDay(activity, showLocalTime.getTime(), trackList, type, new ArrayList<String>(), booth, duringEvent);
		}
		
		// Example: events at 9:00, 9:30 and 10:15 give one section for hour 9 with two rows and
		// one for hour 10 with one row. Each label is the hour, with minutes zeroed, formatted and
		// lowercased.
		if (c.moveToFirst()) {
			displayList = true;
			currentSection = new GregorianCalendar(tz);
			currentSection.setTime(new Date(c.getLong(2)*1000));
			currentSection.set(Calendar.MINUTE, 0);
			hour.add(createItem(c));
			previousSection = currentSection;
			// If the first event falls in the current hour, section 0 is the current one.
			if (todayIsInView && previousSection.get(Calendar.HOUR_OF_DAY)==today.get(Calendar.HOUR_OF_DAY)) {
				currentHourSection = 0;
			}
			while (c.moveToNext()) {
				currentSection = new GregorianCalendar(tz);
				currentSection.setTime(new Date(c.getLong(2)*1000));
				currentSection.set(Calendar.MINUTE, 0);
				// When the hour changes, the finished section is added first, so sectionCount
				// equals the index of the section just started.
				if (isCurrentEventInNewHour()) {
					String label = hourFormatter.format(previousSection.getTime()).toLowerCase();
					
					adapter.addSection(label, new EventsListAdapter(hour));
					sectionCount++;
					hour = new ArrayList<HashMap<String, String>>();
					if (todayIsInView && currentSection.get(Calendar.HOUR_OF_DAY)==today.get(Calendar.HOUR_OF_DAY)) {
						currentHourSection = sectionCount;
					}
				}
				
				previousSection = currentSection;
				hour.add(createItem(c));
			}
			// The last hour's rows still need their own section after the loop.
			if (hour.size() > 0) {
				String label = hourFormatter.format(previousSection.getTime()).toLowerCase();
				adapter.addSection(label, new EventsListAdapter(hour));
			}
			// After the loop, sectionCount is the index of the last section, so this marks it when
			// the last event's hour is the current hour.
			if (todayIsInView && currentSection.get(Calendar.HOUR_OF_DAY)==today.get(Calendar.HOUR_OF_DAY)) {
				currentHourSection = sectionCount;
			}
		} else {
			// An empty cursor hides the list through toggleListDisplay.
			displayList = false;
		}
		
		// The highlight colour comes from a theme variable, with red as the default.
		if (currentHourSection>-1) {
			int highlightColor;
			if (themeVariables.containsKey("event-current-hour-fg")) {
				highlightColor = Color.parseColor(themeVariables.get("event-current-hour-fg").value);
			} else {
				highlightColor = Color.parseColor("#ff0000");
			}
			adapter.setHighlightSection(currentHourSection, highlightColor);
		}
		this.adapter = adapter;
		return adapter;
	}
	
	/**
	 * Shows the list only when the last build or search produced rows.
	 */
	private void toggleListDisplay() {
		ListView lv = (ListView)parentView.findViewById(android.R.id.list);
		if (displayList) {
			lv.setVisibility(View.VISIBLE);
		} else {
			lv.setVisibility(View.GONE);
		}
	}
	
	public String getFilterText() {
		return filterText;
	}

	/**
	 * An AsyncTask can run only once. A finished task is replaced, and any running or pending one,
	 * including one just created above, is cancelled and replaced, so execute always gets a fresh
	 * task.
	 */
	public void filterList() {
		if (st == null || st.getStatus()==AsyncTask.Status.FINISHED) {
			st = new SearchEventsTask();
		}
		if (st.getStatus()==AsyncTask.Status.RUNNING || st.getStatus() == AsyncTask.Status.PENDING) {
			st.cancel(true);
			st = new SearchEventsTask();
		}
		st.execute(etSearchText.getText().toString());
	}
	
	/**
	 * Restores the search bar controls and cancels a search that is still running. The list keeps
	 * whatever it showed before.
	 */
	public void cancelSearch() {
		searchProgress.setVisibility(View.GONE);
		searchCancel.setVisibility(View.GONE);
		searchHelp.setVisibility(View.VISIBLE);
		if (st != null && (st.getStatus()==AsyncTask.Status.RUNNING || st.getStatus() == AsyncTask.Status.PENDING)) {
			st.cancel(true);
		}
		
	}
	
	/**
	 * Remembers the first visible row and redraws the rows, so index changes show without
	 * rebuilding the adapter.
	 */
	public void updateUI() {
		ListView lv = (ListView)parentView.findViewById(android.R.id.list);
		scrollPosition = lv.getFirstVisiblePosition();
		lv.invalidateViews();
	}
	
	/**
	 * Wires the global search row and the search box once per fragment. Text changes start a
	 * search after the configured delay, and only once the text is empty or at least the
	 * auto-start length.
	 */
	private void initSearch() {
		globalSearchEnabled = SyncEngine.isFeatureEnabled(activity, "globalSearch", true);
		searchLayout = (RelativeLayout) parentView.findViewById(R.id.search_layout);
		try {
			separator = parentView.findViewById(R.id.results_separator);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (globalSearchEnabled) {
			searchLayout.setOnClickListener(universalSearchListener);
		} else {
			searchLayout.setVisibility(View.GONE);
			if (separator != null) separator.setVisibility(View.GONE);
		}
		
		LinearLayout.LayoutParams searchLayoutParams = (LayoutParams) (searchLayout.getLayoutParams() != null ? searchLayout.getLayoutParams() : new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// The search row is inset by the table padding on all four sides.
		JSONObject insects = tableMetrics.optJSONObject("padding");
		searchLayoutParams.setMargins(insects.optInt("left"), insects.optInt("top"), insects.optInt("right"), insects.optInt("bottom"));
		ListUtils.applySearchLayoutMetrics(activity, searchLayout, searchLayoutParams);
		etSearchText = (EditText) parentView.findViewById(R.id.searchText);
		final int searchAutoStartLength = ListUtils.getSearchAutoStartLength(activity);
		final int searchAutoStartDelay = ListUtils.getSearchAutoStartDelay(activity);
		etSearchText.addTextChangedListener(new TextWatcher() {
			Handler h = new Handler();
			Runnable r = null;

			public void afterTextChanged(final Editable e) {
				// Example: with an auto-start length of 3 and a delay of 500 ms, typing "ab" does
				// nothing, "abc" schedules a search, and "abcd" within 500 ms cancels that one and
				// schedules another. Clearing the box also schedules a search, which restores the
				// day list.
				if (e.toString().length() == 0 || e.toString().length() >= searchAutoStartLength) {
					if(r != null) {
						h.removeCallbacks(r);
					}

					r = new Runnable() {
						public void run() {
							// The text is read when the runnable fires, so the search uses the
							// box's contents at that moment.
							filterText = e.toString();
							filterList();
						}
					};

					h.postDelayed(r, searchAutoStartDelay);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
		});
		ListView listview = (ListView)parentView.findViewById(android.R.id.list);
		listview.setFastScrollEnabled(true);
		
	}

	/**
	 * Sets the "Searching" title, the global search caption and the search hint. If no hint is
	 * stored yet, the localized timed action is used.
	 */
	protected void initSearchUI() {
		String currentSearchHint = this.searchBoxHint;
		if (currentSearchHint == null) currentSearchHint = null;
		if (currentSearchHint == null && getTimedAction() != null) {
			currentSearchHint = SyncEngine.localizeString(activity, getTimedAction(), getTimedAction(), CAPTION_CONTEXT);
		}
		
		((TextView)searchLayout.findViewById(R.id.search_layout_title)).setText(SyncEngine.localizeString(activity, "Searching", "Searching", CAPTION_CONTEXT) + " " + currentSearchHint);
		((TextView)searchLayout.findViewById(R.id.search_layout_caption)).setText(SyncEngine.localizeString(activity, "Tap here to search across all data", "Tap here to search across all data", CAPTION_CONTEXT));

		EditText filterText = (EditText) findViewById(R.id.searchText);
		filterText.setHint(SyncEngine.localizeString(activity, "Search", "Search", CAPTION_CONTEXT) + " " + currentSearchHint);
		
		// The keyboard search key hides the keyboard and searches at once, without the delay.
		filterText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		            hideKeyboard();
		        	filterList();
		            return true;
		        }
		        return false;    
		    }
		});
	}
	
	/**
	 * The global search row is shown only while search text is present, and only when global
	 * search is enabled.
	 */
	private void handleSearch() {
		if (globalSearchEnabled) {
			if (filterText != null && filterText.length()>0) {
				searchLayout.setVisibility(View.VISIBLE);
				if (separator != null) separator.setVisibility(View.VISIBLE);
			} else {
				searchLayout.setVisibility(View.GONE);
				if (separator != null) separator.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Runs a local search. Empty text rebuilds the normal day adapter. Other text searches every
	 * day among the events allowed by the current filters or tracks, and onPostExecute hides the
	 * date picker so that search results are not tied to a day.
	 */
	private class SearchEventsTask extends AsyncTask<String, Void, ListAdapter> {
		String searchText;
		boolean removeDateLayout = false;
		
		/**
		 * Shows progress and the cancel control, and logs non-empty searches.
		 */
		@Override
		public void onPreExecute() {
			searchProgress.setVisibility(View.VISIBLE);
			searchCancel.setVisibility(View.VISIBLE);
			searchHelp.setVisibility(View.GONE);
			String search = etSearchText.getText().toString();
			if (search != null && !search.isEmpty()) {
				UserDatabase.logAction(activity, "LocalSearch", search, CAPTION_CONTEXT);
			}
		}
		
		@Override
		protected ListAdapter doInBackground(String... args) {
			searchText = args[0];
			// Results always start at the top.
			scrollPosition = 0;
			if (searchText == null) {
				searchText = "";
			}
			String type =  extras.getString("type");
			
		    boolean handoutsEnabled = SyncEngine.isFeatureEnabled(activity, "sessionsSearchHandouts", true);
			HashMap<String,String>selectedTracks =  (HashMap<String, String>) extras.getSerializable("selectedTracks");

			// Empty text returns the day view, so the date picker stays visible.
			if (searchText.isEmpty()) {
				return setupAdapter();				
			} 

			removeDateLayout = true;
			//Search mode
			ArrayList<HashMap<String, String>> searchEvents = new ArrayList<HashMap<String, String>>();
			ArrayList<String> tracks = new ArrayList<String>();
			// Track ids are collected only without filtering; with filtering the cache already
			// holds the allowed events.
			if (!filteringEnabled) {
				if (selectedTracks != null) {
					for (String trackId : selectedTracks.values()) {
						if (trackId != null) {
							tracks.add(trackId);
						}
					}
				}
			}
			String ids = "";
			if (filteringEnabled) {
				String parentTrack = extras.getString("parentTrack");
				String trackType = extras.getString("trackType");
				String selectedType = EventsListFragment.this.trackType != null ? EventsListFragment.this.trackType : trackType;
				EventFilterCache cache = EventFilterCache.getCache(activity, type, parentTrack, selectedType, selectedTracks);
				Set<String> sessions = cache.getMatchingEventIds(activity, type, true);
				StringBuilder builder = new StringBuilder();
				for (String eventId : sessions) {
					if (builder.length() > 0) {
						builder.append(",");
					}
					builder.append("'");
					builder.append(eventId);
					builder.append("'");
				}
				ids = builder.toString();
				
			} else {
				Set<String> sessionLocations = FMDatabaseConveniences.schedulesMatchingTracks(activity, tracks, type, true);
				// With no track selection and no matches, every schedule of the type is allowed.
				if(sessionLocations == null || (sessionLocations.isEmpty() && tracks.isEmpty())) {
					sessionLocations = FMDatabaseConveniences.cachedSchedulesForSessionType(activity, type, true);
				}
				StringBuilder builder = new StringBuilder();
				for (String scheduleId : sessionLocations) {
					if (builder.length() > 0) {
						builder.append(",");
					}
					builder.append("'");
					builder.append(scheduleId);
					builder.append("'");
				}
				ids = builder.toString();
			}
			
			// Columns follow the order createItem expects.
			QueryBuilder q = new QueryBuilder("SELECT DISTINCT events.serverId, events.title, events.date, events.duration, events.locationDescription, events.rowColor, events.listCellDefinition ");
			q.addFrom("events");
			// Handouts are joined so that their titles can match. DISTINCT keeps one row for an
			// event that has several handouts.
			q.addJoin("LEFT OUTER JOIN handouts ON handouts.assignedId = events.serverId ");
			q.appendAnd("events.unlisted = 0");
			// An empty id list gives IN (), which matches no rows.
			q.appendAnd("events.serverId IN (" + ids + ")");
			// parse search term
			BooleanSearch search = new BooleanSearch(activity);
			search.setSearchString(searchText);
			List<String> params = new ArrayList<String>();
			if (searchText!=null && searchText.length()>0) {
				if (search.getSearchTerms().size()>0) {
					StringBuilder subQuery = new StringBuilder();
					subQuery.append("(");
					subQuery.append("IfNull(lower(events.title), '') LIKE '%[[@]]%' OR IfNull(lower(events.description), '') LIKE '%[[@]]%' OR IfNull(lower(events.locationDescription), '') LIKE '%[[@]]%'");
					if (handoutsEnabled) {
						subQuery.append(" OR (");
						subQuery.append("IfNull(lower(handouts.title), '') LIKE '%[[@]]%'");
						subQuery.append(" AND (handouts.holdUntil IS NULL OR handouts.holdUntil < ?)");
						subQuery.append(" AND (handouts.removeAfter IS NULL OR handouts.removeAfter > ?)");
						subQuery.append(")");
						// Two parameters per search term, both the current time in seconds, are
						// added: one for the holdUntil bound and one for the removeAfter bound.
						QueryBuilder.addParam(params, Long.toString(new Date().getTime()/1000), 2 * search.getSearchTerms().size());
					}
					subQuery.append(")");
					
					String searchTerms = subQuery.toString();
					String query = search.getQuery(searchTerms);
					q.appendAnd(query);
				} 
			}
			// Results are ordered by start time, then sort text, then title ignoring case.
			q.addOrder("events.date, events.sortText, UPPER(events.title)");
				
			int paramCount = params.size();
			HashMap<String, String> event;
			QueryResults qr = FMDatabase.getDatabase(activity).rawQuery(q.getQuery(), params.toArray(new String[paramCount]));
			while (qr.moveToNext()) {
				event = createItem(qr);
				searchEvents.add(event);
			}
			// Empty results hide the list.
			displayList = !searchEvents.isEmpty();
			return new EventsListAdapter(searchEvents);
		}
		
		
		
		@Override
		public void onPostExecute(ListAdapter adapter) {
			((TextView) parentView.findViewById(R.id.dateText)).setText(captions.get(selectionIndex));
			if (removeDateLayout) {
				dateLayout.setVisibility(View.GONE);
				dayButtonContainer.setVisibility(View.GONE);
			} else {
				if (useScrollSelect()) {
					dateLayout.setVisibility(View.VISIBLE);
				} else {
					dayButtonContainer.setVisibility(View.VISIBLE);
				}
			}
			handleSearch();
			((ListView)parentView.findViewById(android.R.id.list)).setAdapter(adapter);
			toggleListDisplay();
			searchProgress.setVisibility(View.GONE);
			searchCancel.setVisibility(View.GONE);
			searchHelp.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
				new IntentFilter("invalidateList"));
		if (listInvalidated) {
			ListView lv = (ListView)parentView.findViewById(android.R.id.list);
			// The first visible row is read before init rebuilds the list, and restored after it.
			int listPosition = lv.getFirstVisiblePosition();
			init();
			listInvalidated = false;
			if (listPosition>0) {
				lv.setSelectionFromTop(listPosition, 0);
			}
		} else if (eventFilterUpdated) {
			updateDateSelect();
			filterList();
			updateFilterButton();
			eventFilterUpdated = false;
		} else if (redrawList) {
			ListView lv = (ListView)parentView.findViewById(android.R.id.list);
			scrollPosition = lv.getFirstVisiblePosition();
			lv.invalidateViews();
			updateScrollPosition();
			redrawList = false;
		}
        defaultBar.setIconEnabled(true);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
	}
	
	/**
	 * Set by the receiver and handled in onResume: listInvalidated leads to a full init, and
	 * redrawList leads to a redraw of the rows.
	 */
	boolean listInvalidated = false;
	boolean redrawList = false;
	/**
	 * Reacts to broadcasts: note or survey changes refresh adornments, event updates redraw the
	 * rows, a day chosen in another pane is applied, and filter updates reload the list when their
	 * type matches.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
			// Only invalidations for the event list refresh adornments.
			if (intent.getAction().equals("invalidateList") && intent.getExtras().getString("list").equals("event")) {
	    		updateAdornments();
	    	} else if (intent.getAction().equals("eventUpdated")) {
				updateUI();
	    	}else if (intent.getAction().equals("eventsDateSelectionChanged")) {
	    		// The other pane's index is applied at once to the picker buttons; the list is
	    		// rebuilt in onResume.
	    		selectionIndex = intent.getIntExtra("dateSelectionIndex", selectionIndex);
	    		if (selectionIndex != previousSelectionIndex) {
	    			setupButtons();
	    			listInvalidated = true;
	    		}
	    	} else if (intent.getAction().equals("eventFilterUpdated")) {
	    		// When this list has a type other than "0", or the message carries one, the list
	    		// acts only when the two types are equal. Example: type "poster" with message
	    		// "poster" refreshes, and an untyped list with message "poster" does nothing.
	    		// Lists that are untyped, or typed "0", refresh on untyped messages.
	    		String messageType = intent.getStringExtra("type");
	    		if ((type!=null && !type.equals("0")) || messageType != null) {
	    			if (type != null && type.equals(messageType)) {
			            eventFilterUpdated = true;
			            updateDateSelect();
			            filterList();
			            updateFilterButton();
	    			}
	    		} else {
		            eventFilterUpdated = true;
		            updateDateSelect();
		            filterList();
		            updateFilterButton();
	    		}
	    	} else if (intent.getAction().equals("surveyCompleted")) {
	    		updateAdornments();
	    		redrawList = true;
	    	}
	 	}
	};

	
	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		String calendarImageURL = SyncEngine.getThemeResourceUrl(activity, "event-calendar-navbar-icon-android");
		if(!concurrentEvents) {
			calendarIcon = new ImageView(activity);
			calendarIcon.setClickable(true);
			calendarIcon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					EventCalendarFragment fragment = new EventCalendarFragment();
					Bundle args = new Bundle();

					if(boothId != null && !boothId.isEmpty()) {
						args.putString("boothId", boothId);
					}

					if(extras != null) {
						args.putString("eventType", extras.getString("type"));
						args.putSerializable("selectedTracks", extras.getSerializable("selectedTracks"));
						if(extras.containsKey("title")) {
							args.putString("title",  extras.getString("title"));
						}
					}
					args.putString("day", String.valueOf(selectionIndex));
					args.putBoolean("allowCalendarFlip", true);
					fragment.setArguments(args);

					if (activity != null && activity instanceof FragmentLauncher)
						((PanesActivity) activity).addFragment(EventsListFragment.this, fragment);
			    	}
			});				

			if(SyncEngine.isFeatureEnabled(activity, "eventCalendar", false) && !isPanesTablet()) {
				menuItems.add(calendarIcon);
				imageLoader.displayImage(calendarImageURL, calendarIcon);
			}
		}
	}

	/**
	 * Adapter for one hour section, or for the search results. Each item is a row map from
	 * createItem, and rows read the fragment's index lists and theme fields.
	 */
	private class EventsListAdapter extends BaseAdapter {
	    ArrayList<HashMap<String, String>> events;
		Context ctx = activity;

	    public EventsListAdapter(ArrayList<HashMap<String, String>> events){
	    	this.events = events;
	    }
	    public int getCount() {
	        return events.size();
	    }
	    public Object getItem(int position) {
	        return events.get(position);
	    }
	    public long getItemId(int position) {
	        return position;
	    }
	    
	    /**
	     * Shows the selected star for bookmarked events and the plain star otherwise.
	     */
	    public void setUpButtons(ImageView button, String eventId) {
	    	if(!imageLoader.isInited()) {
	    		imageLoader.init(SyncEngine.getImageLoaderConfig(activity));
	        }
			if(UserDatabase.isEventBookmarked(ctx, eventId)) {
				imageLoader.displayImage(bookmarkIconActivePath, button, imageDisplayOptions);
			} else {
				imageLoader.displayImage(bookmarkIconPath, button, imageDisplayOptions);
			}
	    }
	    
	    
	    /**
	     * Checks for a schedule clash only when the event is not yet bookmarked, that is, when it
	     * is about to be added. Example: start 36000 s and duration 90 min give an end of 41400 s.
	     */
	    public void eventConflictCheck(Context ctx, String eventID) {
			if(!UserDatabase.isEventBookmarked(ctx, eventID)) {
				QueryResults qr = FMDatabase.getDatabase(ctx).rawQuery("SELECT date, duration FROM events WHERE serverId = ?", new String[] { eventID });
				if(!qr.moveToFirst()) {
					// No session
					return;
				}
				long start = qr.getLong(0);
				long end = start + (qr.getLong(1) * 60);
				
				Scheduling.scheduleConflictCheck(new Date(start * 1000), new Date(end * 1000), null, activity);
			}
		}
	    
	    /**
	     * Builds or reuses a row. Reused rows get every field set again, because a recycled row
	     * may come from a different kind of event.
	     */
	    public View getView(int position, View convertView, ViewGroup viewGroup) {
        	final HashMap<String, String> event = events.get(position);
        	final View container;
        	final ImageView button;
    		ListViewHolder holder;

        	
        	// New rows get a holder, fixed icon sizes, the presentation and survey icons and the
        	// disclosure arrow.
        	if (convertView==null) {
        		holder = new ListViewHolder();
        		container = ListUtils.getListLayout(ctx);
	        	holder.listTitle = (TextView) container.findViewById(R.id.list_complex_title);
	        	holder.listCaption = (TextView) container.findViewById(R.id.list_complex_caption);
	        	holder.listLocation = (TextView) container.findViewById(R.id.list_complex_location);

                holder.listImage = (ImageView)container.findViewById(R.id.button);
			    holder.adornmentPdf = (ImageView) container.findViewById(R.id.adornmentPdf);
                holder.adornmentVideo = (ImageView) container.findViewById(R.id.adornmentVideo);
			    holder.adornmentNotes = (ImageView) container.findViewById(R.id.adornmentNotes);
			    holder.adornmentPresentation = (ImageView) container.findViewById(R.id.adornmentPresentation);
			    holder.adornmentSurvey = (ImageView) container.findViewById(R.id.adornmentSurvey);
                holder.arrow = (ImageView)container.findViewById(R.id.arrow);

                LinearLayout.LayoutParams buttonLayoutParams = (LayoutParams) holder.listImage.getLayoutParams();
    			buttonLayoutParams.width = buttonSize;
    			buttonLayoutParams.height = buttonSize;
                holder.listImage.setLayoutParams(buttonLayoutParams);
    			
                LinearLayout.LayoutParams adornmentVideoLayoutParams = (LayoutParams) holder.adornmentVideo.getLayoutParams();
                adornmentVideoLayoutParams.width = adornmentSize;
                adornmentVideoLayoutParams.height = adornmentSize;
                holder.adornmentVideo.setLayoutParams(adornmentVideoLayoutParams);

                LinearLayout.LayoutParams adornmentPdfLayoutParams = (LayoutParams) holder.adornmentPdf.getLayoutParams();
                adornmentPdfLayoutParams.width = adornmentSize;
                adornmentPdfLayoutParams.height = adornmentSize;
                holder.adornmentPdf.setLayoutParams(adornmentPdfLayoutParams);
                
                LinearLayout.LayoutParams adornmentNotesLayoutParams = (LayoutParams) holder.adornmentNotes.getLayoutParams();
                adornmentNotesLayoutParams.width = adornmentSize;
                adornmentNotesLayoutParams.height = adornmentSize;
                holder.adornmentNotes.setLayoutParams(adornmentNotesLayoutParams);
                
                LinearLayout.LayoutParams adornmentPresentationLayoutParams = (LayoutParams) holder.adornmentPresentation.getLayoutParams();
                adornmentPresentationLayoutParams.width = adornmentSize;
                adornmentPresentationLayoutParams.height = adornmentSize;
                holder.adornmentPresentation.setLayoutParams(adornmentPresentationLayoutParams);
                imageLoader.displayImage(presentationIconPath, holder.adornmentPresentation, adornmentDisplayOptions);
                
                LinearLayout.LayoutParams adornmentSurveyLayoutParams = (LayoutParams) holder.adornmentSurvey.getLayoutParams();
                adornmentSurveyLayoutParams.width = adornmentSize;
                adornmentSurveyLayoutParams.height = adornmentSize;
                holder.adornmentSurvey.setLayoutParams(adornmentSurveyLayoutParams);
                imageLoader.displayImage(surveyIconPath, holder.adornmentSurvey, imageDisplayOptions);
                
                if(fontColor != null) {
                	holder.adornmentPresentation.setColorFilter(fontColor);
                }
                
                LinearLayout.LayoutParams arrowLayoutParams = (LayoutParams) holder.arrow.getLayoutParams();
    			arrowLayoutParams.width = disclosureSize;
    			arrowLayoutParams.height = disclosureSize;
                holder.arrow.setLayoutParams(arrowLayoutParams);
                
                holder.listImage.setVisibility(View.VISIBLE);
                imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);
                // The caption takes the title's colour.
                holder.listCaption.setTextColor(holder.listTitle.getCurrentTextColor());

                final ImageView listImage = holder.listImage;
                // expand the hit area for the bookmark ImageView by modifying its parent's TouchDelegate
            	final View parent = (View) listImage.getParent();
                
                // Widens the bookmark's touch area by 7 px on each side through the parent's
                // TouchDelegate; this is done only when the row is created.
                if (parent!=null) {
                    parent.post(new Runnable() {
                        // Post in the parent's message queue to make sure the parent lays out its children before we call getHitRect()
                        public void run() {
                            final Rect r = new Rect();
                            listImage.getHitRect(r);
                            r.right = r.right+7;
                            r.left = r.left-7;
                            parent.setTouchDelegate(new TouchDelegate(r, listImage));
                        }
                    });
                }
                
        	} else {
        		container = convertView;
        		holder = (ListViewHolder) container.getTag();
        	}
        	
        	// The click listener is set again on every bind so it refers to this row's event.
        	button = holder.listImage;
        	setUpButtons(button, (String) event.get("serverId"));
			// A bookmark tap that the registration doesn't allow shows an explanation dialog.
			// Otherwise a login may be required; if not, the tap checks for clashes, toggles the
			// bookmark, notifies other panes, caches slides for a newly added event and updates
			// the icon.
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					boolean isEventBookmarked = UserDatabase.isEventBookmarked(ctx, (String) event.get("serverId"));
					if(!isEventBookmarked && !UserDatabase.canBookmarkEvent(ctx, (String) event.get("serverId"))) {
						AlertDialog.Builder noBookmarkRegDialog = new AlertDialog.Builder(activity);
						noBookmarkRegDialog.setTitle(SyncEngine.localizeString(activity, "noAddTitle", "Unable to add to your schedule", CAPTION_CONTEXT));
						noBookmarkRegDialog.setMessage(SyncEngine.localizeString(activity, "noAddMessage", "This event can only be added to your schedule by adding it to your registration and linking your registration to this app in the settings screen.", CAPTION_CONTEXT));
						noBookmarkRegDialog.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) { 
						  }
						});
						noBookmarkRegDialog.setCancelable(true);
						noBookmarkRegDialog.show();
						return;
					} else if (isEventBookmarked && !UserDatabase.canUnbookmarkEvent(ctx, (String) event.get("serverId"))) {
						AlertDialog.Builder noUnbookmarkRegDialog = new AlertDialog.Builder(activity);
						noUnbookmarkRegDialog.setTitle(SyncEngine.localizeString(activity, "noRemoveTitle", "Unable to remove from your schedule", CAPTION_CONTEXT));
						noUnbookmarkRegDialog.setMessage(SyncEngine.localizeString(activity, "noRemoveMessage", "This event cannot be removed.", CAPTION_CONTEXT));
						noUnbookmarkRegDialog.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) { 
							}
						});
						noUnbookmarkRegDialog.setCancelable(true);
						noUnbookmarkRegDialog.show();
						return;
					}
					
					// When login is required, only the login dialog shows and the bookmark stays
					// unchanged.
					if(BookmarkManager.requireLoginToBookmark(activity, "RequireLoginToBookmarkEvents")) {
						// show login required dialog
						BookmarkManager.displayLoginRequiredDialog(activity, EventsListFragment.this, "RequireLoginToBookmarkEvents");
					} else {
						eventConflictCheck(ctx, (String) event.get("serverId"));
	            		UserDatabase.toggleEventBookmark(ctx, (String) event.get("serverId"));
	            		FMPanesActivity.onEventBookmarkToggled(ctx, (String) event.get("serverId"));
	            		if(UserDatabase.isEventBookmarked(ctx, (String) event.get("serverId"))) {
	            			PresentationViewer.cachePresentationSlidesForEvent(ctx, (String) event.get("serverId"));
	            		}
	            		setUpButtons(button, (String) event.get("serverId"));
					}
				}
			});
			
			// An event shows an adornment when it has the item itself, or, as a parent, when a
			// subsession of the selected day has it.
			boolean eventHasNotes = noteLinkedIds.contains(event.get("serverId"));
    		boolean eventHasEvernoteNotes = evernoteLinkedIds.contains(event.get("serverId"));
			if(!eventHasNotes) {
				eventHasNotes = subsessionNoteLinkedIds.contains(event.get("serverId"));
			}
			if(!eventHasEvernoteNotes) {
				eventHasEvernoteNotes = subsessionEvernoteLinkedIds.contains(event.get("serverId"));
			}
			
			boolean sessionHasPresentations = sessionsWithPresentations.contains(event.get("serverId"));
			if(!sessionHasPresentations) {
				sessionHasPresentations = subsessionsWithPresentations.contains(event.get("serverId"));
			}
			
			boolean sessionHasFiles = sessionsWithHandouts.contains(event.get("serverId"));
			if(!sessionHasFiles) {
				sessionHasFiles = subsessionsWithHandouts.contains(event.get("serverId"));
			}
			
			boolean isParentSession = parentSessions.contains(event.get("serverId"));

			boolean isSubsession = subsessions.contains(event.get("serverId"));
			
			// Ratings require the feature and an event that is not unratable. Without
			// session-level speaker rating, the subsession and parent switches can turn rating
			// off; for example, a subsession with disableRatingsOnSubsessions is not rateable.
			boolean isRateable = sessionRating && !unratableSessions.contains(event.get("serverId"));
			if(!rateSubsessionAtSessionLevel) {
				if (disableRatingsOnSubsessions) {
					if (isSubsession) {
						isRateable = false;
					}
				}
				if (disableRatingsOnParentSessions) {
					if (isParentSession) {
						isRateable = false;
					}
				}
			}
			
			// With session-level rating, a subsession counts as rated when it or its parent is
			// rated.
			boolean isRated = false;
			if(isRateable) {
				if(rateSubsessionAtSessionLevel && isSubsession) {
					// Automatically rated if parent session or session is rated
					String parentId = parentIndex.get(event.get("serverId"));
					isRated = ratedSessions.contains(parentId) || ratedSessions.contains(event.get("serverId")); 
				} else {
					isRated = ratedSessions.contains(event.get("serverId"));
				}
			}
			
			// Only custom event lists use a row's cell definition. A definition that fails to
			// parse leaves the standard layout in place.
			JSONObject cellDef = null;
			if (useCustomEvents && event.containsKey("cellDefinition")) {
				try {
					cellDef = new JSONObject(event.get("cellDefinition"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			String titleText = titleTranslations.get((String) event.get("serverId")); 
			if (titleText == null) {
				titleText = event.get("title");
			}
			// Cell-definition rows draw title and adornments as one attributed text, hide the
			// separate caption, location and icons, and grow to fit their content.
			if (cellDef != null) {
				holder.listTitle.setTypeface(null, Typeface.NORMAL);
				holder.listTitle.setSingleLine(false);
            	holder.listTitle.setEllipsize(null);
				AbsListView.LayoutParams lp = (AbsListView.LayoutParams) container.getLayoutParams();
            	lp.height = AbsListView.LayoutParams.WRAP_CONTENT;
            	container.setLayoutParams(lp);
            	container.requestLayout();
            	Map<String, Drawable> adornments = new HashMap<String, Drawable>();
    			if(eventHasNotes) {
    				adornments.put("notes", notesAdornment);
    			} else if(eventHasEvernoteNotes && NotesConveniences.useEvernote(activity)) {
    				adornments.put("evernote",  notesAdornment);
    			}
    			if(sessionHasPresentations) {
    				adornments.put("conferenceNotes", conferenceNotesAdornment);
    			}
    			if(sessionHasFiles) {
    				adornments.put("handouts", handoutsAdornment);
    			}
    			if(isRateable) {
    				if(isRated) {
    					adornments.put("surveys", surveySubmittedAdornment);
    				} else {
    					adornments.put("surveys", surveyAdornment);
    				}
    			}
            	Theming.setAttributedString(activity, holder.listTitle, cellDef, fontColor, adornments);
            	holder.listCaption.setVisibility(View.GONE);
            	holder.listLocation.setVisibility(View.GONE);
            	holder.adornmentPresentation.setVisibility(View.GONE);
    			holder.adornmentPdf.setVisibility(View.GONE);
    			holder.adornmentNotes.setVisibility(View.GONE);
    			holder.adornmentSurvey.setVisibility(View.GONE);
			} else {
	        	// Standard rows show a bold title limited to the theme's line count, a time range,
	        	// an optional location and separate adornment icons.
	        	holder.listTitle.setTypeface(null, Typeface.BOLD);
	        	holder.listTitle.setSingleLine(true);
				if (titleText!=null) {
					ListUtils.setMaxLinesParams(container, holder.listTitle,  listItemMaxTitleLines);
					holder.listTitle.setText(Html.fromHtml(titleText));
	            	holder.listTitle.setEllipsize(TextUtils.TruncateAt.END);
				} else {
					holder.listTitle.setText("");
				}
				
				// Times are epoch seconds and durations minutes. Example: start 36000 with 45
				// minutes ends at 38700 seconds.
				Date date = new Date(Long.parseLong((String) event.get("date"))*1000);
	        	holder.listCaption.setText(
	        			timeFormatter.format(date) + " - " +
	        			timeFormatter.format(new Date(Long.parseLong((String) event.get("date"))*1000 + Long.parseLong((String) event.get("duration"))*1000*60))
	        			);
	        	holder.listCaption.setVisibility(View.VISIBLE);
	        	
	        	if(sessionListLocationNames) {
	        		AbsListView.LayoutParams lp = (AbsListView.LayoutParams) container.getLayoutParams();
	            	lp.height = AbsListView.LayoutParams.WRAP_CONTENT;
	            	container.setLayoutParams(lp);
	        		holder.listLocation.setVisibility(View.VISIBLE);
	        		holder.listLocation.setText((String)event.get("location"));
	        	} else {
	        		holder.listLocation.setVisibility(View.GONE);
	        	}
	        	
	        	// -1 means the event has no row colour. Other values get full alpha; for example
	        	// 0x336699 becomes 0xFF336699.
	        	if(Integer.parseInt((String) event.get("color")) != -1) {
	        		container.setBackgroundColor(Integer.parseInt((String) event.get("color")) | 0xFF000000);
	        	} else {
	        		container.setBackgroundColor(bgColor);
	        	}
	        	
	    		if(sessionHasFiles) {
	    			holder.adornmentPdf.setVisibility(View.VISIBLE);
	    			holder.adornmentPdf.setImageResource(R.drawable.icon_document);
	    		} else {
	    			holder.adornmentPdf.setVisibility(View.GONE);
	    		}
	    		
	    		if(sessionHasPresentations) {
	    			holder.adornmentPresentation.setVisibility(View.VISIBLE);
	    		} else {
	    			holder.adornmentPresentation.setVisibility(View.GONE);
	    		}
	    		
	    		if(isRateable) {
	    			holder.adornmentSurvey.setVisibility(View.VISIBLE);
	    			if(isRated) {
	    				holder.adornmentSurvey.setColorFilter(surveyFilledColor);
	    			} else {
	    				holder.adornmentSurvey.setColorFilter(surveyUnfilledColor);
	    			}
	    		} else {
	    			holder.adornmentSurvey.setVisibility(View.GONE);
	    		}

	    		if(eventHasNotes) {
	    			holder.adornmentNotes.setVisibility(View.VISIBLE);
	    			holder.adornmentNotes.setImageResource(R.drawable.icon_notes);
	    		} else if(eventHasEvernoteNotes && NotesConveniences.useEvernote(activity)) {
	    			holder.adornmentNotes.setVisibility(View.VISIBLE);
	    			holder.adornmentNotes.setImageResource(R.drawable.evernote_adornment_icon);
	    		} else {
	    			holder.adornmentNotes.setVisibility(View.GONE);
	    		}
			}
    		// The holder is stored on every bind, so a reused row always carries it.
    		container.setTag(holder);

        	return container;
        }
	}
}
