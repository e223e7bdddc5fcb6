package com.talnora.android.followme;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the LinkedIn sign-in screen that imports the user's LinkedIn profile into My
 * Profile. No LinkedIn service is reached from this build, so it signs nobody in: it finishes at
 * once with RESULT_CANCELED and leaves the stored profile untouched.
 */
public class LinkedinLogin extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
