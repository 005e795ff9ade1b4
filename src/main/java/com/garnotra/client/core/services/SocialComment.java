package com.garnotra.client.core.services;

import java.io.Serializable;
import java.util.Date;

/**
 * One comment on a SocialPost. The text may hold HTML; the user may be null when unknown.
 */
public class SocialComment implements Serializable {
	private static final long serialVersionUID = 5018417383934329473L;
	
	private final String mText;
	private final SocialUser mUser;
	private final Date mPostingTime;
	
	public SocialComment(String text, SocialUser user, Date postingTime) {
		mText = text;
		mUser = user;
		mPostingTime = postingTime;
	}
	
	public String getText() {
		return mText;
	}
	
	public SocialUser getUser() {
		return mUser;
	}
	
	public Date getPostingTime() {
		return mPostingTime;
	}

}
