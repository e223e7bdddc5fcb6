package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the sponsors' full-screen ad: this build has no ad network (see AdEngine), so the
 * screen shows nothing and closes itself; its loading dialog is never shown.
 */
public class FullScreenAdViewFragment extends TimedFragment {

	/** The dialog shown while an ad loads; none here. */
	public static ProgressDialog loadingDialog = null;

	public FullScreenAdViewFragment() {
		fragmentTag = "FullScreenAdViewFragment";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		parentView = new FrameLayout(inflater.getContext());
		return parentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		popLastFragment();
	}
}
