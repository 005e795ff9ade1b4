/*
 * Represents one Buzz activity and keeps its like and comment state in step with the Buzz API,
 * using the current user's Buzz service. load and loadMoreComments both run loadInternal.
 * loadInternal lets only one load run at a time through the mLoading flag, posts
 * "socialPostUpdated" events around the work, and fetches the activity, its likers and its
 * comments in that order. A fresh load clears the counts and lists first. Loading more keeps the
 * comments already held and adds only those published after the newest one. setUserLikes and
 * postComment each send one write request and wrap any failure with their own error code.
 */
package com.garnotra.client.core.services.google;

import com.garnotra.client.core.api.CoreBuilders;
import com.garnotra.client.core.events.EventCenter;
import com.garnotra.client.core.services.SocialComment;
import com.garnotra.client.core.services.SocialPost;
import com.garnotra.client.core.user.User;
import com.garnotra.client.http.Request;
import com.garnotra.log.Log;
import com.garnotra.util.GarnotraException;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuzzPost extends SocialPost implements Serializable {
	private static final long serialVersionUID = 1926068056291192980L;
	
	private static final String LOGTAG = "BuzzPost";
	
	/**
	 * parseTime reads timestamps with this pattern in UTC. The fractional seconds and the literal
	 * T and Z are required, so a timestamp without milliseconds fails to parse and gives null.
	 */
	private static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	/**
	 * Caps how many likers other than the current user parseLikes keeps in mLikes.
	 */
	private static final int MAX_LIKES = 5;
	
	private final String mId;
	private final String mText;
	private final BuzzUser mPoster;
	
	public BuzzPost(String id, String text, BuzzUser poster) {
		super();
		
		mId = id;
		mText = text;
		mPoster = poster;
	}
	
	public String getId() {
		return mId;
	}
	
	public String getText() {
		return mText;
	}
	
	public BuzzUser getPoster() {
		return mPoster;
	}
	
	/**
	 * PUT adds the current user's like and DELETE removes it. mUserLikes and mLikes are not
	 * changed here; the new state shows after the next load.
	 */
	@Override
	public void setUserLikes(boolean userLikes) throws GarnotraException {
		GoogleService buzzService = User.getCurrent().getBuzzService();
		if(buzzService == null) {
			throw new GarnotraException(GarnotraException.GOOGLE_BUZZ_NOT_CONNECTED); 
		}
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("alt", "json");
		
		try {
			Request.Method method = userLikes ? Request.Method.PUT : Request.Method.DELETE;
			buzzService.call("https://www.googleapis.com/buzz/v1/activities/@me/@liked/" + mId, method, params);
		}
		catch(GarnotraException e) {
			throw new GarnotraException("Couldn't set like", e, GarnotraException.POST_LIKE);
		}
	}
	
	/**
	 * Sends {"data":{"content":text}} as a JSON POST. The comment is not added to mComments here;
	 * a later loadMoreComments picks it up if its time is newer than every comment held.
	 */
	@Override
	public void postComment(String text) throws GarnotraException {
		GoogleService buzzService = User.getCurrent().getBuzzService();
		if(buzzService == null) {
			throw new GarnotraException(GarnotraException.GOOGLE_BUZZ_NOT_CONNECTED); 
		}
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("alt", "json");
		
		JSONObject wrapper = new JSONObject();
		try {
			JSONObject data = new JSONObject().put("content", text);
			wrapper.put("data", data);
		}
		catch(JSONException e) {}
		String body = wrapper.toString();
		
		try {
			buzzService.call("https://www.googleapis.com/buzz/v1/activities/@me/@self/" + mId + "/@comments",
					Request.Method.POST, body, params);
		}
		catch(GarnotraException e) {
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
	 * newPost true rebuilds everything; false keeps held comments and appends newer ones. Likes
	 * and counts are parsed again in both cases.
	 */
	private void loadInternal(boolean newPost) throws GarnotraException {
		// Checks and sets the flag under the lock, so a second caller returns at once while a load
		// runs, with no exception and no event.
		synchronized(this) {
			if(mLoading) {
				return;
			}
			else {
				mLoading = true;
			}
		}
		
		EventCenter eventCenter = EventCenter.getShared();
		// This first event lets listeners see mLoading set before any network work starts.
		eventCenter.postEvent("socialPostUpdated", this);
		
		// Newest comment time in milliseconds since the epoch. It stays 0 on a fresh load or when
		// no comments with a time are held; only newer comments are then added.
		long latestCommentTime = 0;
		
		if(newPost) {
			mCommentCount = 0;
			mComments.clear();
			mLikeCount = 0;
			mLikes.clear();
		}
		else {
			// Example: held comments timed at 1000 and 2500 ms give latestCommentTime 2500.
			// Comments with no time are ignored here.
			for(SocialComment comment : mComments) {
				if(comment.getPostingTime() != null) {
					latestCommentTime = Math.max(latestCommentTime, comment.getPostingTime().getTime());
				}
			}
		}
		
		try {
			loadPostDetails(latestCommentTime);
		}
		catch(GarnotraException e) {
			// Clears mLoading on failure so a later load can run, posts the exception with the
			// event, and then rethrows it.
			synchronized(this) {
				mLoading = false;
				mError = true;
			}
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
	 * Makes three GET calls in order: activity, likers, comments. If one fails, the rest are
	 * skipped, and what earlier parses stored stays in place.
	 */
	private void loadPostDetails(long latestCommentTime) throws GarnotraException {
		GoogleService buzzService = User.getCurrent().getBuzzService();
		if(buzzService == null) {
			throw new GarnotraException(GarnotraException.GOOGLE_BUZZ_NOT_CONNECTED); 
		}
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("alt", "json");
		params.put("prettyprint", "true");
		
		String response = buzzService.call("https://www.googleapis.com/buzz/v1/activities/@me/@self/" + mId, params);
		parsePost(response);
		
		response = buzzService.call("https://www.googleapis.com/buzz/v1/activities/@me/@self/" + mId + "/@liked",
				params);
		parseLikes(response);
		
		response = buzzService.call("https://www.googleapis.com/buzz/v1/activities/@me/@self/" + mId + "/@comments",
				params);
		parseComments(response, latestCommentTime);
	}
	
	/**
	 * Counts come from the first element of links.liked and links.replies. A missing key leaves
	 * the count as it was. JSON errors are only logged, so the load still counts as successful.
	 */
	private void parsePost(String json) {
		try {
			JSONObject data = new JSONObject(json).getJSONObject("data");
			
			JSONObject links = data.optJSONObject("links");
			if(links != null) {
				JSONArray liked = links.optJSONArray("liked");
				if(liked != null) {
					mLikeCount = liked.getJSONObject(0).getInt("count");
				}
				
				JSONArray replies = links.optJSONArray("replies");
				if(replies != null) {
					mCommentCount = replies.getJSONObject(0).getInt("count");
				}
			}
		}
		catch(JSONException e) {
			Log.e(LOGTAG, "Couldn't parse post data", e);
		}
	}
	
	private void parseLikes(String json) {
		try {
			JSONObject data = new JSONObject(json).getJSONObject("data");
			
			// The current user's own like only sets mUserLikes and is never added to mLikes. At
			// most MAX_LIKES (5) other likers are held; the list is filled again on each load.
			mUserLikes = false;
			// mLikes is cleared again even when newPost is false, so the likers list always
			// reflects only this response.
			mLikes.clear();
			final String userId = User.getCurrent().getBuzzService().getUserId();

			JSONArray entries = data.optJSONArray("entry");
			if(entries != null) {
				final int count = entries.length();
				for(int i=0; i<count; i++) {
					JSONObject like = entries.getJSONObject(i);
					BuzzUser user = getLiker(like);
					
					if(user != null) {
						// Matching the Buzz service's stored user id sets mUserLikes. While that
						// id is null, no liker matches.
						if(user.getUserId().equals(userId)) {
							mUserLikes = true;
						}
						else if(mLikes.size() < MAX_LIKES) {
							mLikes.add(user);
						}
					}
				}
			}
		}
		catch(JSONException e) {
			Log.e(LOGTAG, "Couldn't parse post data", e);
		}
	}
	
	/**
	 * Each element of "items" goes to addComment, which skips invalid entries on its own. An error
	 * reading the array itself stops the loop.
	 */
	private void parseComments(String json, long latestCommentTime) {
		try {
			JSONObject data = new JSONObject(json).getJSONObject("data");
			JSONArray comments = data.optJSONArray("items");
			
			if(comments != null) {
				final int count = comments.length();
				for(int i=0; i<count; i++) {
					JSONObject comment = comments.getJSONObject(i);
					addComment(comment, latestCommentTime);
				}
			}
		}
		catch(JSONException e) {
			Log.e(LOGTAG, "Couldn't parse post comments", e);
		}
	}
	
	/**
	 * id, displayName and profileUrl are required; if one is missing, the result is null and
	 * parseLikes skips the entry. When several photos are typed thumbnail, the last one wins.
	 */
	private BuzzUser getLiker(JSONObject json) {
		try {
			String id = json.getString("id");
			String name = json.getString("displayName");	
			String profileUrl = json.getString("profileUrl");
			String avatarUrl = null;
			
			JSONArray photos = json.optJSONArray("photos");
			if(photos != null) {
				final int count = photos.length();
				for(int i=0; i<count; i++) {
					JSONObject photo = photos.getJSONObject(i);
					if("thumbnail".equalsIgnoreCase(photo.getString("type"))) {
						avatarUrl = photo.getString("value");
					}
				}
			}
				
			return new BuzzUser(id, name, profileUrl, avatarUrl);		
		}
		catch(JSONException e) {
			Log.e(LOGTAG, "Invalid Google Buzz like entry", e);
			return null;
		}
	}
	
	/**
	 * With latestCommentTime 0, every valid comment is added, including those whose time did not
	 * parse.
	 */
	private void addComment(JSONObject json, long latestCommentTime) {
		try {
			String text = json.getString("content");
			Date time = BuzzPost.parseTime(json.getString("published"));
			// Comments no newer than the newest one held are held already.
			if(latestCommentTime > 0 && (time == null || time.getTime() <= latestCommentTime)) {
				return;
			}

			JSONObject user = json.getJSONObject("actor");
			String id = user.getString("id");
			String name = user.getString("name");
			String profileUrl = user.getString("profileUrl");
			String avatarUrl = CoreBuilders.getStringOrNull(user, "thumbnailUrl");

			// Empty profile and avatar strings are turned into null so SocialUser callers see one
			// "absent" value.
			if("".equals(profileUrl)) {
				profileUrl = null;
			}
			if("".equals(avatarUrl)) {
				avatarUrl = null;
			}
			
			BuzzUser poster = new BuzzUser(id, name, profileUrl, avatarUrl);
			SocialComment comment = new SocialComment(text, poster, time);
			mComments.add(comment);
		}
		catch(JSONException e) {
			Log.e(LOGTAG, "Invalid Google Buzz comment", e);
		}
	}
	
	/**
	 * A new formatter is built on each call, so no SimpleDateFormat instance is shared between
	 * threads. Returns null when the string does not match TIME_FORMAT.
	 */
	private static Date parseTime(String s) {
		SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date t = null;
		
		try {
			t = format.parse(s);
		}
		catch(ParseException e) {}
		
		return t;
	}

}
