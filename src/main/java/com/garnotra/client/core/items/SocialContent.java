/*
 * Content that also names an author and an avatar to show.
 */
package com.garnotra.client.core.items;

public interface SocialContent extends ItemContent {
	String getAvatar();
	String getAuthor();
}
