/*
 * Builds the rows of a Twitter feed list from a list of posts, each row showing the poster's
 * handle, the text, how long ago it was posted and the poster's picture. getView reuses recycled
 * rows and fills them from the post at that position. The "Just Now" and "ago" words are localized
 * once, in the constructor, and then reused by age.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talnora.android.followme.DataClasses.TwitterPost;
import com.talnora.android.followme.aas_meetings.R;

import java.util.Date;
import java.util.List;

/**
 * The rows of the Twitter feed: the poster's picture and name, the text, and how long ago it was
 * posted.
 */
public class TwitterAdapter extends BaseAdapter {
	private final Context context;
	private final List<TwitterPost> posts;
	private final ImageLoader imageLoader;
	private final String justNowString;
	private final String agoString;

	public TwitterAdapter(Context context, List<TwitterPost> posts, ImageLoader imageLoader) {
		this.context = context;
		this.posts = posts;
		this.imageLoader = imageLoader;
		this.justNowString = SyncEngine.localizeString(context, "Just Now");
		this.agoString = SyncEngine.localizeString(context, "ago");
	}

	@Override
	public int getCount() {
		return posts.size();
	}

	@Override
	public Object getItem(int position) {
		return posts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is refilled in place rather than inflated again.
		View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.twitter_post_row, parent, false);
		TwitterPost post = posts.get(position);
		((TextView) row.findViewById(R.id.twitter_post_user)).setText("@" + post.fromUser);
		((TextView) row.findViewById(R.id.twitter_post_text)).setText(post.text);
		((TextView) row.findViewById(R.id.twitter_post_date)).setText(post.date != null ? age(post.date) : "");
		ImageView image = (ImageView) row.findViewById(R.id.twitter_post_image);
		// Cleared first so that a recycled row shows no earlier poster's picture while the new one
		// loads, or when the post has no picture URL.
		image.setImageDrawable(null);
		if (post.fromUserProfileImageUrl != null && post.fromUserProfileImageUrl.length() > 0) {
			imageLoader.displayImage(post.fromUserProfileImageUrl, image);
		}
		return row;
	}

	/** "Just Now" under a minute, else "5m ago", "3h ago", "2d ago". */
	private String age(Date date) {
		// Whole minutes, rounded down: 150 minutes gives "2h ago" and 90 seconds gives "1m ago". A
		// date in the future gives a negative count, which shows as "Just Now".
		long minutes = (System.currentTimeMillis() - date.getTime()) / 60000;
		if (minutes < 1) {
			return justNowString;
		} else if (minutes < 60) {
			return minutes + "m " + agoString;
		} else if (minutes < 24 * 60) {
			return (minutes / 60) + "h " + agoString;
		}
		return (minutes / (24 * 60)) + "d " + agoString;
	}
}
