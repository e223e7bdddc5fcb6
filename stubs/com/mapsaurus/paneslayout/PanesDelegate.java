/*
 * Stand-in for the paneslayout library (com.mapsaurus.paneslayout), which no registry serves: the
 * panes navigation as the app calls it.
 */
package com.mapsaurus.paneslayout;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.talnora.android.followme.aas_meetings.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the paneslayout library (com.mapsaurus.paneslayout), which no registry serves.
 * Keeps the stack of fragments of a PanesActivity. Each fragment on the stack has a container of
 * its own in the layout's R.id.panes_row, so no fragment ever changes container; the delegate
 * shows the containers of the top getNumPanes() fragments and hides the others. The menu
 * fragment lives in R.id.menu_frame. Subclasses lay the panes out for phones and tablets.
 */
public abstract class PanesDelegate {

	private static final String STATE_CONTAINERS = "panesContainerIds";

	protected final PanesActivity activity;
	protected final List<Fragment> stack = new ArrayList<Fragment>();
	protected final List<FrameLayout> containers = new ArrayList<FrameLayout>();
	/** The fragments on the stack that are hidden, as the transactions leave them. */
	private final Set<Fragment> hidden = new HashSet<Fragment>();
	protected LinearLayout panesRow;
	protected Fragment menuFragment;

	protected PanesDelegate(PanesActivity activity) {
		this.activity = activity;
	}

	/** The activity's layout; it holds R.id.panes_row and R.id.menu_frame. */
	protected abstract int getLayout();

	/** How many fragments of the stack are shown at once. */
	public abstract int getNumPanes();

	public abstract void showMenu();

	public abstract void hideMenu();

	public abstract boolean isMenuOpen();

	/** Sizes the visible containers; visible holds them from left to right. */
	protected abstract void layoutPanes(List<FrameLayout> visible);

	protected FragmentManager getFragmentManager() {
		return activity.getSupportFragmentManager();
	}

	void onCreate(Bundle savedInstanceState) {
		activity.setContentView(getLayout());
		panesRow = (LinearLayout) activity.findViewById(R.id.panes_row);
		onLayoutCreated();

		if (savedInstanceState != null) {
			// The fragment manager has restored the fragments; give them their containers back.
			int[] ids = savedInstanceState.getIntArray(STATE_CONTAINERS);
			if (ids != null) {
				for (int id : ids) {
					FrameLayout container = newContainer(id);
					panesRow.addView(container);
					containers.add(container);
					Fragment f = getFragmentManager().findFragmentById(id);
					stack.add(f);
					if (f != null && f.isHidden()) {
						hidden.add(f);
					}
				}
			}
			menuFragment = getFragmentManager().findFragmentById(R.id.menu_frame);
			updatePanes(null);
		}
	}

	/** Called once the activity's layout is set. */
	protected void onLayoutCreated() {
	}

	void onSaveInstanceState(Bundle outState) {
		int[] ids = new int[containers.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = containers.get(i).getId();
		}
		outState.putIntArray(STATE_CONTAINERS, ids);
	}

	private FrameLayout newContainer(int id) {
		FrameLayout container = new FrameLayout(activity);
		container.setId(id);
		container.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
		return container;
	}

	public void setMenuFragment(Fragment fragment) {
		menuFragment = fragment;
		getFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, fragment, activity.getFragmentTag(fragment))
				.commit();
	}

	public Fragment getMenuFragment() {
		return menuFragment;
	}

	public int getStackSize() {
		return stack.size();
	}

	public Fragment getTopFragment() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	/**
	 * Opens child above parent: everything above parent is closed first. A parent that is not on
	 * the stack (none, or the menu's fragment) opens child on top of the stack.
	 */
	public void addFragment(Fragment parent, Fragment child) {
		FragmentTransaction t = getFragmentManager().beginTransaction();
		int index = parent == null ? -1 : stack.indexOf(parent);
		if (index >= 0) {
			removeAbove(index, t);
		}
		push(stack.size(), child, t);
		updatePanes(t);
		t.commitAllowingStateLoss();
		hideMenu();
	}

	/** Puts the fragment at the bottom of the stack. */
	public void addRootFragment(Fragment fragment) {
		FragmentTransaction t = getFragmentManager().beginTransaction();
		push(0, fragment, t);
		updatePanes(t);
		t.commitAllowingStateLoss();
	}

	/** Closes up to howMany fragments from the top, never the bottom one. */
	public void popFragments(int howMany, boolean now) {
		int keep = Math.max(1, stack.size() - howMany);
		if (keep >= stack.size()) {
			return;
		}
		FragmentTransaction t = getFragmentManager().beginTransaction();
		removeAbove(keep - 1, t);
		updatePanes(t);
		if (now) {
			t.commitNowAllowingStateLoss();
		} else {
			t.commitAllowingStateLoss();
		}
	}

	private void push(int position, Fragment fragment, FragmentTransaction t) {
		FrameLayout container = newContainer(View.generateViewId());
		panesRow.addView(container, position);
		containers.add(position, container);
		stack.add(position, fragment);
		t.add(container.getId(), fragment, activity.getFragmentTag(fragment));
	}

	private void removeAbove(int index, FragmentTransaction t) {
		while (stack.size() > index + 1) {
			int last = stack.size() - 1;
			Fragment f = stack.remove(last);
			FrameLayout container = containers.remove(last);
			if (f != null) {
				hidden.remove(f);
				t.remove(f);
			}
			panesRow.removeView(container);
		}
	}

	/** Shows the top getNumPanes() fragments and hides the rest; one shown again is resumed. */
	protected void updatePanes(FragmentTransaction t) {
		int firstVisible = Math.max(0, stack.size() - getNumPanes());
		List<FrameLayout> visible = new ArrayList<FrameLayout>();
		for (int i = 0; i < stack.size(); i++) {
			FrameLayout container = containers.get(i);
			Fragment f = stack.get(i);
			boolean show = i >= firstVisible;
			container.setVisibility(show ? View.VISIBLE : View.GONE);
			if (show) {
				visible.add(container);
			}
			if (t != null && f != null) {
				if (show && hidden.remove(f)) {
					t.show(f);
					// Shown again, it is resumed, as Android's back stack resumes the screen beneath.
					final Fragment shownAgain = f;
					t.runOnCommit(new Runnable() {
						@Override
						public void run() {
							if (shownAgain.isResumed()) {
								shownAgain.onResume();
							}
						}
					});
				} else if (!show && hidden.add(f)) {
					t.hide(f);
				}
			}
		}
		layoutPanes(visible);

		final List<Fragment> shown = new ArrayList<Fragment>(stack.subList(firstVisible, stack.size()));
		panesRow.post(new Runnable() {
			@Override
			public void run() {
				activity.onPanesShown(shown);
			}
		});
	}

	/** The tag of the fragment shown in the given pane (0 is the left one), or null. */
	protected String getVisibleFragmentTag(int pane) {
		int index = Math.max(0, stack.size() - getNumPanes()) + pane;
		if (index >= stack.size() || stack.get(index) == null) {
			return null;
		}
		return stack.get(index).getTag();
	}
}
