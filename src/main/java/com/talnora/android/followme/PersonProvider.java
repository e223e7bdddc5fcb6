package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;

import com.rollbar.notifier.provider.Provider;
import com.talnora.android.followme.Utils.Crypt;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The person an error report is about: the user's FMID and profile from the preferences, or the
 * account that an access token and its options name.
 */
public class PersonProvider implements Provider<Map<String, Object>> {
	private final Map<String, Object> person = new HashMap<>();

	public PersonProvider(Context ctx) {
		// The id falls back to an empty string when no FMID is saved, while a missing email stays
		// null.
		person.put("id", ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getString("FMID", ""));
		SharedPreferences profile = ShellUtils.getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE);
		person.put("email", profile.getString("email", null));
	}

	public PersonProvider(String accessToken, JSONObject options) {
		// Only the SHA-1 of the token goes into the report, never the token itself.
		person.put("id", accessToken != null ? Crypt.computeSHA1(accessToken) : null);
		if (options != null) {
			person.put("email", options.optString("email", null));
			person.put("username", options.optString("username", null));
		}
	}

	@Override
	public Map<String, Object> provide() {
		// The same map is returned on every call, so a caller's changes show in later reports.
		return person;
	}
}
