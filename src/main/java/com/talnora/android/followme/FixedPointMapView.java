package com.talnora.android.followme;

import android.content.Context;
import android.util.AttributeSet;

import org.osmdroid.views.MapView;

/**
 * A map of one point: it stays where it was centred, since dragging and flinging do not move it
 * (the zoom buttons zoom about the centre). It draws only the map tiles already stored on the
 * device and fetches none from a tile server.
 */
public class FixedPointMapView extends MapView {

	public FixedPointMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUseDataConnection(false);
	}

	@Override
	public void scrollTo(int x, int y) {
	}
}
