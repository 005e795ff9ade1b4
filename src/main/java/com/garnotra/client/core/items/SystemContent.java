/*
 * Plain title, body and URL content whose fetch has nothing to load. Its priority of 0 is lower
 * than the articles, images and posts.
 */
package com.garnotra.client.core.items;

import java.io.Serializable;

public class SystemContent implements ItemContent, Serializable {
	private static final long serialVersionUID = -1941147938859061072L;
	private static final int PRIORITY = 0;
	
	private final String mUrl;
	private final String mTitle;
	private final String mBody;
	
	public SystemContent(String title, String body, String url) {
		mTitle = title;
		mBody = body;
		mUrl = url;
	}
	
	@Override
	public void fetch() {
		// nothing to do
	}
	
	@Override
	public String getTitle() {
		return mTitle;
	}

	public String getBody() {
		return mBody;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	@Override
	public int getPriority() {
		return PRIORITY;
	}
}
