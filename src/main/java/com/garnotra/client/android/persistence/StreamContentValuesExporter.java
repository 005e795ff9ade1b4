/*
 * Turns a Stream into ContentValues for the streams table and picks an integer type code from the
 * stream's concrete class. StreamCursorImporter reads the same codes back, so the two mappings
 * must stay in step.
 */
package com.garnotra.client.android.persistence;

import android.content.ContentValues;

import com.garnotra.client.core.streams.AllItemsStream;
import com.garnotra.client.core.streams.FolderStream;
import com.garnotra.client.core.streams.OfflineItemsStream;
import com.garnotra.client.core.streams.ReadItemsStream;
import com.garnotra.client.core.streams.SavedItemsStream;
import com.garnotra.client.core.streams.SimpleStream;
import com.garnotra.client.core.streams.Stream;
import com.garnotra.util.ByteArrayUtils;

public class StreamContentValuesExporter {
	
	// must be equal to the number of columns exported
	private final static int NUM_OF_VALUES = 9;
	
	private StreamContentValuesExporter() {};

	public static ContentValues exportStream(Stream stream) {
		// Nine is the most keys this method puts: six common columns, type, and at most one each
		// of extra and location; the number only sizes the initial map.
		ContentValues values = new ContentValues(NUM_OF_VALUES);

		values.put("streamid", stream.getId());
		values.put("title", stream.getTitle());
		values.put("description", stream.getDescription());
		values.put("defaultoptions", stream.getDefaultOptions().toString());
		values.put("icon", stream.getIconUrl());
		values.put("folderid", stream.getFolder());

		String location = null;
		byte[] extra = null;

		int type;

		// The tests run in this order, so a class that extends an earlier-tested class gets the
		// earlier code.
		if (stream instanceof AllItemsStream) {
			type = 0;
		} 
		else if (stream instanceof FolderStream) {
			FolderStream folder = (FolderStream) stream;

			type = 1;
			// Folders store their substream list as a serialized byte blob in extra, while other
			// types leave extra and location out of the map.
			extra = ByteArrayUtils.serialize(folder.getSubstreams());
		} 
		else if (stream instanceof SimpleStream) {
			SimpleStream simple = (SimpleStream) stream;

			type = 2;
			location = simple.getLocation();
		} 
		else if (stream instanceof SavedItemsStream) {
			type = 3;
		} 
		else if (stream instanceof ReadItemsStream) {
			type = 4;
		} 
		else if (stream instanceof OfflineItemsStream) {
			type = 5;
		}
		else {
			throw new IllegalArgumentException(
					"Attempt to store an unrecognized stream type: "
							+ stream.getClass().getName());
		}

		values.put("type", type);
		
		if (extra != null) {
			values.put("extra", extra);
		}
		if (location != null) {
			values.put("location", location);
		}
		
		return values;
	}
}
