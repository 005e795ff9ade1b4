package com.garnotra.client.core.streams;

import com.garnotra.client.core.iterators.IteratorOptions;

/**
 * A stream associated with all the items of a user.
 */
public class AllItemsStream extends ServerStream {
    /** Fixed ID for this stream. */
    public static final int STREAM_ID = 0;

    /** Default options for opening iterators, in case none given. */
    private static final IteratorOptions DEFAULT_OPTIONS = new IteratorOptions(IteratorOptions.Sort.RANK);

    public AllItemsStream(long streamId, String title, String description, String iconUrl) {
        super(streamId, title, description, iconUrl);
    }

    /** Returns default iterator options. */
    @Override
    public IteratorOptions getDefaultOptions() {
        // A null mOptions, whether never set or cleared with setDefaultOptions(null), falls back
        // to the shared rank-sorted options.
        return mOptions != null ? mOptions : DEFAULT_OPTIONS;
    }

    /** This stream is always in the root. */
    @Override
    public long getFolder() {
        return NO_FOLDER;
    }

    /** Moving this stream to a folder is not supported. */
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
     * This stream can't be renamed, moved or deleted, but both sort orders are offered. Keep this
     * in step with the setters above that throw.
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
