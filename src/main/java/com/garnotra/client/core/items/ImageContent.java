/*
 * Describes a single image with its title, description and source page, and on fetch asks the
 * shared image store to load the image URL.
 */
package com.garnotra.client.core.items;

import com.garnotra.client.android.images.ImagesStore;

import java.io.Serializable;

public class ImageContent implements ItemContent, Serializable {
	private static final long serialVersionUID = -4354976052783787063L;
	private static final int PRIORITY = 50;
	
	private final String mImageUrl;
	private final String mTitle;
	private final String mDesc;
	private final String mSourceUrl;
	
	public ImageContent(String imageUrl, String title, String desc, String sourceUrl) {
		mImageUrl = imageUrl;
		mTitle = title;
		mDesc = desc;
		mSourceUrl = sourceUrl;
	}
	
	public String getImageUrl() {
		return mImageUrl;
	}

	public String getSourceUrl() {
		return mSourceUrl;
	}
	
	public String getDesc() {
		return mDesc;
	}

	@Override
	public String getTitle() {
		return mTitle;
	}

	@Override
	public void fetch() {
		ImagesStore imagesStore = ImagesStore.getShared();
		// Loading is skipped when the store already returns an image for this URL, so repeated
		// fetches do not ask for it again.
		if (imagesStore.getImage(mImageUrl) == null) {
			imagesStore.loadImage(mImageUrl);
		}
	}

	@Override
	public int getPriority() {
		return PRIORITY;
	}
}
