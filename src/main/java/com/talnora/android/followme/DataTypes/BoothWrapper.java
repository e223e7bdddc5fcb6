package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMDatabase;

import java.io.Serializable;

/**
 * A booth, or a bare point, on a map, with the caption screens show for it. fullCaption is
 * "map name - booth" (the booth's requiredCaption when it has one, else its number). Serializable
 * so it can travel in fragment arguments.
 */
public class BoothWrapper implements Serializable {
	private static final long serialVersionUID = 1L;

	public String serverId;
	public String placeId;
	public String number;
	public String fullCaption;
	public float x;
	public float y;

	/** The first booth matching selection (on the booths table), or null. */
	public static BoothWrapper getBoothMatching(Context ctx, String selection, String[] selectionArgs) {
		// selection is pasted as is into the subquery over booths, so it may name only booths
		// columns and must pass its values as ? arguments. LIMIT 1 keeps only the first match.
		QueryResults qr = FMDatabase.getDatabase(ctx).rawQuery(
				"SELECT b.serverId, b.placeId, b.number, b.requiredCaption, b.x, b.y, p.name "
						+ "FROM (SELECT * FROM booths WHERE " + selection + ") b "
						+ "LEFT JOIN places p ON p.serverId = b.placeId LIMIT 1", selectionArgs);
		if (qr == null || !qr.moveToFirst()) {
			return null;
		}
		BoothWrapper booth = new BoothWrapper();
		booth.serverId = qr.getString(0);
		booth.placeId = qr.getString(1);
		booth.number = qr.getString(2);
		booth.x = qr.getFloat(4);
		booth.y = qr.getFloat(5);
		// An empty requiredCaption counts as none and the number is used. E.g. map "Hall A",
		// number "12" and no caption give "Hall A - 12"; with no map name they give just "12".
		String caption = (!qr.isNull(3) && qr.getString(3).length() > 0) ? qr.getString(3) : booth.number;
		String placeName = qr.getString(6);
		if (placeName != null && placeName.length() > 0) {
			booth.fullCaption = (caption != null && caption.length() > 0) ? placeName + " - " + caption : placeName;
		} else {
			booth.fullCaption = caption;
		}
		return booth;
	}

	/** A point that stands for the given location: on its map, at its coordinates, named after the map. */
	public static BoothWrapper loadBoothFromLocation(MapLocation location) {
		BoothWrapper booth = new BoothWrapper();
		// Without a place, placeId and fullCaption stay null and only the coordinates are set.
		if (location.place != null) {
			booth.placeId = location.place.serverId;
			booth.fullCaption = location.place.name;
		}
		booth.x = location.x;
		booth.y = location.y;
		return booth;
	}
}
