package com.garnotra.client.core.streams;

import com.garnotra.client.core.iterators.IteratorOptions;

/**
 * A stream associated with all the items of a Demo.
 */
public class DemoStream extends ServerStream {
	/**
	 * Fixed ID for this stream. The constructor still takes its own streamId, which is what getId
	 * returns.
	 */
	public static final int STREAM_ID = -102;

	/** Default options for opening iterators, in case none given. */
	private static final IteratorOptions DEFAULT_OPTIONS = new IteratorOptions(
			IteratorOptions.Sort.RANK);

	public DemoStream(long streamId, String title, String description,
			String iconUrl) {
		super(streamId, title, description, iconUrl);
	}

	/** Returns default iterator options. */
	@Override
	public IteratorOptions getDefaultOptions() {
		return mOptions != null ? mOptions : DEFAULT_OPTIONS;
	}

	/** This stream is always in the root. */
	@Override
	public long getFolder() {
		return NO_FOLDER;
	}

	/**
	 * Moving this stream to a folder is not supported; supports(SET_FOLDER) reports false to
	 * match.
	 */
	@Override
	public void setFolder(long folderId) {
		throw new UnsupportedOperationException();
	}

	/** Changing this stream's title is not supported. */
	@Override
	public void setTitle(String title) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Fixed, root-level and both sorts offered, same as AllItemsStream.
	 */
	@Override
	public boolean supports(Capability capability) {
		switch (capability) {
		case RENAME:
		case SET_FOLDER:
		case DELETE:
			return false;
		case RANK_SORT:
		case PUBLISH_TIME_SORT:
			return true;
		default:
			return false;
		}
	}

}
