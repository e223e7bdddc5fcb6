/*
 * Checks under Robolectric that the application is an FMApplication, that starting it cleared
 * initialLaunch and set skipSplashScreen in the Prefs file, and that FMApplication.getContext
 * returns that same instance.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FMApplicationTest {

	@Test
	public void firstLaunchSkipsTheSplashScreenOnce() {
		Context app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof FMApplication);
		SharedPreferences prefs = app.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		assertFalse(prefs.getBoolean("initialLaunch", true));
		assertTrue(prefs.getBoolean("skipSplashScreen", false));
		assertTrue(FMApplication.getContext() == app);
	}
}
