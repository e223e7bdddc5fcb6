/*
 * Searches many kinds of show content and the user's own notes at once, then lists the merged,
 * ranked hits; tapping a hit opens the matching detail screen. Typing is debounced through a
 * Timer. When it fires, or when the keyboard search key is pressed, performSearch starts a fresh
 * UniversalSearchThread and interrupts any thread still running. The thread builds SQL for each
 * content type and runs it against the show database and the user database. It scores each row
 * into an FMSearchResult and posts the finished list to the UI thread, where searchResults is
 * replaced and an FMSearchResultsAdapter sorts and displays it.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnora.android.followme.Conveniences.NotesConveniences;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.Utils.Translation;
import com.talnora.android.followme.aas_meetings.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Registers itself as the text watcher of the search box and as the click listener of the result
 * list, so both callbacks land on this fragment.
 */
public class UniversalSearchFragment extends TimedFragment implements TextWatcher, AdapterView.OnItemClickListener{
   public static final String TAG = "UniversalSearchFragment";


   /**
    * Type keys that each sub-query writes into its typeText column; scoreResults and onItemClick
    * branch on them with equals, so a literal changed in a query must be changed here too. DAILY
    * and DOCUMENT are compared with the type column of the documents table rather than with a
    * fixed literal in the SQL.
    */
   private static final String EXHIBITOR = "exhibitor";
   private static final String EVENT     = "event";
   private static final String SPEAKER   = "speaker";
   private static final String PAPER     = "paper";
   private static final String LOCALPLACE= "localplace";
   private static final String PERSON    = "person";
   private static final String PLACE     = "place";
   private static final String PRODUCT   = "product";
   private static final String BOOK      = "book";
   private static final String ALERT      = "alert";
   private static final String DAILY      = "daily";
   private static final String DOCUMENT   = "document";
   private static final String NOTE       = "note";
   private static final String SCREEN     = "screen";
   private static final String CATEGORY   = "category";

   EditText etSearchText;
   TextView tvSearchResultCount;
   /**
    * Theme image URL for the row arrow, loaded into each newly created row view by the adapter.
    */
   String disclosureIconPath;
   /**
    * The default title is restored when the query is cleared, and the search prefix is followed by
    * the quoted query after a search returns results.
    */
   String defaultActionBarTitle;
   String actionBarSearchString;
   ImageLoader imageLoader;
   DisplayImageOptions imageDisplayOptions;

   String language;

   /**
    * Minimum text length and delay in milliseconds that handleTextChange uses before an automatic
    * search; both are read from ListUtils in init.
    */
   int searchAutoStartLength;
   int searchAutoStartDelay;
   /**
    * Feature flags that widen abstract searches to author names and to the body text; they change
    * both the SQL in getAbstractsQuery and the divisor used when scoring papers.
    */
   boolean abstractsSearchAuthor;
   boolean abstractsSearchBody;
   /**
    * Current time in whole seconds, as a string, set at the start of each run and bound as the
    * comparison value in the handout holdUntil and removeAfter clauses.
    */
   String currentTimestamp;

   /**
    * Thread for the latest search; replaced on each performSearch and set to null by cancelSearch,
    * so only the newest thread is ever interrupted through this reference.
    */
   private UniversalSearchThread ust;
   /**
    * Debounce timer for typed text; each edit cancels the previous Timer and schedules a new one.
    */
   private Timer timer;
   /**
    * Results shown by the list; assigned only on the UI thread from a finished search, and read by
    * position by both the adapter and onItemClick.
    */
   private ArrayList<FMSearchResult> searchResults;
   private ProgressDialog pd;
   private Date lastSearch;

   /**
    * Search-bar controls toggled together: while a search runs the progress bar and cancel label
    * show and the help icon hides, and every finish or cancel path reverses this.
    */
   ProgressBar searchProgress;
   TextView searchCancel;
   ImageView searchHelp;

   /**
    * When a flag is on, handout titles join the SQL match for that type, and each attached handout
    * adds to that hit's score and to its divisor.
    */
   boolean searchExhibitorHandouts;
   boolean searchProductHandouts;
   boolean searchSessionHandouts;

   /**
    * When off, category matches are limited to rows whose parentId is 0.
    */
   boolean searchExhibitorCategorySubcategories;

   /**
    * Theme list metrics loaded in init: rowMetrics may carry the divider separator, and
    * tableMetrics the list padding and background color.
    */
   JSONObject rowMetrics;
   JSONObject tableMetrics;
   JSONObject listMetrics;
   JSONObject separatorMetrics;

   /**
    * Sets the inherited fragmentTag to TAG; the screen branch of onItemClick sets the same field
    * per instance on the fragments it opens.
    */
   public UniversalSearchFragment() {
      fragmentTag = TAG;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Inflates search_results through the base class and caches the views that init and the
      // search thread use later; init only runs from onActivityCreated, after these lookups are
      // done.
      View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.search_results);
      etSearchText = (EditText) view.findViewById(R.id.searchText);
      tvSearchResultCount = (TextView) view.findViewById(R.id.resultCount);
      searchProgress = (ProgressBar) view.findViewById(R.id.searchProgress);
      searchCancel = (TextView) view.findViewById(R.id.search_cancel_button);
      searchHelp = (ImageView) view.findViewById(R.id.search_help_button);

