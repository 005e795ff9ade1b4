/*
 * Builds items from JSON through CoreBuilders.buildItem and checks which content supplies the
 * title and image that list rows show. The title is the first non-empty one among the contents in
 * their order, or empty when no content has one. For the image, an article's first img src comes
 * first, then a video's source, an image's href and a preview's snapshot, whatever their order
 * among the contents. The image is null when none of these applies.
 */
package com.garnotra.client.android.reading;

import static org.junit.Assert.assertEquals;

import com.garnotra.client.core.api.CoreBuilders;
import com.garnotra.client.core.items.Item;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Item's title and image, the ones the list rows show, picked from its contents. */
@RunWith(RobolectricTestRunner.class)
public class ItemPickingTest {

	/**
	 * The title and mobileString are filled in through String.format.
	 */
	private static final String ARTICLE = "{\"type\":\"article\",\"title\":\"%s\",\"mobileString\":\"%s\"}";
	private static final String VIDEO = "{\"type\":\"video\",\"href\":\"http://video.example/v\",\"title\":\"Clip\",\"source\":\"http://i/v.png\"}";
	private static final String IMAGE = "{\"type\":\"image\",\"href\":\"http://i/i.png\",\"title\":\"Pic\"}";
	private static final String PREVIEW = "{\"type\":\"websitepreview\",\"title\":\"Site\",\"snapshot\":\"http://i/w.png\"}";

	@Test
	public void titleIsTheFirstNonEmptyInContentOrder() throws Exception {
		assertEquals("Clip", item(String.format(ARTICLE, "", "x"), VIDEO).getTitle());
		assertEquals("Pic", item(IMAGE, String.format(ARTICLE, "Art", "x")).getTitle());
		assertEquals("", item("{\"type\":\"systemmessage\",\"text\":\"t\"}").getTitle());
	}

	@Test
	public void imageIsTheArticlesFirstThenVideoImageAndPreview() throws Exception {
		String withImages = String.format(ARTICLE, "Art", "<p>a</p><img src='http://i/a.png'/><img src='http://i/b.png'/>");
		assertEquals("http://i/a.png", item(VIDEO, withImages).getImage());
		// This article has no img, so the video's source wins even though the preview and the
		// image come earlier.
		assertEquals("http://i/v.png", item(PREVIEW, IMAGE, String.format(ARTICLE, "Art", "<p>a</p>"), VIDEO).getImage());
		assertEquals("http://i/i.png", item(PREVIEW, IMAGE).getImage());
		assertEquals("http://i/w.png", item(PREVIEW).getImage());
		assertEquals(null, item(String.format(ARTICLE, "Art", "plain")).getImage());
	}

	private static Item item(String... contents) throws Exception {
		// Wraps the contents in a fixed item envelope so only the contents differ between cases.
		return CoreBuilders.buildItem(new JSONObject("{\"id\":\"1\",\"streamId\":\"2\",\"sourceName\":\"S\",\"sourceIconURL\":\"\","
				+ "\"date\":1300000000,\"actions\":[],\"contents\":[" + String.join(",", contents) + "]}"));
	}
}
