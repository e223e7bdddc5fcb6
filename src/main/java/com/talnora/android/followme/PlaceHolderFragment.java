package com.talnora.android.followme;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnora.android.followme.aas_meetings.R;

/**
 * Fills the second pane of a tablet while no screen is open in it.
 */
public class PlaceHolderFragment extends TimedFragment {

	public PlaceHolderFragment() {
		fragmentTag = "PlaceHolderFragment";
		// It is not a left-pane fragment, since it only fills the second pane.
		leftPaneFragment = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_placeholder);
	}
}
