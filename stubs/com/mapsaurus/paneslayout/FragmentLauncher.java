/*
 * Stand-in for the paneslayout library (com.mapsaurus.paneslayout), which no registry serves: the
 * panes navigation as the app calls it.
 */
package com.mapsaurus.paneslayout;

import android.support.v4.app.Fragment;

/**
 * Stand-in for the paneslayout library (com.mapsaurus.paneslayout), which no registry serves:
 * a host that opens a fragment from another one.
 */
public interface FragmentLauncher {

	void addFragment(Fragment prevFragment, Fragment newFragment);
}
