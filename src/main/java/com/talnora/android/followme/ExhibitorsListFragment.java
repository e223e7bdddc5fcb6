/*
 * Shows a searchable list of exhibitors, grouped either by the first letter of their sort text or
 * by booth-number ranges, and narrowed by category, location, bookmark or visit status, and search
 * text. onActivityCreated starts InitializeFragmentTask, which reads arguments and theme metrics
 * on the UI thread, loads the language, resources and attribute maps in the background, and then
 * styles the ListView and calls setupExhibitorsList. setupExhibitorsList runs
 * LoadExhibitorsListTask. That task builds SQL in getExhibitorCursor and turns the rows into
 * sorted Exhibitor objects through setupListAdapter or setupBoothSortAdapter, which fill a
 * SeparatedListAdapter with ExhibitorListAdapter and ExhibitorCategoriesAdapter sections. The
 * filter flags, the static boothSort and language fields, the bookmarked list and the two
 * attribute maps are shared by the tasks, the adapters and Exhibitor.compareTo.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils.TruncateAt;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.Conveniences.FMDatabaseConveniences;
import com.talnora.android.followme.Conveniences.NotesConveniences;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.Translation;
import com.talnora.android.followme.Utils.Units;
import com.talnora.android.followme.aas_meetings.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ExhibitorsListFragment extends TimedSearchableListFragment implements OnItemClickListener {
	/**
	 * Used both as the localization context for every caption here and as the name of the timed
	 * action started in onActivityCreated.
	 */
	private final static String CAPTION_CONTEXT = "Exhibitors";
	/**
	 * Sentinel group key for booths whose number has no digits; Exhibitor.compareTo places these
	 * after every numbered group, and they get an empty section title.
	 */
	private static final String EMPTY_GROUP = "#EMPTY#GROUP#";
	
	public static final String TAG = "ExhibitorsListFragment";
	/**
	 * Keys of the per-row maps built by createItem. Flag keys such as ITEM_VIDEOS hold "true" when
	 * set and are left out otherwise, so the adapters test them with containsKey rather than by
	 * value.
	 */
	public static final String ITEM_TYPE = "type";
	public static final String ITEM_SERVERID = "serverId";
	public static final String ITEM_TITLE = "title";
	public static final String ITEM_BOOTHS = "boothNumbers";
	public static final String ITEM_COUNT = "count";
	public static final String ITEM_ROWCOLOR = "rowColor";
	public static final String ITEM_VIDEOS = "videos";
	public static final String ITEM_HANDOUTS = "handouts";
	public static final String ITEM_NOTES = "notes";
	public static final String ITEM_BOOKMARKED = "bookmarked";
	public static final String ITEM_EVERNOTE_LINKED = "evernote_linked";
	public static final String ITEM_LOGO_LINKED = "logo_linked";
	public static final String ITEM_PRODUCTS = "products";
	public static final String ITEM_EVENTS = "events";
	
	Drawable handoutsAdornment;
	Drawable videosAdornment;
	Drawable productsAdornment;
	Drawable evernoteAdornment;
	Drawable notesAdornment;
	/**
	 * Maximum title lines per row, read from the theme variable in initResources; it is 1 when the
	 * theme does not define it.
	 */
	int listItemMaxTitleLines;
	
	private DisplayImageOptions		imageDisplayOptions;
	private ImageLoader				imageLoader;
	
	/**
	 * Theme icon URLs resolved in initResources. The adornment paths below are set in
	 * InitializeFragmentTask.onPreExecute and replaced there by a local cached URI when one
	 * exists.
	 */
	String disclosureIconPath;
	int disclosureSize;
	String bookmarkIconPath;
	String bookmarkIconActivePath;
	String categoryDisclosureIconPath;
	String notesIconPath;
	String evernoteIconPath;
	String videoIconPath;
	String handoutIconPath;
	String productIconPath;
	
	/**
	 * Pixel sizes computed in initResources from 30dp for the bookmark star and 16dp for the
	 * adornment icons.
	 */
	int buttonSize;
	int adornmentSize;
	
	/**
	 * Static, so every instance of this fragment shares the language last read in
	 * InitializeFragmentTask.doInBackground; it selects category and exhibitor name translations.
	 */
	static String language;
	
	TextView numericText;
	TextView alphaTxt;
	
	/**
	 * Loaded lazily the first time updateBoothSortButtons runs and then reused to mark the active
	 * and inactive sort buttons.
	 */
	Drawable black;
	Drawable white;
	
	/**
	 * Server ids of bookmarked exhibitors, reloaded by updateUI and at the start of
	 * setupListAdapter; ExhibitorListAdapter.getView reads it to pick the star icon for each row.
	 */
	private ArrayList<String> bookmarked = new ArrayList<String>();
	
	/**
	 * The most recent list-loading task; setupExhibitorsList cancels it before replacing it, so
	 * only one load is meant to deliver an adapter.
	 */
	private LoadExhibitorsListTask loadExhibitorsListTask;
	
	/**
	 * Booth numbers from objectAttributes keyed by exhibitor id, merged into each row's own
	 * boothNumbers column when the list is built.
	 */
	Map<String,String> exhibitorAttriBooths; 
	/**
	 * Exhibitor ids that have a hideLogoInList attribute; logos are suppressed when an id is
	 * present as a key, both when items are built and again in getView.
	 */
	Map<String,Boolean> exhibitorAttriHideLogos;
	
	/**
	 * Theme metrics read in InitializeFragmentTask.onPreExecute; initResources and onPostExecute
	 * depend on them already being set.
	 */
	JSONObject listMetrics;
	JSONObject tableMetrics;
	JSONObject rowMetrics;
	
	/**
	 * Static and therefore shared by all instances; reset to false on every initialization. It
	 * selects the query shape in getExhibitorCursor, the adapter builder in doInBackground, and
	 * the ordering in Exhibitor.compareTo.
	 */
	private static boolean boothSort = false;
	
	/**
	 * Set from the "categoryId" argument in updateTitleBar; when non-null, the query is limited to
	 * that category's hierarchy and subcategories can be listed above the exhibitors.
	 */
	private String categoryFilter = null;
	private String locationFilter = null;
	
	/**
	 * Translated exhibitor names keyed by server id, loaded just before exhibitor items are
	 * created; createItem checks the type first, so category items never read it before it is
	 * loaded.
	 */
	private Map<String, String> exhibitorNameTranslations;
	
	/**
	 * Created once and reused, so rebuilding the action bar keeps the same overflow icon view.
	 */
	private ImageView overflowMenuIcon;
	
    /**
     * Responds only to "exhibitorUpdated" broadcasts by reloading bookmarks and redrawing the
     * visible rows, without running the query again.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("exhibitorUpdated")) {
				updateUI();
			}
        }
    };

	/**
	 * The menu keeps filterVisited and filterUnvisited from both being on; either can be combined
	 * with filterFavorites. Arguments can also preset all three.
	 */
	boolean filterFavorites = false;
	boolean filterVisited = false;
	boolean filterUnvisited = false;
	/**
	 * True when the filtered category has visible child categories with items; computed in
	 * updateTitleBar and used to hide the booth-sort toggle and, in booth mode, to add the
	 * subcategory section.
	 */
	boolean showingCatsList;
	int numberOfCategoriesDisplayed = 0;

	public ExhibitorsListFragment() {
		fragmentTag = TAG;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The local receiver registered here is unregistered in onDestroy; init then builds the
		// list asynchronously with the action bar title updated.
		super.onActivityCreated(savedInstanceState);
		setTimedAction(CAPTION_CONTEXT);
		setupBroadcastListener("exhibitor");
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
				new IntentFilter("exhibitorUpdated"));

		init(true);
	}

	private void init(boolean animate) {
	        // An AsyncTask instance can run only once, so each initialization creates a new task;
	        // animate is passed on and decides whether the action bar title is set.
	        InitializeFragmentTask task = new InitializeFragmentTask(animate);
	        task.execute();
	}
	/*
	 * retrieve comma separated booths from objectAttributes for display as exhibitor's booth number
	 */
   public static Map<String, String> getExhibitorAttriBooths(Context ctx) {
   		// An exhibitor with several Booth rows gets them joined in cursor order with ", ", for
   		// example rows (e1, "12") and (e1, "14") give e1 -> "12, 14". A null cursor yields an
   		// empty map.
   		Map<String, String> attributes = new HashMap<String, String>();
   		QueryResults eaCur = FMDatabase.getDatabase(ctx).rawQuery("SELECT objectId, value FROM objectAttributes WHERE name = ? AND objectType = 'exhibitor'", new String[] {"Booth"});
   		if(eaCur != null) {
	   		while(eaCur.moveToNext()) {
	   			String oId = eaCur.getString(0);
	   			String booth = eaCur.getString(1);
	   			if(attributes.containsKey(oId)) {
	   				booth = attributes.get(oId) + ", " + booth;
	   				attributes.put(oId, booth);
	   			}
	   			else {
	   				attributes.put(oId, booth);
	   			}
	   		}
   		}
   		return attributes;
   }
   
   /**
    * Maps each exhibitor id with a hideLogoInList attribute to true when its value is the string
    * "true" and to false otherwise. Rows with a null or empty objectId are skipped.
    */
   public static Map<String, Boolean> getExhibitorAttriHideLogos(Context ctx) {
	   Map<String, Boolean> attributes = new HashMap<String, Boolean>();
	   QueryResults logoCur = FMDatabase.getDatabase(ctx).rawQuery("SELECT objectId, value FROM objectAttributes WHERE name = 'hideLogoInList' and objectType = 'exhibitor'", null);
	   while(logoCur.moveToNext()) {
		   String oId = logoCur.getString(0);
		   Boolean hide = logoCur.getString(1).equals("true")?true:false;
		   if(oId!=null && oId.length() > 0) {
			   attributes.put(oId, hide);
		   }
	   }
	   
	   return attributes;
   }
	
	/**
	 * Called from InitializeFragmentTask.doInBackground after onPreExecute has set tableMetrics,
	 * notesIconPath and evernoteIconPath, all of which are read here. The image loader options
	 * cache loaded images in memory for the list rows.
	 */
	protected void initResources() {
		imageLoader = ImageLoader.getInstance();
		
		DisplayImageOptions.Builder imgBuilder = new DisplayImageOptions.Builder();
		imgBuilder.cacheInMemory(true);
		imageDisplayOptions = imgBuilder.build();
		
		bookmarkIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-star");
		bookmarkIconActivePath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-selected-star");
		disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
		if (SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-exhibitors") != null){
            listItemMaxTitleLines = Integer.parseInt(SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-exhibitors").value);
        } else {
            listItemMaxTitleLines = 1;
        }

		// Category rows use the disclosure icon named in the default menu metrics; any failure
		// while looking it up, such as a missing "row" object, falls back to the ordinary list
		// disclosure icon.
		try {
			categoryDisclosureIconPath = SyncEngine.getThemeResourceUrl(activity, SyncEngine.getMenuMetrics(activity, "default").optJSONObject("row").optString("disclosure-icon-variable"));
		} catch (Exception e) {
			e.printStackTrace();
			categoryDisclosureIconPath = disclosureIconPath;
		}
		
		buttonSize = Graphics.dpToPx(activity, 30);
		adornmentSize = Graphics.dpToPx(activity, 16);
		
		// The disclosure icon size comes from the table metrics in dp, 16dp when unset, and is
		// converted to pixels.
		disclosureSize = Graphics.dpToPx(activity, tableMetrics.optInt("disclosure-icon-size", 16));
		
		// A failed lookup is only logged and leaves the drawable null, so the notes adornment then
		// shows no background image.
		try {
			notesAdornment = ImageCaching.getDrawableForName(activity, notesIconPath);
		}
		catch (Exception e){
			e.printStackTrace();
		}
		try {
			evernoteAdornment = ImageCaching.getDrawableForName(activity, evernoteIconPath);	
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	public void updateUI() {
		// Only the bookmark state is refreshed; invalidateViews makes each visible row call
		// getView again, which reads the new bookmarked list.
		bookmarked = UserDatabase.getBookmarkedExhibitors(activity);
		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		lv.invalidateViews();   // should do trick of quickly rebuilding display for current positions
	}
	
	private void setupExhibitorsList(int scrollPos) {
		// A pending or running load is cancelled and replaced so that an older query cannot
		// overwrite a newer one; when there is no task or it has finished, a fresh one is created,
		// because a finished AsyncTask cannot be executed again.
		if (loadExhibitorsListTask != null && loadExhibitorsListTask.getStatus() != Status.FINISHED){
			if (loadExhibitorsListTask.getStatus() == Status.RUNNING || loadExhibitorsListTask.getStatus() == Status.PENDING){
				loadExhibitorsListTask.cancel(true);
				loadExhibitorsListTask = new LoadExhibitorsListTask(activity, scrollPos);
			}
		}
		else
			loadExhibitorsListTask = new LoadExhibitorsListTask(activity, scrollPos);
		loadExhibitorsListTask.execute();
	}
	
	@Override 
	public void cancelSearch() {
		super.cancelSearch();
		// Besides the base-class search cancel, stops any load still in progress; a cancelled
		// AsyncTask calls onCancelled instead of onPostExecute, so its adapter is never installed.
		if (this.loadExhibitorsListTask != null && (loadExhibitorsListTask.getStatus() == Status.RUNNING || loadExhibitorsListTask.getStatus() == Status.PENDING)){
			loadExhibitorsListTask.cancel(true);
		}
	}

	/**
	 * Picks the title with category name first, then location place name, then the localized
	 * "Exhibitors", and decorates it with the active filters. For example, with bookmarks and
	 * visited filters and no category, the bar shows "Visited and Bookmarked Exhibitors", while
	 * the search hint stays "Exhibitors".
	 */
	public void updateTitleBar(boolean updateActionBarTitle) {
		String filterValue = null;
		String categoryName = null;
		Bundle args = getArguments();
		if (args != null && args.containsKey("categoryId")){
			categoryFilter = args.getString("categoryId");
			// Counts only child categories of exhibitor type with items, matching what
			// setupCategories will later display.
			showingCatsList = (categoryFilter != null) && FMDatabase.queryHasResults(activity, "SELECT serverId FROM categories WHERE parentId = ? AND itemCount > 0 AND categoryType = 'exhibitor'", new String[]{categoryFilter});
			categoryName = getCategoryName(categoryFilter);
		}
		if (categoryName != null) {
			// Opening a category page is logged as a user action with the category id.
			UserDatabase.logAction(activity, "Exhibitor Category", categoryFilter);
			filterValue = categoryName;
		}
		else if (locationFilter != null) {
			try {
				// A failed place lookup is reported silently and the title falls back to the
				// default caption.
				QueryResults c = FMDatabase.getDatabase(activity).rawQuery("SELECT places.name FROM places WHERE serverId = ?", new String[] {locationFilter});
				if (c.moveToFirst()) {
					filterValue = c.getString(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
                FMApplication.handleSilentException(e);
			}
		}
		String title = filterValue;
		if (title == null){
			title = SyncEngine.localizeString(activity, CAPTION_CONTEXT, CAPTION_CONTEXT, CAPTION_CONTEXT);
		}
		String barTitle;
		String filterLabel;
		// With a category the bookmark title is "<category> Bookmarks"; without one it is
		// "Exhibitor Bookmarks". filterLabel carries "Bookmarked" into the visited and unvisited
		// prefixes below.
		if (filterFavorites) { 
			barTitle = (categoryName == null ? SyncEngine.localizeString(activity, "Exhibitor", "Exhibitor", CAPTION_CONTEXT) : title)
					+ " " + SyncEngine.localizeString(activity, "Bookmarks", "Bookmarks", CAPTION_CONTEXT);
			filterLabel = SyncEngine.localizeString(activity, "Bookmarked", "Bookmarked", CAPTION_CONTEXT);
		}
		else {
			filterLabel = "";
			barTitle = title;
		}
		if (filterVisited) {
			// With bookmarks also on, the label becomes "Visited and Bookmarked " with a trailing
			// space so it can be placed directly before the title.
			filterLabel = SyncEngine.localizeString(activity, "Visited", "Visited", CAPTION_CONTEXT) + (filterLabel.isEmpty() ? " " : " and " + filterLabel + " "); 
			barTitle = filterLabel + title;
		}
		if (filterUnvisited) {
			// Builds "Unvisited " or "Unvisited and Bookmarked " and then appends the title,
			// replacing any earlier bar title.
			barTitle = SyncEngine.localizeString(activity, "Unvisited", "Unvisited", CAPTION_CONTEXT) + (filterLabel.isEmpty() ? " " : " and " + filterLabel + " ");
			barTitle += title;
		}
		if (updateActionBarTitle) {
			setActionBarTitle(barTitle);
		}
		setSearchBoxHint(title);
	}
	
	@Override
	public void filterList() {
		setupExhibitorsList(0);
	}
	
	private String getCategoryName(String filterValue) {
		// Returns null when the category row is missing or has a null name, which updateTitleBar
		// treats as no category title.
		QueryResults c = FMDatabase.getDatabase(activity).rawQuery("SELECT name FROM categories WHERE serverId = ?", new String[] {filterValue});
		if (c.moveToFirst() && !c.isNull(0))
			return Translation.getTranslation(activity, "name", c.getString(0), language, filterValue);
		else
			return null;
	}
	
	/**
	 * The active sort mode gets the black background with white text and the other gets white with
	 * black text; boothSort true marks the booth button as active.
	 */
	private void updateBoothSortButtons()
	{
		TextView tv1 = (TextView) parentView.findViewById(R.id.alphaTxt);
		TextView tv2 = (TextView) parentView.findViewById(R.id.numericTxt);
		
		if (black == null)
			black = getResources().getDrawable(R.drawable.black);
		if (white == null)
			white = getResources().getDrawable(R.drawable.white);

		if(boothSort)
		{
			     tv2.setBackgroundDrawable(black);
			     tv1.setBackgroundDrawable(white);
			     
			     tv2.setTextColor(Color.WHITE);
			     tv1.setTextColor(Color.BLACK);
		}
			
		else
		{
			 tv2.setBackgroundDrawable(white);
		     tv1.setBackgroundDrawable(black);
		     
		     tv2.setTextColor(Color.BLACK);
		     tv1.setTextColor(Color.WHITE);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> l, View view, int position, long id) {
		// Item maps come from ExhibitorListAdapter or ExhibitorCategoriesAdapter; type "exhibitor"
		// opens the detail page, and any other type is a category whose id opens a nested copy of
		// this list.
		@SuppressWarnings("unchecked") Map<String, String> item = (Map<String, String>) l.getAdapter().getItem(position);
		Fragment f;
		Bundle bundle = new Bundle();
		if (item.get(ITEM_TYPE).equals("exhibitor")) {
			f = new ExhibitorDetailFragment();
			bundle.putString("id", item.get(ITEM_SERVERID));

		}
		else {
			f = new ExhibitorsListFragment();
			bundle.putString("categoryId", item.get(ITEM_SERVERID));
		}
		f.setArguments(bundle);
		// The new fragment is added only when the activity implements FragmentLauncher; otherwise
		// the click does nothing except clear focus.
		if (activity != null && activity instanceof FragmentLauncher) {
			((PanesActivity)activity).addFragment(this, f);
		}
		
		l.clearFocus();
	}
	
	/**
	 * Called from the loading task's background thread, so hiding the booth-sort toggle is posted
	 * to the UI thread. Adds a "Sub-Categories" section only when the filtered category has at
	 * least one non-hidden child with items.
	 */
	private SeparatedListAdapter setupCategories(SeparatedListAdapter adapter) {

		activity.runOnUiThread(new Runnable(){
			public void run() {
				View btn = parentView.findViewById(R.id.toggleBoothSort);
				btn.setVisibility(View.GONE);
			}
		});
		
		// Category name translations are attributes named "name_" plus the current language, keyed
		// by category id; a category without one keeps its database name.
		QueryResults translations = FMDatabase.getDatabase(activity).rawQuery("SELECT value, objectId FROM objectAttributes WHERE name = ? AND objectType = 'category'", new String[] {"name_" + language});
		Map<String,String> nameTranslations = new HashMap<String,String>();
		while(translations.moveToNext()) {
			nameTranslations.put(translations.getString(1), translations.getString(0));
		}
		
		// Children are ordered by sortText and then by case-insensitive name; the count column is
		// shown next to each name by ExhibitorCategoriesAdapter.
		QueryResults c = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId as _id, name, itemCount FROM categories WHERE parentId = ? AND itemCount > 0 AND hidden = 0 ORDER BY sortText, upper(name)", new String[] {categoryFilter});
		
		List<Map<String, String>> catList = new LinkedList<Map<String, String>>();
		String sectionTitle = SyncEngine.localizeString(activity, "Sub-Categories", "Sub-Categories", CAPTION_CONTEXT);
		while(c.moveToNext()) {
			String serverID = c.getString(0);
			String catName = null;
			if (nameTranslations.containsKey(serverID)) {
				catName = nameTranslations.get(serverID);
			}
			else {
				catName = c.getString(1);
			}
			
			// Category items carry the subcategory item count in ITEM_COUNT and no exhibitor
			// flags.
			catList.add(createItem(serverID, catName, null, null, "category", c.getString(2), false, false, false, false, false, false, null, false));
		}
		numberOfCategoriesDisplayed = c.getCount();
		if (numberOfCategoriesDisplayed > 0) {
			adapter.addSection(sectionTitle, new ExhibitorCategoriesAdapter(activity, catList));
		}
		return adapter;
	}
	
	/**
	 * Booleans become "true" entries that are present only when set, and a null logoUrl leaves
	 * ITEM_LOGO_LINKED out, so getView can test every flag with containsKey. Exhibitor names are
	 * swapped for their translation when one exists.
	 */
	public Map<String, String> createItem(String serverId, String name, String boothNumbers, String rowColor, String type, String count, boolean bookmarked, boolean hasVideos, boolean hasHandouts, boolean hasNotes, boolean hasEvents, boolean evernoteLinked, String logoUrl, boolean hasProducts) {
		Map<String, String> item = new HashMap<String, String>();
        item.put(ITEM_SERVERID, serverId);
        String nameKey = name;
        if (type.equals("exhibitor") && exhibitorNameTranslations.containsKey(serverId)) {
        	nameKey = exhibitorNameTranslations.get(serverId);
        }
        item.put(ITEM_TITLE, nameKey);
        item.put(ITEM_BOOTHS, boothNumbers);
        item.put(ITEM_ROWCOLOR, rowColor);
        item.put(ITEM_TYPE, type);
        item.put(ITEM_COUNT, count);
        if (bookmarked)
        	item.put(ITEM_BOOKMARKED, "true");
		if (hasVideos)
			item.put(ITEM_VIDEOS, "true");
		if (hasHandouts)
			item.put(ITEM_HANDOUTS, "true");
		if (hasNotes)
			item.put(ITEM_NOTES, "true");
		if (hasEvents)
			item.put(ITEM_EVENTS, "true");
		if (evernoteLinked)
			item.put(ITEM_EVERNOTE_LINKED, "true");
		if (logoUrl != null)
			item.put(ITEM_LOGO_LINKED, logoUrl);
		if (hasProducts)
			item.put(ITEM_PRODUCTS, "true");
		return item;
	}
	
	/**
	 * Builds the alphabetical list from the non-booth query. Each row's booth text is its
	 * boothNumbers column joined with the attribute booths, for example "A1" plus attribute "B2"
	 * gives "A1, B2". Featured exhibitors are listed in their own first section and also appear
	 * again in their letter section.
	 */
	private SeparatedListAdapter setupListAdapter(QueryResults c) {
		List<Map<String, String>> sectionItems = new LinkedList<Map<String, String>>();
		List<Exhibitor> exhibitorsList = new ArrayList<Exhibitor>();
		// These column names exist only in the non-booth form of the query, so this method must be
		// paired with getExhibitorCursor run with boothSort false.
		int alphaIndex = c.getColumnIndex("alphasort");
		int videoCountIndex = c.getColumnIndex("videoCount");
		int handoutCountIndex = c.getColumnIndex("handoutCount");
		int idIndex = c.getColumnIndex("_id");
		int nameIndex = c.getColumnIndex("name");
		int rowColorIndex = c.getColumnIndex("rowColor");
		int boothNumberIndex = c.getColumnIndex("boothNumbers");
		int scheduleCountIndex = c.getColumnIndex("scheduleCount");
		int logoUrlIndex = c.getColumnIndex("logoUrl");
		
		bookmarked = UserDatabase.getBookmarkedExhibitors(activity);
		ArrayList<String> notesIds = UserDatabase.getExhibitorsWithNotes(activity, false);
		ArrayList<String> enotesIds = UserDatabase.getExhibitorsWithNotes(activity, true);
		List<String> productIds = FMDatabaseConveniences.getExhibitorsWithProducts(activity);
		
		Exhibitor exhibitor;
		String filterText = getFilterText();
		List<String> featuredExhibitorIds = null;
		// Featured exhibitors are shown only inside a category and only while no search text is
		// entered.
		if(categoryFilter != null && (filterText == null || filterText.length() == 0)) {
			featuredExhibitorIds = getFeaturedExhibitorsByCategory(activity, categoryFilter);
		}
		List<Exhibitor> featuredExhibitors = new ArrayList<Exhibitor>();
		
		boolean isLogosEnabled = SyncEngine.isFeatureEnabled(activity, "exhibitorsLogosInList", true);
		
		while (c.moveToNext()) {
			exhibitor = new Exhibitor(activity);
			exhibitor.serverId = c.getString(idIndex);
			exhibitor.name = c.getString(nameIndex);
			exhibitor.boothNumbers = c.getString(boothNumberIndex);
			if (exhibitorAttriBooths.containsKey(exhibitor.serverId)) {
				if (exhibitor.boothNumbers != null && exhibitor.boothNumbers.length() > 0) 
					exhibitor.boothNumbers = exhibitor.boothNumbers + ", " + exhibitorAttriBooths.get(exhibitor.serverId);
				else
					exhibitor.boothNumbers = exhibitorAttriBooths.get(exhibitor.serverId);
			}
			exhibitor.rowColor = c.getString(rowColorIndex);
			exhibitor.type = "exhibitor";
			exhibitor.count = null;
			exhibitor.sortText = c.getString(alphaIndex);
			
			exhibitor.bookmarked = bookmarked.contains(exhibitor.serverId);
			exhibitor.hasVideos = c.getInt(videoCountIndex) > 0;
			exhibitor.hasHandouts = c.getInt(handoutCountIndex) > 0;
			exhibitor.hasNotes = notesIds.contains(exhibitor.serverId);
			exhibitor.hasEvernote = enotesIds.contains(exhibitor.serverId);
			exhibitor.hasEvents = c.getInt(scheduleCountIndex) > 0;

			exhibitorsList.add(exhibitor);
			// The SQL counts are used only as greater-than-zero flags; the three outer joins can
			// multiply rows, so the numbers themselves are not item counts.
			exhibitor.hasProducts = productIds.contains(exhibitor.serverId);

			// if row has logo_linked, display it
			boolean hideLogo = exhibitorAttriHideLogos.containsKey(exhibitor.serverId);

			// A logo URL is kept only when the logos feature is on, which it is by default, and
			// the exhibitor has no hideLogoInList entry.
			if (isLogosEnabled && !hideLogo)
				exhibitor.logoUrl = c.getString(logoUrlIndex);
			else
				exhibitor.logoUrl = null;
			if(featuredExhibitorIds != null && featuredExhibitorIds.contains(exhibitor.serverId)) {
				featuredExhibitors.add(exhibitor);
			}
		}

		// With boothSort false, Exhibitor.compareTo defers to the SortableListData ordering.
		Collections.sort(exhibitorsList);
		if(!featuredExhibitors.isEmpty()) Collections.sort(featuredExhibitors);
		SeparatedListAdapter listAdapter = new SeparatedListAdapter(activity);

		// Section tracking in the base class is reset before grouping, so sections from a previous
		// build do not carry over.
		resetPreviousSection();
		shouldNormalize = true;

		// Any child category triggers setupCategories, but a section is added only when a child
		// passes its item-count and hidden checks.
		if ((categoryFilter != null) && FMDatabase.queryHasResults(activity, "SELECT serverId FROM categories WHERE parentId = ?", new String[] {categoryFilter})) {
		listAdapter = setupCategories(listAdapter);
		}
		if (!exhibitorsList.isEmpty()) {
			// Loaded here because createItem reads the translations for every exhibitor item built
			// below.
			exhibitorNameTranslations = Translation.getAllTranslationsForField(activity, "name", "exhibitor", language);
			
			if (!featuredExhibitors.isEmpty()) {
				for (Exhibitor featuredExhibitor: featuredExhibitors) {
					// number is only set in booth mode, so here the booth text comes from
					// boothNumbers. Empty pieces are dropped and the rest are rejoined with ",",
					// for example "12,,14" becomes "12,14".
					String boothNumberText = null;
					if (featuredExhibitor.number != null)
						boothNumberText = featuredExhibitor.number;
					else {
						if (featuredExhibitor.boothNumbers != null) {
							List<String> boothNumbers = Arrays.asList(featuredExhibitor.boothNumbers.split(","));
							List<String> filteredBoothNumbers = new ArrayList<String>(boothNumbers);
							StringBuilder builder = new StringBuilder();
							for (String boothNumber: filteredBoothNumbers) {
								if (boothNumber != null && boothNumber.length() >= 1) {
									if (builder.length() > 0) {
										builder.append(",");
									}
									builder.append(boothNumber);
								}
							}
							boothNumberText = builder.toString();
						} else if (exhibitorAttriBooths.containsKey(featuredExhibitor.serverId)) {
							boothNumberText = exhibitorAttriBooths.get(featuredExhibitor.serverId);
						}
					}
					sectionItems.add(createItem(featuredExhibitor.serverId, featuredExhibitor.name, boothNumberText, featuredExhibitor.rowColor, "exhibitor", null, featuredExhibitor.bookmarked, featuredExhibitor.hasVideos, featuredExhibitor.hasHandouts, featuredExhibitor.hasNotes, featuredExhibitor.hasEvents, featuredExhibitor.hasEvernote, featuredExhibitor.logoUrl, featuredExhibitor.hasProducts));
					
				}
				String featuredTitle = SyncEngine.localizeString(activity, "Featured %%Exhibitors%%", "Featured %%Exhibitors%%", CAPTION_CONTEXT);
				listAdapter.addSection(featuredTitle, new ExhibitorListAdapter(activity, sectionItems));
				sectionItems = new LinkedList<Map<String, String>>();
			}
			// Exhibitors whose sortText is null or blank are left out of the grouped list
			// entirely.
			for (Exhibitor listObject : exhibitorsList) {
				try {
					if (listObject.sortText != null && listObject.sortText.trim().length() > 0) {
						// group the exhibitors alphabetically
						currentSection = getCurrentSection(listObject.sortText);

						// When the base class reports a new section, the items gathered so far are
						// closed under the previous section title and a new list is started.
						if (isListItemInNewSection()) {
							listAdapter.addSection(getSectionTitle(), new ExhibitorListAdapter(activity, sectionItems));
							sectionItems = new LinkedList<Map<String, String>>();
						}

						String boothNumberText = "";
						if (listObject.number != null){
							boothNumberText = listObject.number;
						}
						else if (listObject.boothNumbers != null){
							// More than one comma-separated piece is rejoined through Units.join;
							// a single piece is used as it is. A join failure is only logged and
							// leaves the text empty.
							List<String> boothNumbers = Arrays.asList(listObject.boothNumbers.split(","));
							List<String> filteredBoothNumbers = new ArrayList<String>(boothNumbers);
							try {
								if (filteredBoothNumbers.size() > 1){
									boothNumberText = Units.join(filteredBoothNumbers, ",");
								}
								else if (filteredBoothNumbers.size() == 1){
									boothNumberText = filteredBoothNumbers.get(0);
								}
							} catch (Exception e){
                                e.printStackTrace();

							}
						} else if (exhibitorAttriBooths.containsKey(listObject.serverId)) {
							boothNumberText = exhibitorAttriBooths.get(listObject.serverId);
						}
						else{
							boothNumberText = null;
						}
						// Updated after the new-section check so the next exhibitor is compared
						// against this one's section.
						previousSection = currentSection;
						sectionItems.add(createItem(listObject.serverId, listObject.name, boothNumberText, listObject.rowColor, listObject.type, listObject.count, listObject.bookmarked, listObject.hasVideos, listObject.hasHandouts, listObject.hasNotes, listObject.hasEvents, listObject.hasEvernote, listObject.logoUrl, listObject.hasProducts));
					}
				}				
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// The last group has no later exhibitor to close it, so it is flushed after the loop.
			listAdapter.addSection(getSectionTitle(), new ExhibitorListAdapter(activity, sectionItems));
		}
		return listAdapter;
	}

	/**
	 * Uses the uppercased first character, with digits and the listed symbols sharing one "#"
	 * section. For example "3M" gives "#" and "acme" gives "A".
	 */
	private String getCurrentSection(String sortText) {
		String currentSection = sortText.toUpperCase().substring(0, 1);
		if (currentSection.matches("[0-9!@#$%^&*\\-+=]")) {
			currentSection = "#";
		}
		return currentSection;
	}
	
	/**
	 * The order of this array fixes the positions handled by the overflow listener: 0 is
	 * bookmarks, 1 is visited and 2 is unvisited. The third item appears only when its feature
	 * flag, on by default, is enabled.
	 */
	private String[] getOverflowMenuItems() {
		String bookmarksMenuName = SyncEngine.localizeString(activity, "Filter by Bookmarks", "Filter by Bookmarks", "Exhibitors");
		String visitedMenuName = SyncEngine.localizeString(activity, "Filter by Visited", "Filter by Visited", "Exhibitors");
		String unvisitedMenuName = SyncEngine.localizeString(activity, "Filter by Unvisited", "Filter by Unvisited", "Exhibitors");

		if (SyncEngine.isFeatureEnabled(activity, "exhibitorUnvisitedFilterEnabled", true))
			return new String[]{bookmarksMenuName, visitedMenuName, unvisitedMenuName};
		else
			return new String[]{bookmarksMenuName, visitedMenuName};
	}
	
	private ImageView getExhibitorsOverflowMenu() {
		if (overflowMenuIcon == null)
			overflowMenuIcon = new ImageView(activity);

		return getBaseOverflowMenu(overflowMenuIcon, getOverflowMenuItems(), new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each choice toggles its flag; turning on visited turns off unvisited and the
				// reverse, while bookmarks combine with either.
				switch (position) {
					case 0:
						filterFavorites = !filterFavorites;
						break;
					case 1:
						filterVisited = !filterVisited;
						if (filterVisited){
							filterUnvisited = false;
						}
						break;
					case 2:
						filterUnvisited = !filterUnvisited;
						if (filterUnvisited){
							filterVisited = false;
						}
						break;
				}
				// Only the most specific combination of active filters is logged; nothing is
				// logged when every filter is off.
				if (filterFavorites && filterVisited)
					UserDatabase.logAction(activity, "Visited and Bookmarked Exhibitors", "Exhibitor Filter");
				else if (filterFavorites && filterUnvisited)
					UserDatabase.logAction(activity, "Unvisited and Bookmarked Exhibitors", "Exhibitor Filter");
				else if (filterFavorites)
					UserDatabase.logAction(activity, "Bookmarked Exhibitors", "Exhibitor Filter");
				else if (filterVisited)
					UserDatabase.logAction(activity, "Visited Exhibitors", "Exhibitor Filter");
				else if (filterUnvisited)
					UserDatabase.logAction(activity, "Unvisited Exhibitors", "Exhibitor Filter");
				// The search text is cleared before reloading so that the filters apply to the
				// full list, and the list restarts at the top.
				resetSearchText();
				updateTitleBar(true);
				setupExhibitorsList(0);
			}
		});
	}

	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		menuItems.add(getExhibitorsOverflowMenu());
	}

	@Override
	public void onPause() {
		super.onPause();
		// The saved first visible position is what InitializeFragmentTask.onPostExecute passes to
		// setupExhibitorsList when the list is rebuilt.
		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		scrollPosition = lv.getFirstVisiblePosition();
	}
	
	@Override
	public void onDestroy() {
		 super.onDestroy();
		 // Pairs with the registration in onActivityCreated; without it the receiver would keep
		 // calling updateUI on a destroyed fragment.
		 LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
	}
	
	/**
	* Returns an ArrayList of strings containing the featured exhibitors
	* for the category with the specified filterValue.
	*
	* @param ctx the context to create a database connection with.
	* @param filterValue the category to filter by.
	* @return the featured exhibitors' identifiers.
	*/
	public ArrayList<String> getFeaturedExhibitorsByCategory(Context ctx, String filterValue) {
		// Only direct assignments to this exact category id are returned, so featured exhibitors
		// of subcategories are not included.
		ArrayList<String> featuredExhibitors = new ArrayList<String>();
		
		String exhibitorsQuery = "SELECT assignedId FROM categoryFeaturedAssignments WHERE categoryId = ? AND assignedType = 'exhibitor'";
		QueryResults catCur = FMDatabase.getDatabase(ctx).rawQuery(exhibitorsQuery, new String[] { filterValue });
		while (catCur.moveToNext()) {
			featuredExhibitors.add(catCur.getString(0));
		}
		return featuredExhibitors;
	}

	/**
	 * onPreExecute runs on the UI thread and reads arguments, metrics and icon paths,
	 * doInBackground loads data that needs the database, and onPostExecute styles the list and
	 * starts the first load. The three phases must keep this order because each reads fields set
	 * by the one before.
	 */
	private class InitializeFragmentTask extends AsyncTask<Void, Void, Void> {
		private boolean first;
		/**
		 * Set in the background only when booth sorting is possible; onPostExecute wires the
		 * toggle only in that case.
		 */
		private boolean initBoothSortUI = false;

		public InitializeFragmentTask(boolean first) {
			this.first = first;
		}
		
		@Override
		public void onPreExecute() {
			// The whole setup shares one catch, so an early failure such as missing list metrics
			// skips every later step and leaves the icon paths unset.
			try {
				listMetrics = SyncEngine.getListMetrics(activity, "default");
				tableMetrics = listMetrics.optJSONObject("table");
				rowMetrics = listMetrics.optJSONObject("row");
				Bundle args = getArguments();
				if (args != null) {
					// Arguments override the filter fields only when present; otherwise the
					// current values, such as flags toggled from the menu, are kept.
					if (args.containsKey("locationId")){ 
						locationFilter = args.getString("locationId");
					}
					if (args.containsKey("filterFavorites")){
						filterFavorites = args.getBoolean("filterFavorites");
					}
					if (args.containsKey("filterVisited")){
						filterVisited = args.getBoolean("filterVisited");
					}
					if (args.containsKey("filterUnvisited")){
						filterUnvisited = args.getBoolean("filterUnvisited");
					}
				}
				updateTitleBar(first);
				initSearchUI(listMetrics);
				searchHelp.setVisibility(View.VISIBLE);
				searchHelp.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						helpManager.forceTrigger("ch_tmpl_search_local");
					}
				});
				// For each adornment icon, a locally cached copy replaces the remote URL when one
				// exists; otherwise caching is started and the remote URL is kept for this
				// session.
				notesIconPath = SyncEngine.getThemeResourceUrl(activity, "note-adornment-icon");
				handoutIconPath = SyncEngine.getThemeResourceUrl(activity, "handout-adornment-icon");
				evernoteIconPath = SyncEngine.getThemeResourceUrl(activity, "evernote-adornment-icon");
				videoIconPath = SyncEngine.getThemeResourceUrl(activity, "video-adornment-icon");
				productIconPath = SyncEngine.getThemeResourceUrl(activity, "product-adornment-icon");
				Uri uri = ImageCaching.localURLForURL(activity, notesIconPath, false);
				if (uri != null) {
					notesIconPath = uri.toString();
				}
				else {
					ImageCaching.cacheURL(activity, notesIconPath, null);
				}
				uri = ImageCaching.localURLForURL(activity, handoutIconPath, false);
				if (uri != null) {
					handoutIconPath = uri.toString();
				}
				else {
					ImageCaching.cacheURL(activity, handoutIconPath, null);
				}
				uri = ImageCaching.localURLForURL(activity, evernoteIconPath, false);
				if (uri != null) {
					evernoteIconPath = uri.toString();
				}
				else {
					ImageCaching.cacheURL(activity, evernoteIconPath, null);
				}
				uri = ImageCaching.localURLForURL(activity, videoIconPath, false);
				if (uri != null) {
					videoIconPath = uri.toString();
				}
				else {
					ImageCaching.cacheURL(activity, videoIconPath, null);
				}
				uri = ImageCaching.localURLForURL(activity, productIconPath, false);
				if (uri != null) {
					productIconPath = uri.toString();
				}
				else {
					ImageCaching.cacheURL(activity, productIconPath, null);
				}
				
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			language = SyncEngine.getLanguage(activity);
			initResources();
			// Each initialization, including the one from onResume, returns the list to
			// alphabetical order.
			boothSort = false;
			// Empty maps are assigned first so the adapters still have non-null maps if the
			// queries below throw.
			exhibitorAttriBooths = new HashMap<String, String>();
			exhibitorAttriHideLogos = new HashMap<String, Boolean>();

			try {
				exhibitorAttriBooths = getExhibitorAttriBooths(activity);
				// Booth sorting is offered only when its feature flag, off by default, is enabled,
				// the page is not showing a subcategory list, and at least one booth assignment
				// links an existing exhibitor to an existing booth.
				boolean boothSortsExist = FMDatabase.queryHasResults(activity, "SELECT ba.serverId FROM boothAssignments ba INNER JOIN exhibitors e ON e.serverId = ba.assignedId INNER JOIN booths b ON b.serverId = ba.boothId LIMIT 1", null);
				if(SyncEngine.isFeatureEnabled(activity, "exhibitorsSortByBooth", false) && !showingCatsList && boothSortsExist){
					
					initBoothSortUI = true;	
					
				}
				exhibitorAttriHideLogos = getExhibitorAttriHideLogos(activity);		
			} catch (Exception e) {
				e.printStackTrace();
                FMApplication.handleSilentException(e);
			}
			
			return null;
		}
		
        @Override
        public void onPostExecute(Void result) {
        	ListView list = (ListView) parentView.findViewById(android.R.id.list);
			list.setFastScrollEnabled(false);
			if (tableMetrics != null) {
				JSONObject padding = tableMetrics.optJSONObject("padding");
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
				list.setLayoutParams(params);
   				list.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
			}
			if (rowMetrics.has("separator")) {
				JSONObject separator = rowMetrics.optJSONObject("separator");
				list.setDivider(new ColorDrawable(Color.parseColor(separator.optString("color"))));
				list.setDividerHeight(Graphics.dpToPx(activity, separator.optInt("thickness")));
			}
			list.setOnItemClickListener(ExhibitorsListFragment.this);
			list.setTextFilterEnabled(true);
			
			// Each toggle sets the sort mode, restyles both buttons and reloads the list from the
			// top.
			if(initBoothSortUI){
				
				parentView.findViewById(R.id.toggleBoothSort).setVisibility(View.VISIBLE);
				alphaTxt = (TextView) parentView.findViewById(R.id.alphaTxt);
				numericText = (TextView) parentView.findViewById(R.id.numericTxt);
				
				alphaTxt.setText(SyncEngine.localizeString(activity, "Alpha", "Alpha", CAPTION_CONTEXT));
				numericText.setText(SyncEngine.localizeString(activity, "Booth", "Booth", CAPTION_CONTEXT));

				alphaTxt.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					
					boothSort = false;
					updateBoothSortButtons();
					setupExhibitorsList(0);
					}
				});
					
				
				numericText.setOnClickListener(new View.OnClickListener()
				{	
				@Override
				public void onClick(View v)
					{
					boothSort=true;
					updateBoothSortButtons();
					setupExhibitorsList(0);
					}
				});
				
				updateBoothSortButtons();
			}
			TextView emptyTitle = ((TextView)parentView.findViewById(android.R.id.empty));
 			emptyTitle.setText(SyncEngine.localizeString(activity, "emptyExhibitors", "There are no Exhibitors", CAPTION_CONTEXT));
			
			// The first load uses the saved scroll position so returning to the list keeps its
			// place.
			setupExhibitorsList(scrollPosition);
        	rebuildActionBarMenuItems();
			helpManager.trigger("ch_tmpl_exhibitors_list");
			// Runs last, after the list load has been started and the action bar rebuilt.
			initializationComplete();
        }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// When the base class has marked the list invalid, initialization runs again without
		// updating the action bar title, and the flag is cleared.
		if (listInvalidated) {
			// Rebuild the list and restore the top visible position.
			int selection = getListView().getFirstVisiblePosition();

			init(false);

			listInvalidated = false;

			if (selection > 0) {
				getListView().setSelectionFromTop(selection, 0);
			}

		}
	}

	/**
	 * onPreExecute shows the progress and cancel controls and logs any search term, doInBackground
	 * queries and builds the adapter off the UI thread, and onPostExecute installs it.
	 * scrollPosition here is the row to restore for this load.
	 */
	private class LoadExhibitorsListTask extends AsyncTask <Void, Void, ListAdapter> {
		Context ctx;
		String constraint;
		int scrollPosition;
		
		public LoadExhibitorsListTask(Context ctx, int scrollPos){
			this.ctx = ctx;
			this.scrollPosition = scrollPos;
		}
		
		@Override
		protected void onPreExecute(){
			searchProgress.setVisibility(View.VISIBLE);
			searchCancel.setVisibility(View.VISIBLE);
			searchHelp.setVisibility(View.GONE);
			String searchterm = etSearchText.getText().toString();
			if (searchterm != null && !searchterm.isEmpty()) {
				UserDatabase.logAction(activity, "LocalSearch", searchterm, CAPTION_CONTEXT);
			}
		}
		
		@Override 
		protected ListAdapter doInBackground(Void... params) {
			// Cancellation is checked before and after the query; errors are reported silently and
			// return null, so the search controls are still reset.
			try {  // Catch any errors so we can still refresh UI
				SeparatedListAdapter adapter;
				QueryResults c = null;
				if (!isCancelled()) {
					c = getExhibitorCursor();
				}
				if (!isCancelled() && c != null) {
					if(boothSort) {
						adapter = setupBoothSortAdapter(c);
					}
					else {
					adapter = setupListAdapter(c);
					}
					return adapter;
				}

			} catch (Exception e){
				e.printStackTrace();
                FMApplication.handleSilentException(e);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(ListAdapter result) {
			// A null result leaves the previous adapter in place, but the progress and cancel
			// controls are still hidden.
			if (result != null) {
				ListView lv = (ListView) parentView.findViewById(android.R.id.list);
				lv.setAdapter(result);
				if (scrollPosition > 0)
					lv.setSelectionFromTop(scrollPosition, 0);
				lv.invalidate();
			}

			searchProgress.setVisibility(View.GONE);
			searchCancel.setVisibility(View.GONE);
			searchHelp.setVisibility(View.VISIBLE);
		}
		
		/**
		 * Builds one SELECT whose shape depends on boothSort and on the category and location
		 * filters. Placeholders are added through appendAnd in a fixed order (bookmarks, visits,
		 * category range or location, search times), and paramsList is filled in that same order
		 * so each value binds to its placeholder.
		 */
		private QueryResults getExhibitorCursor() {
			String constraint = etSearchText.getText().toString();
			// An empty search box is treated as no search, which turns off the search clause and
			// changes the ORDER BY chosen under a location filter.
			if (constraint != null && constraint.length() == 0)
				constraint = null;
			BooleanSearch boolsearch = new BooleanSearch(ctx);
			boolsearch.setSearchString(constraint);
			QueryResults c = null;
			String select = "SELECT exhibitors.serverId as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, exhibitors.logoURL as logoUrl, count(handouts.serverId) AS handoutCount, count(videos.serverId) AS videoCount, count(events.serverId) AS scheduleCount, ";
			// Booth mode selects booths.number instead of boothNumbers and sortText, so each mode
			// must be read by its own adapter builder.
			if(boothSort){
				select += "booths.number ";
			}else{
				select += "exhibitors.boothNumbers, exhibitors.sortText as alphasort ";
			}
			
			QueryBuilder sql = new QueryBuilder(select);
			String[] params = null;
			List<String> paramsList = new ArrayList<String>();
			
			// Plain booth sorting starts from booths, so every exhibitor appears once per assigned
			// booth; any other case starts from exhibitors.
			if (categoryFilter == null && locationFilter == null && boothSort){
				sql.addFrom("booths ");
			}
			else{
				sql.addFrom("exhibitors ");
			}
			
			// A location filter always needs the booth tables to reach places through
			// booths.placeId, and a category filter needs them only for booth sorting.
			if ((categoryFilter != null && boothSort) || (locationFilter != null)){
				sql.addJoin("INNER JOIN boothAssignments ON exhibitors.serverId = boothAssignments.assignedId ");
				sql.addJoin("INNER JOIN booths ON boothAssignments.boothId = booths.serverId ");
			}
			else if(boothSort){
				sql.addJoin("INNER JOIN boothAssignments ON booths.serverId = boothAssignments.boothId ");
				sql.addJoin("INNER JOIN exhibitors ON boothAssignments.assignedId = exhibitors.serverId ");
			}
			
			if(categoryFilter != null) {
				sql.addJoin("INNER JOIN categoryAssignments ON categoryAssignments.assignedId = exhibitors.serverId ");
				sql.addJoin("INNER JOIN categories ON categories.serverId = categoryAssignments.categoryId ");
			}
			else if (locationFilter != null) {
				sql.addJoin("INNER JOIN places ON booths.placeId = places.serverId ");
			}
			// Outer joins keep exhibitors without handouts, videos or events; their counts then
			// become zero.
			sql.addJoin("LEFT OUTER JOIN handouts ON handouts.assignedId = exhibitors.serverId ");
			sql.addJoin("LEFT OUTER JOIN videos ON videos.assignedId = exhibitors.serverId ");
			sql.addJoin("LEFT OUTER JOIN events ON events.exhibitorId = exhibitors.serverId ");
			ShowDatabase db = FMDatabase.getDatabase(activity);

			// handle all user status based filters
			if (filterFavorites) {
				Cursor userCursor = null;
				try {
					userCursor = UserDatabase.getDatabase(activity).rawQuery("SELECT exhibitorServerId FROM userExhibitorTags WHERE isDeleted IS NOT NULL AND isDeleted <> 1", null);
					// The exhibitor must appear among the current user's non-deleted bookmark
					// tags; one placeholder is created per bookmark row.
					sql.appendAnd("exhibitors.serverId IN (" + QueryBuilder.createQueryPlaceholders(userCursor.getCount()) + ")");
					while (userCursor.moveToNext()) {
						paramsList.add(userCursor.getString(0));
					}
				} finally {
					if (userCursor != null) {
						userCursor.close();
					}
				}
			}
			
			if (filterVisited || filterUnvisited) {
				Cursor userCursor = null;
				try {
					userCursor = UserDatabase.getDatabase(activity).rawQuery("SELECT exhibitorServerId FROM userExhibitorVisits WHERE isDeleted <> 1", null);
					// The same visit list serves both filters, as IN for visited and NOT IN for
					// unvisited.
					sql.appendAnd((filterUnvisited ? "exhibitors.serverId NOT IN (" : "exhibitors.serverId IN (") + QueryBuilder.createQueryPlaceholders(userCursor.getCount()) + ")");
					while (userCursor.moveToNext()) {
						paramsList.add(userCursor.getString(0));
					}
				} finally {
					if (userCursor != null) {
						userCursor.close();
					}
				}
			}
			
			if(categoryFilter != null) {
				// The category's hierarchy bounds select every category nested inside it. For
				// example, with bounds 10 and 20, a child with bounds 12 and 15 matches because 12
				// >= 10 and 15 <= 20. An unknown category adds no range condition.
				c = db.query("categories", new String[] { "lowerHierarchyTest", "upperHierarchyTest" }, "serverId = ?", new String[] {categoryFilter}, null, null, null);
				if(c.moveToFirst()) {
					sql.appendAnd("categories.lowerHierarchyTest >= ?");
					sql.appendAnd("categories.upperHierarchyTest <= ?");
					paramsList.add(Long.toString(c.getLong(0)));
					paramsList.add(Long.toString(c.getLong(1)));
				}
			}
			else if(locationFilter != null) {
				sql.appendAnd("places.serverId = ?");
				paramsList.add(locationFilter);
			}
			// A search clause is added only when BooleanSearch produced at least one term; it
			// matches names, descriptions, booth numbers and, when enabled, handout titles.
			if (constraint != null && constraint.length() > 0 && boolsearch.getSearchTerms().size() > 0) {
				// Use conditions on table aliases instead of their calculated values null-values can be included.
				StringBuilder searchClause = new StringBuilder();
				searchClause.append("(");
				searchClause.append("IfNull(lower(exhibitors.name), '') LIKE '%[[@]]%' OR IfNull(lower(exhibitors.description), '') LIKE '%[[@]]%' OR IfNull(lower(exhibitors.boothNumbers), '') LIKE '%[[@]]%'");
				if (SyncEngine.isFeatureEnabled(activity, "exhibitorsSearchHandouts", true)) {
					searchClause.append(" OR (");
					searchClause.append("IfNull(lower(handouts.title), '') LIKE '%[[@]]%'");
					// Handouts count as search hits only inside their publish window. The current
					// time in epoch seconds is bound twice per search term, once for holdUntil and
					// once for removeAfter.
					searchClause.append(" AND (handouts.holdUntil IS NULL OR handouts.holdUntil < ?)");
					searchClause.append(" AND (handouts.removeAfter IS NULL OR handouts.removeAfter > ?)");
					searchClause.append(")");
					long time = new Date().getTime()/1000;
					QueryBuilder.addParam(paramsList, Long.toString(time), 2 * boolsearch.getSearchTerms().size());
				}
				searchClause.append(")");
				sql.appendAnd(boolsearch.getQuery(searchClause.toString()));
			}
			if(boothSort)
			{
				// Grouping by booth number keeps one row per exhibitor and booth pair, each with
				// its own number.
				sql.addGroup("exhibitors.serverId, exhibitors.name, exhibitors.rowColor, booths.number ");

				sql.addOrder("booths.number");
				
			}else{
				sql.addGroup("exhibitors.serverId, exhibitors.name, exhibitors.rowColor, exhibitors.boothNumbers");
				String order;
				
				// A location page without a search orders by sortText, falling back to the name
				// only when no status filter is active; all other cases order by alpha followed by
				// sortText, uppercased.
				if (locationFilter != null && constraint == null){
					order = (filterVisited || filterUnvisited || filterFavorites) ? "upper(exhibitors.sortText) " : "coalesce(upper(exhibitors.sortText),upper(exhibitors.name)) ";
				}
				else
					order = "upper(exhibitors.alpha || exhibitors.sortText)";
				
				sql.addOrder(order);
			}
			params = paramsList.toArray(new String[paramsList.size()]);
			c = db.rawQuery(sql.toString(), params);
			return c;
		}

		/**
		 * Builds the booth-range list; each row is one exhibitor at one booth, assigned a range
		 * group by calculateExhibitorGroup. Sections are titled with the group's display name, for
		 * example "A-200 - A-299", and booths without digits form a final untitled section.
		 */
		private SeparatedListAdapter setupBoothSortAdapter(QueryResults c) {
			ArrayList<Exhibitor> dataList = new ArrayList<Exhibitor>();
			int idIndex = c.getColumnIndex("_id");
			int nameIndex = c.getColumnIndex("name");
			int alphaIndex = c.getColumnIndex("alpha");
			int rowColorIndex = c.getColumnIndex("rowColor");
			int numberIndex = c.getColumnIndex("number");
			int videoCountIndex = c.getColumnIndex("videoCount");
			int handoutCountIndex = c.getColumnIndex("handoutCount");
			int scheduleCountIndex = c.getColumnIndex("scheduleCount");
			int logoUrlIndex = c.getColumnIndex("logoUrl");
			
			List<String> bookmarks = UserDatabase.getBookmarkedExhibitors(activity);
			List<String> notes = UserDatabase.getExhibitorsWithNotes(activity, false);
			List<String> evernoteNotes = UserDatabase.getExhibitorsWithNotes(activity, true);
			List<String> productIds = FMDatabaseConveniences.getExhibitorsWithProducts(activity);
		
			Exhibitor data;
			String filterText = getFilterText();
			List<String> featuredExhibitorIds = null;
			if(categoryFilter != null && (filterText == null || filterText.length() == 0)) {
				featuredExhibitorIds = getFeaturedExhibitorsByCategory(activity, categoryFilter);
			}
			List<Exhibitor> featuredExhibitors = new ArrayList<Exhibitor>();
			
			boolean isLogosEnabled = SyncEngine.isFeatureEnabled(activity, "exhibitorsLogosInList", true);
			
			while(c.moveToNext()) {
				data = new Exhibitor(activity);
				data.serverId = c.getString(idIndex);
				data.name = c.getString(nameIndex);
				data.alpha = c.getString(alphaIndex);
				data.rowColor = c.getString(rowColorIndex);
				data.number = c.getString(numberIndex);
				
				// Must run before sorting, because Exhibitor.compareTo reads group, groupNumber
				// and number in booth mode.
				calculateExhibitorGroup(data);
				
				data.bookmarked = bookmarks.contains(data.serverId);
				data.hasVideos = c.getInt(videoCountIndex) > 0;
				data.hasHandouts = c.getInt(handoutCountIndex) > 0;
				data.hasNotes = notes.contains(data.serverId);
				data.hasEvernote = evernoteNotes.contains(data.serverId);
				data.hasEvents = c.getInt(scheduleCountIndex) > 0;
				data.logoUrl = c.getString(logoUrlIndex);
				data.hasProducts = productIds.contains(data.serverId);
				// The logo rule matches the alphabetical builder: the feature flag must be on and
				// the exhibitor must have no hideLogoInList entry.
				boolean hideLogo = exhibitorAttriHideLogos.containsKey(data.serverId);
				if (isLogosEnabled && !hideLogo)
					data.logoUrl = c.getString(logoUrlIndex);
				else
					data.logoUrl = null;
				dataList.add(data);
				if(featuredExhibitorIds != null && featuredExhibitorIds.contains(data.serverId)) {
					featuredExhibitors.add(data);
				}
			}
			
			Collections.sort(dataList);
			if(!featuredExhibitors.isEmpty()) Collections.sort(featuredExhibitors);
			
			SeparatedListAdapter listAdapter = new SeparatedListAdapter(activity);
			List<Map<String, String>> sectionItems = new LinkedList<Map<String, String>>();

			resetPreviousSection();
			shouldNormalize = false;

			// Here the subcategory section depends on showingCatsList, which was computed from the
			// visible children in updateTitleBar.
			if (showingCatsList) {
				listAdapter = setupCategories(listAdapter);
			}
			if (!dataList.isEmpty()) {
				exhibitorNameTranslations = Translation.getAllTranslationsForField(activity, "name", "exhibitor", language);
				
				if (!featuredExhibitors.isEmpty()) {
					for (Exhibitor featuredExhibitor: featuredExhibitors) {
						sectionItems.add(createItem(featuredExhibitor.serverId, featuredExhibitor.name, featuredExhibitor.number, featuredExhibitor.rowColor, "exhibitor", null, featuredExhibitor.bookmarked, featuredExhibitor.hasVideos, featuredExhibitor.hasHandouts, featuredExhibitor.hasNotes, featuredExhibitor.hasEvents, featuredExhibitor.hasEvernote, featuredExhibitor.logoUrl, featuredExhibitor.hasProducts));
					}
					listAdapter.addSection(SyncEngine.localizeString(activity, "Featured %%Exhibitors%%", "Featured %%Exhibitors%%", CAPTION_CONTEXT), new ExhibitorListAdapter(activity, sectionItems));
					sectionItems = new LinkedList<Map<String, String>>();
				}
				
				for(Exhibitor exhibitor : dataList) {
					currentSection = exhibitor.groupDisplayName;
					if (isListItemInNewSection()) {
						// A finished group is titled with previousSection, the display name of the
						// group it belongs to, rather than a letter title.
						listAdapter.addSection(previousSection, new ExhibitorListAdapter(activity, sectionItems));
						sectionItems = new LinkedList<Map<String, String>>();
					}
					previousSection = currentSection;
					sectionItems.add(createItem(exhibitor.serverId, exhibitor.name, exhibitor.number, exhibitor.rowColor, "exhibitor", null, exhibitor.bookmarked, exhibitor.hasVideos, exhibitor.hasHandouts, exhibitor.hasNotes, exhibitor.hasEvents, exhibitor.hasEvernote, exhibitor.logoUrl, exhibitor.hasProducts));
				}
				// Flushes the last group, which no later exhibitor closes.
				listAdapter.addSection(previousSection, new ExhibitorListAdapter(activity, sectionItems));
				
			}
			return listAdapter;
		}
		
		/**
		 * Finds the last run of digits in the booth number: scanning from the end,
		 * mostSignificantDigit becomes the rightmost digit index and firstDigit the leftmost digit
		 * of that run. The run is rounded down to a hundred; for example "A-215" gives the run
		 * "215", base 200, prefix "A-", group "A-200" and display name "A-200 - A-299".
		 */
		private void calculateExhibitorGroup(Exhibitor data) {
			String number = data.number;
			// Null or empty numbers fall into the empty group, which sorts last and has no title.
			if(number == null || number.length() == 0) {
				data.group = EMPTY_GROUP;
				data.groupDisplayName = "";
				return;
			}
			int lastDigit = number.length()-1;
			int firstDigit = -1;
			int mostSignificantDigit = -1;
			// Letters after the digits are skipped, for example "12B" gives the run "12", base 0,
			// no prefix and display name "0 - 99"; a non-digit before the run stops the scan.
			for(int i=lastDigit; i>=0; --i) {
				if(Character.isDigit(number.charAt(i))) {
					if(mostSignificantDigit == -1) mostSignificantDigit = i;
					firstDigit = i;
				}
				else if(mostSignificantDigit != -1) {
					break;
				}
			}
			if(firstDigit == -1 && mostSignificantDigit == -1) {
				data.group = EMPTY_GROUP;
				data.groupDisplayName = "";
				return;
			}
			
			long baseNumber;
			// For a single digit, the char code is divided by 100; digit codes are below 100, so
			// the base is 0, for example "B7" gives group "B0" and display name "B0 - B99".
			if(firstDigit == mostSignificantDigit) {
				int digit = number.charAt(firstDigit);
				baseNumber = Math.round(Math.floor(digit / 100) * 100.0);
			}
			else {
				// A digit run too long for an int makes parseInt throw, which fails the whole
				// adapter build in doInBackground.
				int n = Integer.parseInt(number.substring(firstDigit, mostSignificantDigit+1));
				baseNumber = Math.round(Math.floor(n / 100) * 100.0);
			}
			data.groupNumber = baseNumber;
			String prefix = null;
			// Everything before the digit run becomes the prefix and is repeated on both ends of
			// the display range.
			if(firstDigit > 0) {
				prefix = number.substring(0, firstDigit);
			}
			
			String dbuf = "";
			StringBuilder buf = new StringBuilder("");
			if(prefix != null) buf.append(prefix);
			buf.append(Long.toString(baseNumber));
			dbuf = buf.toString() + " - ";
			if(prefix != null) dbuf += prefix;
			dbuf += Long.toString(baseNumber + 99);
			data.group = buf.toString().trim();
			data.groupDisplayName = dbuf.trim();
		}
	}

	/**
	 * Turns the item maps from createItem into rows with a bookmark star, booth caption, title,
	 * adornment icons and an optional logo. Item maps are kept in a list the adapter holds, so
	 * bookmark changes are written back into them.
	 */
	public class ExhibitorListAdapter extends BaseAdapter {
		ContentDescriptionManager cdm;
		private ContentDescriptionManager bookmarkButtonCdm;
		LinearLayout.LayoutParams params;
		String eventAdornmentIcon = "";
		String boothsLabel;
		String boothLabel;

		public ExhibitorListAdapter(Context ctx, List<Map<String, String>> items) {
			this.ctx = ctx;
			this.items = items;
			eventAdornmentIcon = SyncEngine.getThemeResourceUrl(activity, "calendar_adornment_icon");
			boothsLabel = SyncEngine.localizeString(ctx, "Booths", "Booths", CAPTION_CONTEXT);
			boothLabel = SyncEngine.localizeString(ctx, "Booth", "Booth", CAPTION_CONTEXT);
		}
		
		/**
		 * Reads the bookmark state from UserDatabase after a toggle, shows the matching star, and
		 * returns whether the exhibitor is now bookmarked. One ContentDescriptionManager is reused
		 * for the button and cleared on every later call.
		 */
		public boolean setupButtons(final Context context, final String exhibitorId, final ImageView button) {
			if (bookmarkButtonCdm == null) {
				bookmarkButtonCdm = new ContentDescriptionManager(context, button);
			} else {
				bookmarkButtonCdm.clear();
			}
			if (UserDatabase.isExhibitorBookmarked(context, exhibitorId)) {
				imageLoader.displayImage(bookmarkIconActivePath, button, imageDisplayOptions);
				bookmarkButtonCdm.addBookmarked();
				bookmarkButtonCdm.complete();
				button.invalidate();
				return true;
			}
			else {
				imageLoader.displayImage(bookmarkIconPath, button, imageDisplayOptions);
				bookmarkButtonCdm.addNotBookmarked();
				bookmarkButtonCdm.complete();
				button.invalidate();
				return false;
			}
		}
			
		Context ctx;
		List<Map<String, String>> items;
		@Override
		public int getCount() {
			return items.size();
		}
		@Override
		public Object getItem(int pos) {
			return items.get(pos);
		}
		@Override
		public long getItemId(int pos) {
			return pos;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup group) {
			View v = convertView;
			ListViewHolder holder = null;
			// New row views get their sizes and their per-row icons set once; recycled views reuse
			// the holder stored in the tag, so only content that changes per row is updated below.
			if (v == null) {
				v = ListUtils.getListLayout(ctx);
				holder = new ListViewHolder();
				holder.listTitle = (TextView)v.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView)v.findViewById(R.id.list_complex_caption);
				holder.listImage = (ImageView)v.findViewById(R.id.button);
				holder.listImage2 = (ImageView)v.findViewById(R.id.imageLogo);
				holder.adornmentPdf = (ImageView)v.findViewById(R.id.adornmentPdf);
				holder.adornmentVideo = (ImageView)v.findViewById(R.id.adornmentVideo);
				holder.adornmentNotes = (ImageView)v.findViewById(R.id.adornmentNotes);
				holder.adornmentEvent = (ImageView)v.findViewById(R.id.adornmentEvent);
				holder.adornmentPresentation = (ImageView)v.findViewById(R.id.adornmentPresentation);
				holder.arrow = (ImageView)v.findViewById(R.id.arrow);

				LinearLayout.LayoutParams px = (LinearLayout.LayoutParams)holder.listImage.getLayoutParams();
				px.width = buttonSize;
				px.height = buttonSize;
				holder.listImage.setLayoutParams(px);
				
				px = (LinearLayout.LayoutParams)holder.adornmentVideo.getLayoutParams();
				px.width = adornmentSize;
				px.height = adornmentSize;
				holder.adornmentVideo.setLayoutParams(px);
				
				px = (LinearLayout.LayoutParams)holder.adornmentPdf.getLayoutParams();
				px.width = adornmentSize;
				px.height = adornmentSize;
				holder.adornmentPdf.setLayoutParams(px);
				
				px = (LinearLayout.LayoutParams)holder.adornmentNotes.getLayoutParams();
				px.width = adornmentSize;
				px.height = adornmentSize;
				holder.adornmentNotes.setLayoutParams(px);
				
				px = (LinearLayout.LayoutParams)holder.adornmentEvent.getLayoutParams();
				px.width = adornmentSize;
				px.height = adornmentSize;
				holder.adornmentEvent.setLayoutParams(px);
				
				px = (LinearLayout.LayoutParams)holder.adornmentPresentation.getLayoutParams();
				px.width = adornmentSize;
				px.height = adornmentSize;
				holder.adornmentEvent.setLayoutParams(px);
				
				
				imageLoader.displayImage(eventAdornmentIcon, holder.adornmentEvent, imageDisplayOptions);
				
				imageLoader.displayImage(handoutIconPath, holder.adornmentPdf, imageDisplayOptions);
				imageLoader.displayImage(videoIconPath, holder.adornmentVideo, imageDisplayOptions);
				imageLoader.displayImage(productIconPath, holder.adornmentPresentation, imageDisplayOptions);

				px = (LinearLayout.LayoutParams)holder.arrow.getLayoutParams();
				px.width = disclosureSize;
				px.height = disclosureSize;
				holder.arrow.setLayoutParams(px);
				imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);

				v.setTag(holder);
			}
			else
            {
                holder = (ListViewHolder)v.getTag();
            }
			cdm = new ContentDescriptionManager(ctx, v);
			
			Map<String, String> item = items.get(position);
			final ImageView button = holder.listImage;
			final View parent = (View)button.getParent();
			if (parent != null) {
				// The star's hit area is widened by 7 pixels on each side through a TouchDelegate
				// on its parent; it is posted so the button has been laid out and getHitRect
				// returns real bounds.
				parent.post(new Runnable() {
					public void run() {
						Rect bounds = new Rect();
						button.getHitRect(bounds);
						bounds.right += 7;
						bounds.left -= 7;
						
						parent.setTouchDelegate(new TouchDelegate(bounds, button));
					}
				});
			}
			
			String rowColor = item.get(ITEM_ROWCOLOR);
			// rowColor holds a decimal color integer; OR-ing 0xff000000 forces full opacity, for
			// example "16711680" becomes opaque red 0xFFFF0000. Empty or "-1" uses the theme row
			// background.
			if (rowColor != null && rowColor.length() > 0 && !rowColor.equals("-1")) {
				v.setBackgroundColor(Integer.parseInt(rowColor) | 0xff000000);
			} 
			else {
   				v.setBackgroundColor(Color.parseColor(rowMetrics.optString("background-color")));
			}
			final String exhibitorId = item.get(ITEM_SERVERID);
			button.setVisibility(View.VISIBLE);
			// The initial star comes from the fragment's bookmarked list, which updateUI
			// refreshes, rather than from a database lookup per row.
			if (bookmarked.contains(item.get(ITEM_SERVERID))) {
				imageLoader.displayImage(bookmarkIconActivePath, button, imageDisplayOptions);
				cdm.addBookmarked();
			}
			else {
				imageLoader.displayImage(bookmarkIconPath, button, imageDisplayOptions);
				cdm.addNotBookmarked();
			}

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					// When bookmarking needs a login, the login dialog is shown and nothing is
					// toggled; otherwise the bookmark is toggled in the database, the star and
					// stored item are updated, and the panes activity is notified.
					if (BookmarkManager.requireLoginToBookmark(activity, "RequireLoginToBookmarkExhibitors")) {
						// promote the login fragment
						BookmarkManager.displayLoginRequiredDialog(activity, ExhibitorsListFragment.this, "RequireLoginToBookmarkExhibitors");
					} else {
						UserDatabase.toggleExhibitorBookmark(ctx, exhibitorId);
						boolean isBookmarked = setupButtons(ctx, exhibitorId, button);
						Map<String, String> bookmarkedItem = items.get(position);
						if (isBookmarked) {
							speakText("Exhibitor Bookmarked");
							bookmarkedItem.put(ITEM_BOOKMARKED, "true");							
						}
						else {
							speakText("Exhibitor Unbookmarked");
							bookmarkedItem.remove(ITEM_BOOKMARKED);
						}
						items.set(position, bookmarkedItem);

						// update the list fragment
						FMPanesActivity.onExhibitorBookmarkToggled(activity, exhibitorId);
					}
                }
            });
			
			boolean hasVideos = item.containsKey(ITEM_VIDEOS);
			boolean hasHandouts = item.containsKey(ITEM_HANDOUTS);
			boolean hasNotes = item.containsKey(ITEM_NOTES);
			boolean hasEvernote = item.containsKey(ITEM_EVERNOTE_LINKED);
			boolean hasEvents = item.containsKey(ITEM_EVENTS);
			boolean hasLogo = item.containsKey(ITEM_LOGO_LINKED);
			boolean hasProducts = item.containsKey(ITEM_PRODUCTS);
			
			// Layout params are taken from the first title view this adapter sees and reused for
			// later rows.
			if (params == null)
				params = (LinearLayout.LayoutParams) holder.listTitle.getLayoutParams();

			String boothNumbers = item.get(ITEM_BOOTHS);
			// A row with booth numbers shows a caption such as "Booths: 12,14" and adds it to the
			// content description; other rows hide the caption.
			if (boothNumbers != null && boothNumbers.length() > 0) {
				holder.listTitle.setLayoutParams(params);
				holder.listCaption.setText(boothsLabel + ": " + boothNumbers);
				cdm.add(holder.listCaption.getText().toString());
				holder.listCaption.setVisibility(View.VISIBLE);
			}
			else {
				if (hasHandouts || hasVideos | hasNotes) {
					holder.listTitle.setLayoutParams(params);
					holder.listCaption.setVisibility(View.GONE);
				}
				else {
					holder.listTitle.setLayoutParams(params);
					holder.listCaption.setVisibility(View.GONE);
				}
			}
			// The theme line limit is applied before the title text, and long titles are
			// ellipsized at the end.
			ListUtils.setMaxLinesParams(v, holder.listTitle, listItemMaxTitleLines);
			holder.listTitle.setText(item.get(ITEM_TITLE));
			holder.listTitle.setEllipsize(TruncateAt.END);
			cdm.add(item.get(ITEM_TITLE));
			
			if (hasVideos) {
				holder.adornmentVideo.setVisibility(View.VISIBLE);
				cdm.addVideoAdornment();
			}
			else {
				holder.adornmentVideo.setVisibility(View.GONE);
			}

			if (hasHandouts) {
				holder.adornmentPdf.setVisibility(View.VISIBLE);
				cdm.addHandoutAdornment();
			}
			else {
				holder.adornmentPdf.setVisibility(View.GONE);
			}
			
			// The local notes icon has priority; the Evernote icon shows only when there are no
			// local notes, the exhibitor has linked Evernote notes and Evernote is in use.
			if (hasNotes) {
				holder.adornmentNotes.setBackground(notesAdornment);
				holder.adornmentNotes.setVisibility(View.VISIBLE);
				cdm.addHandoutAdornment();
			}
			else if (hasEvernote && NotesConveniences.useEvernote(activity)){
				holder.adornmentNotes.setBackground(evernoteAdornment);
				holder.adornmentNotes.setVisibility(View.VISIBLE);
				cdm.addHandoutAdornment();
			}
			else {
				holder.adornmentNotes.setVisibility(View.GONE);
			}
			if(hasEvents) {
				holder.adornmentEvent.setVisibility(View.VISIBLE);
				cdm.addEventAdornment();
			}
			else {
				holder.adornmentEvent.setVisibility(View.GONE);
			}
			
			if(hasProducts) {
				holder.adornmentPresentation.setVisibility(View.VISIBLE);
			}
			else {
				holder.adornmentPresentation.setVisibility(View.GONE);
			}

			// The hide-logo map is checked again at display time, so a logo stays hidden even if
			// an item carries a logo URL.
			if(hasLogo && !exhibitorAttriHideLogos.containsKey(exhibitorId)) {
				imageLoader.displayImage(ImageCaching.makeUrlLoadable(item.get(ITEM_LOGO_LINKED)), holder.listImage2, imageDisplayOptions);
				holder.listImage2.setVisibility(View.VISIBLE);
			}
			else {
				holder.listImage2.setVisibility(View.GONE);
			}
			return v;
		}
		
	}
	
	/**
	 * Row model filled by the adapter builders; in booth mode there is one per exhibitor and booth
	 * pair. group, groupNumber and groupDisplayName are set only by calculateExhibitorGroup.
	 */
	private class Exhibitor extends SortableListData {
		String type;
		String serverId;
		String name;
		long rowId;
		String number;
		long groupNumber;
		String rowColor;
		String alpha;
		String count;
		String group;
		String groupDisplayName;
		boolean bookmarked;
		String logoUrl;
		boolean hasVideos;
		boolean hasHandouts;
		boolean hasNotes;
		boolean hasEvernote;
		boolean hasEvents;
		boolean hasProducts;
		String boothNumbers;
		

		public Exhibitor(Context ctx) {
			super(ctx);
		}
		
		@Override
		public int compareTo(SortableListData another) {
			if(boothSort) {
				if(!group.equals(EMPTY_GROUP))
				{
					Exhibitor exhibitor = (Exhibitor)another;
					if(!exhibitor.group.equals(EMPTY_GROUP)) {
						String groupKey = group + groupNumber;
						String anotherGroupKey = exhibitor.group + exhibitor.groupNumber;
						if(groupKey.equalsIgnoreCase(anotherGroupKey)) {
							return HumanComparer.compareStringTo(number, exhibitor.number);
						}
						else {
							return HumanComparer.compareStringTo(group, exhibitor.group);
						}
					}
				}
				if(group.equals(EMPTY_GROUP) && ((Exhibitor)another).group.equals(EMPTY_GROUP)) return 0;
				if(group.equals(EMPTY_GROUP) && !((Exhibitor)another).group.equals(EMPTY_GROUP)) return 1;
				return -1;
			}
			else return super.compareTo(another);	
		}
	}
	


	/**
	 * Renders subcategory rows for the "Sub-Categories" section as name plus item count, for
	 * example "Posters (12)"; clicks are handled by the fragment's onItemClick as category items.
	 */
	private class ExhibitorCategoriesAdapter extends BaseAdapter {

		Context ctx;
		List<Map<String, String>> items;
		
		public ExhibitorCategoriesAdapter(Context ctx, List<Map<String, String>> items) {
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
			View v = convertView;
			ListViewHolder holder = null;
			if (v == null) {
				v = ListUtils.getMenuLayout(ctx);
				holder = new ListViewHolder();
				holder.listTitle = (TextView)v.findViewById(R.id.list_complex_title);
				holder.arrow = (ImageView)v.findViewById(R.id.arrow);
				// The disclosure icon is the same for every category row, so it is loaded only
				// when a new row view is created.
				imageLoader.displayImage(categoryDisclosureIconPath,holder.arrow,imageDisplayOptions);
				
				v.setTag(holder);
				
			}
			else
            {
                holder = (ListViewHolder)v.getTag();
            }
			Map<String, String> item = items.get(position);
			
			ListUtils.setMaxLinesParams(v, holder.listTitle, listItemMaxTitleLines);

			// Text size limits are applied after the title and count are set.
			holder.listTitle.setText(item.get(ITEM_TITLE) + " (" + item.get(ITEM_COUNT) + ")");
			holder.listTitle.setEllipsize(TruncateAt.END);
			ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);
			return v;
		}
		
	}
}
