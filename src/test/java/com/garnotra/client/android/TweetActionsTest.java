/*
 * Drives a tweet's item screen under Robolectric and checks each action by reading the stub
 * server's JSON state under its "twitter" key. Each test opens stream 12 at a titled item. It acts
 * through a view click or a numbered options-menu choice, waits for the resulting toast or stored
 * change, then asserts on the JSON. The helpers build on one another: favorited reads a tweet
 * through tweet, and tweet reads a snapshot through twitter. A new snapshot is taken on every
 * call, so the polling waits see later writes.
 */
package com.garnotra.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.garnotra.testing.Reading;
import com.garnotra.testing.Stubs;
import com.garnotra.testing.Ui;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 27-30 on a tweet's item screen: retweet, favorite and unfavorite (from the tweet view and
 * the options menu), reply and direct message through ShareActivity, against the Twitter side of
 * the replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class TweetActionsTest {

	@Test
	public void retweetFromTheViewThenRefusedFromTheMenu() throws Exception {
		ItemActivity item = Reading.open(Reading.openStream(12), "Good morning");
		item.findViewById(R.id.retweet).performClick();
		// The toast is polled because the retweet completes asynchronously; String.valueOf turns a
		// missing toast into the text "null" instead of throwing.
		Ui.waitFor("the retweet", () -> "Retweeted.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertEquals("[\"alice\"]", tweet("4002").getJSONArray("retweets").toString());

		Reading.option(item, 2002);
		Ui.waitFor("the refusal", () -> item.getString(R.string.error_already_retweeted)
				.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// The count staying at 1 shows the menu choice stored nothing after the refusal toast.
		assertEquals(1, tweet("4002").getJSONArray("retweets").length());
	}

	@Test
	public void favoriteFromTheViewUnfavoriteFromTheMenu() throws Exception {
		ItemActivity item = Reading.open(Reading.openStream(12), "Good morning");
		TextView favorite = item.findViewById(R.id.favorite);
		favorite.performClick();
		// The label flips at once, before the server write that the following wait polls for.
		assertEquals("Unfavorite", favorite.getText().toString());
		Ui.waitFor("the favorite", () -> favorited("4002").contains("alice"));

		Reading.option(item, 2010);
		assertEquals("Favorite", favorite.getText().toString());
		Ui.waitFor("the unfavorite", () -> !favorited("4002").contains("alice"));
	}

	@Test
	public void replyOpensShareWithTheMentionAndPosts() throws Exception {
		ItemActivity item = Reading.open(Reading.openStream(12), "Worth reading");
		Reading.option(item, 2007);
		ShareActivity share = (ShareActivity) Ui.next(item);
		EditText text = share.findViewById(R.id.text);
		// The share text starts with the author's mention and a trailing space, so the appended
		// words follow it directly.
		assertEquals("@carol ", text.getText().toString());
		text.append("thanks!");
		share.findViewById(R.id.go_button).performClick();
		Ui.waitFor("the reply", share::isFinishing);
		JSONArray tweets = twitter().getJSONArray("tweets");
		// The newest tweet is expected at the end of the array.
		JSONObject reply = tweets.getJSONObject(tweets.length() - 1);
		assertEquals("alice: @carol thanks!", reply.getString("user") + ": " + reply.getString("text"));
	}

	@Test
	public void directMessageOpensShareForTheAuthorAndSends() throws Exception {
		ItemActivity item = Reading.open(Reading.openStream(12), "Worth reading");
		Reading.option(item, 2008);
		ShareActivity share = (ShareActivity) Ui.next(item);
		assertEquals("Message to @carol", ((TextView) share.findViewById(R.id.titlebar_title)).getText().toString());
		((EditText) share.findViewById(R.id.text)).setText("See you at noon");
		share.findViewById(R.id.go_button).performClick();
		Ui.waitFor("the message", share::isFinishing);
		JSONObject dm = twitter().getJSONArray("dms").getJSONObject(0);
		assertEquals("alice > carol: See you at noon", dm.getString("sender_screen_name") + " > "
				+ dm.getString("recipient_screen_name") + ": " + dm.getString("text"));
	}

	private static JSONObject twitter() throws Exception {
		// Holds the monitor of the object Stubs.start returns while copying; reparsing the string
		// gives an independent JSONObject the caller reads after the monitor is released.
		synchronized (Stubs.start()) {
			return new JSONObject(Stubs.state().getJSONObject("twitter").toString());
		}
	}

	private static JSONObject tweet(String id) throws Exception {
		JSONArray tweets = twitter().getJSONArray("tweets");
		for (int i = 0; i < tweets.length(); i++) {
			if (tweets.getJSONObject(i).getString("id").equals(id)) {
				return tweets.getJSONObject(i);
			}
		}
		// An AssertionError naming the id fails the test clearly instead of handing null to the
		// caller.
		throw new AssertionError("no tweet " + id);
	}

	private static String favorited(String id) throws Exception {
		// optJSONArray gives null when there is no favorited array, and String.valueOf makes that
		// "null", so the contains checks never receive null.
		return String.valueOf(tweet(id).optJSONArray("favorited"));
	}
}
