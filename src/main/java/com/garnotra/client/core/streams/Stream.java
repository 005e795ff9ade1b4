package com.garnotra.client.core.streams;

import com.garnotra.client.core.iterators.Iterator;
import com.garnotra.client.core.iterators.IteratorOptions;

/**
 * A user stream.
 */
public interface Stream {
    /** The parent folder stream's ID of a stream that isn't in a folder. */
    long NO_FOLDER = 0;

    /** Supported capabilities of a stream */
    enum Capability {
        /**
         * Every implementation's supports switch has a default branch returning false, so a new
         * constant reads as unsupported until each switch handles it.
         */
        RENAME, SET_FOLDER, DELETE, RANK_SORT, PUBLISH_TIME_SORT
    }

    /**
     * Returns this stream's ID, used when fetching items.
     */
    long getId();

    /**
     * Returns a new iterator to fetch items from this stream.
     */
    Iterator newIterator(IteratorOptions options);

    /**
     * Returns the stream's default options.
     */
    IteratorOptions getDefaultOptions();

    /** Sets the stream's default options. */
    void setDefaultOptions(IteratorOptions options);

    /**
     * Returns the stream's title.
     */
    String getTitle();

    /** Changes the stream's title. */
    void setTitle(String title);

    /**
     * Returns the stream's description.
     */
    String getDescription();

    /**
     * Returns the ID of the folder this stream is in.
     */
    long getFolder();

    /**
     * Moves the stream to a new folder.
     */
    void setFolder(long folderId);

    /**
     * Returns the stream's icon url.
     */
    String getIconUrl();

    /**
     * Returns true iff this kind of stream supports the specified capability.
     */
    boolean supports(Capability capability);

}