      return view;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      // init reads the activity and the views found in onCreateView, so it runs after super and
      // after the timed action is named.
      super.onActivityCreated(savedInstanceState);
      setTimedAction("Universal Search Screen");
      init();
   }

   @Override
   public void onStop() {
      super.onStop();
      // Stops the running search and resets the bar controls when the fragment stops, so a
      // background query does not keep running for a list that is no longer shown.
      this.cancelSearch();
   }

   @Override
   public void onBackPressed(boolean fromKeyboard) {
      // A back press while typing only drops focus and hides the keyboard; a second press, with
      // the field no longer focused, goes to the base handling.
      if(etSearchText != null && etSearchText.hasFocus()) {
         etSearchText.clearFocus();
         this.hideKeyboard();
      } else {
         super.onBackPressed(fromKeyboard);
      }
   }

   /**
    * Reads settings, wires listeners, styles the list and starts the first search. A query passed
    * in the arguments is searched at once with skipIfSame set; otherwise any text already in the
    * field is searched, and an empty field just resets the controls.
    */
   private void init() {
      defaultActionBarTitle = SyncEngine.localizeString(activity, "Search");
      actionBarSearchString = SyncEngine.localizeString(activity, "Search for");
      setActionBarTitle(defaultActionBarTitle);

      language = SyncEngine.getLanguage(activity);
      abstractsSearchAuthor = SyncEngine.isFeatureEnabled(activity, "abstractsSearchAuthor", false);
      abstractsSearchBody = SyncEngine.isFeatureEnabled(activity, "abstractsSearchBody", false);

      // If we were passed a query to run do that
      Bundle bundle = getArguments();
      // Set when an argument query was searched, so the block near the end of init does not start
      // a second search for the same text.
      boolean queryApplied = false;
      if (bundle != null && bundle.containsKey("query")) {
         String query = bundle.getString("query");
         etSearchText.setText(query);
         // Puts the cursor after the inserted query text.
         etSearchText.setSelection(query.length());
         performSearch(query, true);
         queryApplied = true;
      }

      // Get table metrics
      this.listMetrics = SyncEngine.getListMetrics(activity, "default");
      // optJSONObject returns null for a missing key, which is why tableMetrics is checked for
      // null before it is used.
      this.tableMetrics = this.listMetrics.optJSONObject("table");
      this.rowMetrics = listMetrics.optJSONObject("row");
      this.separatorMetrics = listMetrics.optJSONObject("section-header");

      // Shared image loader and display options that the adapter uses for the disclosure arrow.
      imageLoader = ImageLoader.getInstance();
      imageDisplayOptions = ListUtils.getListDisplayImageOptions();
      disclosureIconPath  = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");

      this.searchAutoStartLength = ListUtils.getSearchAutoStartLength(this.activity);
      this.searchAutoStartDelay = ListUtils.getSearchAutoStartDelay(this.activity);

      etSearchText.setHint(SyncEngine.localizeString(this.activity, "Search"));
      etSearchText.addTextChangedListener(this);
      // The keyboard search key stops the debounce timer and searches the current text at once;
      // returning true consumes the action, and any other action falls through to the default
      // handling.
      etSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

         @Override
         public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if(actionId == EditorInfo.IME_ACTION_SEARCH) {
               hideKeyboard();
               performSearch();
               return true;
            }
            return false;
         }
      });

      searchHelp.setVisibility(View.VISIBLE);
      // The help icon forces the search help topic on every tap, while the last line of init only
      // calls trigger for the same topic.
      searchHelp.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            helpManager.forceTrigger("ch_tmpl_search_global");
         }
      });

      searchCancel.setText(SyncEngine.localizeString(this.activity, "Cancel"));
      // Cancel interrupts the running thread and restores the help icon; the list keeps whatever
      // results it last showed.
      searchCancel.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            cancelSearch();
         }
      });

      // The third argument to isFeatureEnabled is the default; these flags pass true, whereas the
      // abstract flags above pass false.
      searchExhibitorHandouts = SyncEngine.isFeatureEnabled(activity, "exhibitorsSearchHandouts", true);
      searchSessionHandouts = SyncEngine.isFeatureEnabled(activity, "sessionsSearchHandouts", true);
      searchProductHandouts = SyncEngine.isFeatureEnabled(activity, "productsSearchHandouts", true);
      searchExhibitorCategorySubcategories = SyncEngine.isFeatureEnabled(activity, "categorySearchIncludeSubcategories", true);

      // Metrics
      LinearLayout allSearchBar = (LinearLayout) parentView.findViewById(com.evernote.androidsdk.R.id.search_bar);
      // Applies the theme metrics to the search bar container.
      ListUtils.applySearchBarMetrics(activity, allSearchBar);
      final ListView list = (ListView) this.findViewById(android.R.id.list);
      // Fast scroll is turned off here and again each time results are attached.
      list.setFastScrollEnabled(false);

      // When the row metrics define a separator, its color and its thickness (converted with
      // Graphics.dpToPx) style both the list dividers and the thin view under the search bar.
      if( this.rowMetrics.has("separator") ) {
         JSONObject sepMetrics = this.rowMetrics.optJSONObject("separator");
         ColorDrawable color = null;
         color = new ColorDrawable(Color.parseColor(sepMetrics.optString("color")));
         list.setDivider(color);
         list.setDividerHeight(Graphics.dpToPx(activity, sepMetrics.optInt("thickness")));

         View div = parentView.findViewById(R.id.searchbar_separator);
         // Reuses the separator view's existing layout params when there are any, otherwise starts
         // from full width and height 1; the height is then overridden with the thickness.
         LinearLayout.LayoutParams params = (div.getLayoutParams() != null ? (LinearLayout.LayoutParams)div.getLayoutParams() : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
         params.height = Graphics.dpToPx(activity, sepMetrics.optInt("thickness"));
         div.setLayoutParams(params);

         div.setBackgroundColor(Color.parseColor(sepMetrics.optString("color")));
      }

      // Select background color
      if(this.tableMetrics != null) {
         // The table padding is applied as top and bottom margins of the list, not as padding; the
         // left and right margins stay 0.
         JSONObject padding = this.tableMetrics.optJSONObject("padding");
         LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
         layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
         list.setLayoutParams(layoutParams);

         list.setBackgroundColor(Color.parseColor(this.tableMetrics.optString("background-color")));
      }

      //only search now if we don't have a query already applied
      if (!queryApplied) {
         // getSearchText trims, so a field holding only spaces counts as empty and resets the
         // controls instead of searching.
         if(getSearchText().length() > 0) {
            performSearch();
         } else {
            cancelSearch();
         }
      }

      // Focuses the field and asks for the soft keyboard so the user can type straight away;
      // SHOW_IMPLICIT lets the input method decline the request.
      etSearchText.requestFocus();
      InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      inputMethodManager.showSoftInput(etSearchText, InputMethodManager.SHOW_IMPLICIT);

      helpManager.trigger("ch_tmpl_search_global");
   }

   @Override
   public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      //nothing to do
   }

   @Override
   public void onTextChanged(CharSequence s, int start, int before, int count) {
      //nothing to do
   }

   @Override
   public void afterTextChanged(Editable s) {
      // Of the three watcher callbacks, only this one acts; it runs after the editable already
      // holds its new content.
      handleTextChange();
   }

   /**
    * Debounces typing. Each keystroke cancels the pending Timer and schedules one that fires after
    * searchAutoStartDelay ms on the Timer's own thread. With a start length of 3, typing "ab"
    * clears the results and title when the timer fires, while "abc" starts a search for "abc".
    */
   private void handleTextChange() {
      if(timer != null) {
         timer.cancel();
      }

      final Editable text = etSearchText.getText();
      // The trimmed query is captured now, but the length test below reads the editable when the
      // timer fires, and does not trim it.
      final String searchText = getSearchText();

      // Timer tasks run off the UI thread. performSearch only starts another thread, but the reset
      // path touches views and so is posted to the UI thread.
      timer = new Timer();
      timer.schedule(new TimerTask() {
         @Override
         public void run() {
            if(text.toString().length() >= searchAutoStartLength) {
               performSearch(searchText, false);
            } else {
               activity.runOnUiThread(new Runnable() {

                  @Override
                  public void run() {
                     cancelSearch();
                     resetSearch();
                  }
               });
            }
         }
      }, this.searchAutoStartDelay);
   }

   private void resetSearch() {
      // Restores the default title, hides the count and detaches the adapter so the list is empty;
      // it is called only on the UI thread.
      setActionBarTitle(defaultActionBarTitle);
      tvSearchResultCount.setVisibility(View.GONE);
      ((ListView)findViewById(android.R.id.list)).setAdapter(null);
   }

   /**
    * Searches the current field text right away and drops any pending debounce, so the same text
    * is not searched a second time when the timer fires.
    */
   private void performSearch() {
      if(timer != null) {
         timer.cancel();
      }

      performSearch(getSearchText(), false);
   }

   /**
    * Starts a new UniversalSearchThread for searchText. With skipIfSame, a call for the same text
    * as the current thread returns early; after cancelSearch the thread is null, so the same text
    * is searched again. A thread that is still running is interrupted, and its isInterrupted
    * checks stop it from publishing results. Exceptions are printed and swallowed, so a failed
    * start leaves the previous thread in ust.
    */
   public void performSearch(String searchText, boolean skipIfSame) {
      if (searchText == null) {
         return;
      }
      try {
         // if old search was for same text, we have nothing to do
         if (ust != null && ust.getQuery().equals(searchText) && skipIfSame) {
            return;
         }
         // if a thread is alive and not interrupted, halt it
         if(ust != null && !ust.isInterrupted() && ust.isAlive()) {
            ust.interrupt();
         }
         ust = new UniversalSearchThread(searchText);
         ust.start();
      } catch(Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Hides progress and cancel, shows help, and drops the current thread. It touches views, so it
    * must run on the UI thread; the debounce path posts it there.
    */
   private void cancelSearch() {
      this.searchProgress.setVisibility(View.GONE);
      this.searchCancel.setVisibility(View.GONE);
      this.searchHelp.setVisibility(View.VISIBLE);

      if(ust != null) {
         if(ust.isAlive() && !ust.isInterrupted()) {
            ust.interrupt();
         }
         ust = null;
      }
   }

   /**
    * Trimmed field text; a field holding only spaces yields an empty string.
    */
   private String getSearchText() {
      return etSearchText.getText().toString().trim();
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // The position indexes searchResults directly. This matches what is shown because the
      // adapter serves the same list in the same sorted order.
      FMSearchResult sr = searchResults.get(position);
      String type = sr.type;
      String mappedId = sr.id;
      // Every branch shares this bundle, which holds the result's id; branches add their own
      // extras before it is attached at the end.
      Bundle bundle = new Bundle();
      bundle.putString("id", mappedId);
      Fragment f = null;
      if(type.equals(EXHIBITOR)) {
         f = new ExhibitorDetailFragment();
      } else if (type.equals(EVENT)) {
         f = new EventDetailFragment();
      } else if (type.equals(SPEAKER)) {
         f = new SpeakerDetailFragment();
      } else if (type.equals(LOCALPLACE)) {
         f = new LocalPlaceDetailFragment();
      } else if (type.equals(PAPER)) {
         f = new AbstractDetailFragment();
      } else if (type.equals(PERSON)) {
         f = new PersonDetailFragment();
      } else if (type.equals(PRODUCT)) {
         Bundle b = new Bundle();
         bundle.putString("id", mappedId);
         f = new ProductDetailFragment();
         f.setArguments(b);
      } else if (type.equals(PLACE)) {
         // f is whatever handlePlacesAction returns; a null return opens nothing here.
         f = PlacesListFragment.handlePlacesAction(activity, mappedId);
      } else if (type.equals(BOOK)) {
         f = new BookFragment();
      } else if (type.equals(ALERT)) {
         f = new AlertDetailFragment();
         bundle.putBoolean("inSidebar", false);
      } else if (type.equals(DAILY) || type.equals(DOCUMENT)) {
         f = new ShowDocumentsFragment();
      } else if (type.equals(NOTE)) {
         // Notes route three ways. Handout notes open the handout viewer directly. Notes with an
         // external reference open through NotesConveniences when that path is enabled. The rest
         // open NotesFragment with the link and note ids. The first two leave f null, so no
         // fragment is pushed.
         if (sr.noteType.equals("handout")) {
            f = null;
            PDFViewer.handlePDFAction(activity, sr.linkedId, sr.handoutType);
         } else if (NotesConveniences.useEvernote(activity) && sr.evernoteRef != null && !sr.evernoteRef.isEmpty()) {
            f = null; // Don't need to open a fragment here.
            NotesConveniences.openEvernote(activity, null, sr.noteType, sr.linkedId, sr.name, String.valueOf(sr.id), null, null);
         } else {
            f = new NotesFragment();
            bundle.putString("linkedId", sr.linkedId);
            bundle.putString("linkedName", sr.name);
            bundle.putString("type", sr.noteType);
            bundle.putString("mapNoteId", mappedId);
            bundle.putString("noteId", mappedId);
         }
      } else if (type.equals(SCREEN)) {
         // Screens are looked up by the name kept in linkedId, and the tag built from that name
         // tells the fragments of different screens apart.
         bundle.putString("name", sr.linkedId);
         ScreenRendererFragment screenFragment = new ScreenRendererFragment();
         screenFragment.fragmentTag = "ScreenRendererFragment_" + sr.linkedId;
         f = screenFragment;
      } else if (type.equals(CATEGORY)) {
         // Categories open the exhibitor list filtered by categoryId.
         bundle.putString("categoryId", mappedId);
         f = new ExhibitorsListFragment();
      }

      // A fragment is pushed only when the host implements FragmentLauncher, and then through the
      // PanesActivity cast. A type that matches no branch leaves f null, so the click does
      // nothing.
      if (f != null && activity != null && activity instanceof FragmentLauncher) {
         f.setArguments(bundle);
         ((PanesActivity) activity).addFragment(this, f);
      }
   }

   /**
    * Builds a search fragment from a parameter map: a "query" entry becomes the query argument,
    * which init searches at once. Other entries are ignored.
    */
   public static UniversalSearchFragment handleSearchFragmentAction(Context context, HashMap<String, String> params) {
      UniversalSearchFragment usf = new UniversalSearchFragment();

      if (params.containsKey("query")) {
         Bundle bundle = new Bundle();
         bundle.putString("query", params.get("query"));
         usf.setArguments(bundle);
      }

      return usf;
   }

   /**
    * Returns the serverIds of places whose name matches any of the given terms. For terms hall and
    * b, the SQL ends with (UPPER(name) LIKE ?)  OR (UPPER(name) LIKE ?) and binds %hall% and %b%.
    * Callers must pass at least one term, because the WHERE clause gets no other condition.
    */
   public static List<String> searchMapNames(List<String> subs, Context activity) {
      // Construct a subquery, and assemble args for subquery
      List<String> ids = new ArrayList<String>();
      String subQuery = "SELECT serverId FROM places WHERE ";
      String[] args = new String[subs.size()];
      for (int i = 0; i < subs.size(); i++) {
         args[i] = "%" + subs.get(i) + "%";
         subQuery += "(UPPER(name) LIKE ?) ";
         if (i != subs.size() - 1) {
            subQuery += " OR ";
         }
      }

      // Get and return ids
      QueryResults rs = FMDatabase.getDatabase(activity).rawQuery(subQuery, args);
      while (rs.moveToNext()) ids.add(rs.getString(0));
      return ids;
   }

   /**
    * Returns the rowids of places whose name matches the parser's terms; getMapNotesQuery uses it.
    * With no terms, no search condition is appended.
    */
   public static List<String> searchMapNames(Context activity, BooleanSearch parser) {
      List<String> ids = new ArrayList<String>();

      // Create list query
      QueryBuilder builder = new QueryBuilder("SELECT rowid");
      builder.addFrom("places");

      // Add search
      if (parser.getSearchTerms().size() > 0) {
         StringBuilder search = new StringBuilder();
         search.append("(");
         // [[@]] is the term marker in the clause template that is passed to parser.getQuery; the
         // same pattern recurs in every sub-query below.
         search.append("IfNull(lower(name), '') LIKE '%[[@]]%'");
         search.append(")");
         builder.append(parser.getQuery(search.toString()));
      }

      // Get and return ids
      QueryResults rs = FMDatabase.getDatabase(activity).rawQuery(builder.getQuery(), null);
      while (rs.moveToNext()) ids.add(rs.getString(0));
      return ids;
   }

   /**
    * One ranked hit. score first collects metadata points during scoring, is then averaged, and
    * finally gets the title points added. The note fields are read only by the note and screen
    * branches of scoring and clicking.
    */
   private class FMSearchResult implements Comparable<FMSearchResult> {
      String id;
      String type;
      String name;
      String typeText;
      int typeColor;
      String description;
      double score = 0;
      String noteType;
      String linkedId;
      String evernoteRef;
      String handoutType; // Only to be used when type == Note; AND noteType == Handout

      /**
       * Sorts by descending score. With this at 1.5 and other at 3.0, 3.0 is compared with 1.5,
       * giving 1, so this sorts after other. Equal scores compare trimmed names with other first
       * in the call, which reverses the order. A null name on other returns -1 and a null on this
       * returns 1; both put the null-named result later.
       */
      public int compareTo(FMSearchResult other) {
         Double thisScore = Double.valueOf(other.score);
         Double otherScore = Double.valueOf(this.score);
         int comparison = thisScore.compareTo(otherScore);
         if (comparison == 0) {
            if (other.name == null)
               comparison =  -1;
            else if (this.name == null)
               comparison = 1;
            else
               comparison =  other.name.trim().compareTo(this.name.trim());
         }
         return comparison;
      }
   }

   /**
    * Serves searchResults to the list. The constructor sorts that shared list in place, so the
    * order onItemClick indexes is the order shown; the adapter must be built after searchResults
    * has been swapped in.
    */
   public class FMSearchResultsAdapter extends BaseAdapter {

      public FMSearchResultsAdapter () {
         Collections.sort(searchResults);
      }

      @Override
      public int getCount() {
         return searchResults.size();
      }

      @Override
      public Object getItem(int position) {
         return searchResults.get(position);
      }

      @Override
      public long getItemId(int position) {
         // Row ids are plain positions, which is also what onItemClick uses.
         return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         View view;
         ListViewHolder holder;

         // Holder pattern: new rows cache their views and load the arrow image once, while
         // recycled rows reuse the holder stored in the tag.
         if(convertView == null) {
            holder = new ListViewHolder();
            view = ListUtils.getSearchResultLayout(activity);
            holder.listTitle = (TextView) view.findViewById(androidx.work.R.id.title);
            holder.listCaption = (TextView)view.findViewById(R.id.caption);
            holder.arrow = (ImageView) view.findViewById(R.id.arrow);
            imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);
            view.setTag(holder);
         } else {
            view = convertView;
            holder = (ListViewHolder)view.getTag();
         }

         FMSearchResult sr = searchResults.get(position);
         holder.listTitle.setText(sr.name);
         // A null description hides the caption; an empty one still shows an empty caption, as
         // screens have.
         if (sr.description != null) {
            holder.listCaption.setText(sr.description);
            holder.listCaption.setVisibility(View.VISIBLE);
         } else {
            holder.listCaption.setVisibility(View.GONE);
         }

         // The type label is looked up on every bind instead of being cached in the holder.
         TextView typeTextView = (TextView) view.findViewById(R.id.type);
         typeTextView.setText(sr.typeText);
         typeTextView.setTextColor(sr.typeColor);

         return view;
      }
   }

   /**
    * Runs one search off the UI thread; each instance handles one query and runs once. Both
    * cancelled and interrupt stop the work: every query step and row loop checks them, and results
    * are published only if neither is set. queryParams is rebuilt before each SQL string because
    * the builder methods append bind values to it.
    */
   protected class UniversalSearchThread extends Thread implements DialogInterface.OnCancelListener {
      private String query;
      private FMSearchResultsAdapter adapter;
      String entityQuery;
      List<String> queryParams;
      boolean cancelled = false;
      BooleanSearch searchParser;

      /**
       * Never returns null, so performSearch can call equals on it without a null check.
       */
      public String getQuery() {
         return query == null ? "" : query;
      }

      /**
       * entityQuery keeps the raw text for the result count and the title; the BooleanSearch
       * parser receives the text in run.
       */
      public UniversalSearchThread(String query) {
         this.query = query;
         this.entityQuery = query;
         this.searchParser = new BooleanSearch(activity);
      }

      @Override
      public void run() {
         // Reset at the start, so only an onCancel during this run stops it.
         cancelled = false;
         try {
            if(activity != null && !activity.isFinishing()) {

               // Progress and cancel are shown on the UI thread before any query runs.
               activity.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                     searchProgress.setVisibility(View.VISIBLE);
                     searchCancel.setVisibility(View.VISIBLE);
                     searchHelp.setVisibility(View.GONE);
                  }
               });

               // The parser must hold the query before any builder method reads its terms.
               this.searchParser.setSearchString(this.query);

               // Milliseconds divided by 1000 give whole seconds, so 12,345,678 ms becomes
               // "12345". This value must be set before getExhibitorQuery and getEventQuery bind
               // it.
               currentTimestamp = Long.toString(new Date().getTime() / 1000);
               UserDatabase.logAction(activity, "UniversalSearch", query);
               // Hits from every source collect here, and the list is swapped in only when the run
               // completes.
               final ArrayList<FMSearchResult> searchResultsTemp = new ArrayList<FMSearchResult>();

               // Sections run in a fixed order: exhibitors, events, speakers, persons and
               // products, each behind its own lock flag, then the combined entity query, then the
               // user database. A section is skipped once the run is cancelled or interrupted.
               if (!SyncEngine.isFeatureLocked(activity, "exhibitors", false) && !cancelled && !this.isInterrupted()) {
                  // Parse the searchString, get a query
                  queryParams = new ArrayList<String>();
                  // This local shadows the query field, which still holds the user's text. The
                  // params list was just renewed because the builder may append timestamp binds
                  // that belong only to this SQL string.
                  String query = getExhibitorQuery();
                  performQuery(query, searchResultsTemp);
               }

               if (!SyncEngine.isFeatureLocked(activity, "events", false) && !cancelled && !this.isInterrupted()) {
                  queryParams = new ArrayList<String>();
                  String query = getEventQuery();
                  performQuery(query, searchResultsTemp);
               }

               if (!SyncEngine.isFeatureLocked(activity, "speakers", false) && !cancelled && !this.isInterrupted()) {
                  queryParams = new ArrayList<String>();
                  String query = getSpeakerQuery();
                  performQuery(query, searchResultsTemp);
               }

               if (!SyncEngine.isFeatureLocked(activity, "persons", false) && !cancelled && !this.isInterrupted()) {
                  queryParams = new ArrayList<String>();
                  String query = getPeopleQuery();
                  performQuery(query, searchResultsTemp);
               }

               if (!SyncEngine.isFeatureLocked(activity, "products", false) && !cancelled && !this.isInterrupted()) {
                  queryParams = new ArrayList<String>();
                  String query = getProductsQuery();
                  performQuery(query, searchResultsTemp);
               }

               // The entity query unions the remaining show tables and checks its own feature
               // flags.
               if (!cancelled && !this.isInterrupted()) {
                  queryParams = new ArrayList<String>();
                  String query = getEntityQuery();
                  performQuery(query, searchResultsTemp);
               }

               // Notes and custom screens live in the user database, so this block opens a Cursor
               // there instead of calling performQuery, then scores the rows with the Cursor
               // overload.
               Cursor rs = null;
               queryParams = new ArrayList<String>();
               String userDataQuery = getUserDataQuery();
               // An empty params list is passed as null, as in performQuery.
               int paramsCount = queryParams.size();
               String[] queryParamsArr = paramsCount > 0 ? queryParams.toArray(new String[paramsCount]) : null;
               if (!cancelled && !this.isInterrupted()) {
                  rs = UserDatabase.getDatabase(activity).rawQuery(userDataQuery, queryParamsArr);
               }
               if (!cancelled && !this.isInterrupted() && rs != null) {
                  scoreResults(rs, searchResultsTemp);
               }

               // Publishing is skipped if the activity is gone or finishing; otherwise the list,
               // count and title are updated on the UI thread.
               if (activity != null && !activity.isFinishing()) {

                  activity.runOnUiThread(new Runnable() {

                     @Override
                     public void run() {
                        try {
                           // handle a thread interruption, we don't
                           // need to make changes to the UI.
                           if (!cancelled && !UniversalSearchThread.this.isInterrupted()) {
                              // The shared list is swapped on the UI thread, and only when the
                              // search was not cancelled, so a superseded thread cannot overwrite
                              // newer results.
                              searchResults = searchResultsTemp;
                              // A new thread is built for each search, so adapter is null on this
                              // single publish, and the new adapter sorts the list.
                              if(adapter == null) {
                                 adapter = new FMSearchResultsAdapter();
                              } else {
                                 adapter.notifyDataSetChanged();
                              }
                              ListView list = (ListView) findViewById(android.R.id.list);
                              list.setAdapter(adapter);
                              list.setOnItemClickListener(UniversalSearchFragment.this);
                              list.setFastScrollEnabled(false);

                              // Display the result count
                              if (entityQuery != null && entityQuery.length() > 0) {
                                 // The count and quoted title appear for any non-empty query text.
                                 // With untranslated strings, 4 hits for poster give "Your search
                                 // returned 4 results." and a title of the search prefix followed
                                 // by "poster" in quotes.
                                 tvSearchResultCount.setText(SyncEngine.localizeString(UniversalSearchFragment.this.activity, "Your search returned") + " " + adapter.getCount() + " " + SyncEngine.localizeString(UniversalSearchFragment.this.activity, "results") + ".");
                                 tvSearchResultCount.setVisibility(View.VISIBLE);

                                 setActionBarTitle(actionBarSearchString + " \"" + entityQuery + "\"");
                              } else {
                                 // Hide the result count
                                 tvSearchResultCount.setVisibility(View.GONE);

                                 setActionBarTitle(defaultActionBarTitle);
                              }
                           }
                        } catch(Exception e) {
                           e.printStackTrace();
                        }

                        // Runs even when the results were discarded or the update threw, so the
                        // controls always return to idle.
                        searchProgress.setVisibility(View.GONE);
                        searchCancel.setVisibility(View.GONE);
                        searchHelp.setVisibility(View.VISIBLE);
                     }
                  });
               }
            }
         } catch (Exception e) {
            // An exception or an out-of-memory error ends the run without results and returns the
            // controls to idle on the UI thread.
            e.printStackTrace();
            activity.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  searchProgress.setVisibility(View.GONE);
                  searchCancel.setVisibility(View.GONE);
                  searchHelp.setVisibility(View.VISIBLE);
               }
            });
         } catch(OutOfMemoryError e) {
            e.printStackTrace();
            activity.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  searchProgress.setVisibility(View.GONE);
                  searchCancel.setVisibility(View.GONE);
                  searchHelp.setVisibility(View.VISIBLE);
               }
            });
         }
      }

      /**
       * Runs one show-database query with the current queryParams and scores its rows into
       * searchResultsTemp. Empty params become null, and both the query and the scoring are
       * skipped once the run is cancelled or interrupted.
       */
      protected void performQuery(String query, ArrayList<FMSearchResult> searchResultsTemp) {
         QueryResults rs = null;
         int paramsCount = queryParams.size();
         String[] queryParamsArr = paramsCount > 0 ? queryParams.toArray(new String[paramsCount]) : null;
         if (!cancelled && !this.isInterrupted()) {
            rs = FMDatabase.getDatabase(activity).rawQuery(query, queryParamsArr);
         }
         if (!cancelled && !this.isInterrupted() && rs != null) {
            scoreResults(rs, searchResultsTemp);
         }
      }

      // Scores rows read from the user database
      public void scoreResults(Cursor rs, List<FMSearchResult> results) {
         // Rows follow the nine-column layout shared by every sub-query: 0 id, 1 type, 2 name, 3
         // description, 4 date, then meta1 to meta4 in columns 5 to 8.
         SimpleDateFormat sdf = Temporal.getDateTimeFormat(activity);
         sdf.setTimeZone(FMDatabase.getTimeZone(activity));

         // Pre-localize the type labels
         Map<String, ThemeVariable> themeVariables = SyncEngine.getThemeVariables(activity);
         // Labels and colors are resolved once per call rather than once per row; getThemeColor
         // receives a fallback hex value for each theme key.
         String exhibitorType = SyncEngine.localizeString(activity, "Exhibitor", "Exhibitor", "Exhibitors").toUpperCase();
         int exhibitorTypeColor = SyncEngine.getThemeColor(activity, "label-color-exhibitor", "#6B6BC7", themeVariables);
         String booth = SyncEngine.localizeString(activity, "Booths", "Booths", "Exhibitors");
         String categoryType = SyncEngine.localizeString(activity, "Exhibitor Category", "Exhibitor Category", "Maps").toUpperCase();
         int categoryTypeColor = SyncEngine.getThemeColor(activity, "label-color-exhibitor-categories", "#bf3636", themeVariables);
         String eventType = SyncEngine.localizeString(activity, "Event", "Event", "Events").toUpperCase();
         int eventTypeColor = SyncEngine.getThemeColor(activity, "label-color-event", "#597DE7", themeVariables);
         String speakerType = SyncEngine.localizeString(activity, "Speaker", "Speaker", "Speakers").toUpperCase();
         int speakerTypeColor = SyncEngine.getThemeColor(activity, "label-color-speaker", "#428F92", themeVariables);
         String localPlaceType = SyncEngine.localizeString(activity, "Local Place", "Local Place", "LocalPlaces").toUpperCase();
         int localPlaceTypeColor = SyncEngine.getThemeColor(activity, "label-color-localplace", "#3FDADA", themeVariables);
         String abstractType = SyncEngine.localizeString(activity, "Abstract", "Abstract", "Abstracts").toUpperCase();
         int abstractTypeColor = SyncEngine.getThemeColor(activity, "label-color-abstract", "#428F92", themeVariables);
         String personType = SyncEngine.localizeString(activity, "Attendee", "Attendee", "People").toUpperCase();
         int peopleTypeColor = SyncEngine.getThemeColor(activity, "label-color-person", "#FA8072", themeVariables);
         String productType = SyncEngine.localizeString(activity, "Product").toUpperCase();
         int productTypeColor = SyncEngine.getThemeColor(activity, "label-color-product", "#E660E6", themeVariables);
         String mapType = SyncEngine.localizeString(activity, "Map", "Map", "Maps").toUpperCase();
         int mapTypeColor = SyncEngine.getThemeColor(activity, "label-color-place", "#6CCC6C", themeVariables);
         String bookType = SyncEngine.localizeString(activity, "Book").toUpperCase();
         int bookTypeColor = SyncEngine.getThemeColor(activity, "label-color-book", "#DB7D33", themeVariables);
         String alertType = SyncEngine.localizeString(activity, "Alert", "Alert", "Alerts").toUpperCase();
         int alertTypeColor = SyncEngine.getThemeColor(activity, "label-color-alert", "#DB537B", themeVariables);
         String dailyType = SyncEngine.localizeString(activity, "Show Daily").toUpperCase();
         int dailyTypeColor = SyncEngine.getThemeColor(activity, "label-color-daily", "#DB7D33", themeVariables);
         String documentType = SyncEngine.localizeString(activity, "Show Document").toUpperCase();
         int documentTypeColor = SyncEngine.getThemeColor(activity, "label-color-showdocument", "#DB7D33", themeVariables);
         String noteLabel = SyncEngine.localizeString(activity, "note").toUpperCase();
         int noteLabelColor = SyncEngine.getThemeColor(activity, "label-color-note", "#000000", themeVariables);
         String screenLabel = SyncEngine.localizeString(activity, "Screen", "Screen").toUpperCase();
         int screenLabelColor = SyncEngine.getThemeColor(activity, "label-color-screen", "#808080", themeVariables);

         // Determine current language
         String language = SyncEngine.getLanguage(activity);

         // Reading stops as soon as the run is cancelled or interrupted, keeping only the rows
         // already scored.
         while(rs.moveToNext() && !cancelled && !this.isInterrupted()) {
            FMSearchResult sr = new FMSearchResult();

            sr.id = rs.getString(0);

            // The name goes through the title translation for the current language, and an HTML
            // description is reduced to plain text.
            sr.name = Translation.getTranslation(activity, "title", rs.getString(2), language, sr.id);
            sr.description = rs.getString(3);
            if (sr.description != null && !sr.description.isEmpty()) {
               sr.description = Html.fromHtml(sr.description).toString();
            }
            sr.type = rs.getString(1);
            // divideBy counts the metadata values summed into sr.score so that they can be
            // averaged at the end. It stays 0 for places and categories, which score on the title
            // alone.
            int divideBy = 0;

            boolean add = true;

            // title score
            int score = 0;
            // The title score is added to an int, so its fraction is dropped: 150.7 becomes 150.
            double scoreTitle = scoreTitle(sr.name);
            score += scoreTitle;

            // Exhibitors score the description and the booth numbers into the metadata sum, the
            // booth numbers through scoreTitle. The caption becomes the booth label plus the
            // numbers, or null when there are none.
            if (sr.type.equals(EXHIBITOR)) {
               sr.typeText = exhibitorType;
               sr.typeColor = exhibitorTypeColor;
               sr.score += scoreMetaData(sr.description);
               divideBy = 2;

               sr.score += scoreTitle(rs.getString(5));
               if(!rs.isNull(5)) {
                  sr.description = booth + ": " + rs.getString(5);
               } else {
                  sr.description = null;
               }

               // Each handout title adds its score and adds one to the divisor, so three handouts
               // turn a divisor of 2 into 5. A failed lookup is reported, and the row keeps its
               // other points.
               if (searchExhibitorHandouts) {
                  try {
                     QueryResults rsHandouts = FMDatabase.getDatabase(activity).rawQuery("SELECT title FROM handouts WHERE assignedId = ? " +
                           "AND assignedType = 'exhibitor'", new String[] { sr.id });
                     while (rsHandouts.moveToNext()) {
                        sr.score += scoreMetaData(rsHandouts.getString(0));
                        divideBy++;
                     }
                  } catch (Exception e) {
                     e.printStackTrace();
                     FMApplication.handleSilentException(e);
                  }
               }

            } else if (sr.type.equals(EVENT)) {
               sr.typeText = eventType;
               // Event dates are stored in seconds; multiplying by 1000 gives the milliseconds
               // Date needs, and the formatted start replaces the description.
               sr.description = sdf.format(new Date(rs.getLong(4)*1000));
               sr.typeColor = eventTypeColor;

               // The event divisor is three metadata columns plus one per handout.
               divideBy = 3;
               sr.score += scoreMetaData(rs.getString(5));
               sr.score += scoreMetaData(rs.getString(6));
               sr.score += scoreMetaData(rs.getString(7));

               if (searchSessionHandouts) {
                  try {
                     QueryResults rsHandouts = FMDatabase.getDatabase(activity).rawQuery("SELECT title FROM handouts sh " +
                           "INNER JOIN events e ON e.serverId = sh.assignedId WHERE e.serverId = ? " +
                           "AND sh.assignedType = 'event'", new String[] { sr.id });
                     while (rsHandouts.moveToNext()) {
                        sr.score += scoreMetaData(rsHandouts.getString(0));
                        divideBy++;
                     }
                  } catch (Exception e) {
                     e.printStackTrace();
                     FMApplication.handleSilentException(e);
                  }
               }

            } else if (sr.type.equals(SPEAKER)) {
               sr.typeText = speakerType;
               sr.typeColor = speakerTypeColor;

               divideBy = 2;
               sr.score += scoreMetaData(rs.getString(5));
               sr.score += scoreMetaData(rs.getString(6));

            } else if (sr.type.equals(LOCALPLACE)) {
               sr.typeText = localPlaceType;
               sr.typeColor = localPlaceTypeColor;

               divideBy = 3;
               sr.score += scoreMetaData(rs.getString(5));
               sr.score += scoreMetaData(rs.getString(6));
               sr.score += scoreMetaData(rs.getString(7));

            } else if (sr.type.equals(PAPER)) {
               // Papers start with keywords only. The body and author flags each add a column, and
               // the author path also adds each linked speaker name, skipping papers embargoed for
               // all.
               sr.typeText = abstractType;
               sr.typeColor = abstractTypeColor;

               divideBy = 1;
               sr.score += scoreMetaData(rs.getString(5));

               if (abstractsSearchBody) {
                  divideBy += 1;
                  sr.score += scoreMetaData(rs.getString(6));
               }

               if (abstractsSearchAuthor) {
                  divideBy += 1;
                  sr.score += scoreMetaData(rs.getString(7));

                  try {
                     QueryResults rsHandouts = FMDatabase.getDatabase(activity).rawQuery("SELECT speakers.name FROM " +
                           "abstracts LEFT JOIN abstractAuthors ON abstracts.serverId = abstractAuthors.abstractId " +
                           "LEFT OUTER JOIN speakers ON speakers.serverId = abstractAuthors.speakerId WHERE " +
                           "abstracts.serverId = ? AND NOT (embargoType = 'all' AND isEmbargoed == 1)", new String[] { sr.id });
                     while (rsHandouts.moveToNext()) {
                        sr.score += scoreMetaData(rsHandouts.getString(0));
                        divideBy++;
                     }
                  } catch (Exception e) {
                     e.printStackTrace();
                     FMApplication.handleSilentException(e);
                  }
               }

            } else if (sr.type.equals(PERSON)) {
               sr.typeText = personType;
               sr.typeColor = peopleTypeColor;

               divideBy = 2;
               sr.score += scoreMetaData(rs.getString(5));
               sr.score += scoreMetaData(rs.getString(6));

            } else if (sr.type.equals(PRODUCT)) {
               sr.typeText = productType;
               sr.typeColor = productTypeColor;

               divideBy = 1;
               sr.score += scoreMetaData(rs.getString(5));

               if (searchProductHandouts) {
                  try {
                     QueryResults rsHandouts = FMDatabase.getDatabase(activity).rawQuery("SELECT title FROM handouts " +
                           "WHERE assignedId = ? AND assignedType = 'product'", new String[] { sr.id });
                     while (rsHandouts.moveToNext()) {
                        sr.score += scoreMetaData(rsHandouts.getString(0));
                        divideBy++;
                     }
                  } catch (Exception e) {
                     e.printStackTrace();
                     FMApplication.handleSilentException(e);
                  }
               }

            } else if (sr.type.equals(PLACE)) {
               sr.typeText = mapType;
               sr.typeColor = mapTypeColor;

            } else if (sr.type.equals(BOOK)) {
               sr.typeText = bookType;
               sr.typeColor = bookTypeColor;

               divideBy = 2;
               sr.score += scoreMetaData(rs.getString(5));
               sr.score += scoreMetaData(rs.getString(6));

            } else if (sr.type.equals(ALERT)) {
               // Alerts dated in the future are dropped entirely; past ones show their formatted
               // date.
               Date alertDate = new Date(rs.getLong(4)*1000);
               if(alertDate.getTime() > new Date().getTime()) {
                  add = false;
                  // Suppress from search results.
               } else {
                  sr.typeText = alertType;
                  sr.typeColor = alertTypeColor;

                  divideBy = 1;
                  sr.score += scoreMetaData(rs.getString(5));
                  sr.description = sdf.format(alertDate);
               }
            } else if (sr.type.equals(DAILY)) {
               sr.typeText = dailyType;
               sr.typeColor = dailyTypeColor;

               divideBy = 1;
               sr.score += scoreMetaData(rs.getString(5));

            } else if (sr.type.equals(DOCUMENT)) {
               sr.typeText = documentType;
               sr.typeColor = documentTypeColor;

               divideBy = 1;
               sr.score += scoreMetaData(rs.getString(5));

            } else if (sr.type.equals(NOTE)) {
               // Note names are replaced: a map note takes the place name found by rowid, and a
               // handout note takes the handout name. The new name is scored again into the
               // averaged part, on top of the title points from the original name.
               sr.typeText = noteLabel;
               sr.noteType = rs.getString(5);
               sr.linkedId = rs.getString(6);
               sr.handoutType = rs.getString(7);
               sr.evernoteRef = rs.getString(8);

               if (sr.noteType.equals("map")) {
                  QueryResults rsTemp = FMDatabase.getDatabase(activity).rawQuery("SELECT name, serverId FROM places WHERE rowid = ?", new String[] {
                        sr.linkedId
                  });
                  if (rsTemp.moveToNext()) sr.name = rsTemp.getString(0);
               } else if (sr.noteType.equals("handout")) {
                  sr.name = UserDatabase.getHandoutName(activity, sr.linkedId, sr.handoutType, FMDatabase.getDatabase(activity));
               }

               // A note with no text but with an external reference gets a fixed caption, which is
               // then scored as metadata.
               if ((sr.description == null || sr.description.isEmpty())
                     && sr.evernoteRef != null && !sr.evernoteRef.isEmpty()) {
                  sr.description = "Saved in Evernote";
               }

               sr.typeColor = noteLabelColor;

               sr.score += scoreTitle(sr.name);
               divideBy = 2;

               sr.score += scoreMetaData(sr.description);

            } else if (sr.type.equals(SCREEN)) {
               // Screens keep their raw title, use meta2 as linkedId for opening, show an empty
               // caption, and average the title score with the body score.
               sr.typeText = screenLabel;
               sr.name = rs.getString(2);
               sr.linkedId = rs.getString(6); // Extra field because it could be different from the name
               sr.description = ""; // Just make it empty
               sr.typeColor = screenLabelColor;

               sr.score += scoreTitle(sr.name);
               sr.score += scoreMetaData(rs.getString(5));
               divideBy = 2;

            } else if (sr.type.equals(CATEGORY)) {
               sr.typeText = categoryType;
               sr.typeColor = categoryTypeColor;
            }

            // The final score is the metadata average plus the title points. An event with title
            // points 200, metadata points 50, 0 and 0, and no handouts scores 50 / 3 + 200, about
            // 216.7. Rows whose total is 0 or less are dropped.
            if (add) {
               // Average the metadata score
               if(divideBy > 0) {
                  sr.score = sr.score / divideBy;
               }
               // Add the title score
               sr.score += score;

               if (sr.score > 0) {
                  results.add(sr);
               }
            }
         }
         // The Cursor is closed here once all its rows are read.
         rs.close();
      }

      // Scores rows read from the show database
      public void scoreResults(QueryResults rs, List<FMSearchResult> results) {
         // Applies the same scoring as the Cursor overload to QueryResults from the show database;
         // the lookups that differ are noted below.
         SimpleDateFormat sdf = Temporal.getDateTimeFormat(activity);
         sdf.setTimeZone(FMDatabase.getTimeZone(activity));

         // Pre-localize the type labels
         Map<String, ThemeVariable> themeVariables = SyncEngine.getThemeVariables(activity);
         // Colors are parsed directly from the theme variables, so each label key read here must
         // exist in the theme map.
         String exhibitorType = SyncEngine.localizeString(activity, "Exhibitor", "Exhibitor", "Exhibitors").toUpperCase();
         int exhibitorTypeColor = Color.parseColor(themeVariables.get("label-color-exhibitor").value);
         String booth = SyncEngine.localizeString(activity, "Booths", "Booths", "Exhibitors");
         String categoryType = SyncEngine.localizeString(activity, "Exhibitor Category", "Exhibitor Category", "Maps").toUpperCase();
         int categoryTypeColor = themeVariables.containsKey("event-calendar-time-bar-text-color") ? Color.parseColor(themeVariables.get("label-color-exhibitor-categories").value) : Color.parseColor("#BF3636");
         String eventType = SyncEngine.localizeString(activity, "Event", "Event", "Events").toUpperCase();
         int eventTypeColor = Color.parseColor(themeVariables.get("label-color-event").value);
         String speakerType = SyncEngine.localizeString(activity, "Speaker", "Speaker", "Speakers").toUpperCase();
         int speakerTypeColor = Color.parseColor(themeVariables.get("label-color-speaker").value);
         String localPlaceType = SyncEngine.localizeString(activity, "Local Place", "Local Place", "LocalPlaces").toUpperCase();
         int localPlaceTypeColor = Color.parseColor(themeVariables.get("label-color-localplace").value);
         String abstractType = SyncEngine.localizeString(activity, "Abstract", "Abstract", "Abstracts").toUpperCase();
         int abstractTypeColor = Color.parseColor(themeVariables.get("label-color-abstract").value);
         String personType = SyncEngine.localizeString(activity, "Attendee", "Attendee", "People").toUpperCase();
         int peopleTypeColor = Color.parseColor(themeVariables.get("label-color-person").value);
         String productType = SyncEngine.localizeString(activity, "Product").toUpperCase();
         int productTypeColor = Color.parseColor(themeVariables.get("label-color-product").value);
         String mapType = SyncEngine.localizeString(activity, "Map", "Map", "Maps").toUpperCase();
         int mapTypeColor = Color.parseColor(themeVariables.get("label-color-place").value);
         String bookType = SyncEngine.localizeString(activity, "Book").toUpperCase();
         int bookTypeColor = Color.parseColor(themeVariables.get("label-color-showdocument").value);
         String alertType = SyncEngine.localizeString(activity, "Alert", "Alert", "Alerts").toUpperCase();
         int alertTypeColor = Color.parseColor(themeVariables.get("label-color-alert").value);
         String dailyType = SyncEngine.localizeString(activity, "Show Daily").toUpperCase();
         int dailyTypeColor = Color.parseColor(themeVariables.get("label-color-daily").value);
         String documentType = SyncEngine.localizeString(activity, "Show Document").toUpperCase();
         int documentTypeColor = Color.parseColor(themeVariables.get("label-color-showdocument").value);
         String noteLabel = SyncEngine.localizeString(activity, "note").toUpperCase();
         int noteLabelColor = Color.parseColor(themeVariables.get("label-color-showdocument").value);

         while(rs.moveToNext() && !cancelled && !this.isInterrupted()) {
            FMSearchResult sr = new FMSearchResult();
            sr.id = rs.getString(0);

            // This overload uses the language field read in init instead of a local lookup.
            sr.name = Translation.getTranslation(activity, "title", rs.getString(2), language, sr.id);
            sr.description = rs.getString(3);
            if (sr.description != null && !sr.description.isEmpty()) {
               sr.description = Html.fromHtml(sr.description).toString();
            }
            sr.type = rs.getString(1);
            int divideBy = 0;

            boolean add = true;

            // Title score
            int score = 0;
            double scoreTitle = scoreTitle(sr.name);
            score += scoreTitle;

            if(sr.type.equals(EXHIBITOR)) {
               QueryResults rsHandouts = null;
               sr.typeText = exhibitorType;
               sr.typeColor = exhibitorTypeColor;
               sr.score += scoreMetaData(sr.description);
               divideBy = 2;

               sr.score += scoreTitle(rs.getString(5));
               if(!rs.isNull(5)) {
                  sr.description = booth + ": " + rs.getString(5);
               } else {
                  sr.description = null;
               }

               if (searchExhibitorHandouts) {
                  try {
                     rsHandouts = FMDatabase.getDatabase(activity).rawQuery("SELECT title FROM handouts WHERE assignedId = ? " +
                           "AND assignedType = 'exhibitor'", new String[] { sr.id });
                     // A null handout result is tolerated and adds nothing to the score.
                     if (rsHandouts != null) {
                        while (rsHandouts.moveToNext()) {
                           sr.score += scoreMetaData(rsHandouts.getString(0));
                           divideBy++;
                        }
                     }
                  } catch (Exception e) {
                     e.printStackTrace();
                     FMApplication.handleSilentException(e);
                  }
               }

            } else if (sr.type.equals(EVENT)) {
               sr.typeText = eventType;
               sr.description = sdf.format(new Date(rs.getLong(4)*1000));
               sr.typeColor = eventTypeColor;

               divideBy = 3;
               sr.score += scoreMetaData(rs.getString(5));
               sr.score += scoreMetaData(rs.getString(6));
               sr.score += scoreMetaData(rs.getString(7));

               if (searchSessionHandouts) {
                  try {
                     // Handouts are matched on assignedId directly here, without the join to
                     // events used in the Cursor overload.
                     QueryResults rsHandouts = FMDatabase.getDatabase(activity).rawQuery("SELECT title FROM handouts WHERE handouts.assignedId = ? " +
                           "AND assignedType = 'event'", new String[] { sr.id });
                     if (rsHandouts != null) {
                        while (rsHandouts.moveToNext()) {
                           sr.score += scoreMetaData(rsHandouts.getString(0));
                           divideBy++;
                        }
                     }
                  } catch (Exception e) {
                     e.printStackTrace();
                     FMApplication.handleSilentException(e);
                  }
               }

            } else if(sr.type.equals(SPEAKER)) {
               sr.typeText = speakerType;
               sr.typeColor = speakerTypeColor;

               divideBy = 2;
               sr.score += scoreMetaData(rs.getString(5));
               sr.score += scoreMetaData(rs.getString(6));

            } else if (sr.type.equals(LOCALPLACE)) {
               sr.typeText = localPlaceType;
               sr.typeColor = localPlaceTypeColor;

               divideBy = 3;
               sr.score += scoreMetaData(rs.getString(5));
               sr.score += scoreMetaData(rs.getString(6));
               sr.score += scoreMetaData(rs.getString(7));
            } else if (sr.type.equals(PAPER)) {
               QueryResults rsHandouts = null;
               sr.typeText = abstractType;
               sr.typeColor = abstractTypeColor;

               divideBy = 1;
               sr.score += scoreMetaData(rs.getString(5));

               if (abstractsSearchBody) {
                  divideBy += 1;
                  sr.score += scoreMetaData(rs.getString(6));
               }

               if (abstractsSearchAuthor) {
                  divideBy += 1;
                  sr.score += scoreMetaData(rs.getString(7));

                  try {
                     rsHandouts = FMDatabase.getDatabase(activity).rawQuery("SELECT speakers.name FROM " +
                           "abstracts LEFT JOIN abstractAuthors ON abstracts.serverId = abstractAuthors.abstractId " +
                           "LEFT OUTER JOIN speakers ON speakers.serverId = abstractAuthors.speakerId WHERE " +
                           "abstracts.serverId = ? AND NOT (embargoType = 'all' AND isEmbargoed == 1)", new String[] { sr.id });
                     if (rsHandouts != null) {
                        while (rsHandouts.moveToNext()) {
                           sr.score += scoreMetaData(rsHandouts.getString(0));
                           divideBy++;
                        }
                     }
                  } catch (Exception e) {
                     e.printStackTrace();
                     FMApplication.handleSilentException(e);
                  }
               }

            } else if(sr.type.equals(PERSON)) {
               sr.typeText = personType;
               sr.typeColor = peopleTypeColor;

               divideBy = 2;
               sr.score += scoreMetaData(rs.getString(5));
               sr.score += scoreMetaData(rs.getString(6));

            } else if(sr.type.equals(PRODUCT)) {
               QueryResults rsHandouts = null;
               sr.typeText = productType;
               sr.typeColor = productTypeColor;

               sr.score += scoreMetaData(rs.getString(5));
               divideBy = 1;

               if (searchProductHandouts) {
                  try {
                     rsHandouts = FMDatabase.getDatabase(activity).rawQuery("SELECT title FROM handouts " +
                           "WHERE assignedId = ? AND assignedType = 'product'", new String[] { sr.id });
                     if (rsHandouts != null) {
                        while (rsHandouts.moveToNext()) {
                           sr.score += scoreMetaData(rsHandouts.getString(0));
                           divideBy++;
                        }
                     }
                  } catch (Exception e) {
                     e.printStackTrace();
                     FMApplication.handleSilentException(e);
                  }
               }

            } else if(sr.type.equals(PLACE)) {
               sr.typeText = mapType;
               sr.typeColor = mapTypeColor;

            } else if (sr.type.equals(BOOK)) {
               sr.typeText = bookType;
               sr.typeColor = bookTypeColor;

               divideBy = 2;
               sr.score += scoreMetaData(rs.getString(5));
               sr.score += scoreMetaData(rs.getString(6));

            } else if (sr.type.equals(ALERT)) {
               Date alertDate = new Date(rs.getLong(4)*1000);
               if(alertDate.getTime() > new Date().getTime()) {
                  add = false;
                  // Alerts in the future should not be displayed in
                  // search results.
               } else {
                  sr.typeText = alertType;
                  sr.typeColor = alertTypeColor;

                  divideBy = 1;
                  sr.score += scoreMetaData(rs.getString(5));
                  sr.description = sdf.format(alertDate);
               }
            } else if (sr.type.equals(DAILY)) {
               sr.typeText = dailyType;
               sr.typeColor = dailyTypeColor;

               divideBy = 1;
               sr.score += scoreMetaData(rs.getString(5));
            } else if (sr.type.equals(DOCUMENT)) {
               sr.typeText = documentType;
               sr.typeColor = documentTypeColor;

               divideBy = 1;
               sr.score += scoreMetaData(rs.getString(5));
            } else if (sr.type.equals(NOTE)) {
               sr.typeText = noteLabel;
               sr.noteType = rs.getString(5);
               sr.linkedId = rs.getString(6);
               sr.handoutType = rs.getString(7);
               sr.evernoteRef = rs.getString(8);

               // Map notes here look up the place by serverId, while the Cursor overload looks it
               // up by rowid.
               if (sr.noteType.equals("map")) {
                  QueryResults rsTemp = FMDatabase.getDatabase(activity).rawQuery("SELECT name, serverId FROM places WHERE serverId = ?", new String[] {
                        sr.linkedId
                  });
                  if (rsTemp != null && rsTemp.moveToNext()) sr.name = rsTemp.getString(0);
               } else if (sr.noteType.equals("handout")) {
                  sr.name = UserDatabase.getHandoutName(activity, sr.linkedId, sr.handoutType, FMDatabase.getDatabase(activity));
               }

               if ((sr.description == null || sr.description.isEmpty())
                     && sr.evernoteRef != null && !sr.evernoteRef.isEmpty()) {
                  sr.description = "Saved in Evernote";
               }

               sr.typeColor = noteLabelColor;

               sr.score += scoreTitle(sr.name);
               divideBy = 2;

               sr.score += scoreMetaData(sr.description);
            } else if(sr.type.equals(CATEGORY)) {
               sr.typeText = categoryType;
               sr.typeColor = categoryTypeColor;
            }

            // Perform additional checks
            if (add) {
               // Average the metadata score
               if(divideBy > 0) {
                  sr.score = sr.score / divideBy;
               }
               // Add the title score
               sr.score += score;
               if (sr.score > 0) {
                  results.add(sr);
               }
            }
         }
      }

      // Build this sub-query: SELECT * FROM exhibitors WHERE exhibitors.name LIKE :query OR exhibitors.description LIKE :query OR exhibitors.boothNumbers like :query
      public String getExhibitorQuery() {
         // Every sub-query selects the same nine columns in the same order, because results are
         // combined with UNION ALL and scoring reads them by index; unused slots are filled with 0
         // or an empty string. Here meta1 carries the booth numbers, read as column 5.
         QueryBuilder builder = new QueryBuilder("SELECT DISTINCT e.serverId as _id, 'exhibitor' as typeText, e.name as name," +
               " e.description as description, 0 as date, e.boothNumbers as meta1, 0 as meta2, 0 as meta3, 0 as meta4");
         builder.addFrom("exhibitors e");

         // Add search query
         if (searchParser.getSearchTerms().size() > 0) {
            // Without search terms, no search condition is added.
            StringBuilder search = new StringBuilder();
            search.append("(");
            search.append("IfNull(lower(e.name), '') LIKE '%[[@]]%'");
            search.append(" OR IfNull(lower(e.description), '') LIKE '%[[@]]%'");
            search.append(" OR IfNull(lower(e.boothNumbers), '') LIKE '%[[@]]%'");

            // With handouts on, a handout title also matches, but only when that handout's
            // holdUntil and removeAfter bounds admit currentTimestamp.
            if (searchExhibitorHandouts) {
               builder.addJoin("LEFT OUTER JOIN handouts eh ON eh.assignedId = e.serverId");

               search.append(" OR (");
               search.append("IfNull(lower(eh.title), '') LIKE '%[[@]]%'");
               search.append(" AND (eh.holdUntil IS NULL OR eh.holdUntil < ?)");
               search.append(" AND (eh.removeAfter IS NULL OR eh.removeAfter > ?)");
               search.append(")");
               // Two bind values per search term are added, for holdUntil and removeAfter. They
               // must be added in the same order as the ? placeholders appended just above.
               QueryBuilder.addParam(queryParams, currentTimestamp, 2 * searchParser.getSearchTerms().size());
            }

            search.append(")");
            builder.append(searchParser.getQuery(search.toString()));
         }

         // Return query
         return builder.getQuery();
      }

      // Build this sub-query: SELECT * FROM events WHERE events.title LIKE :query OR events.description LIKE :query OR events.locationDescription LIKE :query
      public String getEventQuery() {
         // meta1 repeats the description and meta2 holds the location, read as columns 5 and 6;
         // column 7 is 0.
         QueryBuilder builder = new QueryBuilder("SELECT DISTINCT events.serverId as _id, 'event' as typeText, events.title as name," +
               " events.description, events.date as date, events.description as meta1," +
               " events.locationDescription as meta2, 0 as meta3, 0 as meta4");
         builder.addFrom("events");

         // Add search query
         if (searchParser.getSearchTerms().size() > 0) {
            // Ensure events don't have unlisted as an explicit 1
            builder.appendAnd("(events.unlisted = 0 OR events.unlisted IS NULL OR events.exhibitorId IS NOT NULL)");

            StringBuilder search = new StringBuilder();
            search.append("(");
            search.append("IfNull(lower(events.title), '') LIKE '%[[@]]%'");
            search.append(" OR IfNull(lower(events.description), '') LIKE '%[[@]]%'");
            search.append(" OR IfNull(lower(events.locationDescription), '') LIKE '%[[@]]%'");

            if (searchSessionHandouts) {
               builder.addJoin("LEFT OUTER JOIN handouts ON events.serverId = handouts.assignedId");

               search.append(" OR (");
               search.append("IfNull(lower(handouts.title), '') LIKE '%[[@]]%'");
               search.append(" AND (handouts.holdUntil IS NULL OR handouts.holdUntil < ?)");
               search.append(" AND (handouts.removeAfter IS NULL OR handouts.removeAfter > ?)");
               search.append(")");
               QueryBuilder.addParam(queryParams, currentTimestamp, 2 * searchParser.getSearchTerms().size());
            }

            search.append(")");
            builder.appendAnd(searchParser.getQuery(search.toString()));
         }

         // Return query
         return builder.getQuery();
      }

      // Build this sub-query: SELECT * FROM speakers WHERE speakers.name LIKE :query OR speakers.bio LIKE :query OR speakers.company LIKE :query
      public String getSpeakerQuery() {
         // The company fills both the caption and meta2, so it is both shown and scored.
         QueryBuilder builder = new QueryBuilder("SELECT DISTINCT s.serverId as _id, 'speaker' as typeText, s.name as name," +
               " s.company as description, 0 as date, s.bio as meta1, s.company as meta2, 0 as meta3, 0 as meta4 ");
         builder.addFrom("speakers s");

         // Add search query
         if (searchParser.getSearchTerms().size() > 0) {
            String search = "(" +
                  "IfNull(lower(s.name), '') LIKE '%[[@]]%'" +
                  " OR IfNull(lower(s.bio), '') LIKE '%[[@]]%'" +
                  " OR IfNull(lower(s.company), '') LIKE '%[[@]]%'" +
                  ")";
            builder.append(searchParser.getQuery(search));
         }

         // Return the query
         return builder.getQuery();
      }

      // Build this sub-query: SELECT * FROM localPlaces WHERE localPlaces.name LIKE :query OR localPlaces.type LIKE :query OR localPlaces.subType like :query OR localPlaces.address like :query
      public String getLocalPlaceQuery() {
         // Type, subtype and address fill meta1 to meta3, matching the divisor of 3 used in
         // scoring.
         QueryBuilder builder = new QueryBuilder("SELECT DISTINCT lp.serverId as _id, 'localplace' as typeText, lp.name as name," +
               " lp.description, 0 as date, lp.type as meta1, lp.subType as meta2, lp.address as meta3, 0 as meta4 ");
         builder.addFrom("localPlaces lp");

         // Add search query
         if (searchParser.getSearchTerms().size() > 0) {
            String search = "(" +
                  "IfNull(lower(lp.name), '') LIKE '%[[@]]%'" +
                  " OR IfNull(lower(lp.type), '') LIKE '%[[@]]%'" +
                  " OR IfNull(lower(lp.subType), '') LIKE '%[[@]]%'" +
                  " OR IfNull(lower(lp.address), '') LIKE '%[[@]]%'" +
                  ")";
            builder.append(searchParser.getQuery(search));
         }

         // Return the query
         return builder.getQuery();
      }

      /**
       * Keywords, body and authors fill meta1 to meta3, so the flag-dependent scoring columns line
       * up.
       */
      public String getAbstractsQuery() {
         QueryBuilder builder = new QueryBuilder("SELECT DISTINCT abstracts.serverId as _id, 'paper' as typeText, abstracts.name as name," +
               " '' as description, 0 as date, abstracts.keywords as meta1," +
               " abstracts.body as meta2, abstracts.authors as meta3, 0 as meta4");
         builder.addFrom("abstracts");

         // Add search query
         if (searchParser.getSearchTerms().size() > 0) {
            StringBuilder search = new StringBuilder();
            search.append("(");
            search.append("IfNull(lower(abstracts.name), '') LIKE '%[[@]]%'");
            search.append(" OR IfNull(lower(abstracts.keywords), '') LIKE '%[[@]]%'");

            // Author search joins authors and speakers, so an abstract can match on a linked
            // speaker's name; DISTINCT keeps one row per abstract when several authors match.
            if (abstractsSearchAuthor) {
               builder.addJoin("LEFT OUTER JOIN abstractAuthors ON abstracts.serverId = abstractAuthors.abstractId");
               builder.addJoin("LEFT OUTER JOIN speakers ON speakers.rowId = abstractAuthors.speakerId");
               search.append(" OR IfNull(lower(abstracts.authors), '') LIKE '%[[@]]%'");
               search.append(" OR IfNull(lower(speakers.name), '') LIKE '%[[@]]%'");
            }

            if (abstractsSearchBody) {
               search.append(" OR IfNull(lower(abstracts.body), '') LIKE '%[[@]]%'");
            }

            search.append(")");
            builder.appendAnd(searchParser.getQuery(search.toString()));
         }

         // Ensure only unembargoed abstracts appear
         builder.appendAnd("NOT (abstracts.embargoType = 'all' AND abstracts.isEmbargoed == 1)");

         // Return the query
         return builder.getQuery();
      }


      public String getPeopleQuery() {
         // The FROM clause is part of the select string here, so no addFrom call is made; the
         // places, books, alerts and documents queries do the same.
         QueryBuilder builder = new QueryBuilder("SELECT DISTINCT p.serverId as _id, 'person' as typeText, p.name as name," +
               " p.companyName as description, 0 as date, p.bio as meta1, p.companyName as meta2, 0 as meta3, 0 as meta4 FROM persons p");

         // Add search query
         if (searchParser.getSearchTerms().size() > 0) {
            String search = "(" +
                  "IfNull(lower(p.name), '') LIKE '%[[@]]%'" +
                  " OR IfNull(lower(p.bio), '') LIKE '%[[@]]%'" +
                  " OR IfNull(lower(p.companyName), '') LIKE '%[[@]]%'" +
                  ")";
            builder.appendAnd(searchParser.getQuery(search));
         }

         // Return the query
         return builder.getQuery();
      }

      public String getPlacesQuery() {
         // Places are scored on their name alone.
         QueryBuilder builder = new QueryBuilder("SELECT DISTINCT pl.serverId as _id,'place' as typeText, name as name," +
               " '' as description, 0 as date, 0 as meta1, 0 as meta2, 0 as meta3, 0 as meta4 FROM places pl");

         // Add search query
         if (searchParser.getSearchTerms().size() > 0) {
            String search = "(" +
                  "IfNull(lower(pl.name), '') LIKE '%[[@]]%'" +
                  ")";
            builder.appendAnd(searchParser.getQuery(search));
         }

         // Return the query
         return builder.getQuery();
      }

      public String getProductsQuery() {
         // meta1 repeats the description so that it can be scored.
         QueryBuilder builder = new QueryBuilder("SELECT DISTINCT pr.serverId as _id, 'product' as typeText, pr.name as name," +
               " pr.description, 0 as date, pr.description as meta1, 0 as meta2, 0 as meta3, 0 as meta4");
         builder.addFrom("products pr");

         // Add search query
         if (searchParser.getSearchTerms().size() > 0) {
            StringBuilder search = new StringBuilder();
            search.append("(");
            search.append("IfNull(lower(pr.name), '') LIKE '%[[@]]%'");
            search.append(" OR IfNull(lower(pr.description), '') LIKE '%[[@]]%'");

            if (searchProductHandouts) {
               builder.addJoin("LEFT OUTER JOIN handouts ON pr.serverId = handouts.assignedId");
               search.append("OR IfNull(lower(handouts.title), '') LIKE '%[[@]]%'");
            }

            search.append(")");
            builder.appendAnd(searchParser.getQuery(search.toString()));
         }

         // Return the query
         return builder.getQuery();
      }

      public String getBooksQuery() {
         // meta1 and meta2 carry the description and the type, which are scored with a divisor of
         // 2.
         QueryBuilder builder = new QueryBuilder("SELECT DISTINCT b.serverId as _id, 'book' as typeText, b.name as name," +
               " b.description, 0 as date, b.description as meta1, b.type as meta2, 0 as meta3, 0 as meta4 FROM books b");

         // Add search query
         if (searchParser.getSearchTerms().size() > 0) {
            String search = "(" +
                  "IfNull(lower(b.name), '') LIKE '%[[@]]%'" +
                  " OR IfNull(lower(b.description), '') LIKE '%[[@]]%'" +
                  " OR IfNull(lower(b.type), '') LIKE '%[[@]]%'" +
                  ")";
            builder.append(searchParser.getQuery(search));
         }

         // Return the query
         return builder.getQuery();
      }

      public String getAlertsQuery() {
         // date carries the alert time in seconds; it is read as column 4 to drop future alerts.
         QueryBuilder builder = new QueryBuilder("SELECT DISTINCT ca.serverId as _id, 'alert' as typeText, ca.title as name," +
               " ca.description, ca.date as date, ca.description as meta1, 0 as meta2, 0 as meta3, 0 as meta4 FROM conferenceAlerts ca");

         // Add search query
         if (searchParser.getSearchTerms().size() > 0) {
            String search = "(" +
                  "IfNull(lower(ca.title), '') LIKE '%[[@]]%'" +
                  " OR IfNull(lower(ca.description), '') LIKE '%[[@]]%'" +
                  ")";
            builder.append(searchParser.getQuery(search));
         }

         return builder.getQuery();
      }

      // Build this sub-query: SELECT * FROM (show) documents WHERE name LIKE :query
      public String getDocumentsDailiesQuery() {
         // typeText comes from doc.type rather than a literal, so only rows whose type equals the
         // DAILY or DOCUMENT key get a label and open on click.
         QueryBuilder builder = new QueryBuilder("SELECT DISTINCT doc.serverId as _id, doc.type as typeText, doc.name as name, '' as description," +
               " 0 as date, doc.url as meta1, 0 as meta2, 0 as meta3, 0 as meta4 FROM documents doc");

         // Add search query
         if (searchParser.getSearchTerms().size() > 0) {
            String search = "(" +
                  "IfNull(lower(doc.name), '') LIKE '%[[@]]%'" +
                  ")";
            builder.append(searchParser.getQuery(search));
         }

         // Return the query
         return builder.getQuery();
      }

      /**
       * User notes reuse the layout: linkedName as name, note text as description, noteType and
       * linkedId as meta1 and meta2, and the external reference as meta4.
       */
      public String getNotesQuery() {
         QueryBuilder builder = new QueryBuilder("SELECT DISTINCT un.rowid as _id, 'note' as typeText, un.linkedName as name, un.notes as description, " +
               "un.date as date, un.noteType as meta1, un.linkedId as meta2, 0 as meta3, un.evernoteRef as meta4");
         builder.addFrom("userNotes un");

         if (searchParser.getSearchTerms().size() > 0) {
            String search = "(" +
                  "IfNull(lower(un.linkedName), '') LIKE '%[[@]]%'" +
                  " OR IfNull(lower(un.notes), '') LIKE '%[[@]]%'" +
                  ")";
            builder.append(searchParser.getQuery(search));
         }

         // Return the query
         return builder.getQuery();
      }

      public String getMapNotesQuery() {
         // Map notes set meta1 to the literal map, which tells scoring to fetch the place name.
         QueryBuilder builder = new QueryBuilder("SELECT DISTINCT umn.rowid as _id, 'note' as typeText, 'map' as name, umn.notes as description, " +
               "umn.date as date, 'map' as meta1, umn.placeId as meta2, 0 as meta3, umn.evernoteRef as meta4");
         builder.addFrom("userMapNotes umn");

         if (searchParser.getSearchTerms().size() > 0) {
            StringBuilder search = new StringBuilder();
            search.append("(");

            // Search first for any maps that have titles associated wit the search term
            List<String> ids = searchMapNames(activity, searchParser);
            // Place ids from a name search widen the match, so a note is found when its place
            // matches the terms even if its text does not.
            if (ids.size() > 0) {
               // One placeholder is added per map id, and the ids are bound through queryParams
               // once for each search term.
               String mapPlaceholders = QueryBuilder.createQueryPlaceholders(ids.size());
               for (int i = 0; i < searchParser.getSearchTerms().size(); i++) {
                  queryParams.addAll(ids);
               }
               search.append("umn.placeId IN (" + mapPlaceholders + ") OR ");
            }

            // And may as well still do the notes search
            search.append("IfNull(lower(umn.notes), '') LIKE '%[[@]]%'");
            search.append(")");
            builder.append(searchParser.getQuery(search.toString()));
         }

         // Return the query
         return builder.getQuery();
      }

      public String getHandoutNotesQuery() {
         // meta1 set to handout sends these rows down the handout branches; meta2 and meta3 hold
         // the handout id and handout type.
         QueryBuilder builder = new QueryBuilder("SELECT DISTINCT uhn.rowid as _id, 'note' as typeText, '' as name, uhn.notes as description, " +
               "uhn.date as date, 'handout' as meta1, uhn.handoutId as meta2, uhn.type as meta3, uhn.owningId as meta4");
         builder.addFrom("userHandoutNotes uhn");

         if (searchParser.getSearchTerms().size() > 0) {
            String search = "(" +
                  "IfNull(lower(uhn.notes), '') LIKE '%[[@]]%'" +
                  ")";
            builder.append(searchParser.getQuery(search));
         }

         // Return the query
         return builder.getQuery();
      }

      /**
       * meta1 is the body, used for scoring, and meta2 is the screen name, used to open the
       * screen.
       */
      public String getCustomScreensQuery() {
         QueryBuilder builder = new QueryBuilder("SELECT DISTINCT scr.serverId as _id, 'screen' as typeText, scr.title as name, '' as description, " +
               "0 as date, scr.body as meta1, scr.name as meta2, 0 as meta3, 0 as meta4");
         builder.addFrom("customScreenCache scr");

         if (searchParser.getSearchTerms().size() > 0) {
            String search = "("+
               "IfNull(lower(scr.title), '') LIKE '%[[@]]%'" +
               "OR IfNull(lower(scr.body), '') LIKE '%[[@]]%'" +
            ")";
            builder.append(searchParser.getQuery(search));
         }

         // Return the query
         return builder.getQuery();
      }

      /**
       * Category hits carry only an id and a name, and are scored on the title.
       */
      public String getExhibitorCategoryQuery() {
         QueryBuilder builder = new QueryBuilder("SELECT DISTINCT c.serverId as _id, 'category' as typeText, c.name as name, '' as description, 0 as date, 0 as meta1, 0 as meta2, 0 as meta3, 0 as meta4");
         builder.addFrom("categories c");

         if (searchParser.getSearchTerms().size() > 0) {
            String search = "(" +
                  "IfNull(lower(c.name), '') LIKE '%[[@]]%'" +
                  ")";
            builder.append(searchParser.getQuery(search));

            // Without the subcategory flag, only top-level categories with parentId 0 match.
            if (!searchExhibitorCategorySubcategories) {
               builder.appendAnd("c.parentId = 0");
            }
         }

         // You can't click into an empty category, don't index
         builder.appendAnd("c.itemCount > 0");
         // These filters apply whether or not there are search terms.
         builder.appendAnd("c.hidden = 0");
         builder.appendAnd("c.categoryType = 'exhibitor'");

         // Return the query
         return builder.getQuery();
      }

      /**
       * Unions the sub-queries of enabled sections, inserting UNION ALL only between parts; with
       * every section off the result is an empty string.
       */
      public String getEntityQuery() {
         StringBuilder query = new StringBuilder();
         if (!SyncEngine.isFeatureLocked(activity, "localPlaces", false)) {
            if (query.length() > 0) query.append(" UNION ALL ");
            query.append(getLocalPlaceQuery());
         }

         // Abstracts use AbstractsListFragment's own unlock check instead of a lock flag.
         if (AbstractsListFragment.areAbstractsUnlocked(activity)) {
            if (query.length() > 0) query.append(" UNION ALL ");
            query.append(getAbstractsQuery());
         }

         if (!SyncEngine.isFeatureLocked(activity, "places", false)) {
            if (query.length() > 0) query.append(" UNION ALL ");
            query.append(getPlacesQuery());
         }

         if (!SyncEngine.isFeatureLocked(activity, "books", false)) {
            if (query.length() > 0) query.append(" UNION ALL ");
            query.append(getBooksQuery());
         }

         // Unlike the other sections, this checks whether the feature is enabled, so alerts are
         // searched only when the "alerts" feature is on.
         if (SyncEngine.isFeatureEnabled(activity, "alerts", false)) {
            if (query.length() > 0) query.append(" UNION ALL ");
            query.append(getAlertsQuery());
         }

         if (!SyncEngine.isFeatureLocked(activity, "documents", false)) {
            if (query.length() > 0) query.append(" UNION ALL ");
            query.append(this.getDocumentsDailiesQuery());
         }

         // Exhibitor categories follow the exhibitors lock flag.
         if (!SyncEngine.isFeatureLocked(activity, "exhibitors", false)) {
            if (query.length() > 0) query.append(" UNION ALL ");
            query.append(getExhibitorCategoryQuery());
         }

         return query.toString();
      }

      /**
       * Unions the three note sub-queries and, when enabled, the custom screens; all of them run
       * in the user database. getMapNotesQuery adds place ids to queryParams, so run must reset
       * that list before calling this.
       */
      public String getUserDataQuery() {
         StringBuilder query = new StringBuilder();
         query.append(getMapNotesQuery());
         query.append(" UNION ALL ");
         query.append(getNotesQuery());
         query.append(" UNION ALL ");
         query.append(getHandoutNotesQuery());

         if (SyncEngine.isFeatureEnabled(activity, "globalSearchCustomScreens", true)) {
            query.append(" UNION ALL ");
            query.append(getCustomScreensQuery());
         }

         return query.toString();
      }

      /**
       * Title matches pass 200 as the second argument to searchParser.score, where metadata passes
       * 50.
       */
      private double scoreTitle(String title) {
         return (searchParser.score(title, 200));
      }

      private double scoreMetaData(String title) {
         return (searchParser.score(title, 50));
      }

      /**
       * Dialog cancel hook: it sets cancelled and interrupts the thread, so the next check in run
       * or scoring stops the work and the results are not shown.
       */
      @Override
      public void onCancel(DialogInterface dialog) {
         cancelled = true;
         this.interrupt();
      }
   }
}
