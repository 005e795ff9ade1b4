/*
 * Presents the items the user has read as a fixed stream at the root, so its title and folder
 * cannot be changed. The constructor sets every field once, and each iterator comes from
 * ReadItemsIterator, keyed by the stream ID. The default options are pinned to
 * ReadItemsIterator.OPTIONS, and only equal options can be set.
 */
package com.garnotra.client.core.streams;

import com.garnotra.client.core.iterators.Iterator;
import com.garnotra.client.core.iterators.IteratorOptions;
import com.garnotra.client.core.iterators.ReadItemsIterator;

/**
 * A stream of all the items we read.
 */
public class ReadItemsStream implements Stream {
    public static final int STREAM_ID = -2;

    protected final long mStreamId;
    protected final String mTitle;
    protected final String mDescription;
    protected final String mIconUrl;

    /**
     * A null title or description becomes an empty string, so those getters never return null; the
     * icon URL is stored as given and may be null.
     */
    public ReadItemsStream(long streamId, String title, String description, String iconUrl) {
        if (title == null)
            title = "";
        if (description == null)
            description = "";
        mStreamId = streamId;
        mTitle = title;
        mDescription = description;
        mIconUrl = iconUrl;
    }

    @Override
    public long getId() {
        return mStreamId;
    }

    @Override
    public Iterator newIterator(IteratorOptions options) {
        // The options argument is not used; the iterator is built from the stream ID alone, so
        // sorting comes from the iterator.
        return new ReadItemsIterator(mStreamId);
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public String getIconUrl() {
        return mIconUrl;
    }

    /** Returns default iterator options. */
    @Override
    public IteratorOptions getDefaultOptions() {
        return ReadItemsIterator.OPTIONS;
    }

    /** Options for this stream are hard-coded. */
    @Override
    public void setDefaultOptions(IteratorOptions options) {
        // Passing options equal to the hard-coded ones is a no-op; any other value throws.
        if (!ReadItemsIterator.OPTIONS.equals(options))
            throw new UnsupportedOperationException();
    }

    /** This stream is always in the root. */
    @Override
    public long getFolder() {
        return NO_FOLDER;
    }

    @Override
    public void setFolder(long folderId) {
        throw new UnsupportedOperationException();
    }

    /** Changing this stream's title is not supported. */
    @Override
    public void setTitle(String title) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean supports(Capability capability) {
        switch (capability) {
        // No capability is reported, not even a sort order, because every case falls through to
        // false.
        case RANK_SORT:
        case PUBLISH_TIME_SORT:
        case RENAME:
        case SET_FOLDER:
        case DELETE:
        default:
            return false;
        }
    }
}
