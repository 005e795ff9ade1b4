/*
 * Lists the ids of items whose userread is 1, most recently read first, as the backing query for
 * ReadItemsIterator.
 */
package com.garnotra.client.android.persistence;

import android.content.ContentResolver;
import android.database.Cursor;

import com.garnotra.client.android.provider.ProviderConsts;
import com.garnotra.client.core.iterators.ReadItemsIterator;

import java.util.LinkedList;
import java.util.List;

public class ReadItemsIteratorPersistence implements ReadItemsIterator.PersistenceDelegate {

	private ContentResolver mContentResolver;
	private static final String LOGTAG = ReadItemsIteratorPersistence.class.getSimpleName();
	
	public ReadItemsIteratorPersistence(ContentResolver contentResolver) {
		mContentResolver = contentResolver;
	}
	
	@Override
	public List<Long> getAll() {
		List<Long> result = new LinkedList<Long>();

		Cursor data = mContentResolver.query(ProviderConsts.ItemsTable.CONTENT_URI, 
				new String[] { "itemid" },
				"userread = 1",
				null,
				"readtime DESC");
		
		// Each row holds only the itemid column at index 0, and the readtime DESC order is kept
		// because the LinkedList appends at the end.
		while(data.moveToNext()) {
			result.add(data.getLong(0));
		}
		
		data.close();
		return result;
	}

}
