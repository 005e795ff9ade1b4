package com.garnotra.client.android.persistence;

import android.database.Cursor;

import com.garnotra.client.core.iterators.Iterator;
import com.garnotra.client.core.iterators.IteratorOptions;
import com.garnotra.client.core.iterators.ServerIterator;
import com.garnotra.util.ByteArrayUtils;

import java.util.Date;
import java.util.List;

/**
 * Builder for creating a {@link Iterator} object based on a {@link Cursor} object.
 */
public class IteratorCursorImporter {
	
    public static final String[] QUERY_PROJECTION = {
        "_id",
        "streamid",
        "options",
        "iteratorid",
        "hasmore",
        "updatetime",
        "items",
    };
	
    /**
     * These are positions in QUERY_PROJECTION and must be changed together with it. Index 0 (_id)
     * is never read.
     */
    private static final int COLUMN_STREAM_ID = 1;
    private static final int COLUMN_OPTIONS = 2;
    private static final int COLUMN_ITERATOR_ID = 3;
    private static final int COLUMN_HAS_MORE = 4;
    private static final int COLUMN_UPDATE_TIME = 5;
    private static final int COLUMN_ITEMS = 6;

    /**
     * Creates a new Iterator object based on the supplied Cursor at its current position.
     * 
     * @param cursor The Cursor from which info will be used to create an Iterator.
     * @return A new Iterator object.
     */
    @SuppressWarnings("unchecked")
	public static Iterator importIterator(Cursor cursor) {
    	// Reads the row at the cursor's current position; the cursor is neither moved nor closed.
    	long streamId = cursor.getLong(COLUMN_STREAM_ID);
    	IteratorOptions options = new IteratorOptions(cursor.getString(COLUMN_OPTIONS));
    	String iteratorId = cursor.getString(COLUMN_ITERATOR_ID);
        // A stored 0 is kept as is and gives the epoch, unlike item times, which fall back to the
        // current time.
        Date updateTime = new Date(cursor.getLong(COLUMN_UPDATE_TIME));
        // The blob must hold the List<Long> written by IteratorContentValuesExporter; the cast is
        // unchecked.
        List<Long> items = (List<Long>) ByteArrayUtils.deserialize(cursor.getBlob(COLUMN_ITEMS));
        boolean hasMore = cursor.getInt(COLUMN_HAS_MORE) != 0;

        return new ServerIterator(streamId, options, iteratorId, updateTime, hasMore, items);
    }

    /**
     * Only static methods; no instances.
     */
    private IteratorCursorImporter() {

    }
    
}
