/*
 * Base fragment for the app's screens: it times how long a screen or action is shown and binds
 * itself to a flexible action bar, using the secondary bar on panes tablets when the fragment is
 * outside the left pane. The lifecycle drives the flow: onAttach picks the activity and bar,
 * onActivityCreated fetches the bar modules, onResume restores the title, visibility and
 * background and attaches, and onPause stops timing and detaches. Static state is shared by every
 * instance: a text-to-speech engine, a stack of surface views that decides which surface is on
 * top, one toast and the image display options. Subclasses supply menu views through
 * populateActionBarMenuItems, which the bar adds and removes as it attaches and detaches, while
 * navigation helpers forward to the hosting PanesActivity.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.ContextualHelp.HelpManager;
import com.talnora.android.followme.FlexibleActionBar.DefaultModule;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBar;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.FlexibleActionBar.QuickAccessModule;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.aas_meetings.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base fragment that times its actions and manages the flexible action bar.
 */
public class TimedFragment extends Fragment implements FlexibleActionBar.Listener {

	/**
	 * Shared by all instances and replaced with a new engine for the attaching activity in each
	 * onAttach; speakText uses it and onStop stops it.
	 */
	private static FMTextToSpeech textToSpeech;

	/**
	 * Name handed to the timing store; startTiming and stopTiming do nothing while it is null.
	 */
	protected String timedAction;
	/**
	 * Passed along with the action when timing starts and stops, so it must be set before
	 * setTimedAction to be part of the started entry.
	 */
	protected String timedId;
	protected String timedSubId;

	// PH backgrounds
	protected static Drawable background;
	protected static String backgroundPath;

	/**
	 * Set by a cast in onAttach, which throws ClassCastException if the host is not a
	 * FlexibleActionBarActivity; many helpers further cast it to PanesActivity.
	 */
	protected FlexibleActionBarActivity activity;

	/**
	 * Dereferenced by isActiveFragment(), so it must be non-null before that is called, including
	 * from toggleBackButton on dashboards.
	 */
	public String fragmentTag;
	public TimedFragment replaced;  //the fragment this fragment replaced.
	/**
	 * False selects the secondary bar on panes tablets and is the only case where the quick access
	 * bar is fetched in onActivityCreated.
	 */
	public boolean leftPaneFragment = true;

	/**
	 * Resolved again in onAttach, onActivityCreated and onResume, so a change to leftPaneFragment
	 * after attach takes effect on the next resume.
	 */
	protected FlexibleActionBar actionBar;
	protected ProgressDialog progressDialog;

	protected DefaultModule defaultBar;
	protected QuickAccessModule quickAccessBar;

	/** The value that should be displayed in the action bar. */
	private String actionBarTitle;
	/**
	 * Read in onResume to show or hide the bar; hideActionBar clears it so the bar stays hidden
	 * across resumes.
	 */
	protected boolean actionBarVisibile = true;
	/**
	 * Overwritten in onActivityCreated from the "quickBarEnabled" feature flag (default true) when
	 * a bar exists; onResume shows the home button only when this is false.
	 */
	protected boolean quickAccessBarVisible = true;
	/**
	 * When set, getSecondaryId returns it instead of timedId.
	 */
	protected String secondaryId;

	/**
	 * Filled by the onCreateView overload; findViewById, the background web view and onDestroy all
	 * read it.
	 */
	protected View parentView;

	/**
	 * A subclass's own surface; onStart pushes it onto the shared stack and raises it, onStop pops
	 * it.
	 */
	protected SurfaceView surfaceView = null;
	/**
	 * Synchronized stack shared by all instances; the last element counts as the top surface.
	 */
	protected static List<SurfaceView> surfaceViews = Collections.synchronizedList(new ArrayList<SurfaceView>());

	/**
	 * Together with inSidebar, gates every attach and detach of the action bar.
	 */
	protected boolean useActionBar = true;

	// in panes we have to use a different action bar, so we know if we are in
	// the sidebar or not
	protected boolean inSidebar = false;
	/**
	 * Applied to the icon of the bar that carries the back button in toggleBackButton.
	 */
	protected boolean enableBackButton = true;

	protected HelpManager helpManager;
	protected boolean useCustomBackground = true;
	/**
	 * Guards startTiming and stopTiming so each start is paired with one stop.
	 */
	protected boolean isTiming = false;
	/**
	 * Holds the result of applying the background web view so setupBackgroundWebView applies it
	 * once; disableCustomBackground only hides it when this is true.
	 */
	protected boolean customBackgroundApplied;
	/**
	 * Set only for fragments outside the left pane on panes tablets; its default module then
	 * carries the back button instead of defaultBar.
	 */
	protected FlexibleActionBar mainActionBar;
	protected DefaultModule mainDefaultBar;

	private boolean menuItems = true;
	/**
	 * Forced true in onActivityCreated; when true, attach and detach use attachLast and
	 * detachLast.
	 */
	private boolean onlyActiveMenu = false;
	private ScreenRendererFragment.RefreshDashboardListener refreshDashboardListener;
	/**
	 * Incremented as each instance is constructed and decremented in onDestroy; fragmentId takes
	 * the incremented value, so the third live instance created gets 3.
	 */
	protected static int fragments = 0;
	protected int fragmentId = ++fragments;
	/**
	 * Global switch checked only by startTiming; a timing that already started still stops
	 * normally.
	 */
	public static boolean isTimingEnabled = true;
	
