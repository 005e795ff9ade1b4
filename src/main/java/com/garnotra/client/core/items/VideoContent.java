/*
 * Holds one immutable video item and asks the shared ImagesStore to load its preview image when
 * fetched. The preview URL is settled once in the constructor, so getPreviewUrl and fetch always
 * see the same value.
 */
package com.garnotra.client.core.items;

import com.garnotra.client.android.images.ImagesStore;
import com.garnotra.util.StringUtils;

import java.io.Serializable;

public class VideoContent implements ItemContent, Serializable {
	private static final long serialVersionUID = -2188778247837541458L;
	private static final int PRIORITY = 50;

	private final String mVideoUrl, mTitle, mDesc, mSourceUrl, mPreviewUrl;

	public VideoContent(String videoUrl, String title, String desc,
			String sourceUrl, String previewUrl) {
		mVideoUrl = videoUrl;
		mTitle = title;
		mDesc = desc;
		mSourceUrl = sourceUrl;

		// When getYoutubeVideoId returns an id such as abc, the preview becomes the hqdefault.jpg
		// image under img.youtube.com/vi/abc/ and the previewUrl argument is dropped; a null id
		// keeps previewUrl as given.
		String youtubeid = StringUtils.getYoutubeVideoId(mVideoUrl);

		mPreviewUrl = youtubeid != null ? "http://img.youtube.com/vi/"
				+ youtubeid + "/hqdefault.jpg" : previewUrl;
	}

	public String getVideoUrl() {
		return mVideoUrl;
	}

	public String getSourceUrl() {
		return mSourceUrl;
	}

	public String getPreviewUrl() {
		return mPreviewUrl;
	}

	public String getDesc() {
		return mDesc;
	}

	@Override
	public String getTitle() {
		return mTitle;
	}

	/**
	 * Fetch any resource from the server
	 */
	@Override
	public void fetch() {
		ImagesStore imagesStore = ImagesStore.getShared();

		// Skips loading when there is no preview URL or the store already returns an image for it.
		if (mPreviewUrl != null && imagesStore.getImage(mPreviewUrl) == null) {
			imagesStore.loadImage(mPreviewUrl);
		}
	}

	@Override
	public int getPriority() {
		return PRIORITY;
	}

}
