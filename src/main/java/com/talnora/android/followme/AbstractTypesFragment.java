/*
 * Shows the distinct abstract types from the local database as a tappable list, with an "All" row
 * above it that opens the unfiltered abstracts list. onActivityCreated starts InitializeTypesTask.
 * Its onPreExecute loads localized captions, menu metrics and the disclosure icon into fields,
 * doInBackground queries the types and builds an AbstractsTypeAdapter, and onPostExecute attaches
 * the adapter and styles the header views. The adapter reads the icon fields set in onPreExecute,
 * so the task must have started before any row is drawn. Tapping a row pushes an
 * AbstractsListFragment with the row's displayed type as its "type" argument, and the first
 * visible position is saved on pause for the next load to restore.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.aas_meetings.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AbstractTypesFragment extends TimedFragment implements AdapterView.OnItemClickListener{
	public static final String TAG="AbstractTypesFragment";
	private static final String CAPTION_CONTEXT="Abstracts";
	private	DisplayImageOptions imageDisplayOptions;
	private ImageLoader imageLoader;
	JSONObject menuMetrics, rowMetrics;
	String disclosureIconPath;
	String category="", type = "";
    /**
     * First visible list row, saved in onPause and restored once in onPostExecute, then reset to
     * 0, so 0 means there is nothing to restore.
     */
    int scrollPosition = 0;

	public AbstractTypesFragment() {
		fragmentTag = "AbstractTypesFragment";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.menu_layout);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		init();
	}

    @Override
    public void onPause() {
        super.onPause();
        // Recorded on every pause so that the next run of onPostExecute can scroll back to this
        // row.
        scrollPosition = ((ListView)parentView.findViewById(android.R.id.list)).getFirstVisiblePosition();
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
		// The type is read back from the row's title text, so it is the capitalized form built in
		// doInBackground rather than the raw database value.
		final String abstractType = ((TextView)view.findViewById(R.id.list_complex_title)).getText().toString();
		UserDatabase.logAction(activity, "Abstract Type Selected", abstractType);
		
        Bundle args = new Bundle();
        args.putString("type", abstractType);

        TimedFragment frag = new AbstractsListFragment();
        frag.setArguments(args);  
        addFragment(this, frag);
	}

	public void allAbstractsClicked() {
	    addFragment(this, new AbstractsListFragment());
	}

	private void init() {
		new InitializeTypesTask().execute();
	}

	public class AbstractsTypeAdapter extends BaseAdapter {

		Context ctx;
		List<Bundle> items;

		public AbstractsTypeAdapter(Context context, List<Bundle> items) {
			this.ctx=context;
			this.items=items;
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
		public View getView(int position, View view, ViewGroup parent) {
			Bundle item = items.get(position);
			ListViewHolder holder;

			// A new row inflates the menu layout and loads the disclosure icon once. A recycled
			// row reuses its holder and icon, and only its title is reset below.
			if(view==null)
			{
				view = ListUtils.getMenuLayout(ctx);
				holder = new ListViewHolder();
				holder.listTitle = (TextView)view.findViewById(R.id.list_complex_title);
				holder.arrow = (ImageView)view.findViewById(R.id.arrow);
				imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);
				view.setTag(holder);
			}
			else
			{
				holder = (ListViewHolder)view.getTag();
			}

			holder.listTitle.setText(item.getString("type"));

			return view;
		}

		@Override
		public long getItemId(int id) {
			// Rows have no separate ids, so the position doubles as the id.
			return id;
		}
	}

	private class InitializeTypesTask extends AsyncTask<Void, Void, ListAdapter>
	{
		String allText, browseByText;

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, and the progress dialog stays up until
			// the end of onPostExecute. The fields set here are read later by the adapter's
			// getView and by onPostExecute.
			showProgressDialog();
			setActionBarTitle(SyncEngine.localizeString(activity, "Abstracts", CAPTION_CONTEXT, "Abstracts"));
			setTimedAction("Abstract Types");

			allText = SyncEngine.localizeString(activity, "All %%Abstracts%%", "All %%Abstracts%%", "Abstracts");
			browseByText = SyncEngine.localizeString(activity, "Browse by %%Type%%", "Browse by %%Type%%", "Abstracts");

			menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
			rowMetrics = menuMetrics.optJSONObject("row");
			imageLoader = ImageLoader.getInstance();
			imageDisplayOptions = ListUtils.getListDisplayImageOptions();
			disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, rowMetrics.optString("disclosure-icon-variable"));
		}

		@Override
		protected ListAdapter doInBackground(Void... params) {		
			FMDatabase db=FMDatabase.getDatabase(activity);

			// Lists each non-empty type among abstracts that are not fully embargoed (embargoType
			// 'all' with isEmbargoed 1), sorted case-insensitively. Because NULL and empty types
			// are excluded, substring(0, 1) below always has a first character.
			QueryResults qr = db.rawQuery("SELECT DISTINCT type FROM abstracts WHERE type IS NOT NULL AND type != '' AND NOT (embargoType = 'all' AND isEmbargoed == 1) " +
					"GROUP BY type ORDER BY type COLLATE NOCASE", null);
			List<Bundle> items = new ArrayList<Bundle>();

			while(qr.moveToNext())
			{
				Bundle item = new Bundle();
				String type = qr.getString(0);
				// Uppercases only the first letter and keeps the rest as stored, e.g. "poster
				// session" becomes "Poster session".
				item.putString("type", type.substring(0, 1).toUpperCase()+type.substring(1, qr.getString(0).length()));
				items.add(item);
			}

			return new AbstractsTypeAdapter(activity, items);
		}

		@Override
		protected void onPostExecute(ListAdapter result) {
			// Back on the UI thread, this attaches the adapter, makes this fragment the row click
			// handler, and applies the row separators and table metrics.
			ListView listView = (ListView)parentView.findViewById(android.R.id.list);
			listView.setAdapter(result);
			listView.setOnItemClickListener(AbstractTypesFragment.this);
			ListUtils.setMenuRowSeparator(activity, listView, rowMetrics);
			ListUtils.applyMenuMetrics(activity, listView, menuMetrics.optJSONObject("table"));

			/*
			 * All Abstracts layout
			 */
			LinearLayout headerLayout = (LinearLayout)findViewById(R.id.allButton);
			// The "All" header opens AbstractsListFragment with no arguments, so the list has no
			// type filter.
			headerLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				    allAbstractsClicked();
				}
			});

			LinearLayout.LayoutParams lp;

			// Existing layout params are reused so that applyMenuLayout adjusts them in place. New
			// MATCH_PARENT/WRAP_CONTENT params are made only when the view has none.
			if(headerLayout.getLayoutParams()!=null)
				lp = (LinearLayout.LayoutParams)headerLayout.getLayoutParams();
			else
				lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			ListUtils.applyMenuLayout(activity, headerLayout, lp);
			((TextView)headerLayout.findViewById(R.id.list_complex_title)).setText(allText);
			ImageView arrowImageView = (ImageView)headerLayout.findViewById(R.id.arrow);
			imageLoader.displayImage(disclosureIconPath, arrowImageView, imageDisplayOptions);

			/*
			 * Group header 
			 */
			RelativeLayout groupsHeader = (RelativeLayout)findViewById(R.id.groupsHeader);
			if(groupsHeader.getLayoutParams()!=null)
				lp = (LinearLayout.LayoutParams)groupsHeader.getLayoutParams();
			else
				lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			ListUtils.applyMenuHeaderLayout(activity, groupsHeader, lp);
			((TextView)groupsHeader.findViewById(R.id.list_header_title)).setText(browseByText);

			// Horizontal margins come from the item-container padding and vertical ones from the
			// shared menu margin, e.g. padding left 12, right 12 and vMargin 8 give margins (12,
			// 8, 12, 8).
			int vMargin = ListUtils.getVerticalMenuMargins(activity);
			JSONObject padding = menuMetrics.optJSONObject("item-container").optJSONObject("padding");
			lp.setMargins(padding.optInt("left"), vMargin, padding.optInt("right"), vMargin);
			groupsHeader.setLayoutParams(lp);
            // Restores the position saved in onPause once, then clears it so later loads start at
            // the top.
            if(scrollPosition > 0)
            {
                listView.setSelectionFromTop(scrollPosition,0);
                scrollPosition = 0;
            }
            dismissProgressDialog();
		}		
	}
}
