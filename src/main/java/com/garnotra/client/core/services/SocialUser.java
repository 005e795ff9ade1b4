package com.garnotra.client.core.services;

import java.io.Serializable;

/**
 * A person on a social network: a post's author, a commenter or a liker. Kept with the item's
 * contents, so implementations must be serializable.
 */
public interface SocialUser extends Serializable {
	
	public String getRealName();
	
	public String getScreenName();
	
	public String getProfileUrl();
	
	/**
	 * May be null when the network gives no picture.
	 */
	public String getAvatarUrl();

}
