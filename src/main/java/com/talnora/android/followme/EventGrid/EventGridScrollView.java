package com.talnora.android.followme.EventGrid;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The vertical scroller around the grid. It holds the inner horizontal scroller and keeps the
 * row label strip (verticalIndexScrollView) at the same vertical offset.
 */
public class EventGridScrollView extends ScrollView {
	/**
	 * The column strip scrolls this inner scroller to move the grid horizontally.
	 */
	public EventGridInnerHorizontalScrollView innerScrollView;
	public EventGridVerticalIndexScrollView verticalIndexScrollView;
	public EventGridHorizontalIndexScrollView horizontalIndexScrollView;

	public EventGridScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Skipping equal offsets stops the loop with the row strip, whose own listener scrolls
		// this view back.
		if (verticalIndexScrollView != null && verticalIndexScrollView.getScrollY() != t) {
			verticalIndexScrollView.scrollTo(0, t);
		}
	}
}
