/*
 * Lists the bookmarked exhibitors and products by name. load empties the list and, for each kind
 * that is switched on, looks up the name of every bookmarked id in the show database. favorites
 * and the adapter get a row at the same time, so a tapped position finds its kind and id. The
 * overflow menu switches a kind on or off and reloads, and onResume reloads the list as well.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.aas_meetings.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's favorites: the bookmarked exhibitors and products. The overflow menu of the bar
 * chooses which of the two kinds show (ticked in the menu); tapping one opens it.
 */
public class FavoritesListFragment extends TimedFragment {

	public static final String TAG = "FavoritesListFragment";
	private static final String[] KINDS = {"Exhibitors", "Products"};

	/**
	 * Same order as KINDS: index 0 is exhibitors and index 1 is products, matching the rows of the
	 * overflow menu.
	 */
	private final boolean[] shown = {true, true};
	/**
	 * Each entry is {kind, serverId}, at the same position as its name in the adapter.
	 */
	private final List<String[]> favorites = new ArrayList<String[]>();
	private ArrayAdapter<String> adapter;

	public FavoritesListFragment() {
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_favorites_list);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Favorites");
		adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(adapter);
		list.setEmptyView(findViewById(android.R.id.empty));
		((TextView) findViewById(android.R.id.empty)).setText(SyncEngine.localizeString(activity, "You have no favorites yet."));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String[] item = favorites.get(position);
				PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://" + item[0] + "?" + item[0] + "=" + Uri.encode(item[1])), FavoritesListFragment.this);
			}
		});
		load();
	}

	@Override
	public void onResume() {
		super.onResume();
		setActionBarTitle(SyncEngine.localizeString(activity, "Favorites"));
		// The adapter is null until onActivityCreated has built it, and load needs it.
		if (adapter != null) {
			load();
		}
	}

	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		String[] labels = new String[KINDS.length];
		for (int i = 0; i < KINDS.length; i++) {
			labels[i] = SyncEngine.localizeString(activity, KINDS[i]);
		}
		ImageView overflow = getBaseOverflowMenu(new ImageView(activity), labels, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Flips the kind at the tapped menu row, then rebuilds the list.
				shown[position] = !shown[position];
				load();
			}
		});
		overflow.setContentDescription(getString(R.string.shell_overflow));
		menuItems.add(overflow);
	}

	/** Ticks the overflow menu's row of a kind that shows. */
	public void updateFavoritesOverflowMenuUI(int position, ListViewHolder holder) {
		// Positions beyond the number of kinds are never ticked.
		boolean ticked = position < shown.length && shown[position];
		holder.listImage.setVisibility(ticked ? ImageView.VISIBLE : ImageView.INVISIBLE);
	}

	private void load() {
		favorites.clear();
		// Both lists are cleared together so that positions stay aligned.
		adapter.clear();
		if (shown[0]) {
			addNamed("exhibitor", "SELECT name FROM exhibitors WHERE serverId = ?", UserDatabase.getBookmarkedExhibitors(activity));
		}
		if (shown[1]) {
			addNamed("product", "SELECT name FROM products WHERE serverId = ?", UserDatabase.getBookmarkedProducts(activity));
		}
		adapter.notifyDataSetChanged();
	}

	private void addNamed(String kind, String sql, List<String> ids) {
		for (String id : ids) {
			Cursor c = FMDatabase.getDatabase(activity).rawQuery(sql, new String[]{id});
			// A null cursor ends this kind's loop, so its remaining ids are not listed.
			if (c == null) {
				return;
			}
			try {
				// An id with no matching row is left out of both lists.
				if (c.moveToFirst()) {
					favorites.add(new String[]{kind, id});
					adapter.add(c.getString(0));
				}
			} finally {
				c.close();
			}
		}
	}
}
