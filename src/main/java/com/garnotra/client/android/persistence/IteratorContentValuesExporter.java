package com.garnotra.client.android.persistence;

import android.content.ContentValues;

import com.garnotra.client.core.iterators.Iterator;
import com.garnotra.client.core.iterators.ServerIterator;
import com.garnotra.util.ByteArrayUtils;

/**
 * Builder for creating a {@link android.content.ContentValues} object from an {@link ServerIterator} instance.
 */
public class IteratorContentValuesExporter {
	
    private static final int NUM_OF_VALUES = 6;
    
    /**
     * Creates a {@link ContentValues} object based on the supplied {@link Iterator} object.
     * @param iterator The source object used as the source of the values of the returned
     * {@link ContentValues}.
     * @return A {@link ContentValues} object.
     */
    public static ContentValues exportIterator(Iterator iterator) {
    	// Only ServerIterator exposes the fields stored here; any other Iterator throws
    	// IllegalStateException.
    	if (!(iterator instanceof ServerIterator)) {
    		throw new IllegalStateException("Only ServerIterator instances can ba exported");
    	}
    	
    	ServerIterator si = (ServerIterator) iterator;
    	
    	ContentValues cv = new ContentValues(NUM_OF_VALUES);
    	cv.put("streamid", si.getStreamId());
    	// Options are stored in their toString form and rebuilt by IteratorCursorImporter with new
    	// IteratorOptions(String), so the two must round-trip.
    	cv.put("options", si.getOptions().toString());
    	cv.put("iteratorid", si.getId());
    	cv.put("hasmore", si.hasMore() ? 1 : 0);
        // Stored as epoch milliseconds, so getUpdateTime must not return null.
        cv.put("updatetime", si.getUpdateTime().getTime());
    	cv.put("items", ByteArrayUtils.serialize(si.getItems()));

        return cv;
    }
    
	private IteratorContentValuesExporter() {
		// Do nothing here
	}
	
}
