package com.talnora.android.followme;

import android.os.Bundle;

/**
 * A Twitter post in the in-app browser: its page ("url", a twitter.com link, opened at Twitter's
 * address as set, see SocialServices) under the given "title".
 */
public class TwitterDetailFragment extends InternalBrowserFragment {

	public static final String TAG = "TwitterDetailFragment";

	public TwitterDetailFragment() {
		super();
		fragmentTag = TAG;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Replaces the argument in place with the address SocialServices gives for the link.
		if (args != null && args.containsKey("url")) {
			args.putString("url", SocialServices.twitterLink(activity, args.getString("url")));
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		// The title is set here, once the activity exists to own the action bar.
		if (args != null && args.containsKey("title")) {
			setActionBarTitle(args.getString("title"));
		}
	}
}
