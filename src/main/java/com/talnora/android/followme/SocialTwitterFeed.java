/*
 * Shows a scrollable list of tweets and lets the user open one or start a new tweet. update()
 * first checks connectivity. Only a working connection with no captive portal starts
 * InitializeTweetsTask. That task downloads the feed JSON from the app server, caches it to a
 * file, falls back to that file on any failure, and turns its rows into TwitterPost objects behind
 * a TwitterAdapter. The task's result is kept in the adapter field so a list view built later can
 * use it. swipeView and postsList exist only after initView, so callbacks check them for null.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.TwitterPost;
import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.aas_meetings.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class SocialTwitterFeed extends Page implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {
	protected String justNowString;
	protected String agoString;

	protected SwipeRefreshLayout swipeView;
	protected ListView postsList;

	protected String title;
	protected SocialServices.SocialItem[] items;
	/**
	 * Null until the first InitializeTweetsTask finishes. initView hands whatever is here to the
	 * list, so a view built after a load shows the loaded posts.
	 */
	protected ListAdapter adapter;
	/**
	 * Last feed JSON, from the network or from the cache file; null when both fail.
	 */
	protected JSONObject tweets;
	protected ImageLoader imageLoader;
	/**
	 * Written by both tasks as the inverse of the androidPostTweet feature flag.
	 */
	protected boolean postTweets = true;
	/**
	 * Static, so one consumer is shared by every instance; InitializeTweetsTask fetches it once,
	 * when it is still null.
	 */
	private static CommonsHttpOAuthConsumer consumer;

	static String SECRET = "TOKEN_SECRET";

	/**
	 * A null or empty title falls back to the localized "Twitter" used in the action bar.
	 */
	public SocialTwitterFeed(ParentController controller, String title) {
		super(controller);
		this.justNowString = SyncEngine.localizeString(getContext(), "Just Now");
		this.agoString = SyncEngine.localizeString(getContext(), "ago");
		this.title = (title == null || title.length() <= 0) ? SyncEngine.localizeString(getContext(), "Twitter") : title;
		this.imageLoader = ImageLoader.getInstance();
	}

	/**
	 * Starts timing under "TwitterPosts"; onHide stops it, so each show should be paired with a
	 * hide.
	 */
	public void onShow() {
		if (mParentController != null) {
			mParentController.updateActionBar(title);
		}
		setTimedAction("TwitterPosts");
		startTiming();
	}

	public void onHide() {
		stopTiming();
	}

	@Override
	public void update() {
		ConnectivityCheck.isConnected(getContext(), new ConnectivityCheck.ConnectivityDeterminedListener2() {
			public void onConnectionDetermined(boolean connected, boolean captivePortal) {
				// A captive portal counts as no connection, so no download is tried behind a login
				// page.
				if (connected && !captivePortal) {
					new InitializeTweetsTask().execute();
				} else {
					AlertDialog dialog = new AlertDialog.Builder(SocialTwitterFeed.this.getContext())
							.setMessage(SyncEngine.localizeString(
									SocialTwitterFeed.this.getContext(),
									"twitterNoConnection",
									"You have no valid network connection. Refresh with a working connection to obtain the newest information"
							)).setPositiveButton(SyncEngine.localizeString(SocialTwitterFeed.this.getContext(), "OK"), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).setCancelable(false).create();
					dialog.show();
					// No task runs on this path, so the pull-to-refresh spinner must be stopped
					// here or it keeps spinning.
					if (swipeView != null) {
						swipeView.setRefreshing(false);
					}
				}
			}
		});
	}

	/**
	 * The adapter may still be null here; InitializeTweetsTask.onPostExecute sets it on postsList
	 * once loading ends.
	 */
	@Override
	protected View initView(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.social_feed, null);

		swipeView = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshView);
		swipeView.setOnRefreshListener(this);
		postsList = (ListView) view.findViewById(R.id.postsList);
		postsList.setAdapter(adapter);
		postsList.setOnItemClickListener(this);
		Theming.applyBackgroundWebView(context, (WebView) view.findViewById(R.id.webBackground));

		return view;
	}

	/**
	 * Returns an empty list, or one compose button when the androidPostTweet flag is on (it
	 * defaults to on).
	 */
	protected List<View> populateMenuItems() {
		List<View> actionBarMenuItems = new ArrayList<View>();
		if (SyncEngine.isFeatureEnabled(getContext(), "androidPostTweet", true)) {
			ImageView sendTweetLink = new ImageView(getContext());
			sendTweetLink.setClickable(true);
			sendTweetLink.setImageDrawable(Theming.getActionBarDrawable(getContext(), R.drawable.comment));
			sendTweetLink.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					JSONObject show = SyncEngine.getShowRecord(getContext());
					// Every '#' is stripped before use as a query value, so a show tag "#expo"
					// gives "?hashtags=expo"; with no tag the bare intent URL is used.
					String hashTag = show.optString("twitter_hash_tag", null);
					// Check if Twitter is installed on the device and build the correct intent
					String url = "https://twitter.com/intent/tweet";
					if (hashTag != null) {
						url = "https://twitter.com/intent/tweet?hashtags=" + hashTag.replace("#", "");
					}
					PackageManager pm = mParentController.getActivity().getPackageManager();
					boolean twitterInstalled = false;
					try {
						// A missing package throws NameNotFoundException, which is caught and
						// leaves twitterInstalled false.
						PackageInfo info = pm.getPackageInfo("com.twitter.android", 0);
						if (info.packageName.equals("com.twitter.android")) {
							twitterInstalled = true;
						}
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					// When the app is installed, an ACTION_VIEW intent lets the system route the
					// link to it; otherwise the controller opens the URL itself.
					if (twitterInstalled) {
						Intent twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						mParentController.getActivity().startActivity(twitterIntent);
					} else {
						mParentController.handleUrl(url);
					}

				}
			});
			actionBarMenuItems.add(sendTweetLink);
		}
		return actionBarMenuItems;
	}

	/**
	 * Syncs the twitterPosts table from the server, then reads every stored post newest first.
	 */
	private class UpdateTweetsTask extends AsyncTask<Void, Void, ListAdapter> {
		@Override
		protected ListAdapter doInBackground(Void... params) {
			Context context = getContext();
			List<TwitterPost> tweets = null;
			postTweets = !SyncEngine.isFeatureEnabled(context, "androidPostTweet", true);
			// Update Twitter Posts
			QueryResults tmResults = FMDatabase.getDatabase(context).rawQuery("SELECT currentVersion FROM manifests WHERE tableName = 'twitterPosts' ORDER BY currentVersion DESC LIMIT 1", null);
			int lastModified;
			// The newest currentVersion in the manifest for twitterPosts is the sync starting
			// point; with no manifest row the current show version is used.
			if (tmResults.moveToFirst()) {
				lastModified = tmResults.getInt(0);
			} else {
				lastModified = SyncEngine.getCurrentShowVersion(context);
			}
			SyncEngine.entitySync(context, "twitterPosts", lastModified);
			try {
				tweets = CoreAppsDatabase.getInstance(context).query(TwitterPost.class, null, null, null, "date DESC");
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
				// An empty list still yields a valid, empty adapter, so the UI step runs normally.
				tweets = new ArrayList<TwitterPost>();
			}
			ListAdapter adapter = new TwitterAdapter(context, tweets, imageLoader);
			return adapter;
		}

		/**
		 * Unlike InitializeTweetsTask, this does not store the adapter in the field, so a view
		 * rebuilt later does not see this result.
		 */
		public void onPostExecute(ListAdapter listAdapter) {
			postsList.setAdapter(listAdapter);
			postsList.setOnItemClickListener(SocialTwitterFeed.this);
			if (swipeView != null) {
				swipeView.setRefreshing(false);
			}
		}
	}

	/**
	 * Downloads the feed, caches it, and builds the adapter off the UI thread. It then publishes
	 * the adapter on the UI thread.
	 */
	private class InitializeTweetsTask extends AsyncTask<Void, Void, ListAdapter> {
		@Override
		protected ListAdapter doInBackground(Void... params) {
			postTweets = !SyncEngine.isFeatureEnabled(getContext(), "androidPostTweet", true);
			if (consumer == null) {
				consumer = TwitterAuthFragment.getConsumer(getContext());
			}
			List<TwitterPost> posts = new ArrayList<TwitterPost>();
			JSONArray rows;
			try {
				URL tweetsUrl = new URL(SyncEngine.getServerAPIUrl(getContext()) + "/" + SyncEngine.abbreviation(getContext()) + "/data/twitter.json");
				HttpURLConnection tweetsConnection = (HttpURLConnection) tweetsUrl.openConnection();
				// Waits 10 seconds for the connection and 60 seconds for each read.
				tweetsConnection.setConnectTimeout(10000);
				tweetsConnection.setReadTimeout(60000);
				tweetsConnection.setRequestMethod("GET");
				tweetsConnection.connect();

				StringBuilder stringBuilder = new StringBuilder();
				InputStream inputStream = tweetsConnection.getInputStream();
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
				String line;
				// readLine drops line breaks, so the lines are joined with nothing between them.
				while ((line = bufferedReader.readLine()) != null) {
					stringBuilder.append(line);
				}
				String tweetJson = stringBuilder.toString();
				tweets = new JSONObject(tweetJson);
				// The cache is written only after the response has parsed as JSON, so a malformed
				// response never replaces the last good copy.
				FileOutputStream tweetsCacheStream = new FileOutputStream(new File(ShellUtils.getFilesDir(getContext()), "twitter.json"));
				tweetsCacheStream.write(tweetJson.getBytes("UTF-8"));
				tweetsCacheStream.close();
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure (connect, read, parse or cache write) replaces tweets with the
				// cached copy, or null if there is none.
				tweets = loadTweetsFromCachedFile();
			}
			// Expected shape is {"rows":[{"value":{...}}]}; without a rows array the list stays
			// empty.
			if (tweets != null && tweets.optJSONArray("rows") != null) {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
				rows = tweets.optJSONArray("rows");
				for (int i = 0; i < rows.length(); i++) {
					JSONObject post = rows.optJSONObject(i).optJSONObject("value");
					String tweetText = post.optString("text");
					// optString returns "" for a missing text, so entries without text are
					// skipped.
					if (tweetText != null && tweetText.length() >= 1) {
						TwitterPost twitterPost = new TwitterPost();
						twitterPost.fromUser = post.optString("from_user");
						twitterPost.text = post.optString("text");
						twitterPost.tweetId = post.optString("tweet_id");
						twitterPost.fromUserProfileImageUrl = post.optString("from_user_profile_image");
						try {
							// A date that fails to parse leaves date unset, but the post is still
							// listed.
							twitterPost.date = dateFormat.parse(post.optString("date"));
						} catch (Exception e) {
							e.printStackTrace();
						}
						posts.add(twitterPost);
					}
				}
			}
			ListAdapter listAdapter = new TwitterAdapter(getContext(), posts, imageLoader);
			return listAdapter;
		}

		public void onPostExecute(ListAdapter listAdapter) {
			// Kept in the field so a later initView can attach it.
			adapter = listAdapter;
			if (postsList != null) {
				postsList.setAdapter(adapter);
			}
			if (swipeView != null) {
				swipeView.setRefreshing(false);
			}
		}

		/**
		 * Returns null when the file is missing or unreadable or does not hold valid JSON.
		 */
		private JSONObject loadTweetsFromCachedFile() {
			try {
				File f = new File(ShellUtils.getFilesDir(getContext()), "twitter.json");
				BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
				String line = "";
				StringBuilder text = new StringBuilder();
				while ((line = reader.readLine()) != null) {
					text.append(line);
					text.append('\n');
				}
				reader.close();
				JSONObject json = new JSONObject(text.toString());
				return json;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh repeats the whole connectivity check and download.
		update();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The status URL is built from the poster's name and tweet id; the title reads "Twitter -
		// " plus the poster.
		TwitterPost twitterPost = (TwitterPost) parent.getItemAtPosition(position);
		Fragment fragment = new TwitterDetailFragment();
		Bundle arguments = new Bundle();
		arguments.putString("title", SyncEngine.localizeString(getContext(), "Twitter") + " - " + twitterPost.fromUser);
		arguments.putString("url", "http://twitter.com/" + twitterPost.fromUser + "/status/" + twitterPost.tweetId);
		fragment.setArguments(arguments);
		// Without a controller the click does nothing.
		if (mParentController != null) {
			mParentController.launchFragment(fragment);
		}
	}
}
