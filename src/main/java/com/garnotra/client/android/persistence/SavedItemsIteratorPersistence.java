/*
 * Lists the ids of items whose flags column has the 1 bit set, newest publish time first, for
 * SavedItemsIterator.
 */
package com.garnotra.client.android.persistence;

import android.content.ContentResolver;
import android.database.Cursor;

import com.garnotra.client.android.provider.ProviderConsts;
import com.garnotra.client.core.iterators.SavedItemsIterator;

import java.util.LinkedList;
import java.util.List;

public class SavedItemsIteratorPersistence implements SavedItemsIterator.PersistenceDelegate {
	
	private ContentResolver mContentResolver;
	private static final String LOGTAG = SavedItemsIteratorPersistence.class.getSimpleName();
	
	public SavedItemsIteratorPersistence(ContentResolver contentResolver) {
		mContentResolver = contentResolver;
	}

	@Override
	public List<Long> getAll() {
		List<Long> result = new LinkedList<Long>();

		// Only the lowest bit is tested, so flags values of 1 and 3 both match while 2 does not,
		// and no matches yield an empty list.
		Cursor data = mContentResolver.query(ProviderConsts.ItemsTable.CONTENT_URI, 
				new String[] { "itemid" },
				"(flags & 1) = 1",
				null,
				"publishtime DESC");
		
		while(data.moveToNext()) {
			result.add(data.getLong(0));
		}
		
		data.close();
		return result;
	}
}
