/*
 * Shows every user note (general, map, handout, presentation slide and other linked notes) in one
 * searchable list. The list is grouped into sections by note type, with an optional section of the
 * most recently modified notes. Every refresh goes through populateNoteList and filterList, which
 * run a NoteSearchTask. The task unions four user-database tables, and buildNoteList resolves
 * names and dates against FMDatabase; the sections then become NoteListAdapters inside a
 * SeparatedListAdapter. The selected filter types are shared by the task, the filter popup adapter
 * and its click handler, and note types found by a search grow the filters offered. Tapping a row
 * opens the note, its handout or its linked Evernote note, and each row's button opens the object
 * the note belongs to.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.Conveniences.NotesConveniences;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.aas_meetings.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONObject;

public class GlobalNotesFragment extends TimedSearchableListFragment{

	public static final String TAG = "GlobalNotesFragment"; 
	
	/**
	 * Note types offered as filters. It starts with all and recent, gains each noteType seen by a
	 * search and never shrinks.
	 */
	private ArrayList<String> availableFilterTypes;
	
	/**
	 * Array copy of availableFilterTypes. It backs the filter popup and is indexed by the popup's
	 * click handler. onPostExecute rebuilds it whenever the list has grown, so popup positions and
	 * this array stay in step.
	 */
	private String[] availableFilterTypesArray = new String[] {"all", "recent"};
	
	/**
	 * The current search task. filterList replaces it before each run because an AsyncTask can
	 * execute only once.
	 */
	NoteSearchTask st;
	
	/**
	 * Text from the search box, or null when the box is empty. It is set on the UI thread in
	 * onPreExecute and read by doInBackground.
	 */
	private String searchTerm; 
	
	/**
	 * Filters currently chosen: either just all, or any mix of other types. Read by doInBackground
	 * and by the popup adapter when drawing check marks.
	 */
	private ArrayList<String> selectedFilterTypes;
	private ImageView overflowMenuIcon;
	private ImageView filterMenuIcon;
	
	private JSONObject listMetrics;
	
	private ListPopupWindow filterPopup;
	
	private ListView notesListView;
	
	/**
	 * First visible row, saved in onPause and restored after each rebuild in onPostExecute.
	 */
	private int previousScrollPosition = 0;
    
	/**
	 * Seeds the offered filter types with the same two entries as availableFilterTypesArray, so
	 * the array is not rebuilt until a search finds a new type.
	 */
	public GlobalNotesFragment()
	{
		super();
		fragmentTag = TAG;
		
		availableFilterTypes = new ArrayList<String>();
		availableFilterTypes.add("all");
		availableFilterTypes.add("recent");
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Each new activity starts with only all selected, before any search task reads the
		// selection.
		resetSelectedFilterTypes();
		
		// Notes edited elsewhere announce themselves with a local noteUpdated broadcast. The
		// receiver is removed again in onDestroy.
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
		        new IntentFilter("noteUpdated"));
		
	}

	@Override
	public void onResume() {
		super.onResume();
		setTimedAction("Notes List");
		setSearchBoxHint(SyncEngine.localizeString(activity, "Notes", "Notes"));
		setActionBarTitle(SyncEngine.localizeString(activity, "Notes", "Notes"));
		helpManager.trigger("ch_tmpl_note_list");
	
		// Rebuilds the list on every resume, so edits made in a note screen show up on return.
		populateNoteList();
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Remember the list position so it can be restored after the list is rebuilt.
		if (notesListView != null) {
			previousScrollPosition = notesListView.getFirstVisiblePosition();
		}
	}

	/**
	 * Refreshes the whole list whenever a noteUpdated broadcast arrives. The action check ignores
	 * any other intent delivered to this receiver.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {
		    if(intent.getAction().equals("noteUpdated")) {
		    	populateNoteList();
		    }
		  }
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
	}

	/**
	 * Loads the default list metrics into the search UI, then reruns the search with the current
	 * text and filters.
	 */
	public void populateNoteList()
    {
    	listMetrics = SyncEngine.getListMetrics(activity, "default"); 
    	this.initSearchUI(listMetrics);
    	filterList();
	       
    }

	/**
	 * Always ends by executing a brand-new task: a null or finished task is replaced, and a
	 * pending or running one is cancelled and replaced. With st null, the first check creates a
	 * PENDING task, the second check cancels it and creates another, and that one runs.
	 */
	public void filterList() {
		if (st == null || st.getStatus() == AsyncTask.Status.FINISHED) {
			st = new NoteSearchTask();
		}
		if (st.getStatus() == AsyncTask.Status.RUNNING || st.getStatus() == AsyncTask.Status.PENDING) {
			st.cancel(true);
			st = new NoteSearchTask();
		}
		st.execute();
	}
	
	/**
	 * cancel(true) may interrupt doInBackground, and a cancelled AsyncTask skips onPostExecute, so
	 * the current adapter is not replaced.
	 */
	public void cancelSearch()
	{
		super.cancelSearch();
		if (st != null && (st.getStatus() == AsyncTask.Status.RUNNING || st.getStatus() == AsyncTask.Status.PENDING)) {
			st.cancel(true);
		}
	}
	
	private void resetSelectedFilterTypes() 
	{
		selectedFilterTypes = new ArrayList<String>();
		selectedFilterTypes.add("all");
	}
	
	/**
	 * One row of the list, filled by buildNoteList from a union row plus lookups.
	 * linkedHandoutObjectId and linkedHandoutObjectName describe the object a handout or
	 * presentation note belongs to.
	 */
	private class UniversalNote extends SortableListData {
		public UniversalNote(Context ctx) {
			super(ctx);
		}

		public int id;
		public String linkedName;
		public String linkedId;
		public String noteText;
		public Date modifiedDate;
		public String noteType;
		public String evernoteRef;
		public String linkedHandoutObjectId;
		public String linkedHandoutObjectName;
		public String handoutType;
		
		/**
		 * Orders newest first by comparing the other note's date to this one, so Collections.sort
		 * puts the most recently modified notes at the front. Comparisons with other
		 * SortableListData types fall back to the base class.
		 */
		@Override
		public int compareTo(SortableListData contentObject) {
			if (contentObject instanceof UniversalNote) {
				UniversalNote compareObject = (UniversalNote) contentObject;
				return compareObject.modifiedDate.compareTo(this.modifiedDate);
			}
			return super.compareTo(contentObject);
		}
		
	}

	/**
	 * Reads rows in the column order of the union built in doInBackground. Map, handout and
	 * presentation rows get their display names from FMDatabase, and the date column is decoded
	 * per note type. The cursor is closed here once all rows are read.
	 */
	private ArrayList<UniversalNote> buildNoteList(Cursor cursor) {
		ArrayList<UniversalNote> notes = new ArrayList<UniversalNote>();
		
		// Map notes and the remaining plain note types store dates as a yyMMddHHmm number, read
		// back in the device time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmm");
		format.setTimeZone(TimeZone.getDefault());
		
		while (cursor.moveToNext())
		{
			UniversalNote thisNote = new UniversalNote(activity);
			
			thisNote.id = cursor.getInt(0);
			thisNote.linkedName = cursor.getString(1);
			thisNote.linkedId = cursor.getString(2);		
			// The raw date column is kept as a number; how it becomes a Date depends on noteType
			// below.
			Long lng = cursor.getLong(3);
			thisNote.evernoteRef = cursor.getString(4);
			thisNote.noteText = cursor.getString(5);
			thisNote.noteType = cursor.getString(6);
			thisNote.handoutType = cursor.getString(7);
			// Column 8 is owningId: a handout's owning object, or the slideId for presentation
			// notes. The lookups below may replace it.
			thisNote.linkedHandoutObjectId = cursor.getString(8);
	
			// Map notes store the place rowid. It is swapped for the place name and serverId, and
			// that serverId is what the map URI in openAssociatedObject needs.
			if (thisNote.noteType.equals("map"))
			{
				QueryResults qrs = FMDatabase.getDatabase(activity).rawQuery("SELECT name, serverId FROM places WHERE rowid = ?", new String[] { thisNote.linkedId });
				if (qrs.moveToNext())
				{
					thisNote.linkedName = qrs.getString(0);
					thisNote.linkedId = qrs.getString(1);
				}

				try {
					// A value that does not parse leaves modifiedDate null after the stack trace
					// is printed.
					thisNote.modifiedDate = format.parse(lng.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if (thisNote.noteType.equals("handout")) {
				thisNote.linkedName = UserDatabase.getHandoutName(activity, thisNote.linkedId, thisNote.handoutType, FMDatabase.getDatabase(activity));
				// Handout and presentation dates are seconds since the epoch, so they are scaled
				// to milliseconds; 90 becomes 90000.
				thisNote.modifiedDate = new Date(lng * 1000);
				
				// rowid, linkedName, linkedId, date, evernoteRef, notes, noteType, handoutType
				QueryResults qrs = null;
				// The owning object is looked up by serverId in the table for its kind, giving its
				// display name and id. Other handout types keep the raw owningId and get no object
				// name.
				switch(thisNote.handoutType)
				{
				case "exhibitor":
					qrs = FMDatabase.getDatabase(activity).rawQuery("SELECT name, serverId FROM exhibitors WHERE serverId = ?", new String[] { thisNote.linkedHandoutObjectId });
					break;
				case "product":
					qrs = FMDatabase.getDatabase(activity).rawQuery("SELECT name, serverId FROM products WHERE serverId = ?", new String[] { thisNote.linkedHandoutObjectId });
					break;
				case "event":
					qrs = FMDatabase.getDatabase(activity).rawQuery("SELECT title, serverId FROM events WHERE serverId = ?", new String[] { thisNote.linkedHandoutObjectId });
					break;
				// TODO Do we need to fill in parent objects for PDFs?
				default:
					break;
				}
				if (qrs != null && qrs.moveToNext())
				{
					thisNote.linkedHandoutObjectName = qrs.getString(0); 
					thisNote.linkedHandoutObjectId = qrs.getString(1);
				}
			}
			else if (thisNote.noteType.equals("presentation")) {
				// The LEFT JOIN keeps presentations without a matching event; their event title
				// comes back null and is shown as an empty string.
				QueryResults qrs = FMDatabase.getDatabase(activity).rawQuery("SELECT p.title, e.title, e.serverId FROM presentations p LEFT JOIN events e ON p.eventId = e.serverId WHERE p.serverId = ?", new String[] { thisNote.linkedId });
				if (qrs != null && qrs.moveToNext())
				{
					thisNote.linkedName = qrs.isNull(0) ? "" : qrs.getString(0);
					thisNote.linkedHandoutObjectName = qrs.isNull(1) ? "" : qrs.getString(1);
					thisNote.linkedHandoutObjectId = qrs.getString(2);
				}
				thisNote.modifiedDate = new Date(lng * 1000);
			}
			else {
				try {
					thisNote.modifiedDate = format.parse(lng.toString());
				} catch (Exception e) {
					e.printStackTrace(); 
				}
			}
			
			if (thisNote.linkedName == null || thisNote.linkedName.isEmpty()) {
				// fall back to the localized note type as the name
				thisNote.linkedName = SyncEngine.localizeString(activity, thisNote.noteType, thisNote.noteType);
			}
			
			notes.add(thisNote);
		}
		
		
		
		// The cursor is closed before returning, so callers must not read from it afterwards.
		cursor.close();
		
		return notes;
	}

	/**
	 * Supplies two action bar items: the share/options menu and the filter popup, built from the
	 * current filter array.
	 */
	protected void populateActionBarMenuItems(List<View> mMenuItems) {
		mMenuItems.add(getNotesOverflowMenu());
		mMenuItems.add(getFilterOverflowPopupMenu(availableFilterTypesArray));
	}

	/**
	 * Reuses one icon view across calls. The listener maps position 0 to emailing the show summary
	 * and any other position to a new blank general note.
	 */
	private ImageView getNotesOverflowMenu()
	{
		if (overflowMenuIcon == null) {
			overflowMenuIcon = new ImageView(activity);
		}

		String[] optionsArray = new String[] { 
				SyncEngine.localizeString(activity, "Email My Show Summary", "Email My Show Summary"),
				SyncEngine.localizeString(activity, "Add Note", "Add Note")
				};
		
		
		ImageView overflowMenu = getBaseOverflowMenu(overflowMenuIcon, optionsArray, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
				if (position==0)
				{
					ShowSummary.emailShowSummary(activity);
				}
				else
				{
					// Open an empty general note.
					Fragment newFragment = new NotesFragment();
					// These are the same keys openNote fills for an existing note; here the ids
					// and name are empty and the type is general.
					Bundle bundle = new Bundle();
					bundle.putString("linkedId", "");
					bundle.putString("linkedName", "");
					bundle.putString("noteId", "");
					bundle.putString("type", "general");
	
					newFragment.setArguments(bundle);
					
					if (activity != null && activity instanceof FragmentLauncher)
	    			{
	    				((PanesActivity)activity).addFragment(GlobalNotesFragment.this, newFragment);
	    			}					
				}
				}
		});
		overflowMenu.setImageDrawable(activity.getResources().getDrawable(R.drawable.share));
		return overflowMenu;
	}	

	/**
	 * Builds a new popup on every call but keeps one icon. The popup's rows come from
	 * optionsArray, while clicks read availableFilterTypesArray, which onPostExecute keeps equal
	 * to the adapter's data.
	 */
	private ImageView getFilterOverflowPopupMenu(String[] optionsArray)
	{
		if (filterMenuIcon == null) {
			filterMenuIcon = new ImageView(activity);
		}
		// LinearLayout.LayoutParams takes pixels, so the icon is 24 by 24 pixels at any screen
		// density.
		LinearLayout.LayoutParams filterlayoutParams = new LinearLayout.LayoutParams(24,24);
		filterMenuIcon.setLayoutParams(filterlayoutParams);
			
		filterPopup = new ListPopupWindow(activity);	

		filterPopup.setAdapter(new NoteFilterOverflowAdapter(activity, R.layout.popout_menu_row, optionsArray));
		filterMenuIcon.setTag("FilterOverflow");
		filterMenuIcon.setImageDrawable(listPopoutMenuIcon);
		filterPopup.setAnchorView(filterMenuIcon);
		int width = activity.getResources().getDimensionPixelSize(R.dimen.overflow_width);
		filterPopup.setWidth(width);
		filterPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		filterPopup.setModal(true);
		filterPopup.setVerticalOffset(20);
		filterMenuIcon.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				filterPopup.show();
			}
		});
		// Choosing all clears every other choice; choosing any other type drops all and toggles
		// that type. From [all], tapping map gives [map], then recent gives [map, recent], and map
		// again gives [recent].
		filterPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
				if (availableFilterTypesArray[position].equals("all")) {
					selectedFilterTypes = new ArrayList<String>();
					selectedFilterTypes.add("all");
				}
				else {
					selectedFilterTypes.remove("all");
					if (selectedFilterTypes.contains(availableFilterTypesArray[position])) {
						selectedFilterTypes.remove(availableFilterTypesArray[position]);
					}
					else {
						selectedFilterTypes.add(availableFilterTypesArray[position]);
					}
				}
				// Joins the selection with commas for the log, for example map,recent.
				String filterTypes = "";
				for (int i=0; i<selectedFilterTypes.size(); i++)
				{
					filterTypes += selectedFilterTypes.get(i);
					if (i != selectedFilterTypes.size()-1)
					{
						filterTypes += ",";
					}
				}
				
        		UserDatabase.logAction(activity, "Notes List Filters Applied", filterTypes);
				// Redraws the popup rows so the check marks follow the new selection, then reruns
				// the list search.
				filterPopup.getListView().invalidateViews();
				filterList();
			}		
		});
		return filterMenuIcon;
	}
    
    /**
     * Popup row adapter that shows a localized title and a checked or unchecked image for each
     * filter type.
     */
    private class NoteFilterOverflowAdapter extends ArrayAdapter<String> {
		
		private Context ctx;
		private int resource;
		private String[] objects;

		public NoteFilterOverflowAdapter(Context context, int textViewResourceId, String[] objects) {
			super(context, textViewResourceId, objects);
			this.ctx 		= 	context;
			this.resource	=	textViewResourceId;
			this.objects	=	objects;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ListViewHolder listHolder;
			if(convertView == null)
			{
				LayoutInflater inflater = LayoutInflater.from(ctx);
				convertView = inflater.inflate(resource, parent, false);
				
				listHolder = new ListViewHolder();
		
				listHolder.listTitle = (TextView) convertView.findViewById(R.id.tvTitle);
				listHolder.listImage = (ImageView) convertView.findViewById(R.id.checkbox);
				
				convertView.setTag(listHolder);		
			}
			else
			{
				listHolder = (ListViewHolder) convertView.getTag();
			}
			
			// applying filter list titles translation
			String localizedTitle;
			
			// all, recent and general use their own localization key, and ar_meeting shows as
			// meeting. Any other type uses a plural key, so exhibitor looks up %%exhibitors%% with
			// exhibitors as fallback and displays as Exhibitors.
			switch(objects[position].toLowerCase()) {
				case "all":
				case "recent":
				case "general":
					localizedTitle = WordUtils.capitalizeFully(SyncEngine.localizeString(activity, "%%" + objects[position] + "%%", objects[position]));
					break;
				case "ar_meeting":
					localizedTitle = WordUtils.capitalizeFully(SyncEngine.localizeString(activity, "meeting", "meeting"));
					break;
				default:
					localizedTitle = WordUtils.capitalizeFully(SyncEngine.localizeString(activity, "%%" + objects[position] + "s%%", objects[position] + "s"));
					break;
			}
			
			listHolder.listTitle.setText(localizedTitle);
			
			// While all is selected, only the all row is checked, whatever else the selection list
			// holds.
			if (selectedFilterTypes.contains("all")) {
				if (objects[position].equals("all")) {
					listHolder.listImage.setImageResource(R.drawable.checked);
				}
				else {
					listHolder.listImage.setImageResource(R.drawable.unchecked);
				}
			}
			else {
				if (selectedFilterTypes.contains(objects[position])) {
					listHolder.listImage.setImageResource(R.drawable.checked);
				}
				else {
					listHolder.listImage.setImageResource(R.drawable.unchecked);
				}
			}

			return convertView;
		}		
		
	}
    
    /**
     * onPreExecute reads the search box and shows progress on the UI thread. doInBackground
     * queries and groups notes into sections, and onPostExecute installs the adapter and refreshes
     * the filter popup.
     */
    protected class NoteSearchTask extends AsyncTask<Void, Integer, ListAdapter> {

    	@Override
    	protected void onPreExecute() {
    		searchTerm = etSearchText.getText().toString();
    		// An empty box becomes null, so the search is not logged and BooleanSearch receives no
    		// text.
    		if (searchTerm != null && searchTerm.isEmpty()) {
    			searchTerm = null;
    		}
    		searchProgress.setVisibility(View.VISIBLE);
    		searchCancel.setVisibility(View.VISIBLE);
    		searchHelp.setVisibility(View.GONE);
	        if (searchTerm != null) {
	        	UserDatabase.logAction(activity, "LocalSearch", searchTerm, "Notes List");
	        }
    	}

    	@Override
    	protected ListAdapter doInBackground(Void... params) {
			SQLiteDatabase db = UserDatabase.getDatabase(activity);
			// Each of the four SELECTs yields the same nine columns plus typeOrder, which UNION
			// ALL needs and buildNoteList reads by position. typeOrder fixes the order of type
			// sections; types missing from the CASE get NULL, which SQLite sorts before every
			// number.
			QueryBuilder qb = new QueryBuilder("SELECT rowid, linkedName, linkedId, date, evernoteRef, notes, noteType, '' AS handoutType, '' AS owningId, "
					+ " CASE noteType WHEN 'exhibitor' THEN 0 WHEN 'event' THEN 1 WHEN 'map' THEN 2 WHEN 'handout' THEN 3 WHEN 'general' THEN 4 WHEN 'lead' THEN 5 WHEN 'meeting' THEN 6 WHEN 'ar_meeting' THEN 7 WHEN 'friend' THEN 8 END AS typeOrder ");
			qb.addFrom("userNotes");

			// Map notes get typeOrder 2, the same as the CASE value for map in userNotes, so both
			// sources sort together. Their linkedName is filled in later from the places table.
			QueryBuilder qbMap = new QueryBuilder("SELECT rowid, '' AS linkedName, placeId AS linkedId, date, evernoteRef, notes, 'map' AS noteType, '' AS handoutType, '' AS owningId, 2 AS typeOrder ");
			qbMap.addFrom("userMapNotes");

			QueryBuilder qbHandout = new QueryBuilder("SELECT rowid, '' AS linkedName, handoutId AS linkedId, date, NULL AS evernoteRef, notes, 'handout' AS noteType, type AS handoutType, owningId, 3 as typeOrder ");
			qbHandout.addFrom("userHandoutNotes");
			
			// Slide data rows count as notes only when their notes column is set. slideId is
			// carried as owningId.
			QueryBuilder qbPresentation = new QueryBuilder("SELECT rowid, '' AS linkedName, presentationId AS linkedId, date, NULL AS evernoteRef, notes, 'presentation' AS noteType, '' AS handoutType, slideId AS owningId, 9 as typeOrder ");
			qbPresentation.addFrom("userSlideData");
			qbPresentation.appendAnd("notes IS NOT NULL");
			
			BooleanSearch bs = new BooleanSearch(activity);
			bs.setSearchString(searchTerm);
			List<String> mapQueryArgs = new ArrayList<String>();
			// Search conditions are added only when the search string yields terms; otherwise
			// every note is listed.
			if (bs.getSearchTerms().size() > 0) {
				qb.append(bs.getQuery("(" +
						"IfNull(lower(userNotes.linkedName), '') LIKE '%[[@]]%' " +
						"OR " +
						"IfNull(lower(userNotes.notes), '') LIKE '%[[@]]%'" + 
						")"
						));

				qbHandout.append(bs.getQuery("(" + "IfNull(lower(notes), '') LIKE '%[[@]]%'" + ")"));
				
				qbPresentation.append(bs.getQuery("(" + "IfNull(lower(notes), '') LIKE '%[[@]]%'" + ")"));
				
				// Map notes also match when their place name matches. The matching place ids are
				// bound as parameters, one placeholder per id.
				List<String> placeIds = UniversalSearchFragment.searchMapNames(activity, bs);
				if (placeIds.size() > 0) {
					int numArgs = placeIds.size();
					qbMap.append("linkedId IN (" + QueryBuilder.createQueryPlaceholders(numArgs) + ") ");
					QueryBuilder.addParams(mapQueryArgs, placeIds.toArray(new String[numArgs]));
				}
				qbMap.appendAnd(bs.getQuery("(" + "IfNull(lower(userMapNotes.notes), '') LIKE '%[[@]]%'" + 
						" OR " + "IfNull(lower(linkedName), '') LIKE '%[[@]]%'" + ")"));
			}
			Cursor c = null;
			ArrayList<UniversalNote> contentObjectsList = null;
			try {
				String notesQuery = qb.getQuery();
				String handoutQuery = qbHandout.getQuery();
				String presentationQuery = qbPresentation.getQuery();
				String mapQuery = qbMap.getQuery();
				// These place ids are the only bound arguments passed for the whole union.
				String[] queryParams = mapQueryArgs.toArray(new String[mapQueryArgs.size()]);
				// Ordering by typeOrder, then noteType, keeps each type's rows contiguous, which
				// the section loop below depends on.
				c = db.rawQuery(notesQuery + " UNION ALL " + handoutQuery + " UNION ALL " + presentationQuery + " UNION ALL " + mapQuery + " ORDER BY typeOrder, noteType", queryParams);
				contentObjectsList = buildNoteList(c);
			}
			finally {
				if (c != null) {
					c.close();
				}
			}
								
			SeparatedListAdapter sectionedAdapter = new SeparatedListAdapter(activity);

			resetPreviousSection();
			
			// Starting from recent makes the first note open a new section, unless its own type is
			// recent.
			String previousNoteType = "recent";
			String title = SyncEngine.localizeString(activity, "Recent Notes", "Recent Notes");
			
			// The recent section is a copy of all results sorted newest first and cut to at most
			// ten; 25 notes give 10 recent rows, 4 notes give 4.
			ArrayList<UniversalNote> recentNotes = new ArrayList<UniversalNote>(contentObjectsList);
			Collections.sort(recentNotes);
			if (recentNotes.size() > 10) {
				recentNotes = new ArrayList<UniversalNote>(recentNotes.subList(0, 10));
			}
			
			// Shown only when all or recent is selected and at least one note was found.
			if ((selectedFilterTypes.contains("all") || selectedFilterTypes.contains("recent")) && recentNotes.size() > 0) {
				sectionedAdapter.addSection(title, new NoteListAdapter(activity, recentNotes));
			}

			
			ArrayList<UniversalNote> thisSection = new ArrayList<UniversalNote>();
			// Walks the type-ordered list and closes a section each time noteType changes. A
			// section is kept only if all or its type is selected, and each new type seen is added
			// to the offered filters. The title for the next section is computed after the
			// previous section is added.
			for (UniversalNote note : contentObjectsList) {
				if (!note.noteType.equalsIgnoreCase(previousNoteType)) {
					// add available filter types in a list 
					if (!availableFilterTypes.contains(note.noteType)) {
						availableFilterTypes.add(note.noteType);
					}
					if (!thisSection.isEmpty()) {
						if (selectedFilterTypes.contains("all") || selectedFilterTypes.contains(previousNoteType)) {
							sectionedAdapter.addSection(title, new NoteListAdapter(activity, thisSection));
						}
						thisSection = new ArrayList<UniversalNote>();
					}
					previousNoteType = note.noteType;
					// template for section titles
					String typeText = previousNoteType;
					// ar_meeting sections are titled with meeting, giving the key %%Meeting%%
					// Notes.
					if (note.noteType.equals("ar_meeting"))
					{
						typeText = "meeting";
					}
					typeText = WordUtils.capitalizeFully(typeText);
					title = SyncEngine.localizeString(activity, "%%" + typeText + "%% Notes");
				}
				thisSection.add(note);
			}
			// Adds the last open section, which the loop never closes.
			if (!thisSection.isEmpty() && (selectedFilterTypes.contains("all") || selectedFilterTypes.contains(previousNoteType))) {
				sectionedAdapter.addSection(title, new NoteListAdapter(activity, thisSection));
			}
			
			return sectionedAdapter;
    	}

    	@Override
    	protected void onPostExecute(ListAdapter result) {
    		// Runs on the UI thread. The list view is looked up each time and kept so onPause can
    		// read its position.
    		notesListView = (ListView) parentView.findViewById(android.R.id.list);
    		notesListView.setAdapter(result);
    		notesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parentView, View arg1,
						int position, long arg3) {
		        	openNote(parentView, position);
				}
    			
    		});
    		// availableFilterTypes only grows, so a size mismatch means a search found new types.
    		// The array and the popup adapter are rebuilt together so click positions match rows.
    		if (availableFilterTypesArray.length != availableFilterTypes.size()) {
    			availableFilterTypesArray = new String[availableFilterTypes.size()];
    			for (int i=0;i<availableFilterTypes.size(); i++) {
    				availableFilterTypesArray[i] = availableFilterTypes.get(i);
    			}
    			filterPopup.setAdapter(new NoteFilterOverflowAdapter(activity, R.layout.popout_menu_row, availableFilterTypesArray));
    		}

    		notesListView.setSelection(previousScrollPosition);			

    		searchProgress.setVisibility(View.GONE);
    		searchCancel.setVisibility(View.GONE);
    		searchHelp.setVisibility(View.VISIBLE);
    	}
    	
    }
    
    /**
     * Adapter for one section's rows. Each row shows a title, the modified date, a caption chosen
     * by note type, and a button that opens the linked object.
     */
    public class NoteListAdapter extends BaseAdapter {

    	Context ctx;
    	List<UniversalNote> notes;
    	ContentDescriptionManager cdm;
    	LinearLayout.LayoutParams params;
    	
    	public NoteListAdapter(Context ctx, List<UniversalNote> notes) {
			super();
			this.ctx = ctx; 
			this.notes = notes;
		}
    	@Override
		public int getCount() {
			return notes.size();
		}

		@Override
		public Object getItem(int position) {
			return notes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final UniversalNote currentNote = (UniversalNote) this.getItem(position);
			ListViewHolder listViewHolder;
			if (convertView == null) {
				convertView = ListUtils.getListLayout(ctx);

				listViewHolder = new ListViewHolder();

				listViewHolder.listTitle = (TextView) convertView.findViewById(R.id.list_complex_title);
				listViewHolder.listCaption = (TextView) convertView.findViewById(R.id.list_complex_caption);
				listViewHolder.listDate = (TextView) convertView.findViewById(R.id.list_timestamp);
				listViewHolder.adornmentTimestamp = (ImageView)convertView.findViewById(R.id.adornmentTimestamp);
				listViewHolder.associatedObjectButton = (LinearLayout)convertView.findViewById(R.id.associated_object_button);
				listViewHolder.associatedObjectButtonTitle = (TextView)convertView.findViewById(R.id.associated_object_button_title);
				
				LinearLayout contentCell = (LinearLayout) convertView.findViewById(R.id.content_cell);
				contentCell.setPadding(contentCell.getPaddingLeft(), 0, contentCell.getPaddingRight(), 0);

				convertView.setTag(listViewHolder);
			} else {
				listViewHolder = (ListViewHolder) convertView.getTag();
			}

			// General notes have no linked object, so they get a fixed localized title; other
			// notes show linkedName.
			if (currentNote.noteType.equals("general")) {
				listViewHolder.listTitle.setText(SyncEngine.localizeString(activity, "General Note", "General Note"));
			}
			else {
				listViewHolder.listTitle.setText(currentNote.linkedName);
			}

			listViewHolder.listDate.setVisibility(View.VISIBLE);
			
			// SET THE MODIFICATION DATE
			SimpleDateFormat fmt = new SimpleDateFormat("EEEE, MMM d hh:mm aaa");
			listViewHolder.listDate.setText("Modified:  " + fmt.format(currentNote.modifiedDate));

			// Presentation rows are captioned with their event title; other rows show note text,
			// an Evernote marker, or no caption.
			if (currentNote.noteType.equals("presentation"))
			{
				if (currentNote.linkedHandoutObjectName != null) {
					listViewHolder.listCaption.setText(currentNote.linkedHandoutObjectName);
					listViewHolder.listCaption.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				// Local text is previewed as its first non-empty line, with ... added when more
				// lines follow. "\nHello\nWorld" splits into "", Hello and World, giving Hello...;
				// Hello with a trailing newline gives just Hello, because split drops trailing
				// empty strings.
				if (currentNote.evernoteRef == null && currentNote.noteText != null && !currentNote.noteText.isEmpty())
				{
					String partialNoteText = "";
					String[] noteLines = currentNote.noteText.split("\\n");
					for (int i=0; i< noteLines.length; i++)
					{
						if (noteLines[i].isEmpty())
						{
							continue;
						}
						else
						{
							partialNoteText = noteLines[i];
							if (i < noteLines.length-1)
							{
								partialNoteText += "...";
							}
							break;
						}
					}
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					listViewHolder.listCaption.setLayoutParams(params);
					listViewHolder.listCaption.setText(partialNoteText);
					listViewHolder.listCaption.setVisibility(View.VISIBLE);
					listViewHolder.adornmentTimestamp.setVisibility(View.GONE);
				}
				else if (currentNote.evernoteRef != null && !currentNote.evernoteRef.isEmpty())
				{
					listViewHolder.listCaption.setText(SyncEngine.localizeString(activity, "Contents in Evernote", "Contents in Evernote"));
					listViewHolder.listCaption.setVisibility(View.VISIBLE);
					listViewHolder.adornmentTimestamp.setVisibility(View.VISIBLE);
					listViewHolder.adornmentTimestamp.setImageResource(R.drawable.evernote_adornment_icon);
				}
				else
				{
					listViewHolder.listCaption.setVisibility(View.GONE);
					listViewHolder.adornmentTimestamp.setVisibility(View.GONE);
				}
			}
				
			
			String handoutNoteName = "";
			if (currentNote.handoutType.equals("event")) {
				handoutNoteName = "event";
			} else {
				handoutNoteName = currentNote.handoutType;
			}
			
			String objectType = "";
			// Handouts other than documents are captioned with the owning object's kind and name,
			// such as Exhibitor: name, and their button reads Open plus that kind.
			if (currentNote.noteType.equals("handout") && ! currentNote.handoutType.equals("document") )
			{
				// applying text translation on the string which will be part of some other localized string
				handoutNoteName = WordUtils.capitalizeFully(handoutNoteName);
				listViewHolder.listCaption.setText(SyncEngine.localizeString(activity, "%%" + handoutNoteName + "%%") + ": " + currentNote.linkedHandoutObjectName);
				listViewHolder.associatedObjectButtonTitle.setText(SyncEngine.localizeString(activity, "Open", "Open") + " " + SyncEngine.localizeString(activity, "%%" + handoutNoteName + "%%"));
			}
			else {
				// Other rows name the button after the note type. ar_meeting reads as Meeting, and
				// presentation reads as Event because presentation buttons open the event.
				objectType = currentNote.noteType;
				if (currentNote.noteType.equals("ar_meeting")) {
					objectType = "meeting";
				}
				else if (currentNote.noteType.equals("presentation")) {
					objectType = "event";
				}
				// applying text translation on the string which will be part of some other localized string
				objectType = WordUtils.capitalizeFully(objectType);
				listViewHolder.associatedObjectButtonTitle.setText(SyncEngine.localizeString(activity, "Open %%" + objectType + "%%"));
			}
			
			ListUtils.enforceTextSizeLimits(ctx, listViewHolder.listCaption);						
			
	    	// A new listener on each bind makes the button act on this row's note even when the
	    	// view is recycled.
	    	listViewHolder.associatedObjectButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					openAssociatedObject(currentNote);
				}
			});
	    	
	    	// General notes have no object to open, so the button is hidden.
	    	if (currentNote.noteType.equals("general")) {
	    		listViewHolder.associatedObjectButton.setVisibility(View.GONE);
	    	}
	    	else
	    	{
	    		listViewHolder.associatedObjectButton.setVisibility(View.VISIBLE);	   
	    	}

			return convertView;
		}
    	
		
    }
    

	/**
	 * Handout notes open the handout itself or, when it is absent, a page of all its note text.
	 * Other notes with an Evernote reference, when Evernote is enabled, ask whether to open or
	 * unlink it; the rest open in NotesFragment.
	 */
	private void openNote(AdapterView<?> parent, int position) {
		UserDatabase.logAction(activity, "Note opened from Notes List");
    	UniversalNote currentNote = (UniversalNote) parent.getAdapter().getItem(position);
    	
    	if (currentNote.noteType.equals("handout")) {
    		try {
    			((ScreenRendererActivity)activity).disableSplashScreen();
    		}
    		catch (Exception e) {
    			// if this activity is not a ScreenRendererActivity, we will get exception.
    			e.printStackTrace();
    		}
    		if (!PDFViewer.handoutExists(activity, currentNote.linkedId, currentNote.handoutType)) {
    			// the handout itself is unavailable, so show its note text instead
    			if (UserDatabase.handoutHasNotes(activity, currentNote.linkedId, currentNote.handoutType)) {
    				// Each note is followed by two HTML line breaks, so notes a, b and c become
    				// a<br><br>b<br><br>c<br><br>.
    				List<String> notes = UserDatabase.getAllHandoutNoteText(activity, currentNote.linkedId, currentNote.handoutType);
    				Bundle bundle = new Bundle();
    				bundle.putString("title", currentNote.name);
    				
    				String publishableNoteContent = "";
    				for (String note : notes) {
    					publishableNoteContent += note;
    					publishableNoteContent += "<br><br>";
    				}
    				bundle.putString("text", publishableNoteContent);
					
    				TimedFragment newFragment = new SimpleWebTextFragment();
					newFragment.setArguments(bundle);
    				if (activity != null && activity instanceof FragmentLauncher)
	    			{
	    				((PanesActivity)activity).addFragment(getCurrentFragment(), newFragment);
	    			}
    			}
    		}
    		else {
    			PDFViewer.handlePDFAction(activity, currentNote.linkedId, currentNote.handoutType);
    		}
    	} else {
            /**
             * It will appear only when noteType isn't "handout"
             */
            if (NotesConveniences.useEvernote(activity) && currentNote.evernoteRef != null && !currentNote.evernoteRef.isEmpty())
            {
            	AlertDialog dialog = new AlertDialog.Builder(activity).create(); 
                   
            	dialog.setTitle(SyncEngine.localizeString(activity, "Open Evernote?", "Open Evernote?"));
            	dialog.setMessage(SyncEngine.localizeString(activity, "Do you want to open this note, or unlink this Evernote from the app.  (The note will not be deleted from Evernote.)", "Do you want to open this note, or unlink this Evernote from the app.  (The note will not be deleted from Evernote.)"));
			   
            	dialog.setButton(DialogInterface.BUTTON_POSITIVE, 
            					SyncEngine.localizeString(activity, "OPEN", "OPEN"),
            					new DialogInterface.OnClickListener() {
            						@Override
            						public void onClick(DialogInterface dialog, int arg1) {
            							NotesConveniences.openEvernote(activity, null, currentNote.noteType, currentNote.linkedId, currentNote.linkedName, String.valueOf(currentNote.id), null, null);
            						}
			        	});
    			
            	dialog.setButton(DialogInterface.BUTTON_NEGATIVE, 
            					SyncEngine.localizeString(activity, "UNLINK EVERNOTE", "UNLINK EVERNOTE"),
            			         new DialogInterface.OnClickListener() {
            						@Override
            						public void onClick(DialogInterface dialog, int arg1) {
            							// Unlinking deletes the local row, from userMapNotes for
            							// map notes and from userNotes otherwise, then rebuilds
            							// the list so the row disappears.
            							if (currentNote.noteType.equals("map")) {
                 	        					UserDatabase.getDatabase(activity).execSQL("DELETE FROM userMapNotes WHERE rowid = ?", new String[] { String.valueOf(currentNote.id) });
                 	        				}
                 	        				else {
                 	        					UserDatabase.getDatabase(activity).execSQL("DELETE FROM userNotes WHERE rowid = ?", new String[] { String.valueOf(currentNote.id) });
                 	        				}
                 	        				dialog.dismiss();
                 	        				populateNoteList();
                 	        			}
            						});
            	dialog.show();	
            }
    		else {
    			Fragment newFragment = new NotesFragment();
    			Bundle bundle = new Bundle();
    			bundle.putString("linkedId", currentNote.linkedId);
    			bundle.putString("linkedName", currentNote.linkedName);
    			bundle.putString("type", currentNote.noteType);
    			// Both mapNoteId and noteId carry the rowid.
    			bundle.putString("mapNoteId", String.valueOf(currentNote.id));
    			bundle.putString("noteId", String.valueOf(currentNote.id));
    					
    			newFragment.setArguments(bundle);

    			if (activity != null && activity instanceof FragmentLauncher)
    			{
        			((PanesActivity)activity).addFragment(this, newFragment);
    			}
    		}
    	}
    	
	}
	
	/**
	 * Opens the object a note belongs to, mostly through the app's URI scheme. Handout and
	 * presentation notes use linkedHandoutObjectId, the owning object or event id resolved in
	 * buildNoteList, while the other types use linkedId. Unknown types do nothing.
	 */
	private void openAssociatedObject(UniversalNote currentNote) {
		switch (currentNote.noteType) {
		case "exhibitor":
			PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://exhibitor?exhibitor=" + currentNote.linkedId), this);
			break;
		case "event":
			PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://event?event=" + currentNote.linkedId), this);
			break;
		case "map":
			PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://map?map=" + currentNote.linkedId), this);
			break;
		case "handout":
			// Document handouts have no owning object to open, so the document itself is opened.
			if (currentNote.handoutType.equals("document")) {
				PDFViewer.handlePDFAction(activity, currentNote.linkedId, currentNote.handoutType);
			}
			else {
				switch (currentNote.handoutType)
				{
				case "exhibitor":
					PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://exhibitor?exhibitor=" + currentNote.linkedHandoutObjectId), this);
					break;
				case "product":
					PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://product?product=" + currentNote.linkedHandoutObjectId), this);
					break;
				case "event":
					PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://event?event=" + currentNote.linkedHandoutObjectId), this);
					break;
				default:
					break;
				}
			}
			break;
		case "friend":
			PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://friend?id=" + currentNote.linkedId), this);
			break;
		case "lead":
			// Leads open a detail fragment keyed by the linked badge id instead of a URI.
			Bundle bundle = new Bundle();
			bundle.putString("badgeId", currentNote.linkedId);
			LeadDetailFragment detailsFragment = new LeadDetailFragment();
			detailsFragment.setArguments(bundle);
			addFragment(detailsFragment);
			break;
		case "meeting":
			PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://meetingNote?meetingid=" + currentNote.linkedId), this);
			break;	
		case "ar_meeting":
			PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://arMeeting?meetingId=" + currentNote.linkedId), this);
			break;
		case "presentation":
			PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://event?event=" + currentNote.linkedHandoutObjectId), this);
			break;
		default:
			break;
		}
		
	}
	
	 
	
}
