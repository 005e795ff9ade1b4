/*
 * Stores server iterators in the iterators table of a content provider, one row per pair of stream
 * id and options string, serving both the ServerIterator and IteratorsStore delegate interfaces.
 * Reads go through IteratorCursorImporter and writes through IteratorContentValuesExporter. The
 * get, put and remove methods all find a row with the same two-part WHERE_CLAUSE, so a row is
 * found only when its options text matches exactly.
 */
package com.garnotra.client.android.persistence;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.garnotra.client.android.provider.ProviderConsts;
import com.garnotra.client.core.iterators.Iterator;
import com.garnotra.client.core.iterators.IteratorOptions;
import com.garnotra.client.core.iterators.IteratorsStore;
import com.garnotra.client.core.iterators.ServerIterator;

/**
 * An implementation of the PersistenceDelegate interface implemented using
 * Android's persistence.
 * 
 */

public class IteratorPersistence implements ServerIterator.PersistenceDelegate,
		IteratorsStore.PersistenceDelegate {

	private ContentResolver mContentResolver;
	private static final String LOGTAG = ItemPersistence.class.getSimpleName();

	/**
	 * Both placeholders take strings: the stream id in decimal and IteratorOptions.toString(), so
	 * options that print differently map to different rows.
	 */
	private static final String WHERE_CLAUSE = "(streamid = ?) AND (options = ?)";

	public IteratorPersistence(ContentResolver contentResolver) {
		mContentResolver = contentResolver;
	}

	@Override
	public Iterator get(long streamId, IteratorOptions options) {
		Iterator iterator = null;

		// If duplicate rows match, sorting by _id makes the oldest one win.
		Cursor data = mContentResolver.query(ProviderConsts.IteratorsTable.CONTENT_URI,
				IteratorCursorImporter.QUERY_PROJECTION,
				WHERE_CLAUSE,
				new String[] { String.valueOf(streamId), options.toString() },
				"_id ASC");

		// With no match, iterator stays null, and that is what the caller gets back.
		if (data.moveToFirst()) {
			iterator = IteratorCursorImporter.importIterator(data);
		}
		
		data.close();

		return iterator;
	}

	@Override
	public void remove(Iterator iterator) {
		int deletedRows = mContentResolver.delete(ProviderConsts.IteratorsTable.CONTENT_URI,
				WHERE_CLAUSE,
				new String[] { String.valueOf(iterator.getStreamId()),
						iterator.getOptions().toString() });
		
		// Zero means no row matched, and more than one means duplicate rows matched the same
		// stream and options.
		if(deletedRows != 1)
		{
			Log.w(LOGTAG, "Deleted wrong number of rows: " + deletedRows);
		}
	}

	@Override
	public void put(Iterator iterator) {
		ContentValues values = IteratorContentValuesExporter.exportIterator(iterator);

		Cursor data = mContentResolver.query(ProviderConsts.IteratorsTable.CONTENT_URI, 
				new String[] { "_id" },
				WHERE_CLAUSE,
				new String[] { String.valueOf(iterator.getStreamId()),
					iterator.getOptions().toString() },
				null);
		
		// This is an upsert: an existing row is updated through its own _id URI, otherwise a new
		// row is inserted.
		if(data.moveToFirst()) {
			Uri uri = ContentUris.withAppendedId(ProviderConsts.IteratorsTable.CONTENT_URI, data.getInt(0));
			int updatedRows = mContentResolver.update(uri, values, null, null);
			if (updatedRows != 1) {
				Log.w(LOGTAG, "Some problem encountered when updating existing iterator in database: "
						+ iterator.getStreamId());
			}
		}
		else {
			Uri uri = mContentResolver.insert(ProviderConsts.IteratorsTable.CONTENT_URI, values);

			if (uri == null) {
				Log.w(LOGTAG, "Couldn't insert item to database: " + iterator.getStreamId());
			}
		}

		data.close();
	}

	@Override
	public void clear() {
		mContentResolver.delete(ProviderConsts.IteratorsTable.CONTENT_URI, null, null);
	}
}
