/*
 * Shows a fixed three-row Abstracts menu with rows for all abstracts, browse by category and
 * browse by type. onActivityCreated first loads the menu metrics, image loader and disclosure icon
 * path into fields, and only then sets the adapter, because the adapter's getView reads those
 * fields when it builds rows. A click pushes the fragment that matches the row position.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.aas_meetings.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

public class AbstractsLauncherFragment extends TimedFragment {
	public static final String TAG="AbstractsLauncherFragment";
	private static final String CAPTION_CONTEXT="Abstracts";
	private	DisplayImageOptions imageDisplayOptions;
	private ImageLoader imageLoader;

	JSONObject menuMetrics, rowMetrics;
	String disclosureIconPath;

	public AbstractsLauncherFragment() {
		fragmentTag = "AbstractsLauncherFragment";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState, R.layout.menu_layout);
		findViewById(R.id.staticListOptions).setVisibility(View.GONE);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setActionBarTitle(SyncEngine.localizeString(activity, "Abstracts", CAPTION_CONTEXT, "Abstracts"));

		menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
		rowMetrics = menuMetrics.optJSONObject("row");
		imageLoader = ImageLoader.getInstance();
		imageDisplayOptions = ListUtils.getListDisplayImageOptions();
		disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, rowMetrics.optString("disclosure-icon-variable"));

		ListView listView = (ListView)parentView.findViewById(android.R.id.list);

		ListUtils.setMenuRowSeparator(activity, listView, rowMetrics);

		// The adapter is attached only after the icon fields above are set, since each newly
		// inflated row loads disclosureIconPath with imageDisplayOptions.
		listView.setAdapter(new AbstractsLauncherAdapter(activity));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Positions match the order of the items array in AbstractsLauncherAdapter, so
				// reordering one without the other opens the wrong screen. Any other position does
				// nothing.
				switch(position)
				{
				case 0:
				    addFragment(AbstractsLauncherFragment.this, new AbstractsListFragment());
				    break;
				case 1:
				    addFragment(AbstractsLauncherFragment.this, new AbstractCategoriesFragment());
					break;
				case 2:
                    addFragment(AbstractsLauncherFragment.this, new AbstractTypesFragment());
					break;
				}
			}
		});
	}

	private class AbstractsLauncherAdapter extends BaseAdapter {
		Context ctx;
		String[] items;


		public AbstractsLauncherAdapter(Context context) {
			this.ctx=context;
			// Captions are localized once, when the adapter is built, and the three entries must
			// stay in the order the click switch expects.
			items = new String[3];
			items[0] = SyncEngine.localizeString(ctx, "All %%Abstracts%%", "All %%Abstracts%%", CAPTION_CONTEXT);
			items[1] = SyncEngine.localizeString(ctx, "Browse by %%Category%%", "Browse by %%Category%%", CAPTION_CONTEXT);
			items[2] = SyncEngine.localizeString(ctx, "Browse by %%Type%%", "Browse by %%Type%%", CAPTION_CONTEXT);
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int position) {
			return items[position];
		}

		@Override
		public long getItemId(int id) {
			// The rows are fixed, so the position doubles as the id.
			return id;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {        

			// The arrow icon is loaded only when a row is first inflated. Recycled rows keep it,
			// and only the caption is reset below.
			if(view==null)
			{
				view = ListUtils.getMenuLayout(ctx);
				ImageView arrowImageView = (ImageView)view.findViewById(R.id.arrow);
				imageLoader.displayImage(disclosureIconPath, arrowImageView, imageDisplayOptions);
			}

			((TextView)view.findViewById(R.id.list_complex_title)).setText(items[position]);
			return view;
		}
	}
}
