package com.talnora.android.followme.Utils;

import android.os.Build;

/**
 * What the device runs.
 */
public class Device {

	/** Whether the device's Android is at least the given API level (Build.VERSION_CODES). */
	public static boolean apiLevelCheck(int apiLevel) {
		// For example, apiLevelCheck(21) is true on API 21 and later.
		return Build.VERSION.SDK_INT >= apiLevel;
	}
}
