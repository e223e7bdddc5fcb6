package com.talnora.android.followme;

/**
 * Told when something started on the user's behalf (a link being opened ...) is done.
 */
public interface Callback {
	void onComplete();
}
