package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mapsaurus.paneslayout.PanesActivity;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.FlexibleActionBar.DefaultModule;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBar;
import com.talnora.android.followme.FlexibleActionBar.QuickAccessModule;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.aas_meetings.R;

import java.util.List;
import java.util.Map;

/**
 * The show's panes activity: the action bars (a second one over the right pane of a tablet), the
 * quick access bar, the status line shown during a sync, and the broadcasts that tell the open
 * screens that an item changed.
 */
public class FMPanesActivity extends PanesActivity implements ScreenRendererFragment.RefreshDashboardListener,
		FriendDetailFragment.FriendsListListener {

	protected QuickAccessModule quickAccessBar;

	private boolean secondaryNavStackActive = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Map<String, ThemeVariable> themeVariables = SyncEngine.getThemeVariables(this);
		// Used when the theme has no secondary color or its value does not parse.
		int barColor = Color.parseColor("#006BBD");
		if (themeVariables != null && themeVariables.containsKey("secondary-theme-color")) {
			try {
				// parseColor throws IllegalArgumentException on an unknown color string; the
				// default then stays.
				barColor = Color.parseColor(themeVariables.get("secondary-theme-color").value);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}

		actionBar.setBackgroundColor(barColor);
		quickAccessBar = new QuickAccessModule(this);
		// The quick bar sits in the bottom control bar unless the feature is turned off. Both
		// calls below must get the same value.
		boolean barOnBottom = SyncEngine.isFeatureEnabled(this, "quickBarOnBottom", true);
		quickAccessBar.setInControlBar(barOnBottom);
		actionBar.setControlBarEnabled(barOnBottom);
		actionBar.addModule(quickAccessBar);
		actionBar.addModule(new DefaultModule(this));

		ViewGroup secondaryFrame = (ViewGroup) findViewById(R.id.secondary_action_bar_frame);
		// Only layouts with this frame get the second bar. Elsewhere actionBarSecondary is left as
		// it is.
		if (secondaryFrame != null) {
			actionBarSecondary = new FlexibleActionBar(this);
			actionBarSecondary.setBackgroundColor(barColor);
			actionBarSecondary.addModule(new DefaultModule(this));
			secondaryFrame.addView(actionBarSecondary.getActionBarContainer());
		}
	}

	@Override
	protected boolean usePanesLayout() {
		return Theming.isPanesTablet(this);
	}

	@Override
	protected String getFragmentTag(Fragment fragment) {
		// A screen's own tag lets it be found later, as onUpdateFriendsListRequested does with
		// FriendsListFragment.TAG.
		if (fragment instanceof TimedFragment && ((TimedFragment) fragment).fragmentTag != null) {
			return ((TimedFragment) fragment).fragmentTag;
		}
		return super.getFragmentTag(fragment);
	}

	/**
	 * A screen hidden behind the panes clears the bar's title as it goes; the screens shown set
	 * theirs again. The second bar shows while a right-pane screen (one not meant for the left
	 * pane) is shown beside another.
	 */
	@Override
	protected void onPanesShown(List<Fragment> shown) {
		boolean rightPaneScreen = false;
		for (Fragment f : shown) {
			// Only attached screens are asked to set a title.
			if (f instanceof TimedFragment && f.isAdded()) {
				((TimedFragment) f).updateActionBarTitle();
				rightPaneScreen |= !((TimedFragment) f).leftPaneFragment;
			}
		}
		View secondaryBar = findViewById(R.id.secondary_action_bar_row);
		if (secondaryBar != null) {
			// Hidden on a single pane, and when every shown screen is a left-pane one.
			secondaryBar.setVisibility(shown.size() > 1 && rightPaneScreen ? View.VISIBLE : View.GONE);
		}
	}

	/** Screens handle back themselves (a list first clears its search, for instance). */
	@Override
	protected void onBackPressedInStack(Fragment active) {
		if (active instanceof TimedFragment) {
			((TimedFragment) active).onBackPressed(true);
		} else {
			super.onBackPressedInStack(active);
		}
	}

	/** A screen opened from the placeholder (or above it) takes the placeholder's place. */
	@Override
	public void addFragment(Fragment prevFragment, Fragment newFragment) {
		// The placeholder is popped first, so the new screen is added above whatever was under it,
		// never above the placeholder.
		if (prevFragment instanceof PlaceHolderFragment || (prevFragment == null && getActiveFragment() instanceof PlaceHolderFragment)) {
			popLastFragment();
			prevFragment = getActiveFragment();
		}
		super.addFragment(prevFragment, newFragment);
	}

	/** The first screen goes to the bottom of the stack (the primary navigation stack). */
	public void setPrimaryNavStackActive() {
		secondaryNavStackActive = false;
	}

	/**
	 * The first screen opens above the dashboard (the secondary navigation stack), so that back,
	 * or the left pane of a tablet, shows the dashboard.
	 */
	public void setSecondaryNavStackActive() {
		secondaryNavStackActive = true;
	}

	@Override
	public void addFirstPanesFragment(Fragment fragment) {
		// A renderer without a screen name counts as the dashboard, so it is never placed above a
		// second dashboard.
		boolean isDashboard = fragment instanceof ScreenRendererFragment
				&& (((ScreenRendererFragment) fragment).getScreenName() == null
				|| "dashboard".equals(((ScreenRendererFragment) fragment).getScreenName()));
		if (secondaryNavStackActive && !isDashboard) {
			ScreenRendererFragment dashboard = new ScreenRendererFragment();
			// This fixed tag is the dashboard's own tag.
			dashboard.fragmentTag = "ScreenRendererFragment_dashboard";
			dashboard.setArguments(new Bundle());
			// Order matters: the dashboard must be in the stack before the screen is added above
			// it.
			super.addFirstPanesFragment(dashboard);
			addFragment(dashboard, fragment);
		} else {
			super.addFirstPanesFragment(fragment);
		}
	}

	/** A friend was removed: the open friends list reloads. */
	@Override
	public void onUpdateFriendsListRequested() {
		Fragment list = getSupportFragmentManager().findFragmentByTag(FriendsListFragment.TAG);
		if (list instanceof FriendsListFragment) {
			((FriendsListFragment) list).updateFriends();
		}
	}

	@Override
	public boolean onFriendsListActionBarItemPressed(MenuItem item) {
		// False: the item is left for others to handle.
		return false;
	}

	//		----------------------------------
	//			Status line
	//		----------------------------------

	private TextView getScreenStatus() {
		return (TextView) findViewById(R.id.screen_status);
	}

	public void setScreenStatusMessage(String message) {
		TextView status = getScreenStatus();
		if (status != null) {
			status.setText(message);
		}
	}

	/** The height of the status line, in percent of the screen's height. */
	public void setScreenStatusHeight(float percent) {
		TextView status = getScreenStatus();
		if (status != null) {
			ViewGroup.LayoutParams params = status.getLayoutParams();
			// Percent of the display height in pixels: 5 on a 1920 px screen gives 96 px.
			params.height = Math.round(getResources().getDisplayMetrics().heightPixels * percent / 100f);
			status.setLayoutParams(params);
		}
	}

	public void toggleScreenStatus(boolean show) {
		TextView status = getScreenStatus();
		if (status != null) {
			status.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	//		----------------------------------
	//			Lifecycle counts of the app
	//		----------------------------------

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// A disabled splash screen affects one resume only.
		if (!isSplashScreenDisabled()) {
			FMApplication.activityResumed(this, true);
		} else {
			enableSplashScreen();
		}
	}

	@Override
	protected void onPause() {
		// The app hears of the pause before the activity's own pause runs, and of the stop (below)
		// after it.
		FMApplication.activityPaused();
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		FMApplication.activityStopped(this);
	}

	//		----------------------------------
	//			Changes the open screens hear of
	//		----------------------------------

	private static void broadcast(Context ctx, Intent intent) {
		// Local broadcasts reach receivers in this app's process only.
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
	}

	public static void onEventBookmarkToggled(Context ctx, String eventId) {
		broadcast(ctx, new Intent("eventUpdated").putExtra("eventId", eventId));
		// Bookmark changes of events and exhibitors also reload the dashboard; those of people do
		// not.
		ScreenRendererActivity.reloadDashboard(ctx);
	}

	public static void reloadEvent(Context ctx, String eventId) {
		broadcast(ctx, new Intent("reloadEvent").putExtra("eventId", eventId));
	}

	public static void onEventDateSelectionChanged(Context ctx, int selectionIndex) {
		broadcast(ctx, new Intent("eventsDateSelectionChanged").putExtra("dateSelectionIndex", selectionIndex));
	}

	public static void onEventFiltersUpdated(Context ctx, String type) {
		broadcast(ctx, new Intent("eventFilterUpdated").putExtra("type", type));
	}

	/** fragmentTag names the screen that toggled it, which then only updates its star. */
	public static void onAbstractBookmarkToggled(Context ctx, String abstractId, String fragmentTag) {
		broadcast(ctx, new Intent("abstractUpdated").putExtra("abstractId", abstractId).putExtra("fragment", fragmentTag));
	}

	public static void onExhibitorBookmarkToggled(Context ctx, String exhibitorId) {
		broadcast(ctx, new Intent("exhibitorUpdated").putExtra("exhibitorId", exhibitorId));
		ScreenRendererActivity.reloadDashboard(ctx);
	}

	public static void onExhibitorUpdatedUpdated(Context ctx) {
		// No exhibitorId extra, unlike onExhibitorBookmarkToggled.
		broadcast(ctx, new Intent("exhibitorUpdated"));
	}

	public static void onPersonBookmarkToggled(Context ctx, String personId) {
		broadcast(ctx, new Intent("personUpdated").putExtra("personId", personId));
	}

	public static void onProductUpdated(Context ctx, String productId) {
		broadcast(ctx, new Intent("productUpdated").putExtra("productId", productId));
	}

	public static void onFriendRemoved(Context ctx, String friendServerId) {
		broadcast(ctx, new Intent("friendRemoved").putExtra("friendServerId", friendServerId));
	}
}
