/*
 * Holds a Facebook user's id, name, profile URL and avatar URL as parsed from users.getInfo, and
 * exposes them through SocialUser, which makes it serializable.
 */
package com.garnotra.client.core.services.facebook;

import com.garnotra.client.core.services.SocialUser;

/**
 * Real name and screen name return the same stored value. Null URLs are kept as given.
 */
public class FacebookUser implements SocialUser {
	private static final long serialVersionUID = 2315748067125529362L;
	
	private String mUserId;
	private String mName;
	private String mProfileUrl;
	private String mAvatarUrl;
	
	public FacebookUser(String userId, String name, String profileUrl, String avatarUrl) {
		mUserId = userId;
		mName = name;
		mProfileUrl = profileUrl;
		mAvatarUrl = avatarUrl;
	}
	
	/**
	 * This is the uid under which FacebookService.getUsersInfo keys its result map.
	 */
	public String getUserId() {
		return mUserId;
	}
	
	@Override
	public String getRealName() {
		return mName;
	}
	
	@Override
	public String getScreenName() {
		return mName;
	}
	
	@Override
	public String getProfileUrl() {
		return mProfileUrl;
	}
	
	@Override
	public String getAvatarUrl() {
		return mAvatarUrl;
	}

}
