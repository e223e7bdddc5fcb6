/*
 * Mirrors this label strip's horizontal scrolling onto the grid's inner horizontal scroller.
 */
package com.talnora.android.followme.EventGrid;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * The column label strip above the grid. Scrolling it scrolls the grid horizontally too.
 */
public class EventGridHorizontalIndexScrollView extends HorizontalScrollView {
	public EventGridScrollView gridScrollView;

	public EventGridHorizontalIndexScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Either link may still be unset, and then nothing is mirrored. The offset check ends the
		// echo: the inner scroller's own listener scrolls this strip back to the same x, which
		// then finds the offsets equal.
		if (gridScrollView != null && gridScrollView.innerScrollView != null
				&& gridScrollView.innerScrollView.getScrollX() != l) {
			gridScrollView.innerScrollView.scrollTo(l, gridScrollView.innerScrollView.getScrollY());
		}
	}
}
