package com.garnotra.client.core.services;

import com.garnotra.util.GarnotraException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Comments and likes of a post on a social network, filled in by load(). Subclasses write the
 * fields, holding the lock for the state flags. This class is not Serializable, so a post read
 * back from storage starts unloaded, with empty lists.
 */
public abstract class SocialPost {
	
	/**
	 * A load older than this is expired, and the post is loaded again when shown.
	 */
	private static final long EXPIRY_MS = 5 * 60 * 1000;
	
	protected boolean mLoading;
	protected boolean mError;
	protected Date mLoadTime;
	protected boolean mUserLikes;
	protected int mCommentCount;
	protected int mLikeCount;
	protected List<SocialComment> mComments = new ArrayList<SocialComment>();
	protected List<SocialUser> mLikes = new ArrayList<SocialUser>();
	
	public SocialPost() {}
	
	public abstract void load() throws GarnotraException;
	
	public abstract void loadMoreComments() throws GarnotraException;
	
	public abstract void postComment(String text) throws GarnotraException;
	
	public abstract void setUserLikes(boolean userLikes) throws GarnotraException;
	
	public synchronized boolean isLoading() {
		return mLoading;
	}
	
	public synchronized boolean isError() {
		return mError;
	}
	
	/**
	 * True once a load has completed; a failed load leaves the previous state.
	 */
	public synchronized boolean isLoaded() {
		return mLoadTime != null;
	}
	
	public synchronized boolean isExpired() {
		return mLoadTime != null && System.currentTimeMillis() - mLoadTime.getTime() > EXPIRY_MS;
	}
	
	public synchronized boolean userLikes() {
		return mUserLikes;
	}
	
	public synchronized int getLikeCount() {
		return mLikeCount;
	}
	
	public synchronized int getCommentCount() {
		return mCommentCount;
	}
	
	public synchronized List<SocialComment> getComments() {
		return mComments;
	}
	
	public synchronized List<SocialUser> getLikes() {
		return mLikes;
	}

}
