/*
 * Base for list screens with a search box that filters as the user types and, when the
 * "globalSearch" feature is on, a panel offering a search across all data. onCreate reads the
 * auto-start length and delay through SyncEngine.localizeStringSync and attaches the text watcher
 * only after both values arrive. The watcher later stores the text in filterText, calls the
 * subclass's filterList, and then calls handleSearch to show or hide the panel. onResume relabels
 * the search widgets and re-reads filterText from the box. The section helpers let a subclass
 * decide where list headers fall by comparing consecutive section names with the shared collator.
 */
package com.talnora.android.followme;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.SyncEngine.LocalizeStringListener;
import com.talnora.android.followme.aas_meetings.R;

import java.text.Normalizer;

public abstract class TimedSearchableListActivity extends TimedDualPaneActivity{
 
	public static String defaultProfilePhoto = "drawable://2131230896";
	private String filterText = null;
	private boolean globalSearchEnabled = false;
	private EditText etSearchText;
	
	private View.OnClickListener universalSearchListener = new View.OnClickListener() {
		
		public void onClick(View view) {
			if (filterText != null && filterText.length() > 0){
			}
		}
	};
	
	private RelativeLayout searchLayout;

	/**
	 * Subclasses pass their own layout here, while the one-argument onCreate uses
	 * generic_list_with_search. setContentView must run first, because every findViewById below
	 * reads the views it inflates.
	 */
	public void onCreate(Bundle savedInstanceState, int layoutID) {
		super.onCreate(savedInstanceState);
		setContentView(layoutID);
		// The feature defaults to enabled when SyncEngine has no setting for it. When it is
		// disabled, the panel and separator are hidden here and handleSearch leaves them alone
		// afterwards.
		globalSearchEnabled = SyncEngine.isFeatureEnabled(TimedSearchableListActivity.this, "globalSearch", true);
		searchLayout = (RelativeLayout)findViewById(R.id.search_layout);
		try{
			separator = (View)findViewById(R.id.search_separator);
		}catch (Exception e){
			e.printStackTrace();
		}
		if (globalSearchEnabled){
			searchLayout.setOnClickListener(universalSearchListener);
			searchLayout.setVisibility(View.VISIBLE);
			if (separator != null){
				separator.setVisibility(View.VISIBLE);
			}
		} else {
			searchLayout.setVisibility(View.GONE);
			if (separator != null){
				separator.setVisibility(View.GONE);
			}
		}
		
		etSearchText = (EditText)findViewById(R.id.searchText);
		// The default length is 3 characters. A non-numeric localized value makes Integer.parseInt
		// throw NumberFormatException inside this callback.
		SyncEngine.localizeStringSync(this, "searchAutoStartLength", "3", new LocalizeStringListener() {
			public void onStringLocalized(String aKey, String defValue,
					String localizedText) {
				searchAutoStartLength = Integer.parseInt(localizedText);
				searchAutoStartLengthLocalized  = true;
				// Each callback flags its own value and then tries to attach the watcher, so
				// whichever of the two arrives second is the one that attaches it.
				setTextChangedListener();
			}
		});
		
		// The default delay is 500 ms, the wait after the last qualifying keystroke before the
		// list is filtered.
		SyncEngine.localizeStringSync(this, "searchAutoStartDelay", "500", new LocalizeStringListener() {
			public void onStringLocalized(String aKey, String defValue,
					String localizedText) {
				searchAutoStartDelay = Integer.parseInt(localizedText);
				searchAUtoStartDelayLocalized = true;
				setTextChangedListener();
			}
		});

		
	}
	
