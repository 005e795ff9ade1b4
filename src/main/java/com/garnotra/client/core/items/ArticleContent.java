/*
 * Holds an article's title, author, HTML body and URL as one piece of an item's content, built
 * either from an Importer or from plain strings. The body is split into fragments on first demand
 * and cached. fetch walks those fragments and asks the shared image store to load each embedded
 * image it does not already hold.
 */
package com.garnotra.client.core.items;

import com.garnotra.client.android.images.ImagesStore;
import com.garnotra.util.HtmlFragments;
import com.garnotra.util.HtmlFragments.Fragment;
import com.garnotra.util.HtmlFragments.ImageFragment;

import java.io.Serializable;
import java.util.List;

public class ArticleContent implements ItemContent, Serializable {
	public static interface Importer {
		void open();
		void close();
		String provideTitle();
		String provideAuthor();
		String provideBody();
		String provideUrl();
	}

	private static final long serialVersionUID = 7517810581624349804L;
	private static final int PRIORITY = 20;
	
	private final String mTitle;
	private final String mAuthor;
	private final String mBody;
	private final String mUrl;
	/**
	 * Transient, so it is null after deserialization as well as after construction;
	 * getBodyFragments rebuilds it from mBody on first use.
	 */
	private transient HtmlFragments mBodyFragments;

	public ArticleContent(Importer builder) {
		builder.open();
		mTitle = builder.provideTitle();
		mAuthor = builder.provideAuthor();
		mBody = builder.provideBody();
		mBodyFragments = null;
		mUrl = builder.provideUrl();
		builder.close();
	}
	
	public ArticleContent(String title, String author, String body, String url) {
		mTitle = title;
		mAuthor = author;
		mBody = body;
		mUrl = url;
	}
	
	@Override
	public void fetch() {
		List<Fragment> fragments = getBodyFragments().getFragments();
		ImagesStore imagesStore = ImagesStore.getShared();
		// loads all images in contents
		for (Fragment fragment : fragments) {
			if (fragment instanceof ImageFragment) {
				ImageFragment imgFragment = (ImageFragment)fragment;
				// launch fetch for images
				String url = imgFragment.getUrl();
				// Only URLs the store returns no image for are loaded, so repeated fetches do not
				// ask again.
				if (imagesStore.getImage(url) == null) {
					imagesStore.loadImage(imgFragment.getUrl());
				}
			}
		}
	}
	
	@Override
	public String getTitle() {
		return mTitle;
	}

	public String getAuthor() {
		return mAuthor;
	}

	public String getBody() {
		return mBody;
	}
	
	public HtmlFragments getBodyFragments() {
		if (mBodyFragments == null) {
			mBodyFragments = new HtmlFragments(mBody);
		}
		return mBodyFragments;
	}

	public String getUrl() {
		return mUrl;
	}

	@Override
	public int getPriority() {
		return PRIORITY;
	}
}
