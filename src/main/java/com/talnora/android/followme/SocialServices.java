package com.talnora.android.followme;

import android.content.Context;

import java.util.regex.Pattern;

/**
 * The social services the show's feeds come from. Twitter's web address is a setting: the
 * "twitterUrl" preference in GlobalPrefs, else the show's server under /twitter, which stands in
 * for it.
 */
public class SocialServices {

	/**
	 * Anchored at the start, for http or https, with or without www, in any case. Only this prefix
	 * is replaced, and the path stays.
	 */
	private static final Pattern TWITTER = Pattern.compile("^https?://(www\\.)?twitter\\.com", Pattern.CASE_INSENSITIVE);

	/** A post of a social service. */
	public static class SocialItem {
	}

	/** Twitter's address, without a trailing slash. */
	public static String getTwitterUrl(Context ctx) {
		String url = ShellUtils.getShellSharedPreferences(ctx, "GlobalPrefs", Context.MODE_PRIVATE).getString("twitterUrl", null);
		if (url == null || url.length() == 0) {
			url = SyncEngine.getServerUrl(ctx) + "/twitter";
		}
		// The link's path starts with "/", so a setting ending in "/" would give "//" once joined.
		// "abc//" becomes "abc".
		while (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}

	/** A twitter.com link at Twitter's address as set; other links as they are. */
	public static String twitterLink(Context ctx, String link) {
		// quoteReplacement stops "$" or "\" in the address from being read as group references.
		return TWITTER.matcher(link).replaceFirst(java.util.regex.Matcher.quoteReplacement(getTwitterUrl(ctx)));
	}
}
