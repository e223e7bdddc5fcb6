package com.talnora.android.followme;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

/**
 * What a helper without a screen of its own (BarcodeParser, LeadCaptureManager) asks of the
 * screen it works for: open screens, links and activities, and show messages.
 */
public interface ControlCallback {
	Activity parentActivity();

	void openFragment(Fragment fragment);

	void displayMessage(String msg);

	/** userTriggered: the user chose to open the link, rather than the app on its own. */
	void launchUri(Uri uri, Callback callback, boolean userTriggered);

	void runOnUiThread(Runnable runnable);

	void launchActivity(Intent intent, boolean finishAfterLaunch);
}
