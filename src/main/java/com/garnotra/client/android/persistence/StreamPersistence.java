/*
 * Keeps streams in the streams table of a content provider for StreamsStore, converting them with
 * StreamContentValuesExporter on the way in and StreamCursorImporter on the way out. Rows are
 * matched by the streamid column: put updates or inserts one stream, remove deletes by id, and
 * clear empties the table.
 */
package com.garnotra.client.android.persistence;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.garnotra.client.android.provider.ProviderConsts;
import com.garnotra.client.core.streams.Stream;
import com.garnotra.client.core.streams.StreamsStore;

import java.util.Collection;
import java.util.LinkedList;

/**
 * An implementation of the PersistenceDelegate interface implemented using
 * Android's persistence.
 * 
 */

public class StreamPersistence implements StreamsStore.PersistenceDelegate {

	private ContentResolver mContentResolver;
	private static final String LOGTAG = ItemPersistence.class.getSimpleName();

	public StreamPersistence(ContentResolver contentResolver) {
		mContentResolver = contentResolver;
	}

	@Override
	public void clear() {
		mContentResolver.delete(ProviderConsts.StreamsTable.CONTENT_URI, null, null);
	}
	
	@Override
	public Collection<Stream> getAll() {
		Collection<Stream> streams = new LinkedList<Stream>();

		// Sorting by type code returns the all-items stream (0) first, then folders (1), then
		// simple streams (2) and the special lists.
		Cursor data = mContentResolver.query(ProviderConsts.StreamsTable.CONTENT_URI,
				StreamCursorImporter.QUERY_PROJECTION, null, null,
				"type ASC");

		// The finally closes the cursor even when the importer throws on a bad type or extra blob.
		try {
			while (data.moveToNext()) {
				Stream stream = StreamCursorImporter.importStream(data);
				streams.add(stream);
			}
		} finally {
			data.close();
		}

		return streams;
	}

	@Override
	public void putAll(Collection<Stream> streams) {

		// The array is sized from streams.size(), so the collection must not change while it is
		// exported.
		ContentValues[] bulk = new ContentValues[streams.size()];
		int i = 0;
		
		for(Stream stream: streams) {
			bulk[i] = StreamContentValuesExporter.exportStream(stream);
			i+=1;
		}
		
		// Unlike put, this makes no lookup by streamid, so each stream is sent as a new row.
		int insertedRows = mContentResolver.bulkInsert(
				ProviderConsts.StreamsTable.CONTENT_URI, bulk);
		
		if (insertedRows != bulk.length) {
			Log.w(LOGTAG, "Only " + insertedRows + " rows were inserted even"
					+ " though there were " + bulk.length + " streams");
		}
	}

	@Override
	public void remove(long streamId) {
		// Every row with that streamid is deleted, and an unknown id deletes nothing and reports
		// nothing.
		mContentResolver.delete(ProviderConsts.StreamsTable.CONTENT_URI,
				"streamid = ?",
				new String[] { String.valueOf(streamId) });
	}

	@Override
	public void put(Stream stream) {
		ContentValues values = StreamContentValuesExporter
				.exportStream(stream);

		long streamId = stream.getId();

		// Either update an existing row in the db or insert a new row
		Cursor data = mContentResolver.query(ProviderConsts.StreamsTable.CONTENT_URI,
				new String[] { "_id" }, "streamid = ?",
				new String[] { String.valueOf(streamId) },
				null);

		// The first matching row's _id addresses the update, and with no match a fresh row is
		// inserted.
		if (data.moveToFirst()) {
			// exists
			Uri uri = ContentUris.withAppendedId(ProviderConsts.StreamsTable.CONTENT_URI,
					data.getInt(0));
			int updatedRows = mContentResolver.update(uri, values, null, null);

			if (updatedRows != 1) {
				Log.w(LOGTAG,
						"Some problem encountered when updating existing stream in database: "
								+ streamId);
			}
		} else {
			// does not exist
			Uri uri = mContentResolver.insert(ProviderConsts.StreamsTable.CONTENT_URI, values);

			if (uri == null) {
				Log.w(LOGTAG, "Couldn't insert stream to database: " + streamId);
			}
		}

		data.close();
	}
}
