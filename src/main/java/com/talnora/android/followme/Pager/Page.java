package com.talnora.android.followme.Pager;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * A page shown inside a screen (its ParentController): it builds its view once, loads its content
 * in update(), is told when it is shown and hidden, and times the user's stay while shown.
 */
public abstract class Page {

	/** The screen a page is shown in: it opens what the page asks for and holds its action bar. */
	public interface ParentController {
		Activity getActivity();

		Context getContext();

		void launchFragment(Fragment newFragment);

		void updateActionBar(String newTitle);

		void handleUrl(String url);
	}

	protected ParentController mParentController;

	private View view;
	private String timedAction;
	private boolean timing = false;

	public Page(ParentController controller) {
		this.mParentController = controller;
	}

	public Context getContext() {
		return mParentController.getContext();
	}

	/** The page's view, built on the first call. */
	public View getView(Context context) {
		// The view is built once and cached; the context passed on later calls is ignored.
		if (view == null) {
			view = initView(context);
		}
		return view;
	}

	protected abstract View initView(Context context);

	/** Loads or reloads the page's content. */
	public abstract void update();

	public void onShow() {
	}

	public void onHide() {
	}

	/** The views the page puts in its screen's action bar. */
	public List<View> getMenuItems() {
		// Each call builds a new list.
		return populateMenuItems();
	}

	protected List<View> populateMenuItems() {
		return new ArrayList<View>();
	}

	protected void setTimedAction(String action) {
		timedAction = action;
	}

	protected void startTiming() {
		// Timing starts only when an action is set, a show is open (it has an abbreviation) and
		// timing is not already running, so repeated calls record one start.
		if (timedAction != null && !timing && SyncEngine.abbreviation(getContext()) != null) {
			timing = true;
			UserDatabase.timeAction(getContext(), timedAction, null, null);
		}
	}

	protected void stopTiming() {
		// Stops only a timing this page started; otherwise this does nothing.
		if (timing) {
			timing = false;
			UserDatabase.stopTimingAction(getContext(), timedAction, null, null);
		}
	}
}
