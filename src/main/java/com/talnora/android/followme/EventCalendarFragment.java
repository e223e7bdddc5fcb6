/*
 * Shows one day of events as a scrollable grid, with time along one axis and groups (tracks, rooms
 * or locations) along the other. init() starts a background task that resolves filters and theme
 * settings, picks the day, queries the events and packs each group's events into rows that do not
 * overlap. It then colors and sorts the groups and trims the time window to the events; on the UI
 * thread it builds the day picker and posts buildViews() so the grid is sized only after its
 * container has been measured. Fields such as selectionIndex, groups, events, startDate and
 * endDate carry state between these steps, and many layout and color settings are static, so every
 * instance overwrites them. A local broadcast receiver refreshes bookmark flags, or reloads when
 * another screen changes the selected day.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.Conveniences.FMDatabaseConveniences;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.EventGrid.EventGridHorizontalIndexScrollView;
import com.talnora.android.followme.EventGrid.EventGridInnerHorizontalScrollView;
import com.talnora.android.followme.EventGrid.EventGridScrollView;
import com.talnora.android.followme.EventGrid.EventGridVerticalIndexScrollView;
import com.talnora.android.followme.EventGrid.EventGridView;
import com.talnora.android.followme.EventGrid.EventGroup;
import com.talnora.android.followme.EventGrid.EventItem;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.Utils.Translation;
import com.talnora.android.followme.aas_meetings.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.mapsaurus.paneslayout.TabletDelegate;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lifecycle order matters: onActivityCreated reads the arguments and registers the receiver before
 * the first init(), and the grid views exist only after the posted buildViews() has run.
 */
public class EventCalendarFragment extends TimedFragment {
	
	public static final String TAG = "EventCalendarFragment";
	
	/**
	 * A single receiver handles both the "eventUpdated" and "eventsDateSelectionChanged" actions.
	 * It is rebuilt on every onActivityCreated after the previous instance is unregistered, and it
	 * is unregistered in onDestroy.
	 */
	private BroadcastReceiver bookmarkMessageReceiver;
	
	/**
	 * Set with the configured time zone in buildDayPicker and used to build the caption shown for
	 * the selected day in the arrow-style picker.
	 */
	private SimpleDateFormat dateFormatter;
	private SimpleDateFormat dayButtonFormatter;
	private SimpleDateFormat hourFormatter;
	private SimpleDateFormat timeFormatter;

	public final static String DEFAULT_CALENDAR_NAME = "Event Calendar";
	/**
	 * Picker sizing in dp and pt; useScrollSelect compares the width these imply against the
	 * screen to choose between day buttons and arrows.
	 */
	private static final int DAY_BUTTON_FONT_SIZE = 12;
	private static final int DAY_BUTTON_MIN_WIDTH = 50;
	private static final int DAY_BUTTON_SPACE = 5;
	/**
	 * With more event days than this, the arrow-and-caption picker is used instead of a row of day
	 * buttons.
	 */
	private static final int MAX_DAY_BUTTON_COUNT = 6;
	
	private TextView cornerTextView;
	private LinearLayout columnLabelLayout;
	private LinearLayout rowLabelLayout;
	private LinearLayout gridContainer;
	private EventGridInnerHorizontalScrollView innerScrollView;
	private EventGridVerticalIndexScrollView verticalIndexScrollView;
	private EventGridHorizontalIndexScrollView horizontalIndexScrollView;
	private EventGridScrollView gridScrollView;
	private EventGridView gridView;
	
	private ProgressDialog loadingDialog;
	private Map<String, ThemeVariable> themeVariables;
	
	/**
	 * These colors and sizes are public static, so they are visible outside this fragment and
	 * shared by every instance; the constructor resets most colors and loadCustomThemes overrides
	 * them from theme data.
	 */
	public static int halfIntervalSeparatorColor;
	public static int intervalSeparatorColor;
	public static int timeBarBackgroundColor;
	public static int paddingBetweenGroups = 5;
	public static int headerTextPadding = 2;
	public static int intervalSeparatorWidth = 1;
	public static int groupBorderColor;
	public static int groupBackgroundColor;
	public static int groupBarBackgroundColor;
	public static int timeBarTextColor;
	public static int calendarBackgroundColor;
	public static int defaultTrackColor;
	public static int defaultTrackTextColor;
	public static int defaultRoomColor;
	public static int defaultRoomTextColor;
	public static int defaultBookmarkedItemColor;
	public static int defaultBookmarkedItemTextColor;
	public static Drawable bookmarkDrawable;
	
	/**
	 * Five-entry palettes used by groups with no custom theme, indexed by defaultColorCount modulo
	 * the length; theme variables and the show record's "colors" array overwrite entries in place.
	 */
	private int[] headerColors = new int[] { Color.parseColor("#00a0b0"), Color.parseColor("#6a4a3c"), Color.parseColor("#cc333f"), Color.parseColor("#eb6841"), Color.parseColor("#edc951") };
	private int[] headerTextColors = new int[] { Color.parseColor("#FFFFFF"), Color.parseColor("#FFFFFF"), Color.parseColor("#FFFFFF"), Color.parseColor("#FFFFFF"), Color.parseColor("#FFFFFF") };
	private int[] itemColors = new int[] { Color.parseColor("#ccecef"), Color.parseColor("#e1dbd8"), Color.parseColor("#f5d6d9"), Color.parseColor("#fbe7d9"), Color.parseColor("#fbf4dc") };
	private int[] itemTextColors = new int[] { Color.parseColor("#333333"), Color.parseColor("#333333"), Color.parseColor("#333333"), Color.parseColor("#333333"), Color.parseColor("#333333") };
	
	// Settings
	private boolean verticalTimeAxis = true;
	/**
	 * Booth filter taken from the "boothId" argument and passed to the day and event queries.
	 */
	private String boothId;
	/**
	 * Session type filter; the calendar screen JSON read in init can replace the argument value.
	 */
	private String eventType;
	private String calendarId;
	/**
	 * Title for the action bar; when calendarId is set, loadCustomThemes replaces it with the
	 * screen's calendarName, or with DEFAULT_CALENDAR_NAME if that is absent.
	 */
	private String customName;
	/**
	 * Per-group theme JSON keyed by trackId or boothId (depending on groupingType at load time),
	 * holding "order", header and item colors, and optional per-event "items".
	 */
	private HashMap<String, JSONObject> customGroupThemes;
	/**
	 * Track ids used as a filter, stored with key equal to value: the selected tracks plus the
	 * child tracks of a single selected track.
	 */
	private HashMap<String, String> displayTracks;
	private ArrayList<String> captions;
	/**
	 * Days that have matching events; selectionIndex is an index into this list.
	 */
	private ArrayList<Calendar> calendars;
	private TimeZone zone;
	/**
	 * startDate starts as the selected day and endDate as 24 hours later; init then narrows the
	 * pair to the span of the placed events plus padding.
	 */
	private Calendar startDate;
	private Calendar endDate;
	/**
	 * Number of whole intervals between startDate and endDate, computed in buildViews.
	 */
	private int intervals;
	/**
	 * Static, so a value loaded from theme variables stays in effect for later instances; the
	 * constructor does not reset it.
	 */
	public static int minutesPerInterval = 60;
	public static int pointsPerInterval = 100;
	public static int pointsPerGroup = 120;
	private int pxPerInterval;
	/**
	 * Static pixel width of one item row; buildViews first converts it from pointsPerGroup, then
	 * may enlarge it to fill spare space.
	 */
	public static int pxPerGroup = 80;
	private int paddingPxBetweenGroups;
	private int headerTextPxPadding;
	private int intervalSeparatorPxWidth;
	private int halfIntervalSeparatorPxWidth;
	private int horizontalBarHeightPx;
	private int columnWidthPx;
	private String language;
	private int horizontalBarHeight = 40;
	private int columnWidth = 80;
	
	/**
	 * Either "tracks" or "rooms"; theme variables, the show record, the calendar screen JSON and
	 * the auto-switch in init can each change it, in that order.
	 */
	private String groupingType = "tracks";
	
	/**
	 * -1 means no day has been chosen yet, so init selects the first event day on or after today.
	 */
	private int selectionIndex = -1;
	/**
	 * Holds the index used by the last load; the receiver compares against it to skip reloads for
	 * a day that is already shown.
	 */
	private int previousSelectionIndex = -1;  //To calculate whether we've actually changed the date or not
	
	/**
	 * Controls whether the action bar shows the flip button and whether onBackPressed pops an
	 * extra fragment.
	 */
	private boolean allowFlip = false;
	
	/**
	 * In room mode, groups built from the free-text location of events that ended up in the
	 * catch-all group, keyed by that location.
	 */
	private HashMap<String, EventGroup> locationGroups;
	private List<EventGroup> groups;
	/**
	 * Keyed by event serverId in query order; after the real groups are filled, the ids they
	 * placed are removed so the catch-all group receives only the rest.
	 */
	private LinkedHashMap<String, EventItem> events;
	
	/**
	 * Values are track ids, with keys equal to values in the maps built here; null means no track
	 * filter was passed.
	 */
	private HashMap<String, String> selectedTracks;
	private LinearLayout dayButtonContainer;
	
	private ImageButton leftButton;
	private ImageButton rightButton;
	private RelativeLayout dateLayout;
	
	/**
	 * Goes false at the start of each load and true only in onPostExecute; the flip button ignores
	 * taps until then.
	 */
	private boolean loaded = false;
	
	private boolean hideDayPicker = false;
	private ImageLoader imageLoader;
	
	/**
	 * Factory that records which pane the fragment is meant for; leftPaneFragment is inherited
	 * state.
	 */
	public static EventCalendarFragment getNewInstance(boolean isLeftFragment) {
		EventCalendarFragment fragment = new EventCalendarFragment();
		fragment.leftPaneFragment = isLeftFragment;
		return fragment;
	}
	
