package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

/**
 * The user's Twitter sign-in. The consumer signs the app's Twitter requests: the show record's
 * "twitter_consumer_key" and "twitter_consumer_secret", with the user's token ("TOKEN" and
 * "TOKEN_SECRET" in Prefs) once signed in.
 */
public class TwitterAuthFragment extends TimedFragment {
	public static final String TOKEN = "TOKEN";

	public static CommonsHttpOAuthConsumer getConsumer(Context ctx) {
		JSONObject show = SyncEngine.getShowRecord(ctx);
		// Without a show record, the consumer gets an empty key and secret.
		String key = show != null ? show.optString("twitter_consumer_key", "") : "";
		String secret = show != null ? show.optString("twitter_consumer_secret", "") : "";
		CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(key, secret);
		SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
		String token = prefs.getString(TOKEN, null);
		String tokenSecret = prefs.getString(SocialTwitterFeed.SECRET, null);
		// The token is attached only when both halves are stored. Otherwise only the app's key
		// signs.
		if (token != null && tokenSecret != null) {
			consumer.setTokenWithSecret(token, tokenSecret);
		}
		return consumer;
	}
}
