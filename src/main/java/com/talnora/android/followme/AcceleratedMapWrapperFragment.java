/*
 * Draws one place's map from booth coordinates instead of an image. onActivityCreated loads the
 * place's booths that have both x and y into a BoothMapView. It then marks booths to highlight
 * from the arguments, keeps only route endpoints on this same place, and adds the view to
 * map_container. BoothMapView holds all this in plain fields that onDraw reads. onDraw fits the
 * bounds of the booths and endpoints into the view, and with a zoom it centres on the first
 * highlighted booth.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.BoothWrapper;
import com.talnora.android.followme.aas_meetings.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One of the show's maps (argument "id": the place), drawn from its booths' positions. Booths to
 * point out come from "booth", "destinationBoothServerId" and the booths of "exhibitor" /
 * "selectedExhibitorId"; "booths" (startBooth, endBooth) draws a route between two points.
 * "zoom" above 0 enlarges the map around the pointed-out booth.
 */
public class AcceleratedMapWrapperFragment extends TimedFragment {
	public static final String TAG = "AcceleratedMapWrapperFragment";

	public AcceleratedMapWrapperFragment() {
		fragmentTag = TAG;
		leftPaneFragment = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.accelerated_map);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		// Arguments are required here: getArguments() is dereferenced with no null check.
		String placeId = args.getString("id");
		setTimedAction("Map");
		setTimedId(placeId);

		QueryResults place = FMDatabase.getDatabase(activity).rawQuery("SELECT name FROM places WHERE serverId = ?", new String[] { placeId });
		// Without a matching place row, the title falls back to the localized "Map".
		setActionBarTitle(place.moveToFirst() ? place.getString(0) : SyncEngine.localizeString(activity, "Map"));

		BoothMapView map = new BoothMapView(activity);
		// Booths missing x or y are left out, so they are neither drawn nor counted in onDraw's
		// bounds.
		QueryResults booths = FMDatabase.getDatabase(activity).rawQuery(
				"SELECT serverId, number, x, y FROM booths WHERE placeId = ? AND x IS NOT NULL AND y IS NOT NULL",
				new String[] { placeId });
		while (booths.moveToNext()) {
			// Each entry holds serverId, number, x, y in that order; x and y are boxed Floats that
			// onDraw casts back.
			map.booths.add(new Object[] { booths.getString(0), booths.getString(1), booths.getFloat(2), booths.getFloat(3) });
		}

		addHighlight(map, args.getString("booth"));
		addHighlight(map, args.getString("destinationBoothServerId"));
		// Both keys are checked, and every booth assigned to each exhibitor id is highlighted.
		for (String key : new String[] { "exhibitor", "selectedExhibitorId" }) {
			String exhibitorId = args.getString(key);
			if (exhibitorId != null && exhibitorId.length() > 0) {
				QueryResults qr = FMDatabase.getDatabase(activity).rawQuery(
						"SELECT boothId FROM boothAssignments WHERE assignedId = ?", new String[] { exhibitorId });
				while (qr.moveToNext()) {
					addHighlight(map, qr.getString(0));
				}
			}
		}

		// The route map is keyed "startBooth" and "endBooth"; either may be absent.
		HashMap<String, BoothWrapper> route = (HashMap<String, BoothWrapper>) args.getSerializable("booths");
		if (route != null) {
			BoothWrapper start = route.get("startBooth");
			BoothWrapper end = route.get("endBooth");
			// An endpoint on another place is ignored, so the line is drawn only when both ends
			// lie on this map.
			if (start != null && placeId != null && placeId.equals(start.placeId)) {
				map.start = start;
			}
			if (end != null && placeId != null && placeId.equals(end.placeId)) {
				map.end = end;
			}
		}
		// Zoom defaults to 0, which fits the whole map.
		map.zoom = args.getInt("zoom", 0);

