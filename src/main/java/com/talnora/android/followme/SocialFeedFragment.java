package com.talnora.android.followme;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnora.android.followme.Pager.Page;

import java.util.List;

/**
 * The screen of the show's Twitter feed (scheme://twitter, with an optional "title"): it shows a
 * SocialTwitterFeed page, loads it when first shown, and opens what the page asks for.
 */
public class SocialFeedFragment extends TimedFragment implements Page.ParentController {

	public static final String TAG = "SocialFeedFragment";

	private SocialTwitterFeed feed;
	private boolean loaded = false;

	public SocialFeedFragment() {
		super();
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		feed = new SocialTwitterFeed(this, args != null ? args.getString("title") : null);
		// A new view gets a new feed, so the load flag is reset with it. Without the reset, a
		// recreated view would never load.
		loaded = false;
		parentView = feed.getView(activity);
		return parentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The feed loads once per view, even if onActivityCreated runs again for the same view.
		if (!loaded) {
			loaded = true;
			feed.update();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		feed.onShow();
	}

	@Override
	public void onPause() {
		// The feed is hidden before the fragment pauses, which is the reverse of onResume's order.
		feed.onHide();
		super.onPause();
	}

	@Override
	protected void populateActionBarMenuItems(List<View> arraylist) {
		arraylist.addAll(feed.getMenuItems());
	}

	public void launchFragment(Fragment newFragment) {
		addFragment(newFragment);
	}

	public void updateActionBar(String newTitle) {
		setActionBarTitle(newTitle);
	}

	/** Links go through PanesURILauncher; twitter.com links go to Twitter's address as set. */
	public void handleUrl(String url) {
		// twitter.com links are rewritten to the address set for Twitter before they are launched.
		PanesURILauncher.launchUri(activity, Uri.parse(SocialServices.twitterLink(activity, url)), this);
	}
}
