package com.garnotra.client.core.services.google;

import com.garnotra.util.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's Reader subscriptions, read from subscription/list. Feeds are grouped by their first
 * label; unlabelled feeds sit at the top level.
 */
public class SubscriptionsResponse {
	
	/**
	 * OPML outlines of the feeds, by label (null for no label), in Reader's order.
	 */
	private final Map<String, StringBuilder> mFolders = new LinkedHashMap<String, StringBuilder>();
	
	public SubscriptionsResponse(JSONObject json) throws JSONException {
		JSONArray subscriptions = json.getJSONArray("subscriptions");
		for (int i = 0; i < subscriptions.length(); i++) {
			JSONObject subscription = subscriptions.getJSONObject(i);
			String id = subscription.getString("id");
			// Only "feed/<url>" ids name a feed.
			if (!id.startsWith("feed/")) {
				continue;
			}
			
			JSONArray categories = subscription.optJSONArray("categories");
			String label = null;
			if (categories != null && categories.length() > 0) {
				label = categories.getJSONObject(0).optString("label", null);
			}
			StringBuilder outlines = mFolders.get(label);
			if (outlines == null) {
				outlines = new StringBuilder();
				mFolders.put(label, outlines);
			}
			
			String title = StringUtils.xmlEscape(subscription.optString("title"));
			outlines.append("<outline text=\"").append(title).append("\" title=\"").append(title)
					.append("\" type=\"rss\" xmlUrl=\"").append(StringUtils.xmlEscape(id.substring(5)))
					.append("\" htmlUrl=\"").append(StringUtils.xmlEscape(subscription.optString("htmlUrl")))
					.append("\"/>\n");
		}
	}
	
	/**
	 * A label becomes an outline without xmlUrl holding its feeds.
	 */
	public String asOpml() {
		StringBuilder opml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<opml version=\"1.0\">\n"
				+ "<head><title>Reader subscriptions</title></head>\n<body>\n");
		for (Map.Entry<String, StringBuilder> folder : mFolders.entrySet()) {
			if (folder.getKey() == null) {
				opml.append(folder.getValue());
			}
			else {
				String label = StringUtils.xmlEscape(folder.getKey());
				opml.append("<outline text=\"").append(label).append("\" title=\"").append(label).append("\">\n")
						.append(folder.getValue()).append("</outline>\n");
			}
		}
		return opml.append("</body>\n</opml>\n").toString();
	}

}
