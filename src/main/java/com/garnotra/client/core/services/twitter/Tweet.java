package com.garnotra.client.core.services.twitter;

import com.garnotra.client.core.user.User;
import com.garnotra.util.GarnotraException;

import java.io.Serializable;

/**
 * One tweet of an item. The retweeted and favorited flags are saved with the item.
 */
public class Tweet implements Serializable {
	private static final long serialVersionUID = -2486392841371653309L;
	
	private final long mId;
	private final String mText;
	private final String mAuthor;
	private final String mUsername;
	private final String mAvatar;
	
	/**
	 * True once the user has retweeted it, here or elsewhere.
	 */
	private boolean mInteracted;
	private boolean mFavorited;
	
	/**
	 * The author is the full name and the username the handle without "@".
	 */
	public Tweet(long id, String text, String author, String username, String avatarUrl, boolean interacted) {
		mId = id;
		mText = text;
		mAuthor = author;
		mUsername = username;
		mAvatar = avatarUrl;
		mInteracted = interacted;
	}
	
	public long getId() {
		return mId;
	}
	
	public String getText() {
		return mText;
	}
	
	public String getAuthor() {
		return mAuthor;
	}
	
	public String getUsername() {
		return mUsername;
	}
	
	public String getAvatar() {
		return mAvatar;
	}
	
	public boolean isFavorited() {
		return mFavorited;
	}
	
	public void setFavorited(boolean favorited) {
		mFavorited = favorited;
	}
	
	/**
	 * Throws 72 without a Twitter service and 73 for a tweet already retweeted, which Twitter also
	 * reports with 403. Other failures throw 75.
	 */
	public void retweet() throws GarnotraException {
		TwitterService twitterService = User.getCurrent().getTwitterService();
		if (twitterService == null) {
			throw new GarnotraException(GarnotraException.TWITTER_NOT_CONNECTED);
		}
		if (mInteracted) {
			throw new GarnotraException(GarnotraException.TWITTER_ALREADY_RETWEETED);
		}
		
		int status = twitterService.call("statuses/retweet/" + mId + ".json", null, 75);
		if (status == 403) {
			throw new GarnotraException(GarnotraException.TWITTER_ALREADY_RETWEETED);
		}
		if (status >= 400) {
			throw new GarnotraException(GarnotraException.TWITTER_CANT_RETWEET);
		}
		mInteracted = true;
	}

}
