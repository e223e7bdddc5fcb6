/*
 * Hosts one UrlPage web view as an in-app browser fragment. onCreateView builds the page, and
 * onActivityCreated registers this fragment as its callback and loads the "url" argument. onPause
 * and onResume forward to the page's webview. Back, reload and forward action bar buttons drive
 * the page's history, and toggleButtons matches their disabled state to it after each load and on
 * resume. If the quick access bar is visible on entry it is hidden, and the hidQuickAccessBar flag
 * lets exit or onDestroy show it again once.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.aas_meetings.R;

import java.util.List;

public class InternalBrowserFragment extends TimedFragment implements Page.ParentController, UrlPage.WebCallback {

	public static final String TAG = "InternalBrowserFragment";

	TextView doneButton;

	ImageView backButton = null;
	ImageView forwardButton = null;

	UrlPage urlPage;

	/**
	 * Set only when this fragment hid the bar itself; exit and onDestroy both check and clear it,
	 * so the bar is shown again at most once.
	 */
	boolean hidQuickAccessBar = false;

	String title = null;

	public InternalBrowserFragment() {
		super();
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Created with an empty address; the real URL is loaded in onActivityCreated from the
		// fragment arguments.
		this.urlPage = new UrlPage(this, "", null, false, false);
		parentView = this.urlPage.initView(this.activity);

		return parentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		this.urlPage.setCallback(this);

		Bundle args = getArguments();
		// With no "url" argument the page keeps the empty address it was built with and does not
		// switch to using the page title.
		if (args != null && args.containsKey("url")) {
			this.urlPage.setUsePageTitle(true);
			this.urlPage.loadUrl(args.getString("url"));
		}

		// The same check runs again in onResume; the flag just stays true, so the later restore
		// still happens once.
		if (this.quickAccessBarVisible) {
			this.hideQuickAccessBar();
			this.hidQuickAccessBar = true;
		}
	}

	@Override
	public void onPause() {
		// pause rendering on web when paused
		try {
			if (this.urlPage != null) {
				this.urlPage.webview.onPause();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Placed after the try so the superclass pause still runs when pausing the web view
		// throws.
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (this.quickAccessBarVisible) {
			this.hideQuickAccessBar();
			this.hidQuickAccessBar = true;
		}

		// Runs on every resume; setDoneButton reuses one TextView and detaches it before adding it
		// again.
		setDoneButton();

		// resume rendering on web when resumed
		try {
			if (this.urlPage != null) {
				this.urlPage.webview.onResume();
				// Matches back and forward to the page history on each resume as well as after
				// each finished load.
				toggleButtons();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		if (this.hidQuickAccessBar) {
			this.showQuickAccessBar();
			this.hidQuickAccessBar = false;
		}

		super.onDestroy();
	}

	@Override
	public void onBackPressed(boolean force) {
		// Back walks the web history first and leaves the fragment only when there is nothing left
		// to go back to; the force flag is not used.
		if (this.urlPage.canGoBack()) {
			this.urlPage.goBack();
		} else {
			this.exit();
		}
	}

	@Override
	public boolean handleScreen(String name) {
		return false;
	}

	// from ParentController interface
	public void launchFragment(Fragment newFragment) {
		this.addFragment(newFragment);
	}

	public void launchActivityForResult(Intent newIntent, int requestCode) {
		this.startActivityForResult(newIntent, requestCode);
	}

	public void launchActivity(Intent newIntent) {
		this.startActivity(newIntent);
	}

	public void finishActivity() {
		this.getActivity().finish();
	}

	public void updateActionBar(String newTitle) {
	}

	@Override
	public void handleUrl(String url) {
		// Passes this fragment as the ParentController, so anything the launcher opens goes
		// through launchFragment or launchActivity above.
		PanesURILauncher.launchUri(this.activity, Uri.parse(url), this);
	}

	public Context getContext() {
		// Falls back to the stored activity field when getActivity() returns null, as it does
		// while the fragment is detached.
		return this.getActivity() != null ? this.getActivity() : this.activity;
	}

	public void runOnUiThread(Runnable action) {
		this.getActivity().runOnUiThread(action);
	}

	/**
	 * Adds back, reload and forward buttons to the action bar.
	 */
	@Override
	protected void populateActionBarMenuItems(List<View> arraylist) {
		// LayoutParams sizes are raw pixels, so each icon is 24 by 24 pixels on any screen
		// density; one params object is shared by all three buttons.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(24, 24);

		this.backButton = new ImageView(this.activity);
		this.backButton.setClickable(true);
		this.backButton.setImageResource(R.drawable.back_small_white_2x);
		this.backButton.setLayoutParams(lp);
		this.backButton.setScaleType(ImageView.ScaleType.FIT_XY);
		this.backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InternalBrowserFragment.this.urlPage.goBack();
			}
		});

		// Back and forward are kept in fields so toggleButtons can disable them; reload is never
		// disabled, so it stays a local.
		arraylist.add(this.backButton);

		ImageView reloadButton = new ImageView(this.activity);
		reloadButton.setClickable(true);
		reloadButton.setImageResource(R.drawable.sync_ab);
		reloadButton.setLayoutParams(lp);
		reloadButton.setScaleType(ImageView.ScaleType.FIT_XY);
		reloadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				InternalBrowserFragment.this.urlPage.reload();
			}
		});

		arraylist.add(reloadButton);

		this.forwardButton = new ImageView(this.activity);
		this.forwardButton.setClickable(true);
		this.forwardButton.setImageResource(R.drawable.forward_small_white_2x);
		this.forwardButton.setLayoutParams(lp);
		this.forwardButton.setScaleType(ImageView.ScaleType.FIT_XY);
		this.forwardButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InternalBrowserFragment.this.urlPage.goForward();
			}
		});

		arraylist.add(this.forwardButton);
	}

	@Override
	public void onPageFinished(String url) {
		this.toggleButtons();
	}

	private void setDoneButton() {
		// Built lazily on the first resume and reused afterwards.
		if (this.doneButton == null) {
			this.doneButton = new TextView(this.activity);
			this.doneButton.setText(SyncEngine.localizeString(this.activity, "Done"));
			this.doneButton.setTextColor(0xFFFFFFFF);
			this.doneButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					exit();
				}
			});
		}

		// A view may have only one parent, and addView throws IllegalStateException for a view
		// that already has one, so it is detached from the previous bar first.
		if (this.doneButton.getParent() != null) {
			((ViewGroup)this.doneButton.getParent()).removeView(this.doneButton);
		}

		this.defaultBar.setIconEnabled(false);
		this.defaultBar.addViewToRight(this.doneButton);
	}

	private void toggleButtons() {
		// Both buttons stay null until populateActionBarMenuItems has run, so each is checked
		// before use.
		if (this.backButton != null) {
			if (this.urlPage.canGoBack()) {
				Theming.toggleDisabled(this.backButton, false);
			} else {
				Theming.toggleDisabled(this.backButton, true);
			}
		}

		if (this.forwardButton != null) {
			if (this.urlPage.canGoForward()) {
				Theming.toggleDisabled(this.forwardButton, false);
			} else {
				Theming.toggleDisabled(this.forwardButton, true);
			}
		}
	}

	private void exit() {
		// Clearing the flag here means the same check in onDestroy finds nothing to restore.
		if (this.hidQuickAccessBar) {
			this.showQuickAccessBar();
			this.hidQuickAccessBar = false;
		}
		// Calls the superclass directly, because this class's onBackPressed would step back
		// through the web history instead of leaving.
		super.onBackPressed(false);
	}
}
