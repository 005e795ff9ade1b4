/*
 * Wraps a Facebook post as social content: the title is the post text, author and avatar come from
 * its poster, and fetch loads the post on a background thread.
 */
package com.garnotra.client.core.items;

import com.garnotra.client.core.services.facebook.FacebookPost;
import com.garnotra.log.Log;
import com.garnotra.util.GarnotraException;

import java.io.Serializable;

/**
 * Represents the contents from a Facebook post
 */
public class FacebookPostContent implements SocialContent, Serializable{
	private static final long serialVersionUID = 3378547114399795502L;

	/**
	 * Logs under the simple name of FacebookPost, not of this class.
	 */
	private static final String LOGTAG = FacebookPost.class.getSimpleName();
	
	private static final int PRIORITY = 10;
	
	private final FacebookPost mFacebookPost;
	
	public FacebookPostContent(FacebookPost facebookPost){
		mFacebookPost  = facebookPost;
	}
	
	public FacebookPost getFacebookPost(){
		return mFacebookPost;
	}
	
	@Override
	public String getTitle() {
		return mFacebookPost.getText();
	}

	@Override
	public String getAvatar() {
		return mFacebookPost.getPoster().getAvatarUrl();
	}
	
	@Override
	public String getAuthor() {
		return mFacebookPost.getPoster().getScreenName();
	}

	@Override
	public void fetch() {
		// A load thread starts only when the post is unloaded or expired and not already loading;
		// fetch returns before the post is ready.
		if ((! mFacebookPost.isLoaded() || mFacebookPost.isExpired()) && ! mFacebookPost.isLoading()) {
			new Thread("FacebookPostContentFetch") {
				@Override
				public void run() {
					try {
						mFacebookPost.load();
					} catch (GarnotraException e) {
						Log.e(LOGTAG, "Failed to load Facebook data", e);
					}
				}
			}.start();
		}
	}
	
	@Override
	public int getPriority() {
		return PRIORITY;
	}	
}
