package com.garnotra.client.android.persistence;

import android.content.ContentValues;

import com.garnotra.client.core.items.Item;
import com.garnotra.client.core.items.ItemContent;
import com.garnotra.util.ByteArrayUtils;

import java.util.Date;
import java.util.List;

/**
 * Builder for creating a {@link ContentValues} object from an {@link Item} instance by using the
 * Item.Exporter interface.
 */
public class ItemContentValuesExporter implements Item.Exporter {

    /**
     * Capacity hint matching the twelve keys put by exportContentValues.
     */
    private static final int NUM_OF_VALUES = 12;
    
    private String mItemId;
    private String mStreamId;
    private String mStreamName;
    private String mStreamIcon;
    private long mCreationTime;
    private long mPublishTime;
    private int mRead;
    private long mReadTime;
    private boolean mSaved;
    private String mTitle;
    
    private byte[] mContents;
    private byte[] mActions;
    
    /**
     * Creates a {@link ContentValues} object based on the supplied {@link Item} object.
     * @param item The source object used as the source of the values of the returned
     * {@link ContentValues}.
     * @return A {@link ContentValues} object.
     */
    public static ContentValues exportItem(Item item) {
    	// A fresh exporter per item, since every field is held in instance state between the
    	// callbacks.
    	ItemContentValuesExporter builder = new ItemContentValuesExporter();
    	item.export(builder);
    	return builder.exportContentValues();
    }
    
    /**
     * Exports the state of the exporter object to a new {@link ContentValues} object.
     * @return A {@link ContentValues} object.
     */
    public ContentValues exportContentValues() {
    	ContentValues cv = new ContentValues(NUM_OF_VALUES);
    	cv.put("itemid", mItemId);
    	cv.put("streamid", mStreamId);
    	cv.put("streamtitle", mStreamName);
    	cv.put("streamicon", mStreamIcon);
    	cv.put("creationtime", mCreationTime);
    	cv.put("publishtime", mPublishTime);
    	cv.put("userread", mRead);
    	cv.put("readtime", mReadTime);
    	
    	// Build flags
    	// Bit 0 holds the saved state, and ItemCursorImporter reads it back with "& 1". No other
    	// bit is ever set here, so an unsaved item gets flags 0 and is removed by
    	// ItemPersistence.prune.
    	cv.put("flags", mSaved ? 1 : 0);
    	
    	cv.put("title", mTitle);
    	
    	cv.put("contents", mContents);
    	cv.put("actions", mActions);
    	
    	return cv;
    }
    
	@Override
	public void addItemId(long itemId) {
		// Ids are stored as decimal strings; ItemPersistence matches "itemid = ?" against
		// String.valueOf(id), so both sides must use the same form.
		mItemId = String.valueOf(itemId);
	}

	@Override
	public void addStreamId(long streamId) {
		mStreamId = String.valueOf(streamId);
	}

	@Override
	public void addStreamName(String streamName) {
		mStreamName = streamName;
	}

	@Override
	public void addStreamIcon(String streamIcon) {
		mStreamIcon = streamIcon;
	}

	@Override
	public void addCreationTime(Date creationTime) {
		// A null date is stored as 0. The importer turns 0 back into the current time for creation
		// and publish time, but into null for read time.
		mCreationTime = (creationTime != null) ? creationTime.getTime() : 0;
	}

	@Override
	public void addPublishTime(Date publishTime) {
		mPublishTime = (publishTime != null) ? publishTime.getTime() : 0;
	}

	@Override
	public void addRead(boolean read) {
		// Stored as 1 or 0; the importer treats any non-zero value as read.
		mRead = read ? 1 : 0;
	}

	@Override
	public void addReadTime(Date readTime) {
		mReadTime = (readTime != null) ? readTime.getTime() : 0;
	}

	@Override
	public void addSaved(boolean saved) {
		mSaved = saved;
	}

	@Override
	public void addTitle(String title) {
		mTitle = title;
	}

	@Override
	public void addActions(List<Integer> actions) {
		mActions = ByteArrayUtils.serialize(actions);
	}

	@Override
	public void addContents(List<ItemContent> contents) {
		mContents = ByteArrayUtils.serialize(contents);
	}

}
