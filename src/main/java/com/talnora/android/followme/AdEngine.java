package com.talnora.android.followme;

/**
 * Stand-in for the sponsors' ad engine: this build has no ad network, so no ad is ever shown,
 * whatever the screens ask for.
 */
public class AdEngine {

	/** The screens say whether they would show ads; nothing is shown either way. */
	public static void setEnabled(boolean enabled) {
	}
}
