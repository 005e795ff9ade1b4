/*
 * Holds one immutable web page preview with its title, body, source, image URL and link, and asks
 * the shared ImagesStore to load the image when fetched.
 */
package com.garnotra.client.core.items;

import com.garnotra.client.android.images.ImagesStore;

import java.io.Serializable;

/**
 * Web site preview
 */
public class WebsitePreviewContent implements ItemContent, Serializable {
	private static final long serialVersionUID = 8616087134934763867L;
	private static final int PRIORITY = 50;

	private final String mTitle, mBody, mSource, mImage, mUrl;

	public WebsitePreviewContent(String title, String body, String source,
			String image, String url) {
		mTitle = title;
		mBody = body;
		mSource = source;
		mImage = image;
		mUrl = url;
	}

	@Override
	public String getTitle() {
		return mTitle;
	}

	public String getBody() {
		return mBody;
	}

	public String getSource() {
		return mSource;
	}

	public String getImage() {
		return mImage;
	}

	public String getUrl() {
		return mUrl;
	}

	/**
	 * Null and zero-length count the same: a null title with body "" sums to 0 and is empty, while
	 * one character in either field makes it non-empty.
	 */
	public boolean isEmpty() {
		int len = 0;

		if (mTitle != null)
			len += mTitle.length();
		if (mBody != null)
			len += mBody.length();

		return len == 0;
	}

	/**
	 * Fetch any resource from the server
	 */
	@Override
	public void fetch() {
		ImagesStore imagesStore = ImagesStore.getShared();

		// Loads only when an image URL exists and the store returns nothing for it yet.
		if (mImage != null && imagesStore.getImage(mImage) == null)
			imagesStore.loadImage(mImage);
	}

	@Override
	public int getPriority() {
		return PRIORITY;
	}

}
