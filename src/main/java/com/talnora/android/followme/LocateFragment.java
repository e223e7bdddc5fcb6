/*
 * Fills the inherited search lists with booths that match the typed filter. When one is picked, it
 * stores that booth's coordinates and place as the user's current map position in the shared
 * MapsLocationProvider, then hands on to routing or to the place map.
 */
package com.talnora.android.followme;

import com.talnora.android.followme.DataClasses.Place;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.BoothWrapper;
import com.talnora.android.followme.DataTypes.MapLocation;

/**
 * Tells the app where the user is: the user picks the booth nearest to them, which becomes their
 * location on the maps (MapsLocationProvider); then, as the exhibitor search does, the route or
 * the chosen booth's map opens.
 */
public class LocateFragment extends ExhibitorSearchFragment {
	public static final String TAG = "LocateFragment";

	public LocateFragment() {
		fragmentTag = TAG;
	}

	@Override
	protected String getTitle() {
		return "Where are you?";
	}

	@Override
	protected String getHint() {
		return "Nearest booth";
	}

	@Override
	protected void query(String filter) {
		// The filter is matched anywhere in the booth number or required caption; an empty filter
		// becomes "%%" and lists all booths, capped at 200.
		QueryResults qr = FMDatabase.getDatabase(activity).rawQuery(
				"SELECT b.serverId, b.number, b.requiredCaption, p.name FROM booths b LEFT JOIN places p ON p.serverId = b.placeId "
						+ "WHERE b.number LIKE ? OR b.requiredCaption LIKE ? ORDER BY p.sortText, upper(p.name), b.number LIMIT 200",
				new String[] { "%" + filter + "%", "%" + filter + "%" });
		while (qr.moveToNext()) {
			// A null or empty required caption falls back to the booth number, e.g. number "1204"
			// with caption "" shows "1204".
			String caption = !qr.isNull(2) && qr.getString(2).length() > 0 ? qr.getString(2) : qr.getString(1);
			itemIds.add(qr.getString(0));
			boothIds.add(qr.getString(0));
			// The three lists grow together, so one position names the same booth in each; with no
			// joined place the label is just the caption.
			labels.add(qr.isNull(3) ? caption : qr.getString(3) + " - " + caption);
		}
	}

	@Override
	protected void onItemChosen(String itemId, String boothId) {
		BoothWrapper booth = BoothWrapper.getBoothMatching(activity, "serverId = ?", new String[] { boothId });
		if (booth == null) {
			return;
		}
		MapLocation location = new MapLocation();
		location.place = new Place();
		location.place.serverId = booth.placeId;
		QueryResults qr = FMDatabase.getDatabase(activity).rawQuery("SELECT name FROM places WHERE serverId = ?", new String[] { booth.placeId });
		if (qr.moveToFirst()) {
			location.place.name = qr.getString(0);
		}
		location.x = booth.x;
		location.y = booth.y;
		MapsLocationProvider.getInstance(activity).setCurrentLocation(location);

		if (isRouting()) {
			super.onItemChosen(itemId, boothId);
		} else {
			addFragment(PlacesListFragment.handleMapFragmentAction(activity, booth.placeId, booth.serverId, 0));
		}
	}
}
