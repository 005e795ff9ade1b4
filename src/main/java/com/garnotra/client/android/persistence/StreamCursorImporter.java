/*
 * Rebuilds a Stream from one streams-table row queried with QUERY_PROJECTION, reversing
 * StreamContentValuesExporter. The type column selects which Stream class to build, and the extra
 * blob and location column feed only the types that use them. The caller must have the cursor
 * positioned on a row.
 */
package com.garnotra.client.android.persistence;

import android.database.Cursor;

import com.garnotra.client.core.iterators.IteratorOptions;
import com.garnotra.client.core.streams.AllItemsStream;
import com.garnotra.client.core.streams.FolderStream;
import com.garnotra.client.core.streams.OfflineItemsStream;
import com.garnotra.client.core.streams.ReadItemsStream;
import com.garnotra.client.core.streams.SavedItemsStream;
import com.garnotra.client.core.streams.SimpleStream;
import com.garnotra.client.core.streams.Stream;
import com.garnotra.util.ByteArrayUtils;

import java.util.List;

public class StreamCursorImporter
{
	// +----+----------+------+-------+-------------+----------------+------+------------+----------+-------+
	// | _id| streamid | type | title | description | defaultoptions | icon | folderid   | location | extra |
	// +----+----------+------+-------+-------------+----------------+------+------------+----------+-------+
	
	public static final String[] QUERY_PROJECTION = {
		"_id",
		"streamid",
		"type",
		"title",
		"description",
		"defaultoptions",
		"icon",
		"folderid",
		"location",
		"extra",
	};
	
	/**
	 * These indexes follow QUERY_PROJECTION order, and index 0, _id, is selected but never read
	 * here, so reordering the projection means updating these too.
	 */
	private static final int COLUMN_STREAM_ID = 1;
	private static final int COLUMN_TYPE = 2;
	private static final int COLUMN_TITLE = 3;
	private static final int COLUMN_DESCRIPTION = 4;
	private static final int COLUMN_ITERATOR_OPTIONS = 5;
	private static final int COLUMN_ICON = 6;
	private static final int COLUMN_FOLDER_ID = 7;
	private static final int COLUMN_LOCATION = 8;
	private static final int COLUMN_EXTRA = 9;

	private StreamCursorImporter() {}

	public static Stream importStream(Cursor data) {
		Stream stream;
		
		long streamId = data.getLong(COLUMN_STREAM_ID);
		int type = data.getInt(COLUMN_TYPE);
		String title = data.getString(COLUMN_TITLE);
		String description = data.getString(COLUMN_DESCRIPTION);
		String defaultOptions = data.getString(COLUMN_ITERATOR_OPTIONS);
		String icon = data.getString(COLUMN_ICON);
		long folder = data.getLong(COLUMN_FOLDER_ID);
		String location = data.getString(COLUMN_LOCATION);

		// Any non-null blob is deserialized, even for types that then ignore it.
		byte[] extraBlob = data.getBlob(COLUMN_EXTRA);

		Object extra;
		if (extraBlob != null)
			extra = ByteArrayUtils.deserialize(extraBlob);
		else
			extra = null;

		// A null defaultoptions column leaves options null, and setDefaultOptions is then skipped.
		IteratorOptions options = null;
		if (defaultOptions != null)
			options = new IteratorOptions(defaultOptions);
		
		switch (type) {
		case 0:
			stream = new AllItemsStream(streamId, title, description, icon);
			if(options != null)
				stream.setDefaultOptions(options);
			break;
		case 1:
			// A folder row needs a deserialized List; a missing blob gives null, which fails this
			// test and throws with null in place of a class name.
			if(!(extra instanceof java.util.List))
				throw new IllegalStateException("Invalid stream extra data encountered in stream " + streamId + ": " + (extra == null ? null : extra.getClass().getName()));

			// The element type can't be checked at runtime, so the list is taken to hold Long ids
			// as the exporter wrote them.
			@SuppressWarnings("unchecked")
			List<Long> substreams = (List<Long>) extra;
			stream = new FolderStream(streamId, title, description, icon, substreams);
			if(options != null)
				stream.setDefaultOptions(options);
			break;
		case 2:
			// Only simple streams use the location and folderid columns.
			stream = new SimpleStream(streamId, title, description, icon, location, folder);
			if(options != null)
				stream.setDefaultOptions(options);
			break;
		// Types 3 to 5 never receive the stored default options.
		case 3:
			stream = new SavedItemsStream(streamId, title, description, icon);
			break;
		case 4:
			stream = new ReadItemsStream(streamId, title, description, icon);
			break;
		case 5:
			stream = new OfflineItemsStream(streamId, title, description, icon);
			break;
		// Any code outside 0 to 5, for example 6, throws rather than skipping the row.
		default:
			throw new IllegalStateException(
					"Encountered an unrecognized stream type in the database: "
							+ type);
		}
		
		return stream;
	}
}
