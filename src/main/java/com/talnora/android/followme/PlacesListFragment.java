package com.talnora.android.followme;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mapsaurus.paneslayout.PanesActivity;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.aas_meetings.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The show's maps; choosing one opens it. The static helpers open a map from a link's parameters.
 * Any "data" arguments given to it are passed on to the map it opens.
 */
public class PlacesListFragment extends TimedFragment {
	public static final String TAG = "PlacesListFragment";

	public PlacesListFragment() {
		fragmentTag = TAG;
	}

	/** The map placeId with booth boothId (may be null) pointed out, enlarged zoom times (0: whole map). */
	public static Fragment handleMapFragmentAction(Context ctx, String placeId, String boothId, int zoom) {
		// The map screen gets its arguments as "id", "booth" and "zoom"; ctx is not used.
		Fragment fragment = new AcceleratedMapWrapperFragment();
		Bundle args = new Bundle();
		args.putString("id", placeId);
		args.putString("booth", boothId);
		args.putInt("zoom", zoom);
		fragment.setArguments(args);
		return fragment;
	}

	/** The map of a link's parameters: "map", "booth", "exhibitor". */
	public static Fragment handleMapFragmentAction(Context ctx, HashMap<String, String> params) {
		// A link opens the whole map (zoom 0). A missing "map" parameter leaves the id null.
		Fragment fragment = handleMapFragmentAction(ctx, params.get("map"), params.get("booth"), 0);
		// This writes into the Bundle set just above, so "exhibitor" travels with the other
		// arguments.
		fragment.getArguments().putString("exhibitor", params.get("exhibitor"));
		return fragment;
	}

	/** The map of a place found by search. */
	public static Fragment handlePlacesAction(Context ctx, String placeId) {
		return handleMapFragmentAction(ctx, placeId, null, 0);
	}

	/**
	 * Opens the map placeId (the list of maps when it is null) from the screen from, with boothId
	 * pointed out and data's arguments passed on.
	 */
	public static void handleMapAction(PanesActivity activity, String placeId, String boothId, Fragment from, Bundle data) {
		Fragment fragment;
		// The list gets an empty Bundle so that data can be put into it below.
		if (placeId == null) {
			fragment = new PlacesListFragment();
			fragment.setArguments(new Bundle());
		} else {
			fragment = handleMapFragmentAction(activity, placeId, boothId, 0);
		}
		if (data != null) {
			// Keys in data overwrite keys of the same name, including "id", "booth" and "zoom".
			fragment.getArguments().putAll(data);
		}
		activity.addFragment(from, fragment);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.places_list);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Maps");
		setActionBarTitle(SyncEngine.localizeString(activity, "Maps"));

		final List<String> ids = new ArrayList<String>();
		List<String> names = new ArrayList<String>();
		// Maps are sorted by sortText, then by name ignoring case. ids and names are filled in
		// step, so a row's position indexes both.
		QueryResults qr = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId, name FROM places ORDER BY sortText, upper(name)", null);
		while (qr.moveToNext()) {
			ids.add(qr.getString(0));
			names.add(qr.getString(1));
		}
		ListView list = (ListView) findViewById(R.id.places_list);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Fragment map = handleMapFragmentAction(activity, ids.get(position), null, 0);
				// The list's own arguments are copied into a new Bundle, and the map's arguments
				// are put over them. The map's "id", "booth" and "zoom" therefore win, and the
				// list's Bundle stays unchanged.
				Bundle extra = getArguments();
				if (extra != null) {
					Bundle args = new Bundle(extra);
					args.putAll(map.getArguments());
					map.setArguments(args);
				}
				addFragment(map);
			}
		});
	}
}
