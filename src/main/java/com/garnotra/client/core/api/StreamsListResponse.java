/*
 * Parses the stream list and its checksum, then rebuilds the folder tree by adding each stream's
 * id to its parent FolderStream.
 */
package com.garnotra.client.core.api;

import com.garnotra.client.core.streams.FolderStream;
import com.garnotra.client.core.streams.Stream;
import com.garnotra.util.GarnotraException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamsListResponse extends ServerResponse {

	private final String mChecksum;
	private final Collection<Stream> mStreams;
	
	public StreamsListResponse(JSONObject o) throws GarnotraException {
		try {
			mChecksum = o.getString("checksum");
			JSONArray array = o.getJSONArray("streams");
			// Keyed by id, so a repeated id keeps only the last stream parsed; streams that
			// buildStream rejects are left out.
			Map<Long, Stream> streams = new HashMap<Long, Stream>();
			for (int i = 0; i < array.length(); i++) {
				Stream stream = CoreBuilders.buildStream(array.getJSONObject(i));
				if (stream != null) {
					streams.put(stream.getId(), stream);
				}
			}
			// Linking waits until every stream is in the map, since a child may precede its
			// folder; e.g. stream 12 with folder 5 joins folder 5's substreams.
			for (Stream stream : streams.values()) {
				if (stream.getFolder() == 0) continue;
				Stream parent = streams.get(stream.getFolder());
				// A parent that is missing or not a folder leaves the child unlinked rather than
				// failing the reply.
				if (parent == null || !(parent instanceof FolderStream)) continue;
				((FolderStream)parent).addSubstream(stream.getId());
			}
			// The map's values view is kept, so iteration follows HashMap order, not the server's
			// array order.
			mStreams = streams.values();
		} catch (JSONException e) {
			throw new GarnotraException(e, GarnotraException.UNEXPECTED_RESPONSE);
		}
	}
	
	public String getChecksum() {
		return mChecksum;
	}
	
	public Collection<Stream> getStreams() { 
		return mStreams;
	}
}
