package com.talnora.android.followme.DataClasses;

import java.util.Date;

/**
 * A post of the show's Twitter feed (a row of the show's twitterPosts table, or a post of the
 * feed the show's server sends).
 */
public class TwitterPost {
	public String tweetId;
	public String fromUser;
	public String fromUserProfileImageUrl;
	public String text;
	public Date date;
}
