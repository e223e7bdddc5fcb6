/*
 * Robolectric tests of the social feed, the in-app browser and the show picker, each run against a
 * show synced from ShowServer. Deep links open each screen. Since Robolectric's WebView loads
 * nothing, the tests check URLs the WebView recorded or history entries they push themselves, and
 * they hand links straight to the page's WebViewClient. Some tests stop the server to check what
 * screens keep or show without it. Cleanup matches the other test classes.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.talnora.android.followme.aas_meetings.R;
import com.talnora.showserver.ShowServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocialAndShellTest {
	/**
	 * Stopped after each test unless the test stopped it and set it back to null.
	 */
	private ShowServer server;

	@After
	public void stopServer() throws Exception {
		ShowFixture.finishBackgroundWork();
		ShowFixture.forgetEarlierTestsReceivers();
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void theTwitterFeedListsTheShowsPostsAndOpensOne() throws Exception {
		server = ShowFixture.syncedShow();
		ScreenRendererActivity activity = ShowFixture.launch("aas://twitter");

		Fragment feed = ShowFixture.activeFragment(activity);
		assertTrue(feed instanceof SocialFeedFragment);
		String texts = ShowFixture.texts(feed.getView());
		// The trailing "\n" makes each check match a whole TextView's text, not just its start.
		assertTrue(texts, texts.contains("@aas_meeting\n") && texts.contains("Welcome to #AAS2027!\n"));
		ListView posts = (ListView) feed.getView().findViewById(R.id.postsList);
		// Only two posts reach the adapter; the post without text is dropped.
		assertEquals("the post without text is left out", 2, posts.getAdapter().getCount());

		// The second laid-out row is clicked with position 1 and id 1.
		posts.performItemClick(posts.getChildAt(1), 1, 1);
		ShowFixture.settle(activity);
		Fragment detail = ShowFixture.activeFragment(activity);
		assertTrue(detail instanceof TwitterDetailFragment);
		// The detail screen loads the post's URL, built from the server's URL, the author and the
		// post id.
		assertEquals(server.getUrl() + "/twitter/astro_jane/status/2",
				shadowOf(((TwitterDetailFragment) detail).urlPage.webview).getLastLoadedUrl());
	}

	@Test
	public void theInAppBrowserOpensALinkOfAScreenAndClosesBack() throws Exception {
		server = ShowFixture.syncedShow();
		ScreenRendererActivity activity = ShowFixture.launch("aas://links");
		// Held before the browser opens so its visibility can be compared before and after.
		View quickBar = activity.findViewById(R.id.action_bar_quick_access);
		((ViewGroup) ShowFixture.activeFragment(activity).getView().findViewById(R.id.screen_items)).getChildAt(0).performClick();
		ShowFixture.settle(activity);

		InternalBrowserFragment browser = (InternalBrowserFragment) ShowFixture.activeFragment(activity);
		// The first item on the links screen opens its URL in the in-app browser; the WebView only
		// records it.
		assertEquals("http://127.0.0.1:8765/twitter/aas_meeting/status/1", shadowOf(browser.urlPage.webview).getLastLoadedUrl());
		// While the browser is showing, the quick-access bar is hidden; Done brings it back.
		assertEquals(View.GONE, quickBar.getVisibility());

		browser.doneButton.performClick();
		ShowFixture.settle(activity);
		Fragment links = ShowFixture.activeFragment(activity);
		assertTrue(links instanceof ScreenRendererFragment);
		assertEquals("links", ((ScreenRendererFragment) links).getScreenName());
		assertEquals(View.VISIBLE, quickBar.getVisibility());
	}

	@Test
	public void theShowPickerListsTheShowsInItsThreeModesAndOpensOne() throws Exception {
		server = ShowFixture.syncedShow();

		String all = ShowFixture.texts(ShowFixture.activeFragment(ShowFixture.launch("aas://shows")).getView());
		// (?s) lets ".*" span lines, so every heading and its show must appear in exactly this
		// order.
		assertTrue(all, all.matches("(?s).*Installed Shows.*AAS Spring 2027.*Featured Shows.*AAS Winter School 2027"
				+ ".*Upcoming Shows.*AAS Fall Meeting 2027.*Past Shows.*AAS Spring 2026.*"));
		String installed = ShowFixture.texts(ShowFixture.activeFragment(ShowFixture.launch("aas://shows?filter=installed")).getView());
		assertTrue(installed, installed.contains("AAS Spring 2027") && !installed.contains("AAS Fall Meeting 2027"));
		// Browsing lists only shows not yet installed and has no Installed Shows section.
		ScreenRendererActivity activity = ShowFixture.launch("aas://browseShows");
		String browse = ShowFixture.texts(ShowFixture.activeFragment(activity).getView());
		assertTrue(browse, browse.contains("AAS Fall Meeting 2027") && !browse.contains("AAS Spring 2027") && !browse.contains("Installed Shows"));

		activity = ShowFixture.launch("aas://shows");
		WebView page = (WebView) ShowFixture.activeFragment(activity).getView().findViewById(R.id.webview);
		// An openshow link with the show's abbreviation opens that show's dashboard, found here by
		// the fragment's tag.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "openshow://aas");
		ShowFixture.settle(activity);
		assertEquals("ScreenRendererFragment_dashboard", ShowFixture.activeFragment(activity).getTag());
	}

	@Test
	public void theFeedShowsTheLastPostsItGotWhenTheServerIsGone() throws Exception {
		server = ShowFixture.syncedShow();
		// The first launch fetches the posts while the server is still up.
		ShowFixture.launch("aas://twitter");
		server.stop();
		server = null;

		// After a relaunch with no server, the feed still shows the posts it fetched before.
		String texts = ShowFixture.texts(ShowFixture.activeFragment(ShowFixture.launch("aas://twitter")).getView());
		assertTrue(texts, texts.contains("Welcome to #AAS2027!\n"));
	}

	@Test
	public void composingAPostOpensTwitterWithTheShowsHashtag() throws Exception {
		server = ShowFixture.syncedShow();
		ScreenRendererActivity activity = ShowFixture.launch("aas://twitter");

		((SocialFeedFragment) ShowFixture.activeFragment(activity)).actionbarMenuItems.get(0).performClick();
		// The compose action starts another activity instead of opening a screen; Robolectric
		// records the intent.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The tweet URL carries the show's hashtag and is built from the server's URL.
		assertEquals(server.getUrl() + "/twitter/intent/tweet?hashtags=AAS2027", intent.getDataString());
	}

	@Test
	public void backInTheBrowserWalksThePagesHistoryBeforeClosing() throws Exception {
		server = ShowFixture.syncedShow();
		ScreenRendererActivity activity = ShowFixture.launch("aas://links");
		((ViewGroup) ShowFixture.activeFragment(activity).getView().findViewById(R.id.screen_items)).getChildAt(0).performClick();
		ShowFixture.settle(activity);
		InternalBrowserFragment browser = (InternalBrowserFragment) ShowFixture.activeFragment(activity);
		// Robolectric's WebView loads nothing: the history is filled as a device's loads fill it.
		shadowOf(browser.urlPage.webview).pushEntryToHistory("http://127.0.0.1:8765/twitter/aas_meeting/status/1");
		// Loads a second page, and the pushed history entries stand for the two loads a device
		// would record.
		browser.urlPage.loadUrl("http://127.0.0.1:8765/twitter/astro_jane/status/2");
		shadowOf(browser.urlPage.webview).pushEntryToHistory("http://127.0.0.1:8765/twitter/astro_jane/status/2");

		// With an earlier page in the history, Back returns to it and the browser stays open.
		browser.onBackPressed(true);
		ShowFixture.settle(activity);
		assertTrue(ShowFixture.activeFragment(activity) == browser);
		assertEquals("http://127.0.0.1:8765/twitter/aas_meeting/status/1", browser.urlPage.webview.getOriginalUrl());

		// With no earlier page left, Back closes the browser and returns to the links screen.
		browser.onBackPressed(true);
		ShowFixture.settle(activity);
		assertTrue(ShowFixture.activeFragment(activity) instanceof ScreenRendererFragment);
	}

	@Test
	public void theBrowseListSaysSoWhenTheServerOffersNoShows() throws Exception {
		server = ShowFixture.syncedShow();
		// With the server gone after syncing, the browse screen has no shows to list and shows its
		// empty message.
		server.stop();
		server = null;

		String texts = ShowFixture.texts(ShowFixture.activeFragment(ShowFixture.launch("aas://browseShows")).getView());
		assertTrue(texts, texts.contains("There are no shows currently available to download."));
	}
}
