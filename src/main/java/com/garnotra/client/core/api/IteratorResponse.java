/*
 * Parses one page of an item list: its server id, the items that CoreBuilders.buildItem accepts,
 * and whether more pages follow.
 */
package com.garnotra.client.core.api;

import com.garnotra.client.core.items.Item;
import com.garnotra.util.GarnotraException;

import java.util.Collection;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IteratorResponse extends ServerResponse {
	
	private final String mId;
	private final Collection<Item> mItems;
	/**
	 * Not final, because CoreApi.iteratorNew forces it to false for the demo stream.
	 */
	private boolean mHasNext;
	
	public IteratorResponse(JSONObject o) throws GarnotraException {
		try {
			// listId, hasNext and items are required; without any of them the constructor throws
			// UNEXPECTED_RESPONSE.
			mId = o.getString("listId");
			mItems = new LinkedList<Item>();
			mHasNext = o.getBoolean("hasNext");
			JSONArray array = o.getJSONArray("items");
			for (int i = 0; i < array.length(); i++) {
				Item item = CoreBuilders.buildItem(array.getJSONObject(i));
				// Malformed items come back null and are left out, so a page may hold fewer items
				// than were sent.
				if (item != null) {
					mItems.add(item);
				}
			}
		} catch (JSONException e) {
			throw new GarnotraException(e, GarnotraException.UNEXPECTED_RESPONSE);
		}
	}
	
	public String getId() {
		return mId;
	}
	
	public Collection<Item> getItems() {
		return mItems;
	}
	
	public boolean getHasNext() {
		return mHasNext;
	}
	
	public void setHasNext(boolean hasNext) {
		mHasNext = hasNext;
	}
}