	/**
	 * Keys for action bar items; the variants ending in an underscore give distinct keys for the
	 * same visible label.
	 */
	public static final String AB_ACTIONS = "Actions";
	public static final String AB_ADD = "Add";
	public static final String AB_CLOSE = "Close";
	public static final String AB_DASH_SEARCH = "Search_";
	public static final String AB_DASH_SETTINGS = "Settings_";
	public static final String AB_DASH_SYNC = "Sync_";
	public static final String AB_FAVORITE = "Favorite";
	public static final String AB_FAVORITE_LV = "Favorite_";
	public static final String AB_FILTER = "Filter";
	public static final String AB_MESSAGE = "Message";
	public static final String AB_SAVE = "Save";
	public static final String AB_SEARCH = "Search";
	public static final String AB_SEND = "Send";
	public static final String AB_SETTINGS = "Settings";
	public static final String AB_SYNC = "Sync";
	public static final String AB_TIPSHEET = "Tip Sheet";
	public static final String AB_TWEET = "Tweet";
	public static final String AB_VISITED = "Visited";

	/**
	 * Adapter for the overflow popup: each row shows a label and an image that acts as a check
	 * mark when the matching filter on the owning fragment is on.
	 */
	public static class OverflowAdapter extends ArrayAdapter<String> {
		private Context ctx;
		private int resource;
		private String[] objects;
		private TimedFragment fragment;

		public OverflowAdapter(Context ctx, int resource, String[] objects, TimedFragment fragment) {
			super(ctx, resource, objects);
			this.ctx = ctx;
			this.resource = resource;
			this.objects = objects;
			this.fragment = fragment;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// View-holder pattern: a row's views are looked up once on inflation and cached in the
			// row's tag for reuse.
			ListViewHolder holder;
			if (convertView == null) {
				LayoutInflater localInflater = LayoutInflater.from(ctx);
				// The row layout's root must be a RelativeLayout, otherwise this cast throws
				// ClassCastException.
				convertView = (RelativeLayout) localInflater.inflate(resource, parent, false);

				holder = new ListViewHolder();

				holder.listTitle = (TextView) convertView.findViewById(R.id.tvTitle);
				holder.listImage = (ImageView) convertView.findViewById(com.evernote.androidsdk.R.id.checkbox);

				convertView.setTag(holder);
			} else {
				holder = (ListViewHolder) convertView.getTag();
			}

			// Position indexes the same array given to the superclass, so labels and rows stay in
			// step.
			String item = objects[position];
			holder.listTitle.setText(item);
			if (fragment != null) {
				// For exhibitor lists, positions 0, 1 and 2 map to the favorites, visited and
				// unvisited filters; e.g. position 1 with filterVisited true shows the check, any
				// position from 3 up hides it, so the menu array order must match.
				if (fragment instanceof ExhibitorsListFragment) {
					switch(position) {
					case 0: //Favorites
						if (((ExhibitorsListFragment) fragment).filterFavorites) {
							holder.listImage.setVisibility(ImageView.VISIBLE);
						} else {
							holder.listImage.setVisibility(ImageView.INVISIBLE);
						}
						break;
					case 1: //Visited
						if (((ExhibitorsListFragment) fragment).filterVisited) {
							holder.listImage.setVisibility(ImageView.VISIBLE);
						} else {
							holder.listImage.setVisibility(ImageView.INVISIBLE);
						}
						break;
					case 2: //Unvisited
						if (((ExhibitorsListFragment) fragment).filterUnvisited) {
							holder.listImage.setVisibility(ImageView.VISIBLE);
						} else {
							holder.listImage.setVisibility(ImageView.INVISIBLE);
						}
						break;
					default:
						holder.listImage.setVisibility(ImageView.INVISIBLE);
					}
				} else if (fragment instanceof FavoritesListFragment) {
					((FavoritesListFragment) fragment).updateFavoritesOverflowMenuUI(position, holder);
				} else {
					holder.listImage.setVisibility(ImageView.INVISIBLE);
				}

			} else {
				// Without an owning fragment every row hides its check image.
				holder.listImage.setVisibility(ImageView.INVISIBLE);
			}
			return convertView;
		}
	}

	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		activity = (FlexibleActionBarActivity) act;
		if (!this.leftPaneFragment && Theming.isPanesTablet(activity)) {
			actionBar = activity.getFlexibleActionBarSecondary();
		}
		else {
			actionBar = activity.getFlexibleActionBar();
		}
		
