package com.garnotra.client.core.services.facebook;

import com.garnotra.client.core.services.google.BuzzUser;

/**
 * A Facebook poster, commenter or liker: the same fields and SocialUser behaviour as BuzzUser.
 */
public class FacebookUser extends BuzzUser {
	private static final long serialVersionUID = 2315748067125529362L;
	
	public FacebookUser(String userId, String name, String profileUrl, String avatarUrl) {
		super(userId, name, profileUrl, avatarUrl);
	}

}
