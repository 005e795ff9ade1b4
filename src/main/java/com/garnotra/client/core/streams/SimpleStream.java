package com.garnotra.client.core.streams;

import com.garnotra.client.core.iterators.IteratorOptions;

/**
 * A stream at a given location, which can be placed in a folder.
 */
public class SimpleStream extends ServerStream {
    /** Default options for opening iterators, in case none given. */
    private static final IteratorOptions DEFAULT_OPTIONS = new IteratorOptions(IteratorOptions.Sort.RANK);

    /**
     * This is compared by isServiceStream and may be null.
     */
    protected String mLocation;
    protected long mFolderId;

    public SimpleStream(long streamId, String title, String description, String iconUrl,
            String location,
            long folderId) {
        super(streamId, title, description, iconUrl);
        mLocation = location;
        mFolderId = folderId;
    }

    /** Returns default iterator options. */
    @Override
    public IteratorOptions getDefaultOptions() {
        return mOptions != null ? mOptions : DEFAULT_OPTIONS;
    }

    /** Returns the folder this stream is in. */
    @Override
    public long getFolder() {
        return mFolderId;
    }

    /** Moves the stream to a new folder. */
    @Override
    public void setFolder(long folderId) {
        // The ID is not checked against existing folders. NO_FOLDER (0) puts the stream in the
        // root.
        mFolderId = folderId;
    }

    /**
     * Unlike the constructor, this stores null as given instead of turning it into "".
     */
    @Override
    public void setTitle(String title) {
        mTitle = title;
    }

    /** Returns this stream's location, such as "http://twitter". */
    public String getLocation() {
        return mLocation;
    }

    /**
     * Returns true if this stream's location matches the specified service
     * (0 Twitter, 1 Facebook, 2 Google Buzz, 3 Google Reader).
     */
    public boolean isServiceStream(int service) {
        // The location must match the service's fixed string exactly, ignoring case. A null
        // location, or a code outside 0 to 3, gives false.
        switch (service) {
        case 0:
            return "http://twitter".equalsIgnoreCase(mLocation);
        case 1:
            return "http://facebook".equalsIgnoreCase(mLocation);
        case 2:
            return "http://googlebuzz".equalsIgnoreCase(mLocation);
        case 3:
            return "http://googlereader".equalsIgnoreCase(mLocation);
        default:
            return false;
        }
    }

    /**
     * Simple streams support every capability listed. An unknown constant falls to default and
     * reports false.
     */
    @Override
    public boolean supports(Capability capability) {
        switch (capability) {
        case RENAME:
        case SET_FOLDER:
        case DELETE:
            return true;
        case RANK_SORT:
        case PUBLISH_TIME_SORT:
            return true;
        default:
            return false;
        }
    }
}
