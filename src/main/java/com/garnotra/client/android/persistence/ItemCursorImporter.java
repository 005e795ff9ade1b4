/*
 * Reads one row of an items query as an Item. An Item is built by passing this importer to Item's
 * constructor, and each provide method reads the cursor at its current row. Callers must query
 * with QUERY_PROJECTION, since the column constants are positions in that array. The cursor must
 * stay open and on the same row until the Item is built. Column names, the flags bit and the
 * serialized blobs mirror what ItemContentValuesExporter writes.
 */
package com.garnotra.client.android.persistence;

import android.database.Cursor;

import com.garnotra.client.core.items.Item;
import com.garnotra.client.core.items.ItemContent;
import com.garnotra.util.ByteArrayUtils;

import java.util.Date;
import java.util.List;

/**
 * Builder for creating a {@link Item} object based on a {@link Cursor} object using
 * the {@link Item.Importer} interface.
 */
public class ItemCursorImporter implements Item.Importer {
	
    public static final String[] QUERY_PROJECTION = {
        "_id",
        "itemid",
        "streamid",
        "streamtitle",
        "streamicon",
        "userread",
        "readtime",
        "publishtime",
        "creationtime",
        "flags",
        "contents",
        "actions",
    };

    /**
     * Positions in QUERY_PROJECTION. Index 0, "_id", is never read, and reordering the projection
     * means renumbering these.
     */
    private static final int COLUMN_ITEM_ID = 1;
    private static final int COLUMN_STREAM_ID = 2;
    private static final int COLUMN_STREAM_TITLE = 3;
    private static final int COLUMN_STREAM_ICON = 4;
    private static final int COLUMN_USER_READ = 5;
    private static final int COLUMN_READ_TIME = 6;
    private static final int COLUMN_PUBLISH_TIME = 7;
    private static final int COLUMN_CREATION_TIME = 8;
    private static final int COLUMN_FLAGS = 9;
    private static final int COLUMN_CONTENTS = 10;
    private static final int COLUMN_ACTIONS = 11;
    
    private Cursor mCursor;

    /**
     * Creates a new Item object based on the supplied Cursor at its current position.
     * 
     * @param cursor The Cursor from which info will be used to create an Item.
     * @return A new Item object.
     */
    public static Item importItem(Cursor cursor) {
        return new Item(new ItemCursorImporter(cursor));
    }

    /**
     * No row data is copied here, so every provide call reads whatever row the cursor is on at
     * that moment.
     */
    public ItemCursorImporter(Cursor cursor) {
        mCursor = cursor;
    }
    
    @Override
    public void close() {
    }

    @Override
    public void open() {
    }

    @Override
    public long provideId() {
        return mCursor.getLong(COLUMN_ITEM_ID);
    }

    @Override
    public long provideStreamId() {
        return mCursor.getLong(COLUMN_STREAM_ID);
    }

    @Override
    public String provideStreamName() {
        return mCursor.getString(COLUMN_STREAM_TITLE);
    }

    @Override
    public String provideStreamIcon() {
        return mCursor.getString(COLUMN_STREAM_ICON);
    }

    @Override
    public Date provideCreationTime() {
    	long time = mCursor.getLong(COLUMN_CREATION_TIME);
        // A stored 0, which the exporter writes for a null date, comes back as the current time: 0
        // gives new Date(), while 1000 gives Date(1000).
        return (time > 0) ? new Date(time) : new Date();
    }

    @Override
    public Date providePublishTime() {
    	long time = mCursor.getLong(COLUMN_PUBLISH_TIME);
        return (time > 0) ? new Date(time) : new Date();
    }

    @Override
    public boolean provideRead() {
        return mCursor.getInt(COLUMN_USER_READ) != 0;
    }

    @Override
    public Date provideReadTime() {
    	long time = mCursor.getLong(COLUMN_READ_TIME);
        // Unlike the creation and publish times, a missing read time stays null.
        return (time > 0) ? new Date(time) : null;
    }

    @Override
    public boolean provideSaved() {
        // Only bit 0 holds the saved state, so flags 3 gives true and flags 2 gives false.
        return (mCursor.getInt(COLUMN_FLAGS) & 1) == 1;
    }

    @SuppressWarnings("unchecked")
	@Override
    public List<Integer> provideActions() {
        // The blob is one that ByteArrayUtils.serialize produced, and the cast does not check
        // element types, so a mismatch shows up only when the list is used.
        return (List<Integer>) ByteArrayUtils.deserialize(mCursor.getBlob(COLUMN_ACTIONS));
    }

    @SuppressWarnings("unchecked")
	@Override
    public List<ItemContent> provideContents() {
        return (List<ItemContent>) ByteArrayUtils.deserialize(mCursor.getBlob(COLUMN_CONTENTS));
    }

}