	// Attaches the delayed search watcher once both start settings are localized
	private void setTextChangedListener(){
		if (!(searchAUtoStartDelayLocalized && searchAutoStartLengthLocalized)){
			return;
		}
		etSearchText.addTextChangedListener(new TextWatcher() {

			  Handler      handler = new Handler();
			  Runnable delayedAction = null;
			  
			  @Override
			  public void afterTextChanged(final Editable e) {
				 
			    // Example with the defaults: "a" and "ab" post nothing, "abc" posts a filter run
			    // 500 ms later, and typing "abcd" within that time cancels it and posts a new one.
			    // An empty box also qualifies, so clearing the field brings the full list back.
			    if ((e.toString().length() == 0) || (e.toString().length() >= searchAutoStartLength)){
			      if (delayedAction != null){
			        handler.removeCallbacks(delayedAction);			        
			      }
			      delayedAction = new Runnable(){
				        @Override public void run(){
				          // The Editable is read when the runnable fires, not when it was posted,
				          // so the filter uses whatever text the box holds at that moment.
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
	}
	
	/**
	 * These are static, so the values and flags are shared by every instance of the class rather
	 * than held per screen.
	 */
	static boolean searchAUtoStartDelayLocalized;
	static boolean searchAutoStartLengthLocalized;
	static int searchAutoStartLength;
	static int searchAutoStartDelay;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.onCreate(savedInstanceState, R.layout.generic_list_with_search);
	}


	public String getFilterText() {
		return filterText;
	}
	
	private String searchBoxHint;
	public void setSearchBoxHint(String str){
		searchBoxHint = str;
		setEmptyText(str);
	}
	
	protected void resetSearchText() {
		filterText = null;
		filterList();
		handleSearch();
	}

	abstract public void filterList();

	@Override
	protected void onResume() {
		super.onResume();
		
		initSearchUI();
		
		// This reads the box directly, without the watcher's delay, so the panel state matches the
		// text the box holds on return.
		filterText = etSearchText.getText().toString();
		
		handleSearch();
	}

	
	/**
	 * Shows the global-search panel and separator only while there is filter text, and hides them
	 * for a null or empty filter. It does nothing when the feature is off.
	 */
	private void handleSearch() {
		if (globalSearchEnabled){
			if (filterText == null || filterText.length()<=0) {
				searchLayout.setVisibility(View.GONE);
				if (separator != null){
					separator.setVisibility(View.GONE);
				}
			} else {
				searchLayout.setVisibility(View.VISIBLE);
				if (separator != null){
					separator.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	View separator = null;
	private void initSearchUI() {
		String tempTitle = searchBoxHint;
		if (tempTitle == null){
			tempTitle = null;
		}
		
		searchLayout.setMinimumHeight(50);
		
		if (tempTitle == null){
			// Without a hint, the title becomes the localized "Searching" followed by the
			// localized timed action, obtained by nesting one lookup inside the other's callback.
			// The callback's tempTitle parameter holds the localized action and shadows the local
			// variable.
			SyncEngine.localizeStringSync(this, getTimedAction(), getTimedAction(), new LocalizeStringListener() {
				
				public void onStringLocalized(String key, String locText, final String tempTitle) {
					SyncEngine.localizeStringSync(TimedSearchableListActivity.this, "Searching", "Searching",  new LocalizeStringListener() {
						
						public void onStringLocalized(String key, String locText, String localizedText) {
							((TextView)searchLayout.findViewById(R.id.search_layout_title)).setText(localizedText + " " + tempTitle);						
						}
					});
				}
			});
		} else {
			final String finalTitle = tempTitle;
			SyncEngine.localizeStringSync(this, "Searching", "Searching",  new LocalizeStringListener() {
				
				public void onStringLocalized(String key, String locText, String localizedText) {
					((TextView)searchLayout.findViewById(R.id.search_layout_title)).setText(localizedText + " " + finalTitle);						
				}
			});
			
		}
		
		SyncEngine.localizeStringSync(this, "Tap here to search across all data", "Tap here to search across all data", new LocalizeStringListener() {
			public void onStringLocalized(String key, String locText, String localizedText) {
				((TextView)searchLayout.findViewById(R.id.search_layout_caption)).setText(localizedText);
			}
		});

		etSearchText = (EditText)findViewById(R.id.searchText);
		SyncEngine.localizeStringSync(TimedSearchableListActivity.this, "Search", "Search",  new LocalizeStringListener() {
			public void onStringLocalized(String key, String locText, String localizedText) {
				etSearchText.setHint(localizedText);
			}
		});

		
		if (separator != null){
			separator.setBackgroundDrawable(ListUtils.getListSeparatorImage(this));
		}
		if (searchBoxHint != null)
		setEmptyText(searchBoxHint);
	}


	String previousSection = FIRST_SECTION;
	String currentSection;
	/**
	 * Static, so a flag set by one instance's comparison is consumed by the next getSectionTitle
	 * call on any instance.
	 */
	static private boolean normalizeSectionTitle = false;
	boolean shouldNormalize = true;
	/**
	 * Sentinel for previousSection meaning no item has been seen since the last reset. A real
	 * section name equal to this string would be taken for it as well.
	 */
	static final String FIRST_SECTION = "firstSection";
	/**
	 * currentSection must be set before asking, unless previousSection still holds the sentinel.
	 * The first item after resetPreviousSection always returns false. Otherwise the collator
	 * decides, and when it calls two names equal although their characters differ, a one-shot flag
	 * asks getSectionTitle to normalize the title.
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
	 * When the flag is set, it is cleared and the title is cleaned. NFD splits "É" into "E" plus a
	 * combining accent, and the regex then drops everything that is not a letter or decimal digit,
	 * giving "E"; spaces and punctuation go too, so "A-B" becomes "AB". java.text.Normalizer
	 * exists only from API level 9, so older devices get the regex alone.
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
	
	@Override
	protected void setEmptyText(String action) {
		final String finalAction = action;
		SyncEngine.localizeStringSync(this, "There are no", "There are no", new LocalizeStringListener() {
			public void onStringLocalized(String key, String locText, final String localizedText) {
				((TextView)findViewById(android.R.id.empty)).setText(localizedText + " " + finalAction);
			}
		});
	}
	
}
