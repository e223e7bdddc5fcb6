package com.talnora.android.followme;

import android.content.Context;

import com.rollbar.notifier.provider.Provider;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's own data added to every error report: which app and language it came from.
 */
public class CustomRollbarProvider implements Provider<Map<String, Object>> {
	/**
	 * Filled once in the constructor. Every report gets this same map, so a later language change
	 * is not reflected.
	 */
	private final Map<String, Object> custom = new HashMap<>();

	public CustomRollbarProvider(Context ctx) {
		custom.put("package", ctx.getPackageName());
		// Null when no language has been chosen.
		custom.put("language", ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getString("language", null));
	}

	@Override
	public Map<String, Object> provide() {
		return custom;
	}
}
