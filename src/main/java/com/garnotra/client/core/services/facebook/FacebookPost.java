/*
 * Represents one Facebook stream post and fills the shared SocialPost state from the REST API.
 * load() empties counts and lists and fetches everything, while loadMoreComments() keeps the held
 * comments and appends only newer ones. Both go through loadInternal, which allows one load at a
 * time through mLoading, then through loadPostDetails, which makes the fql.query,
 * stream.getComments and users.getInfo calls. setUserLikes and postComment each send a single call
 * and leave the loaded fields as they were.
 */
package com.garnotra.client.core.services.facebook;

import android.text.TextUtils;

import com.garnotra.client.core.events.EventCenter;
import com.garnotra.client.core.services.SocialComment;
import com.garnotra.client.core.services.SocialPost;
import com.garnotra.client.core.user.User;
import com.garnotra.log.Log;
import com.garnotra.util.GarnotraException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Facebook post identified by mId. Counts, likers and comments are filled in by load() and
 * loadMoreComments() from three REST calls through the user's FacebookService.
 */
public class FacebookPost extends SocialPost implements Serializable {
	private static final long serialVersionUID = -3760427511826377451L;
	
	private static final String LOGTAG = "FacebookPost";
	
	/**
	 * Caps how many likers are resolved to users and kept in mLikes. mLikeCount still holds the
	 * full count from Facebook.
	 */
	private static final int MAX_LIKES = 5;
	
	private final String mId;
	private final String mText;
	private final String mLink;
	private final FacebookUser mPoster;
	
	public FacebookPost(String id, String text, String link, FacebookUser poster) {
		super();
		
		mId = id;
		mText = text;
		mLink = link;
		mPoster = poster;
	}
	
	public String getText() {
		return mText;
	}
	
	public FacebookUser getPoster() {
		return mPoster;
	}
	
	@Override
	public void setUserLikes(boolean userLikes) throws GarnotraException {
		FacebookService facebookService = getFacebookService();
		try {
			// Only the remote like changes here. mUserLikes and mLikeCount keep their old values
			// until the next load reads them back.
			facebookService.call(userLikes ? "stream.addLike" : "stream.removeLike", getPostParams());
		}
		catch (GarnotraException e) {
			throw new GarnotraException("Couldn't set like", e, GarnotraException.POST_LIKE);
		}
	}
	
	@Override
	public void postComment(String text) throws GarnotraException {
		FacebookService facebookService = getFacebookService();
		Map<String, String> params = getPostParams();
		// getPostParams builds a new map on each call, so adding the comment does not affect other
		// requests.
		params.put("comment", text);
		try {
			facebookService.call("stream.addComment", params);
		}
		catch (GarnotraException e) {
			throw new GarnotraException("Couldn't post comment", e, GarnotraException.POST_COMMENT);
		}
	}
	
	@Override
	public void load() throws GarnotraException {
		loadInternal(true);
	}
	
	@Override
	public void loadMoreComments() throws GarnotraException {
		loadInternal(false);
	}
	
	/**
	 * As in BuzzPost: one load at a time, "socialPostUpdated" at start, end and failure, and
	 * mLoadTime set only after every call succeeded.
	 */
	private void loadInternal(boolean newPost) throws GarnotraException {
		synchronized(this) {
			// A second caller returns at once, without waiting or throwing, while the first load
			// keeps running.
			if(mLoading) {
				return;
			}
			mLoading = true;
		}
		
		EventCenter eventCenter = EventCenter.getShared();
		eventCenter.postEvent("socialPostUpdated", this);
		
		// Comments up to this time (ms) are already held; 0 on a fresh load.
		long latestCommentTime = 0;
		// A fresh load empties counts and lists before any call, so observers notified by the
		// start event see them empty.
		if(newPost) {
			mCommentCount = 0;
			mComments.clear();
			mLikeCount = 0;
			mLikes.clear();
		}
		else {
			// Example: held comments at 1000 and 5000 ms give 5000, so only fetched comments with
			// time*1000 above 5000 are appended.
			for(SocialComment comment : mComments) {
				latestCommentTime = Math.max(latestCommentTime, comment.getPostingTime().getTime());
			}
		}
		
		try {
			loadPostDetails(latestCommentTime);
		}
		catch(GarnotraException e) {
			synchronized(this) {
				mLoading = false;
				mError = true;
			}
			// The failure event carries the exception as an extra argument. The exception is
			// rethrown only after mLoading is cleared, so a later load can start.
			eventCenter.postEvent("socialPostUpdated", this, e);
			throw e;
		}
		
		synchronized(this) {
			mLoading = false;
			mError = false;
			mLoadTime = new Date();
		}
		eventCenter.postEvent("socialPostUpdated", this);
	}
	
