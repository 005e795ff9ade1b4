/*
 * Turns server JSON into client model objects: streams, items with their typed contents and action
 * keys, bundles and feeds. The top-level builders catch JSONException and return null, so the
 * response classes can skip a bad element and keep the rest. The content builders instead throw,
 * so one malformed content drops its whole item inside buildItem. The three getString helpers
 * treat a missing key and a JSON null alike. They differ only in whether they yield "", null or an
 * exception.
 */
package com.garnotra.client.core.api;

import android.util.Log;

import com.garnotra.client.core.actions.ActionsManager;
import com.garnotra.client.core.bundles.Bundle;
import com.garnotra.client.core.bundles.Feed;
import com.garnotra.client.core.items.ArticleContent;
import com.garnotra.client.core.items.BuzzPostContent;
import com.garnotra.client.core.items.FacebookPostContent;
import com.garnotra.client.core.items.ImageContent;
import com.garnotra.client.core.items.Item;
import com.garnotra.client.core.items.ItemContent;
import com.garnotra.client.core.items.SystemContent;
import com.garnotra.client.core.items.TweetContent;
import com.garnotra.client.core.items.VideoContent;
import com.garnotra.client.core.items.WebsitePreviewContent;
import com.garnotra.client.core.services.facebook.FacebookPost;
import com.garnotra.client.core.services.facebook.FacebookUser;
import com.garnotra.client.core.services.google.BuzzPost;
import com.garnotra.client.core.services.google.BuzzUser;
import com.garnotra.client.core.services.twitter.Tweet;
import com.garnotra.client.core.streams.AllItemsStream;
import com.garnotra.client.core.streams.FolderStream;
import com.garnotra.client.core.streams.SimpleStream;
import com.garnotra.client.core.streams.Stream;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoreBuilders {

	/**
	 * Tag for the Android log warnings about skipped items and contents.
	 */
	private static final String LOGTAG = CoreBuilders.class.getSimpleName(); 
	
	public static Stream buildStream(JSONObject o) {
		Stream stream;
		try {
			String type = o.getString("type");
			// The id arrives as a string and is parsed to a long; a missing id or type jumps to
			// the catch and the stream is dropped.
			long id = Long.valueOf(o.getString("id"));
			// A missing title falls back to the id, so id 7 gives "Stream 7".
			String title = o.optString("title", "Stream " + id);
			String description = o.optString("description");
			String icon = o.optString("icon");
			if ("google buzz".equalsIgnoreCase(title)) {
				icon = "resid://ic_stream_buzz";
			}
			String link = getStringOrNull(o, "location");
			// Defaults to 0 when absent; only the SimpleStream branch passes it on, and
			// StreamsListResponse reads it back through getFolder.
			long folder = o.optLong("parentId", 0);
			// Type names match ignoring case; "myface" returns null and every unrecognised type
			// becomes a SimpleStream.
			if (type.equalsIgnoreCase("all")) { /* AllItemsStream */
				stream = new AllItemsStream(id, title, description, icon);
			} else if (type.equalsIgnoreCase("folder")) { /* FolderStream */
				// A folder starts with an empty substream list, which StreamsListResponse fills
				// after all streams are parsed.
				stream = new FolderStream(id, title, description, icon, new LinkedList<Long>());
			} else if (type.equalsIgnoreCase("myface")) { /* Not supported */
				return null;
			} else { 									  /* SimpleStream */
				stream = new SimpleStream(id, title, description, icon, link, folder);
			}
		} catch (JSONException e) {
			return null;
		}
		return stream;
	}
	
	public static Item buildItem(JSONObject o) {
		Item item;
		try {
			// Required fields use get calls, so a missing id, streamId, sourceName, sourceIconURL,
			// date, contents or actions array drops the whole item.
			long id = Long.valueOf(o.getString("id"));
			long stream = Long.valueOf(o.getString("streamId"));
			String stitle = o.getString("sourceName");
			String sicon = o.getString("sourceIconURL");				
			boolean read =  o.optBoolean("userRead", false);
			// The server value is in seconds; times 1000 gives the milliseconds Date expects, e.g.
			// 1300000000 becomes 1300000000000.
			long date = o.getLong("date") * 1000L;
			List<ItemContent> contents = buildContents(o.getJSONArray("contents"));			
			List<Integer> actions = buildActions(o.getJSONArray("actions"));
			Date interacted = null;
			boolean saved = false;
			// The second date is the local time of parsing, and read comes from userRead (false if
			// absent). The interaction date and saved flag always start as null and false.
			item = new Item(id, stream, stitle, sicon, new Date(date), new Date(), read, interacted, saved, contents, actions);
			// Runs only on a successfully built item, after its contents and server actions are
			// set.
			item.addApplicableActions();
		} catch (JSONException e) {
			Log.w(LOGTAG, "Invalid item found", e);
			return null;
		}
		return item;
	}
	
	public static List<ItemContent> buildContents(JSONArray array) throws JSONException {
		List<ItemContent> contents = new LinkedList<ItemContent>();
		// Contents keep the array's order; an element that is not an object throws and drops the
		// whole item.
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			String type;
			try {
				type = o.getString("type");
			} catch (JSONException e) {
				Log.w(LOGTAG, "Invalid content found", e);
				// A content without a type is logged and skipped rather than failing the item.
				continue;
			}
			// Types match exactly and case-sensitively; unknown types are skipped without a log
			// entry. A sub-builder that throws, e.g. for a tweet without screenname, fails the
			// whole item.
			if (type.equals("article")) {
				contents.add(buildArticleContent(o));
			} else if (type.equals("tweet")) {
				contents.add(buildTweetContent(o));
			} else if (type.equals("websitepreview")) {
				contents.add(buildWebsitePreviewContent(o));
			} else if (type.equals("facebookpost")) {
				contents.add(buildFacebookPostContent(o));
			} else if (type.equals("buzzpost")) {
				contents.add(buildBuzzPostContent(o));
			} else if (type.equals("systemmessage")) {
				contents.add(buildSystemContent(o));
			} else if (type.equals("digitalintuition")) {
				contents.add(buildSystemContent(o));				
			} else if (type.equals("video")) {
				contents.add(buildVideoContent(o));
			} else if (type.equals("image")) {
				contents.add(buildImageContent(o));
			}

		}
		return contents;
	}
	
	public static ArticleContent buildArticleContent(JSONObject o) {
		// Title and body default to "" and author and link to null, so nothing here can fail the
		// content.
		String title = getStringOrEmpty(o, "title");
		String author = getStringOrNull(o, "author");
		String body = getStringOrEmpty(o, "mobileString");
		String link = getStringOrNull(o, "url");
		return new ArticleContent(title, author, body, link);
	}
	
	public static TweetContent buildTweetContent(JSONObject o) throws JSONException {
		long id = Long.valueOf(o.getString("id"));
		String text = getStringOrEmpty(o, "text");
		// The "username" field fills fullName and "screenname" fills username; both are required.
		String fullName = getStringOrException(o, "username");
		String username = getStringOrException(o, "screenname");
		String imageUrl = getStringOrNull(o, "avatarUrl");
		// isretweet is required; without it the tweet, and so its item, fail.
		boolean interacted = o.getBoolean("isretweet");
		Tweet tweet =  new Tweet(id, text, fullName, username, imageUrl, interacted);
		return new TweetContent(tweet);
	}
	
	public static WebsitePreviewContent buildWebsitePreviewContent(JSONObject o) {
		String title = getStringOrNull(o, "title");
		String body = getStringOrNull(o, "text");
		String link = getStringOrNull(o, "source");
		String previewUrl = getStringOrNull(o, "snapshot");
		String flashUrl = getStringOrNull(o, "url");
		return new WebsitePreviewContent(title, body, link, previewUrl, flashUrl);
	}
	
	public static SystemContent buildSystemContent(JSONObject o) {
		String title = getStringOrEmpty(o, "title");
		String text = getStringOrEmpty(o, "text");
		String link = getStringOrNull(o, "link");
		return new SystemContent(title, text, link);
	}
	
	public static FacebookPostContent buildFacebookPostContent(JSONObject o) throws JSONException {
		// id, username and userid are required; text defaults to "" and the URLs to null.
		String id = getStringOrException(o, "id"); /* Get ID */
		String text = getStringOrEmpty(o, "text"); /* Get text */
        String nickname = getStringOrException(o, "username"); /* Get username */
        String userid = getStringOrException(o, "userid"); /* Get userid */
		String avatarUrl = getStringOrNull(o, "avatarUrl"); /* Get avatar URL */
		String profileUrl = getStringOrNull(o, "profileUrl"); /* Get profile URL */
        String link = getStringOrNull(o, "postUrl"); /* Get post link */
		FacebookUser user = new FacebookUser(userid, nickname, profileUrl, avatarUrl);
		FacebookPost post = new FacebookPost(id, text, link, user);
		return new FacebookPostContent(post);
	}
	
	public static BuzzPostContent buildBuzzPostContent(JSONObject o) throws JSONException {
		// Same pattern as the Facebook builder, but the text comes from "title" and there is no
		// post link.
		String postId = getStringOrException(o, "id"); /* Get ID */
		String text = getStringOrEmpty(o, "title"); /* Get title */
        String authorName = getStringOrException(o, "authorName"); /* Get author name */
        String userid = getStringOrException(o, "userId"); /* Get userid */
		String avatarUrl = getStringOrNull(o, "avatarUrl"); /* Get avatar URL */
		String profileUrl = getStringOrNull(o, "profileUrl"); /* Get profile URL */
		BuzzUser user = new BuzzUser(userid, authorName, profileUrl, avatarUrl);
		BuzzPost post = new BuzzPost(postId, text, user);
		return new BuzzPostContent(post);
	}
	
	public static VideoContent buildVideoContent(JSONObject o) throws JSONException {
		// href is required and is passed twice, as the first and fourth constructor arguments; the
		// other fields may be null.
		String videoUrl = getStringOrException(o, "href");
		String flashUrl = getStringOrNull(o, "source");
		String title = getStringOrNull(o, "title");
		String description = getStringOrNull(o, "description");
		return new VideoContent(videoUrl, title, description, videoUrl, flashUrl);
	}
	
	public static ImageContent buildImageContent(JSONObject o) throws JSONException {
		String imageUrl = getStringOrException(o, "href");
		String title = getStringOrNull(o, "title");
		String description = getStringOrNull(o, "description");
		// As in the video builder, href fills both the first and last argument.
		return new ImageContent(imageUrl, title, description, imageUrl);
	}


	public static List<Integer> buildActions(JSONArray array) {
		List<Integer> actions = new LinkedList<Integer>();
		for (int i = 0; i < array.length(); i++) {
			// A non-object element or one without an id is skipped and never fails the item.
			try {
				JSONObject o = array.getJSONObject(i);
				String name = o.getString("id");
				// Names are mapped through the shared ActionsManager and unknown ones are left
				// out, so the list may be shorter than the array.
				int actionKey = ActionsManager.getShared().getActionKey(name);
				// Integer.MIN_VALUE marks an unknown action
				if (actionKey != ActionsManager.UNSUPPORTED_ACTION) {
					actions.add(Integer.valueOf(actionKey));
				}
			} catch (JSONException e) {
				// Ignore.
			}
		}
		return actions;
	}
	
	public static Bundle buildBundle(JSONObject o) {
		Bundle bundle;
		try {
			// A missing id, title or feeds array drops the bundle, while a bad feed inside it is
			// only skipped.
			long id = Long.valueOf(o.getString("id"));
			String title = getStringOrException(o, "title");
			String iconUrl = getStringOrNull(o, "iconUrl");
			Collection<Feed> feeds = new LinkedList<Feed>();
			JSONArray array = o.getJSONArray("feeds");
			for(int i = 0; i < array.length(); i++) {
				Feed feed = buildFeed(array.getJSONObject(i));
				if (feed != null) {
					feeds.add(feed);
				}
			}
			bundle = new Bundle(id, title, iconUrl, feeds);
		} catch (JSONException e) {
			return null;
		}
		return bundle;
	}
	
	public static Feed buildFeed(JSONObject o) {
		Feed feed;
		try {
			// title, location and userSubscribed are required; a feed missing any of them returns
			// null.
			String title = getStringOrException(o, "title");
			String description = getStringOrEmpty(o, "description");
			String iconUrl = getStringOrNull(o, "icon");
			String location = getStringOrException(o, "location");
			boolean subscribed = o.getBoolean("userSubscribed");
			feed = new Feed(title, description, iconUrl, location, subscribed);
		} catch (JSONException e) {
			return null;
		}
		return feed;
	}

	
	/**
	 * 	Utility methods
	 */	
	
	public static String getStringOrEmpty(JSONObject o, String key) {
		// isNull is true both for an absent key and for a JSON null, so both give "".
		if (o.isNull(key)) {
			return "";
		}
		return o.optString(key, "");
	}
	
	/**
	 * Returns null for an absent or JSON-null key, otherwise the value as a string.
	 */
	public static String getStringOrNull(JSONObject o, String key) {
		if (o.isNull(key)) {
			return null;
		}
		return o.optString(key, null);
	}
	
	public static String getStringOrException(JSONObject o, String key) throws JSONException {
		// The thrown JSONException is caught by the calling builder, which then drops its whole
		// object.
		if (o.isNull(key)) {
			throw new JSONException("Key " + key + " was null.");
		}
		return o.optString(key, "");
	}
	
}
