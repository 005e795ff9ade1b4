/*
 * Wraps a Buzz post as social content: the title is the post text, author and avatar come from its
 * poster, and fetch loads the post on a background thread.
 */
package com.garnotra.client.core.items;

import com.garnotra.client.core.services.google.BuzzPost;
import com.garnotra.log.Log;
import com.garnotra.util.GarnotraException;

import java.io.Serializable;

/**
 * Represents the contents from a Buzz post
 */
public class BuzzPostContent implements SocialContent, Serializable{
	private static final long serialVersionUID = -7889096994860682769L;

	private static final String LOGTAG = "BuzzPostContent";

	private static final int PRIORITY = 10;
	
	private final BuzzPost mBuzzPost;
	
	public BuzzPostContent(BuzzPost buzzPost){
		mBuzzPost  = buzzPost;
	}
	
	public BuzzPost getBuzzPost(){
		return mBuzzPost;
	}
	
	@Override
	public String getTitle() {
		return mBuzzPost.getText();
	}

	@Override
	public String getAvatar() {
		return mBuzzPost.getPoster().getAvatarUrl();
	}
	
	@Override
	public String getAuthor() {
		return mBuzzPost.getPoster().getScreenName();
	}

	@Override
	public void fetch() {
		// A load thread starts only when the post is unloaded or expired and not already loading;
		// otherwise fetch returns at once.
		if ((! mBuzzPost.isLoaded() || mBuzzPost.isExpired()) && ! mBuzzPost.isLoading()) {
			new Thread("BuzzPostContentFetch") {
				@Override
				public void run() {
					try {
						mBuzzPost.load();
					} catch (GarnotraException e) {
						Log.e(LOGTAG, "Failed to load Google Buzz data", e);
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
