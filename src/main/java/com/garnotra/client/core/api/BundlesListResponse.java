/*
 * Parses a bundle-list reply into Bundle objects in the server's order. Any entry that
 * CoreBuilders.buildBundle rejects is dropped without an error.
 */
package com.garnotra.client.core.api;

import com.garnotra.client.core.bundles.Bundle;
import com.garnotra.util.GarnotraException;

import java.util.Collection;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BundlesListResponse extends ServerResponse {
	private Collection<Bundle> mBundles;
	
	public BundlesListResponse(JSONObject o) throws GarnotraException {
		try {
			mBundles = new LinkedList<Bundle>();
			JSONArray array = o.getJSONArray("bundles");
			for (int i = 0; i < array.length(); i++) {
				// buildBundle returns null when an entry lacks id, title or feeds, so one bad
				// bundle doesn't fail the list.
				Bundle bundle = CoreBuilders.buildBundle(array.getJSONObject(i));
				if (bundle != null)
					mBundles.add(bundle); 
			}
		} catch (JSONException e) {
			// A missing "bundles" array or a non-object element ends up here as
			// UNEXPECTED_RESPONSE.
			throw new GarnotraException(e, GarnotraException.UNEXPECTED_RESPONSE);
		}
	}
	
	public Collection<Bundle> getBundles() {
		return mBundles;
	}
}
