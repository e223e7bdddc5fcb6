/*
 * Stand-in for the paneslayout library (com.mapsaurus.paneslayout), which no registry serves: the
 * panes navigation as the app calls it.
 */
package com.mapsaurus.paneslayout;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.talnora.android.followme.aas_meetings.R;

import java.util.List;

/**
 * Stand-in for the paneslayout library (com.mapsaurus.paneslayout), which no registry serves.
 * Phones: one pane, the top of the stack; the menu (R.id.menu_frame) is the drawer of a
 * DrawerLayout (R.id.drawer_layout).
 */
public class PhoneDelegate extends PanesDelegate {

	/** Whether the menu is open or opening: set by show/hideMenu, and by the user's swipes. */
	private boolean menuOpen = false;

	public PhoneDelegate(PanesActivity activity) {
		super(activity);
	}

	@Override
	protected int getLayout() {
		return R.layout.activity_panes_phone;
	}

	@Override
	public int getNumPanes() {
		return 1;
	}

	@Override
	protected void onLayoutCreated() {
		getDrawer().addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerOpened(View drawerView) {
				menuOpen = true;
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				menuOpen = false;
			}
		});
	}

	private DrawerLayout getDrawer() {
		return (DrawerLayout) activity.findViewById(R.id.drawer_layout);
	}

	@Override
	public void showMenu() {
		DrawerLayout drawer = getDrawer();
		if (drawer != null) {
			menuOpen = true;
			drawer.openDrawer(Gravity.START);
		}
	}

	@Override
	public void hideMenu() {
		DrawerLayout drawer = getDrawer();
		if (drawer != null) {
			menuOpen = false;
			drawer.closeDrawer(Gravity.START);
		}
	}

	@Override
	public boolean isMenuOpen() {
		return menuOpen;
	}

	@Override
	protected void layoutPanes(List<FrameLayout> visible) {
		for (FrameLayout container : visible) {
			container.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
		}
	}
}