	/**
	 * Counts with fql.query, then the comments, then one users.getInfo naming likers and
	 * commenters. JSON errors are only logged. Comments are plain text, escaped for the HTML
	 * comment view.
	 */
	private void loadPostDetails(long latestCommentTime) throws GarnotraException {
		FacebookService facebookService = getFacebookService();
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("query", "SELECT likes, comments FROM stream WHERE post_id='" + mId + "'");
		String counts = facebookService.call("fql.query", params);
		String comments = facebookService.call("stream.getComments", getPostParams());
		
		Set<String> userIds = new LinkedHashSet<String>();
		List<String> likerIds = new ArrayList<String>();
		List<JSONObject> newComments = new ArrayList<JSONObject>();
		try {
			// Only the first row is read. An empty or malformed reply is logged, leaving the
			// counts at their previous values, which are zero after a fresh load.
			JSONObject post = new JSONArray(counts).getJSONObject(0);
			JSONObject likes = post.getJSONObject("likes");
			mLikeCount = likes.getInt("count");
			mUserLikes = likes.optBoolean("user_likes");
			mCommentCount = post.getJSONObject("comments").getInt("count");
			
			// The user's own like only sets mUserLikes.
			for(String key : new String[] { "friends", "sample" }) {
				JSONArray ids = likes.optJSONArray(key);
				for(int i=0; ids != null && i<ids.length(); i++) {
					String id = ids.getString(i);
					// Drops duplicates across friends and sample and stops adding at MAX_LIKES.
					// Example: friends [a, me] and sample [a, b], with the user being me, give [a,
					// b].
					if(likerIds.size() < MAX_LIKES && !likerIds.contains(id) && !id.equals(facebookService.getUserId())) {
						likerIds.add(id);
					}
				}
			}
			userIds.addAll(likerIds);
		}
		catch(JSONException e) {
			Log.e(LOGTAG, "Couldn't parse post data", e);
		}
		
		try {
			JSONArray array = new JSONArray(comments);
			for(int i=0; i<array.length(); i++) {
				JSONObject comment = array.getJSONObject(i);
				// Facebook times are in seconds and are scaled to ms to compare with the
				// threshold. With a threshold of 0 on a fresh load, every comment with a positive
				// time is kept.
				if(comment.getLong("time") * 1000 > latestCommentTime) {
					newComments.add(comment);
					userIds.add(comment.getString("fromid"));
				}
			}
		}
		catch(JSONException e) {
			Log.e(LOGTAG, "Couldn't parse post comments", e);
		}
		
		// With no likers and no new comments, the users.getInfo call is skipped entirely.
		Map<String, FacebookUser> users = userIds.isEmpty()
				? new HashMap<String, FacebookUser>() : facebookService.getUsersInfo(userIds);
		// mLikes is rebuilt on every load, including loadMoreComments, in likerIds order. Ids that
		// the lookup did not return are dropped.
		mLikes.clear();
		for(String id : likerIds) {
			if(users.containsKey(id)) {
				mLikes.add(users.get(id));
			}
		}
		for(JSONObject comment : newComments) {
			// A commenter missing from the lookup gets a null user, which SocialComment allows.
			mComments.add(new SocialComment(TextUtils.htmlEncode(comment.optString("text")), users.get(comment.optString("fromid")),
					new Date(comment.optLong("time") * 1000)));
		}
	}
	
	private static FacebookService getFacebookService() throws GarnotraException {
		FacebookService facebookService = User.getCurrent().getFacebookService();
		// Checks only that the current user has a service. FacebookService.call also throws
		// FACEBOOK_NOT_CONNECTED when no delegate is set.
		if(facebookService == null) {
			throw new GarnotraException(GarnotraException.FACEBOOK_NOT_CONNECTED);
		}
		return facebookService;
	}
	
	/**
	 * Returns a new mutable map, so callers such as postComment can add entries.
	 */
	private Map<String, String> getPostParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("post_id", mId);
		return params;
	}

}