		// Every attach replaces the shared engine, so speech always goes through the engine
		// created for the most recently attached fragment's activity.
		textToSpeech = new FMTextToSpeech(activity);
	}
	
	public boolean inMenuPane() {
		// True when the fragment does not use the bar or sits in the sidebar; toggleBackButton
		// returns early for these fragments.
		return !this.useActionBar || this.inSidebar;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ImageLoader loader = ImageLoader.getInstance();
		// The image loader is set up lazily once per process; onStart repeats the check because
		// either callback may run first.
		if (!loader.isInited()) {
			loader.init(SyncEngine.getImageLoaderConfig(getContext()));
		}
		
		// Forces active-only menu mode so later attachActionBar calls use attachLast.
		setUseActiveFragmentMenuOnly(true);
		if (parentView != null) {
			parentView.setBackgroundColor(Color.WHITE);
		}

		actionBar = (!leftPaneFragment && Theming.isPanesTablet(activity)) ? 
				activity.getFlexibleActionBarSecondary() :
				activity.getFlexibleActionBar();
		if (actionBar != null) {

			defaultBar = (DefaultModule)actionBar.getModule("Default");
			// Feature flag read with a default of true, so a missing flag keeps the quick access
			// bar on.
			quickAccessBarVisible = SyncEngine.isFeatureEnabled(activity, "quickBarEnabled", true);
			
			// Only fragments outside the left pane use the quick access bar
			if (!leftPaneFragment) {
				
				quickAccessBar = (QuickAccessModule)actionBar.getModule("QuickAccess");
				if (quickAccessBar != null) {
					// Registers this fragment with the quick bar; onResume registers it again so
					// the most recently resumed fragment wins.
					quickAccessBar.setActiveFragment(this);
				}
			}
			
		}
		
		// On panes tablets, fragments outside the left pane also keep track of the main action bar
		if (!leftPaneFragment && Theming.isPanesTablet(activity)) {
			mainActionBar = activity.getFlexibleActionBar();
			if (mainActionBar != null) {
				mainDefaultBar = (DefaultModule)mainActionBar.getModule("Default");
			}
		}
		
		// Icon used by getBaseOverflowMenu, which therefore must run after this callback.
		listPopoutMenuIcon = activity.getResources().getDrawable(R.drawable.android_menu_icon_white_square);
	}

	protected void setupBackgroundWebView() {
		// Message center screens never get the web background, and once applied the flag stops it
		// being applied again on each resume.
		if (!(this instanceof MessageCenterFragment) && !customBackgroundApplied) {
			customBackgroundApplied = Theming.applyBackgroundWebView(activity, parentView);			
		}
	}

	protected boolean isCustomBackgroundEnabled() {
		return useCustomBackground;
	}
	
	protected void disableCustomBackground() {
		// Later resumes paint the parent white instead of restoring the web view.
		useCustomBackground = false;
		if (customBackgroundApplied) {
			WebView beforeReturn = (WebView) parentView.findViewById(R.id.webBackground);
			if (beforeReturn != null) {
				beforeReturn.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both host types get a help manager; only a RefreshDashboardListener host is also kept as
		// the dashboard listener, and for other hosts helpManager stays null.
		if(activity instanceof ScreenRendererFragment.RefreshDashboardListener) {
			refreshDashboardListener = (ScreenRendererFragment.RefreshDashboardListener)activity;
			helpManager = HelpManager.getInstance(activity);
		} else if(activity instanceof ShellFragmentActivity) {
			helpManager = HelpManager.getInstance(activity);
		}
	}

	public void onDestroy() {
		super.onDestroy();
		// The background web view is destroyed here because the fragment is going away for good.
		if (parentView != null) {
			// get the background web view
			WebView beforeReturn = (WebView) parentView.findViewById(R.id.webBackground);
			// destroy it
			if (beforeReturn != null) {
				beforeReturn.destroy();
			}
		}
		// Balances the increment done when the instance was constructed.
		fragments--;
	}

	protected void dismissProgressDialog() {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				// The dialog is captured in a final local so the posted runnable dismisses this
				// dialog even though the field is cleared on the next line.
				final ProgressDialog dialog = progressDialog;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						dialog.dismiss();
					}
				});
				progressDialog = null;
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	protected void showProgressDialog() {
		if (progressDialog == null) {
			if (progressDialog != null) {
				return;
			}

			try {
				// The field is assigned inside the runnable, so when called off the UI thread
				// progressDialog stays null until the runnable runs.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Reuses the loading dialog already held by the full screen ad fragment
						// rather than opening a second one.
						if (FullScreenAdViewFragment.loadingDialog != null) {
							progressDialog = FullScreenAdViewFragment.loadingDialog;
						} else {
							// Indeterminate dialog with a localized "Loading..." title and no
							// message.
							progressDialog = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Loading..."), null, true);
						}
						// Cancelable, so the user can dismiss it with back.
						progressDialog.setCancelable(true);
					}
				});
			} catch (WindowManager.BadTokenException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The event/page we are timing. Starts timing right away.
	 *
	 * @param action
	 */
	protected void setTimedAction(String action) {
		// startTiming only acts when not already timing, so if timing is running the new name is
		// stored without a new start and the later stop reports the new name.
		timedAction = action;
		startTiming();
	}

	/**
	 * The id of the item we are timing
	 *
	 * @param id
	 */
	protected void setTimedId(String id) {
		timedId = id;
	}

	protected String getTimedAction() {
		return timedAction;
	}

	protected void setSecondaryId(String id) {
		secondaryId = id;
	}

	public String getSecondaryId() {
		// Falls back to the timed id when no separate id was set.
		if (secondaryId != null) {
			return secondaryId;
		}
		return timedId;
	}

	protected void attachActionBar() {
		// Fragments without a bar or in the sidebar never attach; otherwise attachLast is used in
		// active-only mode and attach otherwise.
		if (useActionBar && !inSidebar) {
			if (actionBar != null) {
				if (useActionBar) {
					if (!useActiveFragmentMenuOnly()) {
						actionBar.attach(this);
					} else {
						actionBar.attachLast(this);
					}
				}
			}
		}
	}

	protected void detachActionBar() {
		if (useActionBar && !inSidebar) {
			if (actionBar != null && defaultBar != null) {
				// The title is cleared on the UI thread before detaching so the next fragment's
				// bar does not show this title.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						defaultBar.setTitle("");
					}
				});
			}
			if (actionBar != null && useActionBar) {
				if (!useActiveFragmentMenuOnly()) {
					actionBar.detach(this);
				} else {
					actionBar.detachLast(this);
				}
			}
		}
	}

	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Hiding and showing a fragment detaches and attaches the bar just as pause and resume do.
		if (hidden) {
			detachActionBar();
		} else {
			attachActionBar();
		}
	}

	public void onStart() {
		// Timing starts before the superclass call and before any surface handling.
		startTiming();
		super.onStart();
		ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited()) {
			loader.init(SyncEngine.getImageLoaderConfig(getContext()));
		}

		// show the last surface view, if we have one
		SurfaceView topSurface = null;
		// Example: with stack [A, B], a fragment without its own surface makes B visible; a
		// fragment with surface C hides B, pushes C and raises it, giving [A, B, C].
		int numSurfaces = surfaceViews.size();
		if (numSurfaces > 0) {
			topSurface = surfaceViews.get(numSurfaces - 1);
			// The old top is lowered first so that only the newest surface asks to be drawn on
			// top.
			topSurface.setZOrderOnTop(false);

			// if we don't have our own surface then we are the top surface
			if (surfaceView == null) {
				topSurface.setVisibility(View.VISIBLE);
			}
		}

		// if we have our own surface, then hide the top and show ourselves
		if (surfaceView != null) {
			// hide the old top
			if (topSurface != null && topSurface != surfaceView) {
				topSurface.setVisibility(View.GONE);
			}

			// add ourselves to the top
			if (!surfaceViews.contains(surfaceView)) {
				surfaceViews.add(surfaceView);
			}
			surfaceView.setZOrderOnTop(true);
			surfaceView.setVisibility(View.VISIBLE);
		}
	}

	protected void startTiming() {
		// Nothing is recorded until a timed action is set, and a second start while timing is
		// ignored.
		if (timedAction != null) {
			if (!isTiming && isTimingEnabled) {
				isTiming = true;
				// The UserDatabase store is used when an abbreviation exists or the host is a
				// ScreenRendererActivity; otherwise ShellStats records the action.
				if (SyncEngine.abbreviation(activity) != null || (activity instanceof ScreenRendererActivity)) {
					UserDatabase.timeAction(activity, timedAction, timedId, timedSubId);
				} else {
					ShellStats.timeAction(activity, timedAction, timedId, timedSubId);
				}
			}
		}

	}

	public void stopTiming() {
		if (timedAction != null) {
			// Clearing the flag before the store call makes a repeated stop a no-op.
			if (isTiming) {
				isTiming = false;
				// Like the start path, the stop path picks UserDatabase inside a
				// ScreenRendererActivity or when an abbreviation exists, so both calls reach the
				// same store.
				if (SyncEngine.abbreviation(activity) != null || (activity instanceof ScreenRendererActivity)) {
					UserDatabase.stopTimingAction(activity, timedAction, timedId, timedSubId);
				} else {
					ShellStats.stopTimingAction(activity, timedAction, timedId, timedSubId);
				}
			}
		}

	}

	public void onPause() {
		// Timing stops before the bar is detached, and the superclass call comes last.
		stopTiming();
		detachActionBar();
		super.onPause();
	}

	public void onResume() {
		super.onResume();

		// Resolved again as in onActivityCreated, since leftPaneFragment may have changed since
		// attach.
		actionBar = (!leftPaneFragment && Theming.isPanesTablet(activity)) ? 
				activity.getFlexibleActionBarSecondary() :
				activity.getFlexibleActionBar();
		if (actionBar != null) {
			defaultBar = (DefaultModule) actionBar.getModule("Default");
			
			// The quick bar is fetched here for left pane fragments too, which onActivityCreated
			// skips.
			if (quickAccessBar == null) {
				if (actionBar.getModule("QuickAccess") != null) {
					quickAccessBar = (QuickAccessModule) actionBar.getModule("QuickAccess");
				}
			}
			if (quickAccessBar != null) {
				quickAccessBar.setEnabled(quickAccessBarVisible);
				quickAccessBar.setActiveFragment(this);
			}
			
			if (defaultBar != null) {
				// The home button is shown only when the quick access bar is off, so the two never
				// appear together.
				defaultBar.showHomeButton(!quickAccessBarVisible);
			}
			
			// Restores the title saved by setActionBarTitle; updateText and updateActionBarTitle
			// only re-post it.
			if (actionBarTitle != null) {
				defaultBar.setTitle(actionBarTitle);
			}
			if (actionBarVisibile) {
				actionBar.show();
			} else {
				actionBar.hide();
			}
			attachActionBar();
			if (actionBar.getActionBarContainer() != null) {
				actionBar.invalidate();
			}
		}
		// Runs even when no bar was found, since attachActionBar itself checks for a null bar.
		attachActionBar();

		// Either the custom web background or a plain white parent, depending on
		// disableCustomBackground.
		if (useCustomBackground) {
			setupBackgroundWebView();
		} else {
			parentView.setBackgroundColor(Color.WHITE);
		}
	}

	public void onBackPressed(boolean isBackButtonPressed) {
		// by default we just pop the last fragment
		popLastFragment();
	}

	/**
	 * This is not the framework callback: because of the extra layout parameter, a subclass's
	 * onCreateView must call it for parentView to be set.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layout) {

		// Retaining the instance keeps fields such as the timing state and title across
		// configuration changes.
		setRetainInstance(true);
		
		
		parentView = inflater.inflate(layout, container, false);

		return parentView;
	}

	public String getActionBarTitle() {
		return actionBarTitle;
	}

	public void updateText() {
		// Posts the stored title to the UI thread; nothing happens until a title has been stored.
		if (actionBar != null && actionBarTitle != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					defaultBar.setTitle(actionBarTitle);
				}
			});
		}
	}
	
	

	public void setActionBarTitle(String value) {
		// The value is stored only when a bar and its default module exist; otherwise it is
		// dropped and onResume will not restore it.
		if (actionBar != null && value != null && defaultBar != null) {
			actionBarTitle = value;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					defaultBar.setTitle(actionBarTitle);
				}
			});
		}
	}

	public void updateActionBarTitle() {
		if (actionBar != null && actionBarTitle != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					defaultBar.setTitle(actionBarTitle);
				}
			});
		}
	}

	public void setActionBarSubtitle(final String value) {
		// Unlike the title, the subtitle is not stored, so it is not restored on resume.
		if (actionBar != null && value != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					defaultBar.setSubtitle(value);
				}
			});
		}
	}
	
	protected static void speakText(String value) {
		// Does nothing before the first fragment has attached and created the engine.
		if (textToSpeech != null) {
			textToSpeech.speakText(value);
		}
	}

	protected void setTimedSubId(String subId) {
		timedSubId = subId;
	}

	public void onStop() {
		super.onStop();
		// Speech is stopped on every stop, even when it was started by another fragment, since the
		// engine is shared.
		if (textToSpeech != null) {
			textToSpeech.stop();
		}
		if (surfaceView != null) {
			surfaceView.setZOrderOnTop(false);
			// Pops this surface and reveals the new top; e.g. stopping C in [A, B, C] leaves [A,
			// B] with B visible.
			surfaceViews.remove(surfaceView);

			int numSurfaces = surfaceViews.size();
			if (numSurfaces > 0) {
				surfaceViews.get(numSurfaces - 1).setVisibility(View.VISIBLE);
			}
		}

	}

	protected boolean isPanesTablet() {
		// Any exception from the theme check is logged and treated as not a panes tablet.
		try {
			return Theming.isPanesTablet(activity);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	protected void popLastFragment() {
		// Posted to the UI thread because the pop changes the activity's fragments.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				((PanesActivity) activity).popLastFragment();
			}
		});
	}

	/**
	 * Runs on the caller's thread and reports through the listener, unlike popLastFragment.
	 */
	protected void popLastFragmentSync(PanesActivity.PopFragmentListener popFragmentListener) {
		((PanesActivity) activity).popLastFragmentSync(popFragmentListener);
	}

	protected void popBackTo(int howMany) {
		((PanesActivity) activity).popBackTo(howMany);
	}

	protected void hideKeyboard() {
		((PanesActivity) activity).hideKeyboard();
	}

	protected void showKeyboard(EditText editText) {
		// Focus is requested first so the soft keyboard has a focused view to attach to.
		editText.requestFocus();
		InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	public void setHasMenuItems(boolean has) {
		menuItems = has;
	}

	public boolean hasMenuItems() {
		return menuItems;
	}

	public void setUseActiveFragmentMenuOnly(boolean use) {
		onlyActiveMenu = use;
	}

	public boolean useActiveFragmentMenuOnly() {
		return onlyActiveMenu;
	}

	/**
	 * Empty hook for subclasses that add items to the options menu.
	 */
	public void addMenuItems(Menu menu) {

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Any open overflow popup is dismissed when the configuration changes.
	    if (listPopupWindow != null) {
	    	if (listPopupWindow.isShowing()) {
	    		listPopupWindow.dismiss();
	    	}
	    }
	}

	/**
	 * One toast shared by all fragments, so displayToast can cancel the previous message.
	 */
	protected static Toast toast;
	protected ListPopupWindow listPopupWindow;
	Drawable listPopoutMenuIcon;
	/**
	 * When set, these views are added back to the default module after this fragment's own items
	 * are removed on detach.
	 */
	List<View> originalMenuItems;


	@Override
	public void onActionBarAttach() {

		// The item list is built once per fragment; rebuildActionBarMenuItems clears it to force a
		// rebuild.
		if (actionbarMenuItems == null) {
			actionbarMenuItems = new ArrayList<View>();
			populateActionBarMenuItems(actionbarMenuItems);
		}

		if (defaultBar == null) {
			return;
		}

		// The bar is cleared before adding this fragment's views, except for the message center,
		// which keeps what is already there.
		if (!(this instanceof MessageCenterFragment)) {
			defaultBar.removeAllViews();
		}

		// Order matters: the back button is set up, then menu views are added, then the title is
		// posted.
		toggleBackButton();
		setMenuItems();
		updateText();
	}

	protected void populateActionBarMenuItems(List<View> actionbarMenuItems) {

	}

	@Override
	public void onActionBarDetach() {
		// Without a default module nothing was added on attach, so there is nothing to remove.
		if (defaultBar == null) {
			return;
		}
		defaultBar.removeViews(actionbarMenuItems);
		if (originalMenuItems != null) {
			defaultBar.addViews(originalMenuItems);
		}
	}
	
	public void updateActionBarMenu() {
		// Old views are removed before the list is replaced, since removeMenuItems works from the
		// current list.
		removeMenuItems();
		actionbarMenuItems = new ArrayList<View>();
		populateActionBarMenuItems(actionbarMenuItems);
		setMenuItems();
	}
	
	protected void rebuildActionBarMenuItems() {
		// Clearing the list between detach and reattach makes onActionBarAttach repopulate it from
		// scratch.
		actionBar.detachAll();
		actionbarMenuItems = null;
		actionBar.reattachAll();
	}
	
	private static DisplayImageOptions options;
	protected List<View> actionbarMenuItems;
	/**
	 * Chooses the bar that carries the icon, sets its state and click action, and finally disables
	 * it for unnamed or explore screens.
	 */
	protected void toggleBackButton() {
		
		// The menu pane is recognized by being the only one "inSidebar"
		
		if (!isAdded() || this instanceof MessageCenterFragment || this.inMenuPane()) {
			return;
		}
		
		boolean isDashboard = isDashboardFragment();
		DefaultModule backButtonBar;
		
		// there's a main action bar if: we're a tablet, not in menu pane
		if(!leftPaneFragment && Theming.isPanesTablet(activity)){
			backButtonBar = mainDefaultBar;
		}else {
			backButtonBar = defaultBar;
		}
		
		if(backButtonBar == null) return;

		// The secondary bar's icon is turned off so the icon is only shown on the main bar.
		if (defaultBar != null && !leftPaneFragment && Theming.isPanesTablet(activity)) {
			defaultBar.setIconEnabled(false);
		}

		backButtonBar.setIconEnabled(this.enableBackButton);

		// this code updates the icon based on a new message received. Call updateMessageCenterIcon again if a new message is received.
		if (isDashboard && isActiveFragment()) {
			((ScreenRendererFragment) this).updateMessageCenterIcon();
		} else {
			backButtonBar.resetIcon();
		}

		// only set the icon action when no custom behavior overrides it
		if (!this.backButtonOverride) {
			if (!isDashboard) {
				// go to the dashboard when the home button is shown, otherwise go back
				final DefaultModule menuBar = backButtonBar;
				backButtonBar.setIconAction(new View.OnClickListener() {
					public void onClick(View v) {
						// With the icon visible and the home button enabled, a tap opens the
						// dashboard; otherwise it goes back if shouldContinueBack allows it.
						if (menuBar.isIconVisible() && menuBar.isHomeButtonEnabled()) {
							PanesURILauncher.launchDashboard(activity, TimedFragment.this);
						} else {
							if (shouldContinueBack()) {
								onBackPressed(false);
							}
						}
					}
				});
			}
			else {				
				// on the dashboard, toggle the menu when the user taps the icon
				backButtonBar.setIconAction(new View.OnClickListener() {
					public void onClick(View v) {
						// On the dashboard the icon opens or closes the side menu instead of going
						// back.
						PanesActivity activity = (PanesActivity)TimedFragment.this.activity;
						if (activity.isMenuOpen()) {
							activity.hideMenu();
						} else {
							activity.showMenu();
						}

					}
				});
			}
		}
		
		//Disable the back button for screens without a name or the explore screen
		if(!isDashboardFragment() && (this.getTag() != null) && (this.getTag().contains("ScreenRendererFragment"))) {
			if(this instanceof ScreenRendererFragment) {

				String screenName = ((ScreenRendererFragment)this).getScreenName();
				
				// Screens named "explore" under a ScreenRendererFragment tag get a disabled icon
				// and a no-op listener.
				if (screenName == null || "explore".equals(screenName)) {
					backButtonBar.setIconEnabled(false);
					backButtonBar.setIconAction(new View.OnClickListener() {
						public void onClick(View v) {
							//Kill action when back button is disabled
						}
					});
				}
			}
		}
	}
	/**
	 * Set by subclasses that install their own icon action, so toggleBackButton leaves it alone.
	 */
	boolean backButtonOverride = false;
	/**
	 * Hook that lets a subclass veto the back action taken from the icon.
	 */
	protected boolean shouldContinueBack() {
		return true;
	}

	protected void setMenuItems() {
		
		// defaultBar must be non-null whenever the list is non-empty, since it is dereferenced
		// here.
		if(actionbarMenuItems != null && actionbarMenuItems.size() > 0) {
			defaultBar.addViews(actionbarMenuItems);
		}
		
	}
	
	protected void removeMenuItems() {
		
		if(actionbarMenuItems != null && actionbarMenuItems.size() > 0) {
			defaultBar.removeViews(actionbarMenuItems);
		}
	}
	
	public void clearMenuItems() {
		// The next attach repopulates the list through populateActionBarMenuItems.
		actionbarMenuItems = null;
	}

	/**
	 * A flag subclasses set and reset to record that their setup has finished.
	 */
	private boolean initializationComplete = false;

	protected boolean isInitializationComplete() {
		return initializationComplete;
	}

	protected void initializationComplete() {
		this.initializationComplete = true;
	}

	protected void resetInitialization() {
		this.initializationComplete = false;
	}

	protected View findViewById(int resource) {
		// parentView must already be inflated through the onCreateView overload.
		return parentView.findViewById(resource);
	}

	protected Drawable getActionBarDrawable(int drawableId) {
		return Theming.getActionBarDrawable(activity, drawableId);
	}

	public void startActivityForResult(Intent intent, int x) {
		// The splash screen is disabled first, and the request goes through the activity, so the
		// result arrives in the activity's onActivityResult.
		disableSplashScreen();
		activity.startActivityForResult(intent, x);
	}

	protected int getCurrentIndex() {
		return ((PanesActivity) activity).getCurrentIndex();
	}

	protected int getNumPanes() {
		return ((PanesActivity) activity).getNumPanes();
	}

	public boolean isActiveFragment(String tag) {
		// The tag must be non-null, since equals is called on it.
		String activeFragment = ((PanesActivity) activity).getActiveFragmentTag();
		return tag.equals(activeFragment);
	}

	public boolean isActiveFragment() {
		// A placeholder being active also counts as this fragment being active.
		return (fragmentTag.equals(getActiveFragmentTag())) || ("PlaceHolderFragment".equals(getActiveFragmentTag()));
	}

	public String getActiveFragmentTag() {
		return ((PanesActivity) activity).getActiveFragmentTag();
	}

	/**
	 * Clears the support library's child fragment manager through reflection.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		try {
			// The private field is looked up by name; if the support library lacks it, the checked
			// exception is rethrown unchecked and detach fails.
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);

		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	protected void addFragment(Fragment parent, Fragment child) {
		// Nothing is added unless the host implements FragmentLauncher.
		if (activity != null && activity instanceof FragmentLauncher) {
			((PanesActivity) activity).addFragment( parent, child);			
		}
	}
	
	protected void addFragment(Fragment child) {
		addFragment(this, child);
	}
	protected void openInMenu(Activity activity, Fragment fragment) {
		// Uses the activity passed in, not the field.
		if (activity != null && activity instanceof FragmentLauncher) {
			PanesURILauncher.openInMenu(activity, fragment);			
		}
	}

	private boolean isDashboardFragment() {
		// Only screen renderers can be dashboards; a null screen name counts as the dashboard.
		if (this instanceof ScreenRendererFragment) {
			ScreenRendererFragment srf = (ScreenRendererFragment) this;
			String type = srf.getScreenName();
			if (type == null || type.equals("dashboard")) {
				return true;
			}
		}
		return false;
	}

	protected ImageView getBaseOverflowMenu(ImageView overflowBtn, String[] menuList, final AdapterView.OnItemClickListener onItemClickListener) {
		// The button and its popup are set up together: a 24 by 24 pixel button, a modal popup
		// whose width comes from a dimension resource and which opens 20 pixels below, and item
		// clicks that close the popup before passing the click on.
		overflowBtn.setLayoutParams(new LinearLayout.LayoutParams(24, 24));

		listPopupWindow = new ListPopupWindow(this.activity);
		// The adapter gets this fragment so rows can show the fragment's filter state.
		listPopupWindow.setAdapter(new OverflowAdapter(this.activity, R.layout.popout_menu_row, menuList, this));
		overflowBtn.setTag("Overflow");
		overflowBtn.setImageDrawable(listPopoutMenuIcon);

		final ListPopupWindow copy = listPopupWindow;

		listPopupWindow.setAnchorView(overflowBtn);

		Resources r = this.activity.getResources();
		int width = r.getDimensionPixelSize(R.dimen.overflow_width);
		listPopupWindow.setWidth(width);
		listPopupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
		listPopupWindow.setModal(true);
		listPopupWindow.setVerticalOffset(20);
		overflowBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listPopupWindow.show();
			}
		});

		copy.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The popup is dismissed before the caller's listener runs, so a listener that
				// opens another view does not leave the popup on screen.
				copy.dismiss();
				onItemClickListener.onItemClick(parent, view, position, id);
			}
		});
		return overflowBtn;
	}

	public static DisplayImageOptions getDisplayImageOptions() {
		// Built lazily on first request and shared afterwards.
		if (options == null) {
			createDisplayImageOptions();
		}
		return options;
	}

	public static void createDisplayImageOptions() {
			// Disk caching only, exact scaling and RGB_565 at two bytes per pixel; the Handler is
			// bound to the calling thread's Looper, so the first call must come from a thread that
			// has one.
			options = new DisplayImageOptions.Builder()
				.cacheInMemory(false)
				.imageScaleType(ImageScaleType.EXACTLY)
				.cacheOnDisc(true)
				.considerExifParams(false)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.handler(new Handler())
				.build();
	}

	protected Fragment getCurrentFragment() {
		// The sidebar menu fragment answers with the activity's active fragment; any other
		// fragment answers with itself.
		if (inSidebar) {
			// this is the menu fragment.  return the active fragment
			return ((PanesActivity)activity).getActiveFragment();
		} else {
			return this;
		}
	}
	
	public void disableSplashScreen() {
		((PanesActivity) activity).disableSplashScreen();
	}
	
	protected void enableSplashScreen() {
		((PanesActivity) activity).enableSplashScreen();
	}
	
	public void startActivity (Intent intent) {
		// The splash screen is disabled before any launch that leaves this screen.
		disableSplashScreen();
		activity.startActivity(intent);
	}

	protected void hideActionBar() {
		// The flag outlives the call, so onResume keeps the bar hidden.
		actionBarVisibile = false;
		if (actionBar != null) {
			actionBar.hide();
		}
	}
	
	protected void hideQuickAccessBar() {
		// The flag is reapplied in onResume, so the choice survives pause and resume.
		quickAccessBarVisible = false;
		if (quickAccessBar != null) {
			quickAccessBar.setEnabled(false);
		}
	}
	
	protected void showQuickAccessBar() {
		quickAccessBarVisible = true;
		if (quickAccessBar != null) {
			quickAccessBar.setEnabled(true);
		}
	}
	
	public ImageView getActionBarMenuItem(int imageResource, View.OnClickListener clickListener) {
		// Values are raw pixels, so the 24 by 24 item does not scale with screen density.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(24, 24);
		
		ImageView menuItem = new ImageView(activity);
		menuItem.setClickable(true);
	    menuItem.setImageResource(imageResource);
	    menuItem.setScaleType(ImageView.ScaleType.FIT_XY);
	    menuItem.setOnClickListener(clickListener);
	    menuItem.setLayoutParams(params);
	    
	    return menuItem;
	}
	
	public void updateIcon() {
		// The message center manages its own icon and is skipped.
		if (this instanceof MessageCenterFragment) {
			return;
		}
		
		if (defaultBar != null) {
			// Only the active dashboard gets the message center icon; every other case resets to
			// the default icon.
			if (isDashboardFragment() && isActiveFragment()) {
				if (this instanceof ScreenRendererFragment) {
					((ScreenRendererFragment) this).updateMessageCenterIcon();
				}

			} else {
				defaultBar.resetIcon();
			}
		}
	}
	
	public static void displayToast(Context context, String toastMsg) {
		// Defaults to a long toast.
		displayToast(context, toastMsg, Toast.LENGTH_LONG);
	}
	
	public static void displayToast(Context context, String toastMsg, int duration) {
		// The current toast is cancelled, then the new one is shown unless the old toast's view
		// still reports itself shown.
		if (toast != null) {
			toast.cancel();
		}
		
		if (toast == null || ((toast.getView() == null || !toast.getView().isShown()))) {
			toast = Toast.makeText(context, toastMsg, duration);
			toast.show();
		}
	}
	
	public void requestPermissions(String permission, String[] message, PermissionHandler.PermissionCallback callback) {
		// Nothing happens, and the callback is not called, when the host is not a PanesActivity.
		if (activity instanceof PanesActivity) {
			PanesActivity act = (PanesActivity)activity;
			act.getPermissionHandler().requestPermission(permission, message, callback);
		}
	}
	
	public void requestPermissions(String permission, String[] message, PermissionHandler.PermissionCallback callback, boolean disabledMessage) {
		if (activity instanceof PanesActivity) {
			PanesActivity act = (PanesActivity)activity;
			act.getPermissionHandler().requestPermission(permission, message, callback, disabledMessage);
		}
	}
	
	public boolean hasPermission(String permission) {
		// The check itself is static; a host that is not a PanesActivity always yields false, even
		// when the permission is granted.
		if (activity instanceof PanesActivity) {
			PanesActivity act = (PanesActivity)activity;
			act.getPermissionHandler();
			return PermissionHandler.hasPermission(activity, permission);
		} else {
			return false;
		}
	}
	
	public boolean hasAnyPermission(String[] permissions) {
		// True when at least one of the permissions is granted, as judged by the permission
		// handler.
		if (activity instanceof PanesActivity) {
			PanesActivity act = (PanesActivity)activity;
			act.getPermissionHandler();
			return PermissionHandler.hasAnyPermission(activity, permissions);
		} else {
			return false;
		}
	}
	
	public boolean hasAllPermissions(String[] permissions) {
		// True only when every listed permission is granted, as judged by the permission handler.
		if (activity instanceof PanesActivity) {
			PanesActivity act = (PanesActivity)activity;
			act.getPermissionHandler();
			return PermissionHandler.hasAllPermissions(activity, permissions);
		} else {
			return false;
		}
	}
	
}
