/*
 * Wraps a tweet as social content: the title is its text, the avatar comes from the tweet, and
 * fetch loads nothing.
 */
package com.garnotra.client.core.items;

import com.garnotra.client.core.services.twitter.Tweet;

import java.io.Serializable;

public class TweetContent implements SocialContent, Serializable {
	private static final long serialVersionUID = -5117829793738537432L;

	public static final String LOGTAG = "TweetContent";
	
	private static final int PRIORITY = 11;

	private final Tweet mTweet;
	
	public TweetContent(Tweet tweet){
		mTweet = tweet;
	}
	
	public Tweet getTweet() {
		return mTweet;
	}
	
	@Override
	public String getTitle() {
		return mTweet.getText();
	}

	@Override
	public String getAvatar() {
		return mTweet.getAvatar();
	}
	
	@Override
	public String getAuthor() {
		// A char plus a String concatenates, so the result is the username with a leading at sign;
		// a username of x gives @x.
		return '@' + mTweet.getUsername();
	}

	@Override
	public void fetch() {
	}
	
	@Override
	public int getPriority() {
		return PRIORITY;
	}	
}
