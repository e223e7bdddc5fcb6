/*
 * Stand-in for the paneslayout library (com.mapsaurus.paneslayout), which no registry serves: the
 * panes navigation as the app calls it.
 */
package com.mapsaurus.paneslayout;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.PermissionHandler;

import java.util.List;

/**
 * Stand-in for the paneslayout library (com.mapsaurus.paneslayout), which no registry serves.
 * The screens live on one stack of fragments: a phone shows its top fragment in one pane, a
 * tablet the top two side by side (see PhoneDelegate and TabletDelegate), next to a menu pane
 * (R.id.menu_frame) that slides in. This build's copy extends the app's FlexibleActionBarActivity,
 * as the app's fragments use their host as both.
 */
public class PanesActivity extends FlexibleActionBarActivity implements FragmentLauncher {

	/** Called once a synchronous pop has been carried out. */
	public interface PopFragmentListener {
		void onFragmentPopped();
	}

	public PanesDelegate mDelegate;

	private boolean splashScreenDisabled = false;
	private PermissionHandler permissionHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDelegate = usePanesLayout() ? new TabletDelegate(this) : new PhoneDelegate(this);
		mDelegate.onCreate(savedInstanceState);
	}

	/** Whether this device shows two panes; the app decides. */
	protected boolean usePanesLayout() {
		return getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/** Called after the panes changed, with the fragments they show, left to right. */
	protected void onPanesShown(List<Fragment> shown) {
	}

	/** The tag a fragment gets on the stack. */
	protected String getFragmentTag(Fragment fragment) {
		return fragment.getClass().getSimpleName();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mDelegate != null) {
			mDelegate.onSaveInstanceState(outState);
		}
	}

	@Override
	public void addFragment(Fragment prevFragment, Fragment newFragment) {
		mDelegate.addFragment(prevFragment, newFragment);
	}

	/** Opens a fragment on top of the active one. */
	public void addFragment(Fragment newFragment) {
		addFragment(getActiveFragment(), newFragment);
	}

	/** Makes the fragment the bottom of the stack, in the first pane. */
	public void addFirstPanesFragment(Fragment fragment) {
		mDelegate.addRootFragment(fragment);
	}

	public Fragment getActiveFragment() {
		return mDelegate.getTopFragment();
	}

	public String getActiveFragmentTag() {
		Fragment f = getActiveFragment();
		return f != null ? f.getTag() : null;
	}

	public int getCurrentIndex() {
		return mDelegate.getStackSize() - 1;
	}

	public int getNumPanes() {
		return mDelegate.getNumPanes();
	}

	public void popLastFragment() {
		mDelegate.popFragments(1, false);
	}

	public void popLastFragmentSync(PopFragmentListener listener) {
		mDelegate.popFragments(1, true);
		if (listener != null) {
			listener.onFragmentPopped();
		}
	}

	/** Pops the given number of fragments, never the bottom one. */
	public void popBackTo(int howMany) {
		mDelegate.popFragments(howMany, false);
	}

	public void showMenu() {
		mDelegate.showMenu();
	}

	public void hideMenu() {
		mDelegate.hideMenu();
	}

	public boolean isMenuOpen() {
		return mDelegate.isMenuOpen();
	}

	public void hideKeyboard() {
		View focus = getCurrentFocus();
		if (focus == null) {
			focus = getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/** The splash screen is skipped on the next resume (a screen of the app's own is coming). */
	public void disableSplashScreen() {
		splashScreenDisabled = true;
	}

	public void enableSplashScreen() {
		splashScreenDisabled = false;
	}

	protected boolean isSplashScreenDisabled() {
		return splashScreenDisabled;
	}

	public PermissionHandler getPermissionHandler() {
		if (permissionHandler == null) {
			permissionHandler = new PermissionHandler(this);
		}
		return permissionHandler;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (permissionHandler != null) {
			permissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Back goes back in the menu first (the screens opened in it are on the fragment manager's
	 * back stack) or closes it, then pops the stack; at its bottom the activity exits.
	 */
	@Override
	public void onBackPressed() {
		if (isMenuOpen()) {
			if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
				getSupportFragmentManager().popBackStack();
			} else {
				hideMenu();
			}
		} else if (mDelegate.getStackSize() > 1) {
			onBackPressedInStack(getActiveFragment());
		} else {
			exit();
		}
	}

	/** Back with more than one fragment on the stack; the default pops the top one. */
	protected void onBackPressedInStack(Fragment active) {
		popLastFragment();
	}

	/** Leaves the panes, by default by finishing the activity. */
	public void exit() {
		finish();
	}
}
