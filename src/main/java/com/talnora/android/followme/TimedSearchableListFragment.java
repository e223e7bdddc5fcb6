/*
 * Fragment version of the searchable list: each new view gets a search box, a global-search panel,
 * a cancel button and a swipe-refresh view. The subclass's filterList runs after a typing delay,
 * on the keyboard's search action, or on pull-to-refresh. initSearch wires the widgets and the
 * delayed text watcher. initSearchUI, in either form, sets localized labels; the JSON form also
 * applies separator styling and scroll handling. A local broadcast naming this list sets
 * listInvalidated.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.aas_meetings.R;

import java.text.Normalizer;

import org.json.JSONObject;

public abstract class TimedSearchableListFragment extends TimedFragment implements SwipeRefreshLayout.OnRefreshListener {
	public static String defaultProfilePhoto = "drawable://2131230896";
	protected RelativeLayout searchLayout;
	EditText etSearchText;
	ProgressBar searchProgress;
	TextView searchCancel;
	ImageView searchHelp;
	private String filterText = null;
	private boolean globalSearchEnabled = false;
	
	private View.OnClickListener universalSearchListener = new View.OnClickListener() {
		
		public void onClick(View view) {
			if (filterText != null && filterText.length() > 0){
				// With filterText "a b", the launched URI is the SyncEngine.urlscheme value
				// followed by "://search?query=a%20b". Nothing happens while the filter is empty.
				PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://search?query=" + Uri.encode(filterText)), TimedSearchableListFragment.this);
			}
		}
	};
	
	int scrollPosition = 0;
	boolean scrolling = false;
	SwipeRefreshLayout swipeView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.generic_list_with_search);
	}
	
	public void onRefresh() {
		filterList();
	}
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState, int layout) {
		View v = super.onCreateView(inflater, container, savedInstanceState, layout);

		swipeView = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshView);
		swipeView.setOnRefreshListener(this);
		// Pull-to-refresh stays off until something calls setEnabled(true) on swipeView; once on,
		// it simply reruns filterList.
		swipeView.setEnabled(false);
		// Search is set up again when the view is rebuilt, so the new search box gets its own
		// text watcher and the fields point at the new views.
		if (!isInitialized() || etSearchText != parentView.findViewById(R.id.searchText)){ 
			initSearch();
		}
		return v;
	}

	public String getFilterText() {
		return filterText;
	}
	
	private String searchBoxHint;
	public void setSearchBoxHint(String str){
		searchBoxHint = str;
		updateSearchBoxHint();
	}
	/**
	 * Posts to the UI thread, so it can be called from any thread. Before initSearch has found the
	 * box it does nothing, and initSearchUI later writes its own hint over this one.
	 */
	public void updateSearchBoxHint(){
		if (etSearchText != null){
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					etSearchText.setHint(searchBoxHint);
					
				}
			});
		}
	}
	
	
	/**
	 * Clears the filter, closes the keyboard and refilters. With no filter text left, handleSearch
	 * also hides the global-search panel.
	 */
	protected void resetSearchText() {
		filterText = null;
		hideKeyboard();
		filterList();
		handleSearch();
	}

	public abstract void filterList();
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Re-registers the invalidation receiver only once setupBroadcastListener has supplied a
		// list name; onDestroy unregisters it.
		if (listName != null){
			LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
			  new IntentFilter(INVALIDATE_LIST));
		}
	}

	/**
	 * Returns the search bar to its idle look: progress and cancel are hidden and the help icon is
	 * shown.
	 */
	public void cancelSearch(){
		searchProgress.setVisibility(View.GONE);
		searchCancel.setVisibility(View.GONE);
		searchHelp.setVisibility(View.VISIBLE);
	}
	private void handleSearch() {
		if (globalSearchEnabled) {
			if (filterText == null || filterText.length()<=0) {
				searchLayout.setVisibility(View.GONE);
				if (separator != null) {
					separator.setVisibility(View.GONE);
				}
			} else {
				searchLayout.setVisibility(View.VISIBLE);
				if (separator != null) {
					separator.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	View separator = null;
	protected void initSearchUI() {
		String tempTitle = searchBoxHint;
		if (tempTitle == null){
			tempTitle = null;
		}
		
		// The title comes from the hint, or else from the localized timed action. It is reused for
		// the panel title, the box hint and the empty-list text.
		if (tempTitle == null && getTimedAction() != null){
			tempTitle = SyncEngine.localizeString(activity, getTimedAction());
		}
		
		searchLayout.setMinimumHeight(50);
		
		((TextView)searchLayout.findViewById(R.id.search_layout_title)).setText(SyncEngine.localizeString(activity, "Searching") + " " + tempTitle);


		((TextView)searchLayout.findViewById(R.id.search_layout_caption)).setText(SyncEngine.localizeString(activity, "Tap here to search across all data"));
		

		etSearchText = (EditText)parentView.findViewById(R.id.searchText);
		etSearchText.setHint(SyncEngine.localizeString(activity, "Search") + " " + tempTitle);
		// The keyboard's search key filters at once, skipping the auto-start length and delay.
		// Returning true consumes the action, while other actions fall through to default
		// handling.
		etSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH){
					hideKeyboard();
					filterList();
					return true;
				}
				return false;
			}
			
		});
		setEmptyText(tempTitle);
	}
	
	@Override
	public void onBackPressed(boolean last) {
		// The first back press while the box has focus only drops focus and closes the keyboard.
		// When last is true, or the box is unfocused, the press goes to TimedFragment.
		if (etSearchText.hasFocus() && !last) {
			etSearchText.clearFocus();
			hideKeyboard();
		} else {
			super.onBackPressed(last);
		}
	}
	
	/**
	 * Sets the same labels and search-key handling as initSearchUI(), plus search-bar metrics,
	 * separator styling and list scroll handling. The definition must contain "row" with a
	 * "separator" object, because optJSONObject returns null for a missing key and the chained
	 * calls would then throw.
	 */
	protected void initSearchUI(JSONObject actionDefinition) {
		String tempTitle = searchBoxHint;
		if (tempTitle == null){
			tempTitle = null;
		}
		
		if (tempTitle == null && getTimedAction() != null){
			tempTitle = SyncEngine.localizeString(activity, getTimedAction());
		}
		
		searchLayout.setMinimumHeight(50);
		
		((TextView)searchLayout.findViewById(R.id.search_layout_title)).setText(SyncEngine.localizeString(activity, "Searching") + " " + tempTitle);


		((TextView)searchLayout.findViewById(R.id.search_layout_caption)).setText(SyncEngine.localizeString(activity, "Tap here to search across all data"));
		

		etSearchText = (EditText)parentView.findViewById(R.id.searchText);
		etSearchText.setHint(SyncEngine.localizeString(activity, "Search") + " " + tempTitle);
		etSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH){
					hideKeyboard();
					filterList();
					return true;
				}
				return false;
			}
			
		});
		
		LinearLayout l = (LinearLayout)parentView.findViewById(R.id.search_bar);
		ListUtils.applySearchBarMetrics(activity, l);
		
		// This local separator is the search_separator view, not the results_separator view held
		// in the field.
		View separator = parentView.findViewById(R.id.search_separator);
		separator.setVisibility(View.VISIBLE);
		
		
		JSONObject sep = actionDefinition.optJSONObject("row").optJSONObject("separator");
		LinearLayout.LayoutParams params;
		if (separator.getLayoutParams() != null){
			params = (LinearLayout.LayoutParams)separator.getLayoutParams();
		} else {
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
		}
		// The thickness is given in dp and converted to pixels. optInt yields 0 when the key is
		// absent.
		params.height = Graphics.dpToPx(activity, sep.optInt("thickness"));
		separator.setLayoutParams(params);
		
		
		// Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException for
		// text it cannot parse.
		separator.setBackgroundColor(Color.parseColor(sep.optString("color")));
		

		 
		 getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
				
	            @Override
	            public void onScrollStateChanged(AbsListView view, int scrollState) {
	            	// Any scroll state change closes the keyboard, while onScroll only records the
	            	// first visible row in scrollPosition.
	            	hideKeyboard();
	            }
	            @Override
	                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	               
	            	scrollPosition = view.getFirstVisiblePosition();
	            }
	        });
		
		// setListAdapter turns fast scroll off again, so an adapter set after this call leaves it
		// disabled.
		getListView().setFastScrollEnabled(true);
	}

	
	String previousSection = FIRST_SECTION;
	String currentSection;
	static private boolean normalizeSectionTitle = false;
	boolean shouldNormalize = true;
	static final String FIRST_SECTION = "firstSection";
	
	/**
	 * Returns false for the first item after a reset. Collator-equal names that differ in their
	 * characters set the static flag that getSectionTitle consumes once.
	 */
	public boolean isListItemInNewSection(){
		if (previousSection.equals(FIRST_SECTION)){
			return false;
		}
		boolean newSection = ListUtils.getCollator().compare(currentSection, previousSection) != 0; 

		if (shouldNormalize && !newSection && !currentSection.equals(previousSection)){
			normalizeSectionTitle = true;
		}
		return newSection;
	}
	
	/**
	 * A flagged title is decomposed with NFD on API level 9 and above, then stripped to letters
	 * and decimal digits, so "É" becomes "E".
	 */
	public String getSectionTitle(){
		if (normalizeSectionTitle){
			normalizeSectionTitle = false;
			
			if (Build.VERSION.SDK_INT > 8){
				return Normalizer.normalize(previousSection, Normalizer.Form.NFD).replaceAll("[^\\p{L}\\p{Nd}]", "");
			} else {
				return previousSection.replaceAll("[^\\p{L}\\p{Nd}]", "");
			}
			
		}
		return previousSection;
	}

	public void resetPreviousSection(){
		previousSection = FIRST_SECTION;
	}
	protected ListAdapter getListAdapter(){
		return getListView().getAdapter();
	}
	
	/**
	 * Also disables fast scroll and passes the adapter to updateEmptyTextView, which does nothing
	 * in this class.
	 */
	protected void setListAdapter(ListAdapter adapter){
		getListView().setAdapter(adapter);
		getListView().setFastScrollEnabled(false);
		updateEmptyTextView(adapter);
	}
	
	protected void updateEmptyTextView(ListAdapter adapter){}
	
	protected ListView getListView(){
		return (ListView)findViewById(android.R.id.list);
	}
	
	protected void setEmptyText(String action) {
		final String finalAction = action;
		((TextView)parentView.findViewById(android.R.id.empty)).setText(SyncEngine.localizeString(activity, "There are no") + " " + finalAction);
	}
	
	
	/**
	 * Runs from onCreateView for a fresh or rebuilt view, and the feature defaults to enabled.
	 * When it is on, the panel's top and bottom margins come from the "default" list metrics'
	 * table padding before ListUtils applies the layout metrics. When it is off, the panel and
	 * separator are hidden.
	 */
	private void initSearch(){

		globalSearchEnabled = SyncEngine.isFeatureEnabled(activity, "globalSearch", true);
		searchLayout = (RelativeLayout)parentView.findViewById(R.id.search_layout);
		try{
			separator = (View)parentView.findViewById(R.id.results_separator);
		}catch (Exception e){
			e.printStackTrace();
		}
		
		if (globalSearchEnabled){
			searchLayout.setOnClickListener(universalSearchListener);
			LinearLayout.LayoutParams params;
			if (searchLayout.getLayoutParams() != null){
				params = (LinearLayout.LayoutParams)searchLayout.getLayoutParams();
			} else {
				params =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			
			// The metrics must contain "table" with a "padding" object, or the chained lookups
			// throw NullPointerException.
			JSONObject table = SyncEngine.getListMetrics(activity, "default").optJSONObject("table");
			JSONObject padding = table.optJSONObject("padding");
						
			params.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
			
			ListUtils.applySearchLayoutMetrics(activity, searchLayout, params);
		} else {
			searchLayout.setVisibility(View.GONE);
			if (separator != null){
				separator.setVisibility(View.GONE);
			}
		}
		
		etSearchText = (EditText)parentView.findViewById(R.id.searchText);
		
		// Read once and captured as finals, so the watcher keeps these values until initSearch
		// runs again.
		final int searchAutoStartLength = ListUtils.getSearchAutoStartLength(activity);
		final int searchAutoStartDelay = ListUtils.getSearchAutoStartDelay(activity);

		etSearchText.addTextChangedListener(new TextWatcher() {

			  Handler      handler = new Handler();
			  Runnable delayedAction = null;
			  
			  public void afterTextChanged(final Editable e) {
				 
			    // Only an empty box or at least searchAutoStartLength characters schedules a run.
			    // Each new run cancels the one still pending, so only the last text within the
			    // delay gets filtered.
			    if ((e.toString().length() == 0) || (e.toString().length() >= searchAutoStartLength)){
			      if (delayedAction != null){
			        handler.removeCallbacks(delayedAction);			        
			      }
			      delayedAction = new Runnable(){
				        @Override public void run(){
				          // The Editable is read when the runnable fires, so the filter sees the
				          // box's text at that moment.
				          filterText = e.toString();
				          filterList();
				          handleSearch();
				        }
				      };
			      handler.postDelayed(delayedAction, searchAutoStartDelay);
			    }
			    
			  }
	
			  
			  public void beforeTextChanged(CharSequence s, int start,
			      int count, int after) {
			  }
	
			  
			  public void onTextChanged(CharSequence s, int start,
			          int before, int count) {
			  }
			});

		searchHelp = (ImageView) parentView.findViewById(R.id.search_help_button);
		searchProgress = (ProgressBar)parentView.findViewById(R.id.searchProgress);
		searchCancel = (TextView)parentView.findViewById(R.id.search_cancel_button);
		searchCancel.setText(SyncEngine.localizeString(activity, "Cancel"));
		searchCancel.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				cancelSearch();
			}
		});

	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Set to true by initializationComplete. Together with onCreateView's view check, it decides
	 * whether initSearch must run.
	 */
	private boolean fragmentInitialized = false;
	@Override
	protected void initializationComplete(){
		this.fragmentInitialized = true;
	}
	
	private boolean isInitialized(){
		return this.fragmentInitialized;
	}
    
	/**
	 * Hides both the global-search panel and the search bar, skipping either one if it is absent.
	 */
	protected void hideSearchUI(){
		if (searchLayout != null){
			searchLayout.setVisibility(View.GONE);
		}
		View search = findViewById(R.id.search_bar);
		if (search != null){
			search.setVisibility(View.GONE);
		}
	}
	
	boolean listInvalidated = false;
	public static final String INVALIDATE_LIST = "invalidateList";
	private String listName; 
	/**
	 * Stores the list name and registers for INVALIDATE_LIST. onResume registers again whenever a
	 * name is set.
	 */
	protected void setupBroadcastListener(String listName){
		this.listName = listName;
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
				  new IntentFilter(INVALIDATE_LIST));
		
	}
	/**
	 * Sets listInvalidated only for an INVALIDATE_LIST intent whose "list" extra equals listName.
	 * Nothing in this class clears the flag.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	  @Override
	  public void onReceive(Context context, Intent intent) {
	    if (intent.getAction().equals(INVALIDATE_LIST) && intent.getExtras().getString("list").equals(listName)){
	    	listInvalidated = true;
	    }
	  }
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver that setupBroadcastListener and onResume registered.
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
	}
}
