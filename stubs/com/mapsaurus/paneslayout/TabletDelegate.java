/*
 * Stand-in for the paneslayout library (com.mapsaurus.paneslayout), which no registry serves: the
 * panes navigation as the app calls it.
 */
package com.mapsaurus.paneslayout;

import android.support.v4.widget.SlidingPaneLayout;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.talnora.android.followme.aas_meetings.R;

import java.util.List;

/**
 * Stand-in for the paneslayout library (com.mapsaurus.paneslayout), which no registry serves.
 * Tablets: the top two fragments of the stack side by side, the left pane a third of the width
 * and the right two thirds; the menu (R.id.menu_frame) is the pane that a SlidingPaneLayout
 * (R.id.sliding_layout) uncovers. The second action bar (R.id.secondary_action_bar_row) spans the
 * right pane and shows only while there is one.
 */
public class TabletDelegate extends PanesDelegate {

	/** Whether the menu is open or opening: set by show/hideMenu, and by the user's swipes. */
	private boolean menuOpen = false;

	public TabletDelegate(PanesActivity activity) {
		super(activity);
	}

	@Override
	protected int getLayout() {
		return R.layout.activity_panes_tablet;
	}

	@Override
	public int getNumPanes() {
		return 2;
	}

	@Override
	protected void onLayoutCreated() {
		getSlider().setPanelSlideListener(new SlidingPaneLayout.SimplePanelSlideListener() {
			@Override
			public void onPanelOpened(View panel) {
				menuOpen = true;
			}

			@Override
			public void onPanelClosed(View panel) {
				menuOpen = false;
			}
		});
	}

	private SlidingPaneLayout getSlider() {
		return (SlidingPaneLayout) activity.findViewById(R.id.sliding_layout);
	}

	@Override
	public void showMenu() {
		SlidingPaneLayout slider = getSlider();
		if (slider != null) {
			menuOpen = true;
			slider.openPane();
		}
	}

	@Override
	public void hideMenu() {
		SlidingPaneLayout slider = getSlider();
		if (slider != null) {
			menuOpen = false;
			slider.closePane();
		}
	}

	@Override
	public boolean isMenuOpen() {
		return menuOpen;
	}

	@Override
	protected void layoutPanes(List<FrameLayout> visible) {
		for (int i = 0; i < visible.size(); i++) {
			float weight = (visible.size() > 1 && i == visible.size() - 1) ? 2f : 1f;
			visible.get(i).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, weight));
		}
		View secondaryBar = activity.findViewById(R.id.secondary_action_bar_row);
		if (secondaryBar != null) {
			secondaryBar.setVisibility(visible.size() > 1 ? View.VISIBLE : View.GONE);
		}
	}

	/** The tag of the fragment in the left pane. */
	public String getLeftFragmentTag() {
		return getVisibleFragmentTag(0);
	}

}
