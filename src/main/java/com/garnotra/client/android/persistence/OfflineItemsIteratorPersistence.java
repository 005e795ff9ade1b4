/*
 * Lists the ids of items whose flags column has the 2 bit set, newest publish time first, for
 * OfflineItemsIterator.
 */
package com.garnotra.client.android.persistence;

import android.content.ContentResolver;
import android.database.Cursor;
import android.util.Log;

import com.garnotra.client.android.provider.ProviderConsts;
import com.garnotra.client.core.iterators.OfflineItemsIterator;

import java.util.LinkedList;
import java.util.List;

public class OfflineItemsIteratorPersistence implements OfflineItemsIterator.PersistenceDelegate {
	
	private ContentResolver mContentResolver;
	private static final String LOGTAG = OfflineItemsIteratorPersistence.class.getSimpleName();

	public OfflineItemsIteratorPersistence(ContentResolver contentResolver) {
		mContentResolver = contentResolver;
	}
	
	@Override
	public List<Long> getAll() {
		List<Long> result = new LinkedList<Long>();

		// The bit test runs in SQL, so an item with flags 3 matches as well as one with flags 2,
		// and no matches give an empty list, not null.
		Cursor data = mContentResolver.query(ProviderConsts.ItemsTable.CONTENT_URI, 
				new String[] { "itemid" },
				"(flags & 2) = 2",
				null,
				"publishtime DESC");
		
		while(data.moveToNext()) {
			Log.v(LOGTAG, "Query found offline item: " + data.getLong(0));
			result.add(data.getLong(0));
		}
		
		data.close();
		
		return result;
	}
}
