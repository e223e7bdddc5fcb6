package com.talnora.android.followme.EventGrid;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * The horizontal scroller that holds the EventGridView. It keeps the column label strip
 * (horizontalIndexScrollView) at the same horizontal offset.
 */
public class EventGridInnerHorizontalScrollView extends HorizontalScrollView {
	/**
	 * Set after the views are created. While it is null, no syncing happens.
	 */
	public EventGridHorizontalIndexScrollView horizontalIndexScrollView;
	public EventGridScrollView parentGridView;

	public EventGridInnerHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Comparing first stops the back-and-forth with the strip, which scrolls this view in
		// turn. The strip scrolls only horizontally.
		if (horizontalIndexScrollView != null && horizontalIndexScrollView.getScrollX() != l) {
			horizontalIndexScrollView.scrollTo(l, 0);
		}
	}
}
