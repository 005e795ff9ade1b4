package com.garnotra.client.core.streams;

import com.garnotra.client.core.iterators.Iterator;
import com.garnotra.client.core.iterators.IteratorOptions;
import com.garnotra.client.core.iterators.ServerIterator;

/**
 * The base class for server-based streams, associated with a fixed stream ID.
 */
public abstract class ServerStream implements Stream {
    protected final long mStreamId;
    protected String mTitle;
    protected String mDescription;
    protected String mIconUrl;
    /**
     * This stays null until setDefaultOptions is called. While it is null, subclasses return their
     * own built-in defaults.
     */
    protected IteratorOptions mOptions;

    public ServerStream(long streamId, String title, String description, String iconUrl) {
        // Null title and description become "", so their getters never return null. iconUrl is
        // kept as given and may be null.
        if (title == null)
            title = "";
        if (description == null)
            description = "";
        mStreamId = streamId;
        mTitle = title;
        mDescription = description;
        mIconUrl = iconUrl;
    }

    /**
     * Returns this stream's ID, used when fetching items.
     */
    @Override
    public long getId() {
        return mStreamId;
    }

    /**
     * Creates a new server iterator to fetch this stream.
     */
    @Override
    public Iterator newIterator(IteratorOptions options) {
        // The options are passed through unchanged, null included. getDefaultOptions is not
        // consulted here.
        return new ServerIterator(mStreamId, options);
    }

    /** Returns the stream title. */
    @Override
    public String getTitle() {
        return mTitle;
    }

    /** Returns the stream description. */
    @Override
    public String getDescription() {
        return mDescription;
    }

    /** Returns the stream's icon url. */
    @Override
    public String getIconUrl() {
        return mIconUrl;
    }
    
    /** sets the stream's default options. */
    @Override
    public void setDefaultOptions(IteratorOptions options) {
        // Null is accepted and makes subclasses fall back to their built-in defaults again.
        mOptions = options;
    }
}
