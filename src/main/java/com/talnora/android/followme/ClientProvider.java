package com.talnora.android.followme;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.rollbar.notifier.provider.Provider;

import java.util.HashMap;
import java.util.Map;

/**
 * The device and app build an error report comes from.
 */
public class ClientProvider implements Provider<Map<String, Object>> {
	private final Map<String, Object> client = new HashMap<>();

	public ClientProvider(Context ctx) {
		client.put("os_version", Build.VERSION.RELEASE);
		client.put("device", Build.MODEL);
		try {
			client.put("version_name", ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			client.put("version_name", null);
		}
	}

	@Override
	public Map<String, Object> provide() {
		return client;
	}
}