	/**
	 * Runs on every construction and resets the static colors, so theme overrides left by an
	 * earlier instance are discarded until loadCustomThemes runs again; the static sizes such as
	 * minutesPerInterval and pointsPerGroup are not reset here.
	 */
	public EventCalendarFragment() {
		super();
		fragmentTag = TAG;
		leftPaneFragment = false;
		calendarBackgroundColor = Color.parseColor("#C8FFFFFF");
		timeBarBackgroundColor = Color.parseColor("#555555");
		timeBarTextColor = Color.parseColor("#FFFFFF");
		intervalSeparatorColor = Color.parseColor("#DCDCDC");
		halfIntervalSeparatorColor = Color.parseColor("#F0F0F0");
		groupBorderColor = Color.parseColor("#DCDCDC");
		groupBackgroundColor = Color.parseColor("#C8FFFFFF");
		groupBarBackgroundColor = Color.parseColor("#555555");
		defaultTrackColor = Color.parseColor("#00a0b0");
		defaultTrackTextColor = Color.parseColor("#FFFFFF");
		defaultRoomColor = Color.parseColor("#00a0b0");
		defaultRoomTextColor = Color.parseColor("#FFFFFF");
		defaultBookmarkedItemColor = Color.parseColor("#ccecef");
		defaultBookmarkedItemTextColor = Color.parseColor("#333333");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates the calendar layout through the base class, which keeps the root that
		// findViewById uses later.
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.event_calendar);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setTimedAction("Event Calendar");
		// getArguments() must be non-null here; every filter and option below comes from it.
		calendarId = getArguments().getString("calendarId");
		eventType = getArguments().getString("eventType");
		boothId = getArguments().getString("boothId");
		customName = getArguments().getString("title");
		if (getArguments().containsKey("selectedTracks")) {
			// The argument must hold a HashMap of track ids; the cast is unchecked, so a different
			// map type fails only when it is read.
			selectedTracks = (HashMap<String, String>) getArguments().getSerializable("selectedTracks");
		} else {
			selectedTracks = null;
		}
		if(getArguments().getString("day") != null) {
			// "day" is a string holding an index into the event days; a non-numeric value throws
			// NumberFormatException.
			selectionIndex = Integer.parseInt(getArguments().getString("day"));
		}
		if (getArguments().containsKey("allowCalendarFlip")) {
			allowFlip = getArguments().getBoolean("allowCalendarFlip");
			// On a panes tablet, flipping stays allowed only while the left pane's tag matches
			// this fragment's TAG.
			if (isPanesTablet()) {
				if (((TabletDelegate)((PanesActivity)activity).mDelegate).getLeftFragmentTag() != EventCalendarFragment.TAG) {
					allowFlip = false;
				}
			}
		}
		hideDayPicker = getArguments().getBoolean("hideDayPicker", false);
		// Unregistering the old receiver first prevents a second onActivityCreated from leaving
		// two receivers that would both reload.
		if (bookmarkMessageReceiver != null) {
			LocalBroadcastManager.getInstance(activity).unregisterReceiver(bookmarkMessageReceiver);
		}
		bookmarkMessageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals("eventUpdated")) {
					updateBookmarks();
				} else if (action.equals("eventsDateSelectionChanged")) {
					// A missing extra keeps the current index. Reloading only when the index
					// differs from previousSelectionIndex keeps this fragment from reloading on
					// the broadcast it sent itself in init.
					selectionIndex = intent.getIntExtra("dateSelectionIndex", selectionIndex);
					if (selectionIndex != previousSelectionIndex) {
						init();
					}
				}
			}
		};
		// The same receiver is registered under two filters and branches on the action string in
		// onReceive.
		LocalBroadcastManager.getInstance(activity).registerReceiver(bookmarkMessageReceiver, new IntentFilter("eventUpdated"));
		LocalBroadcastManager.getInstance(activity).registerReceiver(bookmarkMessageReceiver, new IntentFilter("eventsDateSelectionChanged"));
		// The first load runs only after the arguments and receiver are in place.
		init();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(bookmarkMessageReceiver);
	}
	
	@Override
	public void onResume() {
		((ScreenRendererActivity)activity).disableMessageCenter();
		super.onResume();
	}
	
	@Override
	public void onPause() {
		((ScreenRendererActivity)activity).enableMessageCenter();
		super.onPause();
	}
	
	/**
	 * Safe to call again: the day buttons, arrows and date broadcast all call it, and each call
	 * rebuilds events, themes and groups from scratch.
	 */
	public void init() {
		// Cleared so that the flip button ignores taps while the new day loads.
		loaded = false;
		events = new LinkedHashMap<String, EventItem>();
		customGroupThemes = new HashMap<String, JSONObject>();
		displayTracks = new HashMap<String, String>();
		// A dialog is created only when none exists; onPostExecute dismisses it and nulls the
		// field, so overlapping loads share one dialog.
		if(loadingDialog == null){
			loadingDialog = ProgressDialog.show(this.activity, SyncEngine.localizeString(activity, "Loading..."), null, true);
		}
		imageLoader = ImageLoader.getInstance();
		new AsyncTask<Void, Integer, Object>() {
			// All querying and grouping runs off the UI thread; results are left in fields that
			// onPostExecute and buildViews read on the UI thread.
			protected Object doInBackground(Void... stuff) {
				zone = FMDatabase.getTimeZone(activity);
				// today is the current date floored to the day in the show's time zone, and endDay
				// is the show's end; both feed only the day-selection fallback below.
				Calendar today = new GregorianCalendar(zone);
				today.setTime(FMDatabase.floorDateToDay(activity, new Date()));
				Calendar endDay = new GregorianCalendar(zone);
				endDay.setTime(SyncEngine.getShowEndDate(activity));
				
				ArrayList<String> trackIdList = null;
				// Child tracks are expanded only when exactly one track is selected, so the loop
				// assigns at most once.
				if(selectedTracks != null && selectedTracks.size() == 1){
					for(String trackId : selectedTracks.values()){
						if(trackId != null){
							trackIdList = EventDataSource.getChildTracks(activity, trackId);
						}
					}
				}

				// A calendar screen can override the session type and the track filter; the
				// literal string "null" in either field is treated as Java null.
				if (calendarId != null) {
					QueryResults qrs = FMDatabase.getDatabase(activity).rawQuery("SELECT json FROM screens WHERE name = ?", new String[]{calendarId});
					if (qrs.moveToFirst()) {
						try {
							JSONObject row = new JSONObject(Translation.getScreenTranslation(activity, calendarId, qrs.getString(0), language));
							JSONObject jselements = row.getJSONArray("content").getJSONObject(0);
							eventType = jselements.optString("eventType");
							eventType = eventType != null && eventType.equalsIgnoreCase("null") ? null : eventType;
							String trackId = jselements.optString("trackId");
							trackId = trackId != null && trackId.equalsIgnoreCase("null") ? null : trackId;
							if(trackId != null){
								// A track from the screen JSON replaces any track filter passed in
								// the arguments and adds its child tracks.
								selectedTracks = new HashMap<String, String>();
								selectedTracks.put(trackId, trackId);
								trackIdList = EventDataSource.getChildTracks(activity, trackId);
							}
						} catch (Exception e) {
							e.printStackTrace();
							FMApplication.handleSilentException(e);
						}
					}
				}
				
				String trackType = null;
				
				// Only days that have events matching the booth, type and track filters are
				// returned; every later step indexes this list.
				calendars = EventDataSource.getEventDays(activity, boothId, null, eventType, selectedTracks);
				
				// Only the first match sets the index because the -1 check fails afterwards.
				// Example: days Mon, Tue, Wed with today Tue gives index 1.
				for (Calendar calendarDay : calendars) {
					if (selectionIndex == -1 && calendarDay.getTimeInMillis() >= today.getTimeInMillis()) {
						selectionIndex = calendars.indexOf(calendarDay);
					}
				}
				// Reached when every day is before today. Example: if the show ended yesterday,
				// the first day is shown; otherwise the last day is shown. With no days at all the
				// index stays -1.
				if (selectionIndex == -1) {
					// Failsafe.
					if (endDay.getTimeInMillis() < today.getTimeInMillis()) {
						selectionIndex = 0;
					} else {
						selectionIndex = calendars.size() - 1;
					}
				}
				// With the day picker hidden, no parent announces the change, so this fragment
				// broadcasts it itself; the first load (previous index -1) does not broadcast.
				if(previousSelectionIndex != -1 && previousSelectionIndex != selectionIndex && hideDayPicker){
					// If the parent does not manage this for us, do that here.
					FMPanesActivity.onEventDateSelectionChanged(activity, selectionIndex);
				}
				// Must be set before any broadcast reaches the receiver so that its echo does not
				// trigger another load.
				previousSelectionIndex = selectionIndex;
				language = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).getString("language", null);
				themeVariables = SyncEngine.getThemeVariables(activity);
				// Needs language and themeVariables set just above, and must run before the
				// grouping decision because it can change groupingType and verticalTimeAxis.
				loadCustomThemes();
				
				startDate = new GregorianCalendar(zone);
				// With no event days, startDate stays at the current time instead of indexing an
				// empty list.
				if(calendars.size() > 0){
					startDate.setTime(calendars.get(selectionIndex).getTime());
				}
				endDate = new GregorianCalendar(zone);
				endDate.setTime(startDate.getTime());
				// Calendar.HOUR plus 24 gives the end of the full-day window used to clip events.
				endDate.add(Calendar.HOUR, 24);

				Calendar tempStartDate = new GregorianCalendar(zone);
				Calendar tempEndDate = new GregorianCalendar(zone);
				// The bounds start inverted (earliest start at the window end, latest end at the
				// window start), so the first placed event replaces both.
				tempStartDate.setTime(endDate.getTime());
				tempEndDate.setTime(startDate.getTime());
				
				// Replaced with an empty map so the loops below can iterate without null checks.
				if(selectedTracks == null){
					selectedTracks = new HashMap<String, String>();
				}
				
				// Track ids from the selection are used as the event-query filter, and
				// displayTracks widens that set with child tracks for the group queries.
				ArrayList<String> trackIdsForTracksToDisplay = new ArrayList<String>();
				for(String id : selectedTracks.values()){
					if(id != null){
						trackIdsForTracksToDisplay.add(id);
						displayTracks.put(id, id);
					}
				}
				if(trackIdList != null){
					for (String trackId : trackIdList) {
						if (!displayTracks.containsKey(trackId))
							displayTracks.put(trackId, trackId);
					}
				}
				
				List<EventGroup> trackList = null;
				List<EventGroup> roomList = null;
				
				List<EventGroup> locationList = null;
				
				//Only query this if we really have to.
				if(calendars.size() > 0){
					// The group queries filter by displayTracks only when some track was selected;
					// otherwise they return every track or room for the day.
					trackList = EventDataSource.getGroupsForDay(activity, calendars.get(selectionIndex), "track", trackIdsForTracksToDisplay.size() > 0 ? displayTracks : null);
					roomList = EventDataSource.getGroupsForDay(activity, calendars.get(selectionIndex), "room", trackIdsForTracksToDisplay.size() > 0 ? displayTracks : null);
					// Location groups are fetched only when the day has no rooms.
					if(roomList.size() < 1){
						locationList = EventDataSource.getLocationGroupsForDay(activity, calendars.get(selectionIndex), trackIdsForTracksToDisplay.size() > 0 ? displayTracks : null);
					}
				}else{
					trackList = new ArrayList<EventGroup>();
					roomList = new ArrayList<EventGroup>();
				}
				
				boolean locationNeedsDropdown = false;
				// More than one location counts as needing a dropdown, which blocks the switch
				// from rooms back to tracks below.
				if(locationList != null && locationList.size() > 1){
					locationNeedsDropdown = true;
				}
				
				// Catch-all group for events that no real group claimed; it is appended last, and
				// the pruning step below depends on that position.
				EventGroup noTrackGroup = new EventGroup();
				noTrackGroup.sortOrder = Integer.MAX_VALUE; //Ensure no track always gets displayed at the end in case of a tie later.
				if(groupingType.equalsIgnoreCase("tracks")){
					groups = trackList;
					noTrackGroup.title = SyncEngine.localizeString(activity, "No Track", "No Track");
				}else{
					groups = roomList;
					noTrackGroup.title = SyncEngine.localizeString(activity, "No Room", "No Room");
				}
				
				
				// Falls back to the other grouping when the chosen one would give fewer than two
				// columns. Example: in tracks mode with 1 track and 3 rooms, the grid switches to
				// rooms.
				if(groupingType.equalsIgnoreCase("tracks")){
					//If there's only one track, auto-switch to room mode.
					if(trackList.size() < 2 && roomList.size() >= 2){
						groupingType = "rooms";
						groups = roomList;
						noTrackGroup.title = SyncEngine.localizeString(activity, "No Room", "No Room");
					}
				}else{
					if(roomList.size() < 2 && !locationNeedsDropdown && trackList.size() >= 2){
						groupingType = "tracks";
						groups = trackList;
						noTrackGroup.title = SyncEngine.localizeString(activity, "No Track", "No Track");
					}
				}
				
				// Appends to the list returned by the group query, so that list must be mutable.
				groups.add(noTrackGroup);
				
				// Main query for the day's events. Columns used below: 0 serverId, 1 title, 2
				// start in epoch seconds, 3 duration in minutes, 4 location.
				QueryResults qrs = FMDatabaseConveniences.eventsOnDay(activity, startDate.getTime(), trackIdsForTracksToDisplay, eventType, trackIdList, boothId, trackType);
				while (qrs.moveToNext()) {
					EventItem item = new EventItem();
					item.name = Translation.getTranslation(activity, "title", qrs.getString(1), language, qrs.getString(0));
					item.startDate = new GregorianCalendar();
					// The stored start is in seconds, so it is multiplied by 1000 for Date.
					item.startDate.setTime(new Date(qrs.getLong(2) * 1000));
					item.duration = qrs.getInt(3);
					item.endDate = Calendar.getInstance();
					item.endDate.setTime(item.startDate.getTime());
					item.endDate.add(Calendar.MINUTE, item.duration);
					// check to see if the end date is after the end date of the days events, if it is skew the duration of the event to fit.
					if (item.endDate.getTimeInMillis() > endDate.getTimeInMillis()) {
						long durationOverBy = (item.endDate.getTimeInMillis() - endDate.getTimeInMillis()) / 1000 / 60;
						item.duration = item.duration - (int)durationOverBy;
						item.endDate.setTime(endDate.getTime());
					}
					item.location = qrs.getString(4);
					item.serverId = qrs.getString(0);
					item.bookmarked = UserDatabase.isEventBookmarked(activity, item.serverId);
					// Events with no location get an empty string, which room mode later routes to
					// the "No Room" group.
					if (item.location == null) {
						item.location = "";
					}
					// A repeated serverId replaces the stored item but keeps its original position
					// in the LinkedHashMap.
					events.put(item.serverId, item);
				}
				
				// Each group is filled either from its own query or, for the catch-all group, from
				// the remaining events; the label lets the catch-all branch skip the shared query
				// loop.
				for(EventGroup group : groups){
					list: {
						// Every group starts with one empty row, so itemRows.get(0) is always
						// valid for the packing checks and the emptiness test later.
						group.itemRows = new ArrayList<List<EventItem>>();
						group.itemRows.add(new ArrayList<EventItem>());
						if (group.serverId != null) {
							// group/track query
							ArrayList<String> trackIds = new ArrayList<String>();
							// Tracks mode queries by the group's track id. Rooms mode queries by
							// booth with an empty track list, and a room group without a booth
							// gets no query.
							if(groupingType.equalsIgnoreCase("tracks")){
								trackIds.add(group.serverId);
								qrs = FMDatabaseConveniences.eventsOnDay(activity, startDate.getTime(), trackIds, eventType, null, null, null);
							} else if (groupingType.equalsIgnoreCase("rooms") && group.boothId != null) {
								qrs = FMDatabaseConveniences.eventsOnDay(activity, startDate.getTime(), trackIds, eventType, null, group.boothId, null);
							} else {
								qrs = null;
							}
						} else {
							// no-track group query
							if (events.size() > 0) {
								Iterator it = events.entrySet().iterator();
								qrs = null;
								while (it.hasNext()) {
									EventItem item = (EventItem) ((Map.Entry) it.next()).getValue();
									if (item == null) continue;
									
									// Greedy row packing: the event goes into the first row whose
									// last item ends at or before its start, otherwise into a new
									// row. Example: A 9–10, B 9:30–10:30, C 10–11 gives A and C in
									// row 0 and B in row 1.
									if (group.itemRows.get(0).size() > 0) {
										int row = 1;
										for (List<EventItem> itemRow : group.itemRows) {
											if (itemRow.get(itemRow.size() - 1).endDate.getTimeInMillis() <= item.startDate.getTimeInMillis()) {
												// Stores a copy, so an event that appears in several
												// groups gets an independent object that can be
												// colored for each group.
												itemRow.add(cloneEventItem(item));
												break;
											} else if (row == group.itemRows.size()) {
												group.itemRows.add(new ArrayList<EventItem>());
												group.itemRows.get(row).add(cloneEventItem(item));
												break;
											}
											row++;
										}
									} else {
										group.itemRows.get(0).add(cloneEventItem(item));
									}
									
									// Tracks the earliest start and latest end of every placed
									// event to trim the time window later.
									if (tempStartDate.getTimeInMillis() > item.startDate.getTimeInMillis()) {
										tempStartDate.setTime(item.startDate.getTime());
									}
									if (tempEndDate.getTimeInMillis() < item.endDate.getTimeInMillis()) {
										tempEndDate.setTime(item.endDate.getTime());
									}
								}
								// Leaves the block without running the query loop, since qrs was
								// set to null for this group.
								break list;
							} else {
								qrs = null;
							}
						}
						
						// The group query may return events excluded by the main filters; those
						// are absent from events and skipped, so the main query decides which
						// events exist.
						while (qrs != null && qrs.moveToNext()) {
							EventItem item = events.get(qrs.getString(0));
							if(item == null) continue;
							if(group.itemRows.get(0).size() > 0){
								int row = 1;
								for (List<EventItem> itemRow : group.itemRows) {
									if (itemRow.get(itemRow.size() - 1).endDate.getTimeInMillis() <= item.startDate.getTimeInMillis()) {
										itemRow.add(cloneEventItem(item));
										break;
									}else if(row == group.itemRows.size()){
										group.itemRows.add(new ArrayList<EventItem>());
										group.itemRows.get(row).add(cloneEventItem(item));
										break;
									}
									row++;
								}
							}else{
								group.itemRows.get(0).add(cloneEventItem(item));
							}
							
							if (tempStartDate.getTimeInMillis() > item.startDate.getTimeInMillis()) {
								tempStartDate.setTime(item.startDate.getTime());
							}
							if (tempEndDate.getTimeInMillis() < item.endDate.getTimeInMillis()) {
								tempEndDate.setTime(item.endDate.getTime());
							}
						}
					}
					// Runs once, right after the last real group is filled (second to last
					// overall), and removes every placed id so the catch-all group gets only
					// unclaimed events. If the catch-all is the only group, nothing is removed and
					// it receives every event.
					if(groups.size() > 1 && groups.indexOf(group) == groups.size() - 2){
						// drop events already placed in a group so the no-track group only gets the rest.
						for(int i = 0; i < groups.size() - 1; i++) {
							for(List<EventItem> items : groups.get(i).itemRows) {
								for(EventItem item : items) {
									events.remove(item.serverId);
								}
							}
						}
					}
				}
				
				// In room mode, the catch-all group's events are split by their location string
				// into ad hoc groups; events without a location go to a new "No Room" group.
				if(groupingType.equals("rooms")){
					locationGroups = new HashMap<String, EventGroup>();
					
					EventGroup noTrackRoomGroup = new EventGroup();
					noTrackRoomGroup.title = SyncEngine.localizeString(activity, "No Room", "No Room");
					noTrackRoomGroup.sortOrder = Integer.MAX_VALUE;
					noTrackRoomGroup.itemRows = new ArrayList<List<EventItem>>();
					noTrackRoomGroup.itemRows.add(new ArrayList<EventItem>());
					
					// The catch-all group is last because it was appended after the real groups.
					EventGroup lastGroup = groups.get(groups.size() - 1);
					
					for(List<EventItem> itemRow : lastGroup.itemRows){
						for(EventItem item : itemRow){
							if(item.location == null || item.location.isEmpty()){
								//Sort into the no room bucket
								if(noTrackRoomGroup.itemRows.get(0).size() > 0){
									int row = 1;
									for (List<EventItem> flaggedRoom : noTrackRoomGroup.itemRows) {
										if (flaggedRoom.get(flaggedRoom.size() - 1).endDate.getTimeInMillis() <= item.startDate.getTimeInMillis()) {
											flaggedRoom.add(cloneEventItem(item));
											break;
										}else if(row == noTrackRoomGroup.itemRows.size()){
											noTrackRoomGroup.itemRows.add(new ArrayList<EventItem>());
											noTrackRoomGroup.itemRows.get(row).add(cloneEventItem(item));
											break;
										}
										row++;
									}
								}else{
									noTrackRoomGroup.itemRows.get(0).add(cloneEventItem(item));
								}
							}else{
								// An existing location group always holds at least one item, so
								// the packing loop can read the last element of each row without a
								// first-row check.
								if(locationGroups.containsKey(item.location)){
									//There's already a group for that
									int row = 1;
									for (List<EventItem> newLocationRow : locationGroups.get(item.location).itemRows) {
										if (newLocationRow.get(newLocationRow.size() - 1).endDate.getTimeInMillis() <= item.startDate.getTimeInMillis()) {
											newLocationRow.add(cloneEventItem(item));
											break;
										}else if(row == locationGroups.get(item.location).itemRows.size()){
											locationGroups.get(item.location).itemRows.add(new ArrayList<EventItem>());
											locationGroups.get(item.location).itemRows.get(row).add(cloneEventItem(item));
											break;
										}
										row++;
									}
								}else{
									EventGroup newLocationGroup = new EventGroup();
									// Ranked just below the "No Room" group's Integer.MAX_VALUE,
									// and keyed by the location text, which also serves as the
									// title.
									newLocationGroup.sortOrder = Integer.MAX_VALUE - 1;
									newLocationGroup.title = item.location;
									newLocationGroup.itemRows = new ArrayList<List<EventItem>>();
									newLocationGroup.itemRows.add(new ArrayList<EventItem>());
									newLocationGroup.itemRows.get(0).add(cloneEventItem(item));
									locationGroups.put(newLocationGroup.title, newLocationGroup);
								}
							}
						}
					}
					
					//Remove no track
					groups.remove(groups.size() - 1);
					
					//Add each of the location groups
					for ( Map.Entry<String, EventGroup> entry : locationGroups.entrySet()){
						// HashMap iteration order is arbitrary; the sort below sets the final
						// column order.
						groups.add(entry.getValue());
					}
					
					//Finally add no room group back to the end of the list again.
					groups.add(noTrackRoomGroup);
				}
				
				//Ensure that all groups have at least one event in them
				Iterator<EventGroup> iter = groups.iterator();
				// A group with anything placed has an item in row 0, so checking that row removes
				// exactly the empty groups, including an unused catch-all.
				while(iter.hasNext()){
					EventGroup group = iter.next();
					if(group.itemRows.get(0).size() == 0){
						iter.remove();
					}
				}
				
				//tempStartDate and tempEndDate hold the earliest start and latest end of the day's events
				
				tempStartDate.add(Calendar.HOUR, -1);
				// The window opens one hour before the earliest event, on the hour, but never
				// earlier than the day start. Example: earliest 9:20 becomes 8:20 and then 8:00.
				if (startDate.getTimeInMillis() < tempStartDate.getTimeInMillis()) {
					startDate.clear();
					startDate.set(tempStartDate.get(Calendar.YEAR),
							tempStartDate.get(Calendar.MONTH), 
							tempStartDate.get(Calendar.DAY_OF_MONTH), 
							tempStartDate.get(Calendar.HOUR_OF_DAY), 
							0);
				}
				
				// Example: latest end 17:30 becomes 18:30, then 19:30 because the minute is not
				// zero, and endDate becomes 19:00; an end at 17:00 gives 18:00. The window only
				// ever shrinks.
				tempEndDate.add(Calendar.HOUR, 1); //Give `Date` an extra hour of padding (for drawing doesn't have to be so cropped off)
				if(tempEndDate.get(Calendar.MINUTE) > 0) tempEndDate.add(Calendar.HOUR, 1); //If it isn't exactly on the hour,
														//add another hour so that it goes all the way to the end
				if (endDate.getTimeInMillis() > tempEndDate.getTimeInMillis()) {
					endDate.clear();
					endDate.set(tempEndDate.get(Calendar.YEAR),
							tempEndDate.get(Calendar.MONTH), 
							tempEndDate.get(Calendar.DAY_OF_MONTH),
							tempEndDate.get(Calendar.HOUR_OF_DAY),
							0);
				}
				
				// Advances only for groups that fall back to the palette, so themed groups do not
				// use up palette entries.
				int defaultColorCount = 0;
				for (EventGroup group : groups) {
					if (group.serverId != null) {
						// A themed group needs "order" and all four color keys; a missing key or
						// bad color throws, the exception is printed, and the group keeps whatever
						// was already assigned.
						if (customGroupThemes.containsKey(group.serverId)) {
							
							try {
								JSONObject themes = customGroupThemes.get(group.serverId);
								
								group.sortOrder = themes.getInt("order");
								group.headerColor = Color.parseColor(themes.getString("headerColor"));
								group.headerTextColor = Color.parseColor(themes.getString("headerTextColor"));
								group.defaultItemColor = Color.parseColor(themes.getString("defaultItemColor"));
								group.defaultItemTextColor = Color.parseColor(themes.getString("defaultItemTextColor"));
								
								HashMap<String, JSONObject> itemThemes = new HashMap<String, JSONObject>();
								// Optional per-event colors keyed by event serverId; other events
								// take the group's default item color, and bookmark colors are not
								// used for themed groups.
								JSONObject itemsJson = themes.optJSONObject("items");
								if(itemsJson != null){
									Iterator<String> items = itemsJson.keys();
									while (items.hasNext()) {
										String key = items.next();
										itemThemes.put(key, itemsJson.getJSONObject(key));
									}
								}
								
								for (List<EventItem> itemRow : group.itemRows) {
									for (EventItem item : itemRow) {
										if(itemThemes.containsKey(item.serverId)){
											JSONObject itemTheme = itemThemes.get(item.serverId);
											item.itemColor = Color.parseColor(itemTheme.getString("itemColor"));
											item.itemTextColor = Color.parseColor(itemTheme.getString("itemTextColor"));
										}else{
											item.itemColor = group.defaultItemColor;
											item.itemTextColor = group.defaultItemTextColor;
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						} else {
							// Palette colors cycle. Example: the seventh default group uses index
							// 6 % 5 = 1.
							group.headerColor = headerColors[defaultColorCount % headerColors.length];
							group.headerTextColor = headerTextColors[defaultColorCount % headerTextColors.length];
							group.defaultItemColor = itemColors[defaultColorCount % itemColors.length];
							group.defaultItemTextColor = itemTextColors[defaultColorCount % itemTextColors.length];
							for (List<EventItem> itemRow : group.itemRows) {
								for (EventItem item : itemRow) {
									if(item.bookmarked){
										item.itemColor = defaultBookmarkedItemColor;
										item.itemTextColor = defaultBookmarkedItemTextColor;
									}else{
										item.itemColor = group.defaultItemColor;
										item.itemTextColor = group.defaultItemTextColor;
									}
								}
							}
							// Groups with no groupType take the default track or room header
							// colors in place of the palette header color.
							if(group.groupType == null && groupingType.equalsIgnoreCase("tracks")){
								group.headerColor = defaultTrackColor;
								group.headerTextColor = defaultTrackTextColor;
							}else if(group.groupType == null && groupingType.equalsIgnoreCase("rooms")){
								group.headerColor = defaultRoomColor;
								group.headerTextColor = defaultRoomTextColor;
							}
							defaultColorCount++;
						}
					} else {
						// Groups with no serverId, such as the catch-all and location groups, use
						// the same palette path as untethemed groups.
						group.headerColor = headerColors[defaultColorCount % headerColors.length];
						group.headerTextColor = headerTextColors[defaultColorCount % headerTextColors.length];
						group.defaultItemColor = itemColors[defaultColorCount % itemColors.length];
						group.defaultItemTextColor = itemTextColors[defaultColorCount % itemTextColors.length];
						for (List<EventItem> itemRow : group.itemRows) {
							for (EventItem item : itemRow) {
								if(item.bookmarked){
									item.itemColor = defaultBookmarkedItemColor;
									item.itemTextColor = defaultBookmarkedItemTextColor;
								}else{
									item.itemColor = group.defaultItemColor;
									item.itemTextColor = group.defaultItemTextColor;
								}
							}
						}
						if(group.groupType == null && groupingType.equalsIgnoreCase("tracks")){
							group.headerColor = defaultTrackColor;
							group.headerTextColor = defaultTrackTextColor;
						}else if(group.groupType == null && groupingType.equalsIgnoreCase("rooms")){
							group.headerColor = defaultRoomColor;
							group.headerTextColor = defaultRoomTextColor;
						}
						defaultColorCount++;
					}
				}
				
				//Sort the groups (order specified by custom theme)
				Collections.sort(groups);
				
				// Loaded once, synchronously on the background thread, and kept in a static field
				// shared by every instance.
				if(bookmarkDrawable == null){
					Bitmap bookmarkedImage = imageLoader.loadImageSync(SyncEngine.getThemeResourceUrl(activity, "event-calendar-bookmarked-image"));
					bookmarkDrawable = new BitmapDrawable(getResources(), bookmarkedImage);
				}
				// The task carries no result; everything it computed is left in fields.
				return null;
			}

			// Runs on the UI thread, so all view work for the new day starts here.
			protected void onPostExecute(Object result) {
				
				// Falls back to DEFAULT_CALENDAR_NAME when customName is null or empty, localizing
				// whichever title is used.
				setActionBarTitle(SyncEngine.localizeString(activity, customName != null && !customName.isEmpty() ? customName : DEFAULT_CALENDAR_NAME));
				
				dateLayout = (RelativeLayout) findViewById(R.id.dateLayout);
				dayButtonContainer = (LinearLayout) findViewById(R.id.day_button_container);
				leftButton = (ImageButton) findViewById(R.id.leftButton);
				rightButton = (ImageButton) findViewById(R.id.rightButton);
				// With the picker hidden, another screen drives day selection through the
				// broadcast.
				if(hideDayPicker){
					dateLayout.setVisibility(View.GONE);
					dayButtonContainer.setVisibility(View.GONE);
				}else{
					buildDayPicker();
				}
				// buildViews sizes columns from the container's measured size, and posting defers
				// it until after a layout pass has measured the container.
				gridContainer = (LinearLayout) findViewById(R.id.calendarGridLayout);
				
				//This post is required to correctly measure the parent layout and calculate some things correctly.
				gridContainer.post(new Runnable() {
					
					@Override
					public void run() {
						buildViews();
					}
				});
				
				// Dismissed and cleared so the next init creates a fresh dialog.
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				
				helpManager.trigger("ch_tmpl_grid_calendar");
				// Set last so the flip button works only once the grid has been requested.
				loaded = true;
			}
		}.execute();
	}

	/**
	 * Applies three sources in order (theme variables, then the show record's calendar configs,
	 * then this calendar's screen JSON), so later sources win for grouping, orientation and
	 * default colors. Each source has its own try block, so a failure in one keeps the values from
	 * earlier ones, but within a block the first bad value skips the rest of that block.
	 */
	private void loadCustomThemes() {
		// Check for and load theme variables
		try {
			if(themeVariables.containsKey("event-calendar-default-orientation")) {
				// Any value other than "vertical" selects the horizontal time axis.
				verticalTimeAxis = themeVariables.get("event-calendar-default-orientation").value.equalsIgnoreCase("vertical") ? true : false;
			}
			if(themeVariables.containsKey("event-calendar-time-bar-background-color")) {
				timeBarBackgroundColor = Color.parseColor(themeVariables.get("event-calendar-time-bar-background-color").value);
			}
			if(themeVariables.containsKey("event-calendar-points-per-interval")) {
				pointsPerInterval = Integer.parseInt(themeVariables.get("event-calendar-points-per-interval").value);
			}
			if(themeVariables.containsKey("event-calendar-minutes-per-interval")) {
				minutesPerInterval = Integer.parseInt(themeVariables.get("event-calendar-minutes-per-interval").value);
			}
			if(themeVariables.containsKey("event-calendar-points-per-interval")) {
				pointsPerInterval = Integer.parseInt(themeVariables.get("event-calendar-points-per-interval").value);
			}
			if(themeVariables.containsKey("event-calendar-points-per-group")) {
				pointsPerGroup = Integer.parseInt(themeVariables.get("event-calendar-points-per-group").value);
			}
			if(themeVariables.containsKey("event-calendar-padding-between-groups")) {
				paddingBetweenGroups = Integer.parseInt(themeVariables.get("event-calendar-padding-between-groups").value);
			}
			if(themeVariables.containsKey("event-calendar-background-color")) {
				calendarBackgroundColor = Color.parseColor(themeVariables.get("event-calendar-background-color").value);
			}
			if(themeVariables.containsKey("event-calendar-group-border-color")) {
				groupBorderColor = Color.parseColor(themeVariables.get("event-calendar-group-border-color").value);
			}
			if(themeVariables.containsKey("event-calendar-group-background-color")) {
				groupBackgroundColor = Color.parseColor(themeVariables.get("event-calendar-group-background-color").value);
			}
			if(themeVariables.containsKey("event-calendar-group-bar-background-color")) {
				groupBarBackgroundColor = Color.parseColor(themeVariables.get("event-calendar-group-bar-background-color").value);
			}
			// Singular values are normalized so that later checks only need to compare against
			// "tracks" and "rooms".
			if(themeVariables.containsKey("event-calendar-default-grouping")) {
				groupingType = themeVariables.get("event-calendar-default-grouping").value;
				if(groupingType.equalsIgnoreCase("track")){
					groupingType = "tracks";
				}else if(groupingType.equalsIgnoreCase("room")){
					groupingType = "rooms";
				}
			}
			
			if (themeVariables.containsKey("event-calendar-time-bar-text-color")) {
				timeBarTextColor = Color.parseColor(themeVariables.get("event-calendar-time-bar-text-color").value);
			}
			
			if (themeVariables.containsKey("event-calendar-interval-separator-color")) {
				intervalSeparatorColor = Color.parseColor(themeVariables.get("event-calendar-interval-separator-color").value);
			}
			
			if (themeVariables.containsKey("event-calendar-half-interval-separator-color")) {
				halfIntervalSeparatorColor = Color.parseColor(themeVariables.get("event-calendar-half-interval-separator-color").value);
			}
			
			// The variables are numbered from 1, so variable i fills palette index i - 1; only the
			// five existing entries can be overridden.
			for(int i = 1; i <= headerColors.length; i++){
				if(themeVariables.containsKey("event-calendar-header-color-" + String.valueOf(i))) {
					headerColors[i - 1] = Color.parseColor(themeVariables.get("event-calendar-header-color-" + String.valueOf(i)).value);
				}
			}
			
			for(int i = 1; i <= headerTextColors.length; i++){
				if(themeVariables.containsKey("event-calendar-header-text-color-" + String.valueOf(i))) {
					headerTextColors[i - 1] = Color.parseColor(themeVariables.get("event-calendar-header-text-color-" + String.valueOf(i)).value);
				}
			}
			
			for(int i = 1; i <= itemColors.length; i++){
				if(themeVariables.containsKey("event-calendar-item-color-" + String.valueOf(i))) {
					itemColors[i - 1] = Color.parseColor(themeVariables.get("event-calendar-item-color-" + String.valueOf(i)).value);
				}
			}
			
			for(int i = 1; i <= itemTextColors.length; i++){
				if(themeVariables.containsKey("event-calendar-item-text-color-" + String.valueOf(i))) {
					itemTextColors[i - 1] = Color.parseColor(themeVariables.get("event-calendar-item-text-color-" + String.valueOf(i)).value);
				}
			}
			
			if(themeVariables.containsKey("event-calendar-default-track-header-color")){
				defaultTrackColor = Color.parseColor(themeVariables.get("event-calendar-default-track-header-color").value);
			}
			
			if(themeVariables.containsKey("event-calendar-default-track-header-text-color")){
				defaultTrackTextColor = Color.parseColor(themeVariables.get("event-calendar-default-track-header-text-color").value);
			}
			
			if(themeVariables.containsKey("event-calendar-default-room-header-color")){
				defaultRoomColor = Color.parseColor(themeVariables.get("event-calendar-default-room-header-color").value);
			}
			
			if(themeVariables.containsKey("event-calendar-default-room-header-text-color")){
				defaultRoomTextColor = Color.parseColor(themeVariables.get("event-calendar-default-room-header-text-color").value);
			}
			
			if(themeVariables.containsKey("event-calendar-bookmarked-item-color")) {
				defaultBookmarkedItemColor = Color.parseColor(themeVariables.get("event-calendar-bookmarked-item-color").value);
			}
			if(themeVariables.containsKey("event-calendar-bookmarked-item-text-color")) {
				defaultBookmarkedItemTextColor = Color.parseColor(themeVariables.get("event-calendar-bookmarked-item-text-color").value);
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		
		// Check for and load show json
		JSONObject showJson;
		try {
			showJson = SyncEngine.getShowRecord(activity);
			// Configs are keyed by session type name, looked up from session_types using
			// eventType, and fall back to key "0". An eventType missing from session_types throws
			// and skips this source.
			JSONObject eventConfigsJson = showJson.getJSONObject("features").optJSONObject("eventCalendarConfigs");
			if (eventConfigsJson != null) {
				String typeString = null;
				if (eventType != null) {
					JSONObject sessionTypes = showJson.optJSONObject("session_types");
					if (sessionTypes != null && sessionTypes.length() > 0) {
						typeString = sessionTypes.getString(eventType);
					}
				}
				JSONObject eventSettingsJson = eventConfigsJson.optJSONObject(typeString != null ? typeString : "0");
				if (eventSettingsJson != null) {
					// When a matching config exists, a missing "displayBy" resets grouping to
					// tracks, and a missing "orientation" resets it to horizontal.
					groupingType = eventSettingsJson.optString("displayBy", "tracks");
					if(groupingType.equalsIgnoreCase("track")){
						groupingType = "tracks";
					}else if(groupingType.equalsIgnoreCase("room")){
						groupingType = "rooms";
					}
					verticalTimeAxis = eventSettingsJson.optString("orientation", "horizontal").equalsIgnoreCase("vertical") ? true : false;
					JSONArray colorsJson = eventSettingsJson.optJSONArray("colors");
					if (colorsJson != null) {
						// Exactly five color entries are read; a shorter array throws after the
						// earlier entries have already been overwritten.
						for (int i = 0; i < 5; i++) {
							JSONObject colorJson = colorsJson.getJSONObject(i);
							headerColors[i] = Color.parseColor(colorJson.getString("header"));
							headerTextColors[i] = Color.parseColor(colorJson.getString("headerText"));
							itemColors[i] = Color.parseColor(colorJson.getString("item"));
							itemTextColors[i] = Color.parseColor(colorJson.getString("itemText"));
						}
					}
					if (eventSettingsJson.has("defaultColors")){
						JSONObject defaultColorJson = eventSettingsJson.getJSONObject("defaultColors");
						if(defaultColorJson.has("defaultTrack")){
							defaultTrackColor = Color.parseColor(defaultColorJson.getString("defaultTrack"));
						}
						
						if(defaultColorJson.has("defaultTrackText")){
							defaultTrackTextColor = Color.parseColor(defaultColorJson.getString("defaultTrackText"));
						}
						
						if(defaultColorJson.has("defaultRoom")){
							defaultRoomColor = Color.parseColor(defaultColorJson.getString("defaultRoom"));
						}
						
						if(defaultColorJson.has("defaultRoomText")){
							defaultRoomTextColor = Color.parseColor(defaultColorJson.getString("defaultRoomText"));
						}
						
						if(defaultColorJson.has("defaultBookmark")){
							defaultBookmarkedItemColor = Color.parseColor(defaultColorJson.getString("defaultBookmark"));
						}
						
						if(defaultColorJson.has("defaultBookmarkText")){
							defaultBookmarkedItemTextColor = Color.parseColor(defaultColorJson.getString("defaultBookmarkText"));
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		
		// Check for and load individual calendar json
		if (calendarId != null) {
			QueryResults qrs = FMDatabase.getDatabase(this.activity).rawQuery("SELECT json FROM screens WHERE name = ?", new String[]{calendarId});
			if (qrs.moveToFirst()) {
				try {
					JSONObject row = new JSONObject(Translation.getScreenTranslation(activity, calendarId, qrs.getString(0), language));
			    	JSONObject jselements = row.getJSONArray("content").getJSONObject(0);
			    	customName = jselements.optString("calendarName", DEFAULT_CALENDAR_NAME);
			    	groupingType = jselements.optString("displayBy", "tracks");
			    	if(groupingType.equalsIgnoreCase("track")){
			    		groupingType = "tracks";
			    	}else if(groupingType.equalsIgnoreCase("room")){
			    		groupingType = "rooms";
			    	}
			    	verticalTimeAxis = jselements.optString("orientation", "horizontal").equalsIgnoreCase("vertical") ? true : false;
			    	JSONArray tracks = jselements.optJSONArray("groups");
			    	if (tracks != null) {
			    		for (int i = 0; i < tracks.length(); i++) {
			    			JSONObject track = tracks.getJSONObject(i);
			    			if(groupingType.equalsIgnoreCase("tracks")){
								// Groups are keyed by trackId or boothId according to the grouping
								// chosen at this point; init later looks themes up by each group's
								// serverId.
								customGroupThemes.put(track.getString("trackId"), track);
							}else if(groupingType.equalsIgnoreCase("rooms")){
								customGroupThemes.put(track.getString("boothId"), track);
							}
			    		}
			    	}
			    	if(jselements.has("defaultTrackColor")){
						defaultTrackColor = Color.parseColor(jselements.getString("defaultTrackColor"));
					}
					
					if(jselements.has("defaultTrackTextColor")){
						defaultTrackTextColor = Color.parseColor(jselements.getString("defaultTrackTextColor"));
					}
					
					if(jselements.has("defaultRoomColor")){
						defaultRoomColor = Color.parseColor(jselements.getString("defaultRoomColor"));
					}
					
					if(jselements.has("defaultRoomTextColor")){
						defaultRoomTextColor = Color.parseColor(jselements.getString("defaultRoomTextColor"));
					}
					
					if(jselements.has("defaultBookmarkedItemColor")){
						defaultBookmarkedItemColor = Color.parseColor(jselements.getString("defaultBookmarkedItemColor"));
					}
					
					if(jselements.has("defaultBookmarkedItemTextColor")){
						defaultBookmarkedItemTextColor = Color.parseColor(jselements.getString("defaultBookmarkedItemTextColor"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					FMApplication.handleSilentException(e);
				}
			}
		}
	}

	/**
	 * Builds both picker styles (arrow buttons with a caption, and a row of day buttons) and then
	 * shows one according to useScrollSelect. It is rebuilt on every load.
	 */
	private void buildDayPicker() {
		
		captions = new ArrayList<String>();
		dateFormatter = Temporal.getDateFormat(activity);
		dateFormatter.setTimeZone(zone);
		hourFormatter = Temporal.getTimeFormat(activity);
		timeFormatter = Temporal.getTimeFormat(activity);
		hourFormatter.setTimeZone(zone);
		timeFormatter.setTimeZone(zone);
		
		Calendar today = new GregorianCalendar(zone);
		today.setTime(FMDatabase.floorDateToDay(activity, new Date()));
		Calendar endDay = new GregorianCalendar(zone);
		endDay.setTime(SyncEngine.getShowEndDate(activity));
		dayButtonFormatter = Temporal.getDayFormat(activity);
		dayButtonFormatter.setTimeZone(zone);
		
		for (Calendar calendarDay : calendars) {
			captions.add(dateFormatter.format(calendarDay.getTime()));
		}
		// The range check keeps an index of -1, which occurs when there are no days, from reaching
		// the caption list.
		if (selectionIndex >= 0 && selectionIndex < captions.size()) {
			((TextView) parentView.findViewById(R.id.dateText)).setText(captions.get(selectionIndex));
		}
		
		ViewGroup.LayoutParams params = dateLayout.getLayoutParams();
		// Reuses the existing layout params, which must be LinearLayout params, or supplies
		// full-width defaults before the shared picker metrics are applied.
		LinearLayout.LayoutParams p = params != null ? (LinearLayout.LayoutParams) dateLayout.getLayoutParams() : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ListUtils.applyDatePickerMetrics(activity, dateLayout, p);
		
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Moves one day back and reloads; the bound check stops at the first day.
					if (selectionIndex > 0) {
						selectionIndex--;
						init();
					}
				} catch (Exception e) {
					e.printStackTrace();
					FMApplication.handleSilentException(e);
				}
			}
		});
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Moves one day forward and reloads; the bound check stops at the last day.
					if (selectionIndex < calendars.size() - 1) {
						selectionIndex++;
						init();
					}
				} catch (Exception e) {
					e.printStackTrace();
					FMApplication.handleSilentException(e);
				}
			}
		});
		
		// Each arrow is hidden at its end of the range and shown otherwise; with a single day,
		// both arrows are hidden.
		if(selectionIndex == 0) {
			leftButton.setVisibility(View.INVISIBLE);
		}
		if(selectionIndex == calendars.size() -  1) {
			rightButton.setVisibility(View.INVISIBLE);
		}
		if(selectionIndex > 0){
			leftButton.setVisibility(View.VISIBLE);
		}
		if(selectionIndex < calendars.size() -1){
			rightButton.setVisibility(View.VISIBLE);
		}
		
		// Old buttons are removed because this method runs on every load.
		if(dayButtonContainer.getChildCount() > 0){
			dayButtonContainer.removeAllViews();
		}
		
		int dayButtonSpace = Graphics.dpToPx(activity, DAY_BUTTON_SPACE);
		float dayButtonFontSize = Graphics.ptToSp(activity, DAY_BUTTON_FONT_SIZE);
		
		SimpleDateFormat dayFormat = Temporal.getDayFormat(activity);
		dayFormat.setTimeZone(zone);
		
		// The weight sum equals the day count and each button has weight 1 with zero width, so all
		// buttons share the row equally.
		dayButtonContainer.setWeightSum(calendars.size());
		
		for(Calendar calendarDay : calendars) {
			Date date = calendarDay.getTime();
			
			TextView dayButton = new TextView(activity);
			
			GradientDrawable buttonDrawable = new GradientDrawable();
			// This background is temporary; the loop below replaces it with the normal or selected
			// drawable.
			buttonDrawable.setColor(Color.parseColor(themeVariables.containsKey("daypicker-normal-bg") ? themeVariables.get("daypicker-normal-bg").value : "#555555"));
			buttonDrawable.setCornerRadius(Graphics.dpToPx(activity, 5));
			dayButton.setBackgroundDrawable(buttonDrawable);
			
			LinearLayout.LayoutParams layoutParams = dayButton.getLayoutParams() != null ? (LinearLayout.LayoutParams) dayButton.getLayoutParams() : new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
			layoutParams.weight = 1;
			layoutParams.width = 0;
			layoutParams.setMargins(dayButtonSpace, dayButtonSpace, dayButtonSpace, dayButtonSpace);
			dayButton.setLayoutParams(layoutParams);
			
			dayButton.setGravity(Gravity.CENTER);
			dayButton.setTextSize(dayButtonFontSize);
			dayButton.setText(dayFormat.format(date));
			// The tag stores the day's index, which the click handler uses as the new
			// selectionIndex.
			dayButton.setTag(calendars.indexOf(calendarDay));
			dayButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectionIndex = (Integer)v.getTag();
					init();
				}
			});
			
			dayButtonContainer.addView(dayButton);
		}
		
		GradientDrawable normalButtonDrawable = new GradientDrawable();
		normalButtonDrawable.setColor(themeVariables.containsKey("daypicker-normal-bg") ? Color.parseColor(themeVariables.get("daypicker-normal-bg").value) : Color.parseColor("#555555"));
		normalButtonDrawable.setCornerRadius(Graphics.dpToPx(activity, 5));
		int normalButtonColor = themeVariables.containsKey("daypicker-normal-fg") ? Color.parseColor(themeVariables.get("daypicker-normal-fg").value) : Color.WHITE;
		
		GradientDrawable selectedButtonDrawable = new GradientDrawable();
		int highlightedButtonColor = Color.parseColor(themeVariables.containsKey("daypicker-selected-bg") ? themeVariables.get("daypicker-selected-bg").value : "#aaaaaa");
		int highlightedButtonTextColor = themeVariables.containsKey("daypicker-selected-fg") ? Color.parseColor(themeVariables.get("daypicker-selected-fg").value) : Color.BLACK;
		selectedButtonDrawable.setColor(highlightedButtonColor);
		selectedButtonDrawable.setCornerRadius(Graphics.dpToPx(activity, 5));
		
		// Child i matches day i because the buttons were added in calendar order, so comparing i
		// with selectionIndex finds the selected button.
		for(int i = 0; i < dayButtonContainer.getChildCount(); i++) {
			TextView dayButton = (TextView) dayButtonContainer.getChildAt(i);
			
			if(selectionIndex == i) {
				dayButton.setBackgroundDrawable(selectedButtonDrawable);
				dayButton.setTextColor(highlightedButtonTextColor);
			} else {
				dayButton.setBackgroundDrawable(normalButtonDrawable);
				dayButton.setTextColor(normalButtonColor);
			}
		}
		
		// Only one picker style is visible at a time.
		if (useScrollSelect()) {
			dateLayout.setVisibility(View.VISIBLE);
			dayButtonContainer.setVisibility(View.GONE);
		} else {
			dateLayout.setVisibility(View.GONE);
			dayButtonContainer.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * This method has a dependency on having parents measured.
	 */
	private void buildViews(){
		// Builds the grid on the UI thread after the container is measured. Example for the
		// interval count: 8:00 to 19:00 with 60-minute intervals gives 11.
		intervals = getIntervalLength(startDate, endDate, minutesPerInterval);
		
		// Converts every dp size to pixels for this device before any layout is built.
		pxPerInterval = Graphics.dpToPx(activity, pointsPerInterval);
		pxPerGroup = Graphics.dpToPx(activity, pointsPerGroup);
		paddingPxBetweenGroups = Graphics.dpToPx(activity, paddingBetweenGroups);
		headerTextPxPadding = Graphics.dpToPx(activity, headerTextPadding);
		intervalSeparatorPxWidth = Graphics.dpToPx(activity, intervalSeparatorWidth);
		halfIntervalSeparatorPxWidth = Graphics.dpToPx(activity, intervalSeparatorWidth);
		horizontalBarHeightPx = Graphics.dpToPx(activity, horizontalBarHeight);
		columnWidthPx = Graphics.dpToPx(activity, columnWidth);
		
		gridScrollView = (EventGridScrollView) findViewById(R.id.eventGridScrollView);
		innerScrollView = (EventGridInnerHorizontalScrollView) findViewById(R.id.innerScrollView);
		verticalIndexScrollView = (EventGridVerticalIndexScrollView) findViewById(R.id.verticalIndexScrollView);
		horizontalIndexScrollView = (EventGridHorizontalIndexScrollView) findViewById(R.id.horizontalIndexScrollView);

		// Gives each scroll view references to the others and to the outer grid.
		gridScrollView.innerScrollView = innerScrollView;
		gridScrollView.verticalIndexScrollView = verticalIndexScrollView;
		gridScrollView.horizontalIndexScrollView = horizontalIndexScrollView;
		
		innerScrollView.horizontalIndexScrollView = horizontalIndexScrollView;
		innerScrollView.parentGridView = gridScrollView;
		
		verticalIndexScrollView.gridScrollView = gridScrollView;
		horizontalIndexScrollView.gridScrollView = gridScrollView;
		
		// Returns every scroller to the origin when a new day is loaded.
		gridScrollView.scrollTo(0, 0);
		innerScrollView.scrollTo(0, 0);
		verticalIndexScrollView.scrollTo(0, 0);
		horizontalIndexScrollView.scrollTo(0, 0);
		
		gridScrollView.setBackgroundColor(calendarBackgroundColor);
		gridScrollView.innerScrollView.setBackgroundColor(calendarBackgroundColor);
		// The time bar and the group bar swap sides with the orientation, so their colors swap as
		// well.
		if(verticalTimeAxis){
			verticalIndexScrollView.setBackgroundColor(timeBarBackgroundColor);
			horizontalIndexScrollView.setBackgroundColor(groupBarBackgroundColor);
		}else{
			verticalIndexScrollView.setBackgroundColor(groupBarBackgroundColor);
			horizontalIndexScrollView.setBackgroundColor(timeBarBackgroundColor);
		}
		
		cornerTextView = (TextView) findViewById(R.id.cornerTextView);
		columnLabelLayout = (LinearLayout) findViewById(R.id.columnLabelLayout);
		rowLabelLayout = (LinearLayout) findViewById(R.id.rowLabelLayout);
		
		cornerTextView.setBackgroundColor(timeBarBackgroundColor);
		cornerTextView.setLayoutParams(new LinearLayout.LayoutParams(columnWidthPx, horizontalBarHeightPx));
		
		// Counts the total item rows across all groups; it is raised to 1 when there are none so
		// that the division below is valid.
		int stretchableRows = 0;
		for(EventGroup group : groups){
			stretchableRows += group.itemRows.size();
		}
		if(stretchableRows == 0){
			stretchableRows = 1;
		}
		
		//If the space needed is less than what we have, need to stretch out. If the space needed is more than what we have, keep what we
		//have and the user can then scroll in the direction of the time axis
		if(verticalTimeAxis){
			// Example at density 1: a width of 1000 minus an 80 px column leaves 920; 3 groups
			// need 3 × (1·2 + 5) = 21; with 4 rows at 80 px, 341 is needed, so pxPerGroup becomes
			// (920 − 21) / 4 = 224. If more space is needed than available, the size is left
			// unchanged and the grid scrolls.
			int availableSpace = gridContainer.getMeasuredWidth() - columnWidthPx;
			int spaceNeededWithoutStretching = (groups.size() * (halfIntervalSeparatorPxWidth * 2 + paddingPxBetweenGroups)) + (pxPerGroup * stretchableRows);
			if(spaceNeededWithoutStretching < availableSpace){
				//Stretch
				pxPerGroup = (availableSpace - (groups.size() * (halfIntervalSeparatorPxWidth * 2 + paddingPxBetweenGroups))) / stretchableRows;
			}
		}else{
			int availableSpace = gridContainer.getMeasuredHeight() - horizontalBarHeightPx;
			int spaceNeededWithoutStretching = (groups.size() * (halfIntervalSeparatorPxWidth * 2 + paddingPxBetweenGroups)) + (pxPerGroup * stretchableRows);
			if(spaceNeededWithoutStretching < availableSpace){
				//Stretch
				pxPerGroup = (availableSpace - (groups.size() * (halfIntervalSeparatorPxWidth * 2 + paddingPxBetweenGroups))) / stretchableRows;
			}
		}
		
		// Clears the labels and the grid from the previous day before rebuilding.
		rowLabelLayout.removeAllViews();
		columnLabelLayout.removeAllViews();
		innerScrollView.removeAllViews();
		
		SimpleDateFormat hourFormat;
		// Follows the device's 12/24-hour setting and uses localized patterns where they exist.
		if(DateFormat.is24HourFormat(activity)){
			hourFormat = new SimpleDateFormat(SyncEngine.localizeString(activity, "timeFormatString24","HH:mm"));
		}else{
			hourFormat = new SimpleDateFormat(SyncEngine.localizeString(activity, "timeFormatString","h:mm a"));
		}
		hourFormat.setTimeZone(zone);
		
		// Starts at startDate's hour so each label sits on an interval boundary.
		Calendar ticker = new GregorianCalendar(zone);
		ticker.clear();
		ticker.set(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH), startDate.get(Calendar.HOUR_OF_DAY), 0);
		String currentTimePrefix = hourFormat.format(ticker.getTime());
				
		// Each label shows the start of its interval before the ticker advances. Label plus line
		// equals pxPerInterval, which keeps the labels aligned with the grid.
		for(int i = 0; i < intervals; i++){
			//First, create a new row index label
			TextView textView = new TextView(activity);
			textView.setText(currentTimePrefix);
			ticker.add(Calendar.MINUTE,  minutesPerInterval);
			currentTimePrefix = hourFormat.format(ticker.getTime());
			textView.setBackgroundColor(timeBarBackgroundColor);
			textView.setTextColor(timeBarTextColor);
			textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			textView.setPadding(headerTextPxPadding, headerTextPxPadding, headerTextPxPadding, headerTextPxPadding);
			//And a nice line to separate the intervals
			View line = new View(activity);
			line.setBackgroundColor(intervalSeparatorColor);
			if(verticalTimeAxis){
				textView.setLayoutParams(new LinearLayout.LayoutParams(columnWidthPx, pxPerInterval - intervalSeparatorPxWidth));
				line.setLayoutParams(new LinearLayout.LayoutParams(columnWidthPx, intervalSeparatorPxWidth));
				rowLabelLayout.addView(textView);
				rowLabelLayout.addView(line);
			}else{
				textView.setLayoutParams(new LinearLayout.LayoutParams(pxPerInterval - intervalSeparatorPxWidth, horizontalBarHeightPx));
				line.setLayoutParams(new LinearLayout.LayoutParams(intervalSeparatorPxWidth, horizontalBarHeightPx));
				columnLabelLayout.addView(textView);
				columnLabelLayout.addView(line);
			}
		}
		
		int virtualSpaceNeeded = 0;
		
		// Each group contributes a top border, a header, a bottom border and a padding separator,
		// matching the per-group space used in the stretch formula above.
		for (final EventGroup group : groups) {
			LinearLayout headerContainerView = new LinearLayout(activity);
			TextView headerView = new TextView(activity);
			
			headerContainerView.setBackgroundColor(group.headerColor);
			if(group.groupType != null){
				headerView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
			}
			headerView.setText(group.title);
			headerView.setTextColor(group.headerTextColor);
			headerView.setGravity(Gravity.CENTER);
			headerView.setPadding(headerTextPxPadding, headerTextPxPadding, headerTextPxPadding, headerTextPxPadding);
			
			View separator = new View(activity);
			separator.setBackgroundColor(groupBarBackgroundColor);
			
			// set up a top and bottom border for each of the columns

			View topBorder = new View(activity);
			topBorder.setBackgroundColor(groupBorderColor);				
			
			View bottomBorder = new View(activity);
			bottomBorder.setBackgroundColor(groupBorderColor);
			
			// Each item row gets pxPerGroup, so a group with 3 rows is 3 × pxPerGroup thick.
			int barThickness = pxPerGroup * group.itemRows.size();
			virtualSpaceNeeded += barThickness;
			
			if(verticalTimeAxis){
				headerContainerView.setLayoutParams(new LinearLayout.LayoutParams(barThickness, horizontalBarHeightPx));
				headerView.setLayoutParams(new LinearLayout.LayoutParams(barThickness, horizontalBarHeightPx));
				separator.setLayoutParams(new LinearLayout.LayoutParams(paddingPxBetweenGroups, horizontalBarHeightPx));
				topBorder.setLayoutParams(new LinearLayout.LayoutParams(halfIntervalSeparatorPxWidth, horizontalBarHeightPx));
				bottomBorder.setLayoutParams(new LinearLayout.LayoutParams(halfIntervalSeparatorPxWidth, horizontalBarHeightPx));
				
				headerContainerView.addView(headerView);
				columnLabelLayout.addView(topBorder);
				columnLabelLayout.addView(headerContainerView);
				columnLabelLayout.addView(bottomBorder);
				columnLabelLayout.addView(separator);
			}else{
				headerContainerView.setLayoutParams(new LinearLayout.LayoutParams(columnWidthPx, barThickness));
				headerView.setLayoutParams(new LinearLayout.LayoutParams(columnWidthPx, barThickness));
				separator.setLayoutParams(new LinearLayout.LayoutParams(columnWidthPx, paddingPxBetweenGroups));
				topBorder.setLayoutParams(new LinearLayout.LayoutParams(columnWidthPx, halfIntervalSeparatorPxWidth));
				bottomBorder.setLayoutParams(new LinearLayout.LayoutParams(columnWidthPx, halfIntervalSeparatorPxWidth));

				
				headerContainerView.addView(headerView);
				rowLabelLayout.addView(topBorder);
				rowLabelLayout.addView(headerContainerView);
				rowLabelLayout.addView(bottomBorder);
				rowLabelLayout.addView(separator);
			}
			
			// Only groups with a groupType are clickable, and the underline above marks them;
			// rooms open the booth and tracks open an events list.
			if(group.groupType != null){
				headerView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(group.groupType.equals("room")){
							showBooth(group.boothId);
						}else if(group.groupType.equals("track")){
							showTrack(group.serverId, group.title);
						}
					}
				});
			}
			
		}
		
		int virtualBarHeight;
		int virtualBarWidth;
		
		// The grid's virtual size uses the same sums as the labels and headers, so the grid and
		// the index bars line up while scrolling.
		if (verticalTimeAxis) {
			virtualBarHeight = intervals * pxPerInterval;
			virtualBarWidth = (groups.size() * paddingPxBetweenGroups) + (groups.size() * halfIntervalSeparatorPxWidth * 2) + virtualSpaceNeeded;
		} else {
			virtualBarHeight = (groups.size() * paddingPxBetweenGroups) + (groups.size() * halfIntervalSeparatorPxWidth * 2) + virtualSpaceNeeded;
			virtualBarWidth = intervals * pxPerInterval;
		}
		
		// The grid view receives this fragment, the time window, the interval size and the groups
		// that it draws.
		gridView = new EventGridView(activity, this, virtualBarWidth, virtualBarHeight, verticalTimeAxis, startDate, endDate, minutesPerInterval, groups, gridScrollView);
		gridView.setLayoutParams(new FrameLayout.LayoutParams(virtualBarWidth, virtualBarHeight));
		innerScrollView.addView(gridView);
	}
	
	/**
	 * Given a start date and an end date and the length of each interval in minutes, this method returns the number of intervals needed to fit
	 * both the start and end date.
	 * @param start
	 * @param end
	 * @param minutesPerInterval
	 * @return The total number of intervals needed to fill up the space between startDate and endDate
	 */
	public static int getIntervalLength(Calendar start, Calendar end, int minutesPerInterval){
		// Integer division truncates. Example: 90 minutes at 60 minutes per interval gives 1; an
		// end before the start gives a negative count.
		int minutes = (int) ((end.getTimeInMillis() - start.getTimeInMillis()) / 60000);
		return minutes / minutesPerInterval;
	}

	/**
	 * Logs the tap, then opens the event through the app's own URI scheme and the panes launcher.
	 */
	public void showEvent(String eventId) {
		UserDatabase.logAction(activity, "grid calendar item tapped", eventId);
		String uri = SyncEngine.urlscheme(activity) + "://event?event=" +  eventId;
		PanesURILauncher.launchUri(activity, Uri.parse(uri), this);
	}
	
	private boolean useScrollSelect() {
		// Example: each button needs 50 + 2 × 5 = 60 dp, so 5 days need 300 dp; arrows are used
		// when that exceeds the screen width, when there are 0 or 1 days, or when there are more
		// than 6 days.
		int dayButtonMinWidth = Graphics.dpToPx(activity, DAY_BUTTON_MIN_WIDTH);
		int spaceBetweenButtons = Graphics.dpToPx(activity, DAY_BUTTON_SPACE);
		int dayPickerWidth = (dayButtonMinWidth + spaceBetweenButtons * 2) * calendars.size();
		int screenWidth = Graphics.getScreenWidthInPixels(activity);
		if (calendars == null || calendars.size() <= 1 || calendars.size() > MAX_DAY_BUTTON_COUNT || dayPickerWidth > screenWidth) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Copies the identity, timing, location and bookmark fields, and rebuilds the calendars in the
	 * show's time zone. Colors are not copied, because init assigns them for each group
	 * afterwards.
	 */
	private EventItem cloneEventItem(EventItem item){
		EventItem clonedItem = new EventItem();
		clonedItem.serverId = item.serverId;
		clonedItem.rowid = item.rowid;
		clonedItem.name = item.name;
		clonedItem.location = item.location;
		clonedItem.duration = item.duration;
		clonedItem.startDate = new GregorianCalendar(zone);
		clonedItem.startDate.setTime(item.startDate.getTime());
		clonedItem.endDate = new GregorianCalendar(zone);
		clonedItem.endDate.setTime(item.endDate.getTime());
		clonedItem.bookmarked = item.bookmarked;
		return clonedItem;
	}
	
	/**
	 * Resolves the booth's place through a join and opens the map fragment; a booth with no
	 * matching place does nothing.
	 */
	private void showBooth(String boothId) {
		UserDatabase.logAction(activity, "grid calendar booth header tapped", boothId);
		QueryResults qrs = FMDatabase.getDatabase(activity).rawQuery("SELECT booths.serverId, places.serverId FROM booths INNER JOIN places on places.serverId = booths.placeId WHERE booths.serverId = ?", new String[]{boothId});
		if (qrs.moveToNext()) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("booth", qrs.getString(0));
			params.put("map", qrs.getString(1));
			((PanesActivity)activity).addFragment(PlacesListFragment.handleMapFragmentAction(activity, params));
		}
	}
	
	/**
	 * Opens an events list filtered to this track, using the same key-equals-value map format as
	 * selectedTracks and the current session type.
	 */
	private void showTrack(String trackId, String name){
		UserDatabase.logAction(activity, "grid calendar track header tapped", trackId);
		HashMap<String,String> trackParam = new HashMap<String, String>();
		trackParam.put(trackId, trackId);
		Fragment fragment = new EventsListFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("selectedTracks", trackParam);
		bundle.putString("title", name);
		bundle.putString("type", eventType);
		fragment.setArguments(bundle);
		// The fragment is added only when the activity is a FragmentLauncher; it is then cast to
		// PanesActivity to add it.
		if (activity != null && activity instanceof FragmentLauncher) {
			((PanesActivity)activity).addFragment(this, fragment);
		}
	}
	
	/**
	 * Re-reads every displayed event's bookmark flag and redraws the grid. Only the flag changes
	 * here; the item colors chosen during init stay until the next load.
	 */
	private void updateBookmarks(){
		// Skips the refresh when an update arrives before the first grid has been built.
		if(groups == null || gridView == null){
			return;
		}
		
		for(EventGroup group : groups){
			for(List<EventItem> itemRow : group.itemRows){
				for(EventItem event : itemRow){
					event.bookmarked = UserDatabase.isEventBookmarked(activity, event.serverId);
				}
			}
		}
		
		gridView.invalidate();
	}
	
	/**
	 * The flip button is created every time but added, with its theme icon, only when flipping is
	 * allowed.
	 */
	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {

		String imageUrl = SyncEngine.getThemeResourceUrl(activity, "event-calendar-navbar-icon-android");
		ImageView flipButton = new ImageView(activity);
		flipButton.setClickable(true);
		flipButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignored until loading finishes; flipping turns allowFlip off before going back
				// so that onBackPressed does not pop a second time.
				if (loaded) {
					allowFlip = false;
					onBackPressed(false);
				}
			}
		});
		if(allowFlip){
			menuItems.add(flipButton);
			imageLoader.displayImage(imageUrl, flipButton);
		}
		
	}

	
	@Override
	public void onBackPressed(boolean fromLeftArrow) {
		// Parsed as allowFlip || (hideDayPicker && isPanesTablet()): in either case the previous
		// fragment is popped before the normal back handling runs.
		if (allowFlip || hideDayPicker && isPanesTablet()) {
			popLastFragment();
		}
		super.onBackPressed(fromLeftArrow);
	}
	
}
