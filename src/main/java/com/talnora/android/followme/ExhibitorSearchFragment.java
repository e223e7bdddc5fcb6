/*
 * Lists exhibitors with booths whose names contain the typed text, and acts on the one chosen.
 * Each text change clears the three parallel lists, refills them through query and refreshes the
 * adapter that shows labels. A tap hands the id and booth at that position to onItemChosen.
 * Subclasses can override getTitle, getHint, query and onItemChosen to search other records the
 * same way.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.BoothWrapper;
import com.talnora.android.followme.aas_meetings.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Finds an exhibitor by name. With "routing" the chosen exhibitor's booth is where the user
 * starts, and the map opens with the route to the destination booth ("destinationBooth", or
 * "destinationRoom" from a session); without it the chosen exhibitor opens.
 */
public class ExhibitorSearchFragment extends TimedFragment {
	public static final String TAG = "ExhibitorSearchFragment";

	/**
	 * These three lists stay parallel by index: entry i of each describes the same row, and list
	 * position i selects it.
	 */
	protected final List<String> itemIds = new ArrayList<String>();
	protected final List<String> boothIds = new ArrayList<String>();
	protected final List<String> labels = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	public ExhibitorSearchFragment() {
		fragmentTag = TAG;
		leftPaneFragment = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.search_list);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction(getTitle());
		setActionBarTitle(SyncEngine.localizeString(activity, getTitle()));

		EditText field = (EditText) findViewById(R.id.search_field);
		field.setHint(SyncEngine.localizeString(activity, getHint()));
		field.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Searches again on every edit, with no delay.
				search(s.toString());
			}
		});

		// The adapter wraps labels directly, so search refreshes it by changing the list in place
		// and calling notifyDataSetChanged instead of building a new adapter.
		adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, labels);
		ListView list = (ListView) findViewById(R.id.search_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onItemChosen(itemIds.get(position), boothIds.get(position));
			}
		});
		// The initial empty search matches every exhibitor name, up to the query's limit of 200
		// rows.
		search("");
	}

	protected String getTitle() {
		// The title serves both as the timed action name and as the localization key of the action
		// bar title.
		return isRouting() ? "Where are you?" : "Find Exhibitor";
	}

	protected String getHint() {
		return "Exhibitor name";
	}

	protected boolean isRouting() {
		return getArguments() != null && getArguments().getBoolean("routing", false);
	}

	/** Fills itemIds, boothIds and labels with what matches filter. */
	protected void query(String filter) {
		// The inner joins keep only exhibitors with a booth assignment and give one row per booth,
		// so an exhibitor with two booths appears twice. Each label is "name (booth number)", or
		// just the name when the number is null.
		QueryResults qr = FMDatabase.getDatabase(activity).rawQuery(
				"SELECT e.serverId, b.serverId, e.name, b.number FROM exhibitors e "
						+ "INNER JOIN boothAssignments ba ON ba.assignedId = e.serverId "
						+ "INNER JOIN booths b ON b.serverId = ba.boothId "
						+ "WHERE e.name LIKE ? ORDER BY upper(e.name), b.number LIMIT 200",
				new String[] { "%" + filter + "%" });
		while (qr.moveToNext()) {
			itemIds.add(qr.getString(0));
			boothIds.add(qr.getString(1));
			labels.add(qr.getString(2) + (qr.isNull(3) ? "" : " (" + qr.getString(3) + ")"));
		}
	}

	private void search(String filter) {
		itemIds.clear();
		boothIds.clear();
		labels.clear();
		// Surrounding spaces are trimmed, so a filter of only spaces matches like an empty one.
		query(filter.trim());
		adapter.notifyDataSetChanged();
	}

	protected void onItemChosen(String itemId, String boothId) {
		// Without routing, the chosen exhibitor's detail screen opens and the booth is not used.
		if (!isRouting()) {
			Fragment fragment = new ExhibitorDetailFragment();
			Bundle args = new Bundle();
			args.putString("id", itemId);
			fragment.setArguments(args);
			addFragment(fragment);
			return;
		}
		Bundle args = getArguments();
		// Prefers destinationBooth and falls back to destinationRoom when that key is absent. Both
		// are looked up as booth serverIds.
		String destination = args.getString("destinationBooth", args.getString("destinationRoom"));
		BoothWrapper start = BoothWrapper.getBoothMatching(activity, "serverId = ?", new String[] { boothId });
		BoothWrapper end = destination == null ? null : BoothWrapper.getBoothMatching(activity, "serverId = ?", new String[] { destination });
		// Without a start booth there is no route, and the tap does nothing.
		if (start == null) {
			return;
		}
		HashMap<String, BoothWrapper> booths = new HashMap<String, BoothWrapper>();
		booths.put("startBooth", start);
		// endBooth is null when no destination was passed.
		booths.put("endBooth", end);

		Fragment map = new AcceleratedMapWrapperFragment();
		Bundle mapArgs = new Bundle();
		// The map opens on the place that holds the starting booth.
		mapArgs.putString("id", start.placeId);
		mapArgs.putSerializable("booths", booths);
		map.setArguments(mapArgs);
		UserDatabase.logAction(activity, "Route Requested", start.serverId, destination);
		addFragment(map);
	}
}