		((FrameLayout) findViewById(R.id.map_container)).addView(map);
	}

	/**
	 * Null or empty ids are skipped; a repeated id collapses in the set.
	 */
	private static void addHighlight(BoothMapView map, String boothId) {
		if (boothId != null && boothId.length() > 0) {
			map.highlighted.add(boothId);
		}
	}

	/** Draws booths as labelled squares scaled to fit the view. */
	static class BoothMapView extends View {
		final List<Object[]> booths = new ArrayList<Object[]>();
		/**
		 * Holds booth serverIds, compared against each booth's first element in onDraw.
		 */
		final Set<String> highlighted = new HashSet<String>();
		BoothWrapper start;
		BoothWrapper end;
		int zoom;
		private final Paint boothPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint routePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint startPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint endPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		BoothMapView(Context ctx) {
			super(ctx);
			setBackgroundColor(Color.rgb(0xF4, 0xF1, 0xE8));
			boothPaint.setColor(Color.rgb(0xC8, 0xC8, 0xC8));
			highlightPaint.setColor(Color.rgb(0x1E, 0x6F, 0xD9));
			textPaint.setColor(Color.rgb(0x22, 0x22, 0x22));
			textPaint.setTextSize(10 * ctx.getResources().getDisplayMetrics().density);
			textPaint.setTextAlign(Paint.Align.CENTER);
			routePaint.setColor(Color.rgb(0xF0, 0x8C, 0x00));
			routePaint.setStrokeWidth(4 * ctx.getResources().getDisplayMetrics().density);
			startPaint.setColor(Color.rgb(0x2E, 0xA0, 0x43));
			endPaint.setColor(Color.rgb(0xD9, 0x3A, 0x2E));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// These start inverted so that the first point sets all four bounds.
			float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
			for (Object[] b : booths) {
				minX = Math.min(minX, (Float) b[2]);
				maxX = Math.max(maxX, (Float) b[2]);
				minY = Math.min(minY, (Float) b[3]);
				maxY = Math.max(maxY, (Float) b[3]);
			}
			for (BoothWrapper w : new BoothWrapper[] { start, end }) {
				if (w != null) {
					minX = Math.min(minX, w.x);
					maxX = Math.max(maxX, w.x);
					minY = Math.min(minY, w.y);
					maxY = Math.max(maxY, w.y);
				}
			}
			// Still inverted only when there are no booths and no endpoints, so nothing is drawn.
			if (minX > maxX) {
				return;
			}
			float margin = 24 * getResources().getDisplayMetrics().density;
			// Spans are at least 1, so a single booth (span 0) does not divide by zero.
			float spanX = Math.max(1, maxX - minX);
			float spanY = Math.max(1, maxY - minY);
			// Zoom is clamped to 0..4, multiplying by 1 to 16. E.g. with a 500×800 view, a margin
			// of 24 at density 1 and spans 100×200, the fit is min(452/100, 752/200) = 3.76; zoom
			// 2 gives 15.04.
			float scale = Math.min((getWidth() - 2 * margin) / spanX, (getHeight() - 2 * margin) / spanY) * (1 << Math.max(0, Math.min(zoom, 4)));
			float centerX = (minX + maxX) / 2;
			float centerY = (minY + maxY) / 2;
			// The centre becomes the first highlighted booth in booths list order, not in
			// highlight order; with none found, the bounds' centre stays.
			if (zoom > 0) {
				for (Object[] b : booths) {
					if (highlighted.contains(b[0])) {
						centerX = (Float) b[2];
						centerY = (Float) b[3];
						break;
					}
				}
			}
			// Puts the centre point at the view's middle; e.g. centre 50, scale 4, width 500 gives
			// an offset of 250 − 200 = 50.
			float offsetX = getWidth() / 2f - centerX * scale;
			float offsetY = getHeight() / 2f - centerY * scale;
			// Half the side of each booth square, and the radius of the endpoint circles.
			float half = 8 * getResources().getDisplayMetrics().density;

			for (Object[] b : booths) {
				float x = (Float) b[2] * scale + offsetX;
				float y = (Float) b[3] * scale + offsetY;
				canvas.drawRect(x - half, y - half, x + half, y + half, highlighted.contains(b[0]) ? highlightPaint : boothPaint);
				if (b[1] != null) {
					// The number is drawn centred, one text height below the square.
					canvas.drawText((String) b[1], x, y + half + textPaint.getTextSize(), textPaint);
				}
			}
			// Booths are drawn first, then the line, then the circles, so each layer sits over the
			// one before.
			if (start != null && end != null) {
				canvas.drawLine(start.x * scale + offsetX, start.y * scale + offsetY, end.x * scale + offsetX, end.y * scale + offsetY, routePaint);
			}
			if (start != null) {
				canvas.drawCircle(start.x * scale + offsetX, start.y * scale + offsetY, half, startPaint);
			}
			if (end != null) {
				canvas.drawCircle(end.x * scale + offsetX, end.y * scale + offsetY, half, endPaint);
			}
		}
	}
}
