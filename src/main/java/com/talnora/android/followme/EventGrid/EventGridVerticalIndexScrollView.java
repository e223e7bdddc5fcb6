package com.talnora.android.followme.EventGrid;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The row label strip at the left of the grid. Scrolling it scrolls the grid vertically too.
 */
public class EventGridVerticalIndexScrollView extends ScrollView {
	public EventGridScrollView gridScrollView;

	public EventGridVerticalIndexScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Keeps the grid's horizontal offset. The check ends the echo from the grid's listener.
		if (gridScrollView != null && gridScrollView.getScrollY() != t) {
			gridScrollView.scrollTo(gridScrollView.getScrollX(), t);
		}
	}
}
