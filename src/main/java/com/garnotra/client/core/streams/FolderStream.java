package com.garnotra.client.core.streams;

import com.garnotra.client.core.iterators.IteratorOptions;

import java.util.Collection;
import java.util.LinkedList;

/**
 * A stream that groups a set of sub-streams.
 */
public class FolderStream extends ServerStream {
    /** Default options for opening iterators, in case none given. */
    private static final IteratorOptions DEFAULT_OPTIONS = new IteratorOptions(IteratorOptions.Sort.RANK);

    /** The IDs of sub-streams. */
    private final Collection<Long> mSubstreams;

    public FolderStream(long streamId, String title, String description, String iconUrl,
            Collection<Long> substreams) {
        super(streamId, title, description, iconUrl);
        // The IDs are copied, so later changes to the caller's collection don't reach this folder.
        // A null collection throws NullPointerException.
        mSubstreams = new LinkedList<Long>(substreams);
    }

    /** Returns a copy of the list of sub-streams. */
    public Collection<Long> getSubstreams() {
        return new LinkedList<Long>(mSubstreams);
    }

    /** Adds a new sub-stream. */
    public void addSubstream(long streamId) {
        // There is no duplicate check, so adding the same ID twice keeps two entries.
        mSubstreams.add(streamId);
    }

    /** Remove a sub-stream. */
    public void removeSubstream(long streamId) {
        // The long is boxed, so this calls remove(Object) and matches by value, not by index. Only
        // the first matching entry is removed.
        mSubstreams.remove(streamId);
    }

    /** Returns default iterator options. */
    @Override
    public IteratorOptions getDefaultOptions() {
        return mOptions != null ? mOptions : DEFAULT_OPTIONS;
    }

    /** Folders are always in the root. */
    @Override
    public long getFolder() {
        return NO_FOLDER;
    }

    /**
     * Folders always stay in the root and cannot be nested.
     */
    @Override
    public void setFolder(long folderId) {
        throw new UnsupportedOperationException();
    }

    /**
     * Unlike the constructor, this stores null as given instead of turning it into "".
     */
    @Override
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Folders can be renamed and deleted but not moved.
     */
    @Override
    public boolean supports(Capability capability) {
        switch (capability) {
        case SET_FOLDER:
            return false;
        case RENAME:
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
