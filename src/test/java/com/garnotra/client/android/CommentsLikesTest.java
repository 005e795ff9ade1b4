/*
 * Robolectric tests for a social post's item screen. Each test opens a stream and a post through
 * the Reading helpers, then waits for the contents container to fill: child 0 is the likes summary
 * and each later child is one comment. It then posts a comment, checks that it reached the stub
 * server's post under the user's service id, and taps like twice, checking the stub's likes list
 * after each tap. All reads of stub state hold the lock on Stubs.start().
 */
package com.garnotra.client.android;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garnotra.client.core.items.BuzzPostContent;
import com.garnotra.client.core.items.Item;
import com.garnotra.testing.Reading;
import com.garnotra.testing.Stubs;
import com.garnotra.testing.Ui;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 24-26 on the item screen: a Facebook or Buzz post shows its likes and comments, takes a
 * comment and is unliked and liked again, through FacebookPost/BuzzPost to the replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentsLikesTest {

	@Test
	public void facebookPostCommentsAndLikes() throws Exception {
		// Stream 13 is the stub's Facebook stream, and the post is found by its text.
		ItemActivity item = Reading.open(Reading.openStream(13), "Hello from Bob");
		ViewGroup contents = item.findViewById(R.id.contents);
		// Two children: the likes summary and the one comment the stub already holds.
		Ui.waitFor("the comments", () -> contents.getChildCount() == 2);
		assertEquals("You like this.", text(contents, R.id.text));
		assertEquals("Alice A", text(contents.getChildAt(1), R.id.author));
		assertEquals("Hi Bob!", text(contents.getChildAt(1), R.id.text));

		comment(item, "Nice one");
		Ui.waitFor("the new comment", () -> contents.getChildCount() == 3);
		assertEquals("Nice one", text(contents.getChildAt(2), R.id.text));
		// After posting, the comment field is cleared.
		assertEquals("", text(item.findViewById(R.id.comment_panel), R.id.comment));
		synchronized (Stubs.start()) {
			JSONObject post = Stubs.state().getJSONObject("facebook").getJSONArray("posts").getJSONObject(0);
			JSONObject added = post.getJSONArray("comments").getJSONObject(1);
			// The stub stores the poster's Facebook id next to the text, so the comment went out
			// under the user's own account.
			assertEquals("100001 Nice one", added.getString("fromid") + " " + added.getString("text"));
		}
		// Commenting also makes the app send feedback to the API stub, where it lands as a
		// positive interest on the user's record. This happens in the background, so the test
		// waits for it.
		Ui.waitFor("the positive feedback", () -> String.valueOf(interest()).contains("positive"));

		// The post starts liked, as the summary shows, so the first tap unlikes it (level 0) and
		// clears the stub's list, and the second tap likes it again.
		toggleLike(item, 0);
		assertEquals(0, likes("facebook", "posts").length());
		toggleLike(item, 1);
		assertEquals("[\"100001\"]", likes("facebook", "posts").toString());
	}

	@Test
	public void buzzPostCommentsAndLikes() throws Exception {
		// The stub gives times in seconds, and the assertion below expects milliseconds:
		// 1300017960 × 1000 = 1300017960000.
		synchronized (Stubs.start()) { // a comment in the noon hour, UTC
			Stubs.state().getJSONObject("google").getJSONArray("activities").getJSONObject(0)
					.getJSONArray("comments").getJSONObject(0).put("time", 1300017960);
		}
		IteratorActivity list = Reading.openStream(14);
		// The Item is taken from the list's adapter so that its parsed post can be checked
		// directly.
		Item buzz = (Item) list.getListView().getAdapter().getItem(Reading.row(list, "My first buzz"));
		ItemActivity item = Reading.open(list, "My first buzz");
		ViewGroup contents = item.findViewById(R.id.contents);
		Ui.waitFor("the comments", () -> contents.getChildCount() == 2);
		assertEquals("You like this.", text(contents, R.id.text));
		assertEquals("Alice A", text(contents.getChildAt(1), R.id.author));
		assertEquals("Welcome to Buzz", text(contents.getChildAt(1), R.id.text));
		assertEquals(1300017960000L, buzz.getFirstContentOfClass(BuzzPostContent.class).getBuzzPost()
				.getComments().get(0).getPostingTime().getTime());

		comment(item, "Glad to be here");
		Ui.waitFor("the new comment", () -> contents.getChildCount() == 3);
		synchronized (Stubs.start()) {
			JSONObject post = Stubs.state().getJSONObject("google").getJSONArray("activities").getJSONObject(0);
			JSONObject added = post.getJSONArray("comments").getJSONObject(1);
			// The stub stores the Google user id with the comment, the same id ConnectTest expects
			// as googleUserId.
			assertEquals("g31 Glad to be here", added.getString("actor") + " " + added.getString("content"));
		}

		toggleLike(item, 0);
		assertEquals(0, likes("google", "activities").length());
		toggleLike(item, 1);
		assertEquals("[\"g31\"]", likes("google", "activities").toString());
	}

	private static void comment(ItemActivity item, String text) {
		View panel = item.findViewById(R.id.comment_panel);
		((EditText) panel.findViewById(R.id.comment)).setText(text);
		panel.findViewById(R.id.btn_comment).performClick();
	}

	/** Taps the like button and waits for the reloaded post to show the given like level. */
	private static void toggleLike(ItemActivity item, int level) {
		ImageButton like = item.findViewById(R.id.btn_like);
		like.performClick();
		// The loading indicator must be hidden as well, so the wait ends only once the post has
		// been reloaded and not just when the icon changes.
		Ui.waitFor("the like state", () -> like.getDrawable().getLevel() == level && item.findViewById(R.id.state_loading).getVisibility() != View.VISIBLE);
	}

	/**
	 * Reads the likes of the first post in the given service's list from the stub.
	 */
	private static JSONArray likes(String service, String posts) throws Exception {
		synchronized (Stubs.start()) {
			return Stubs.state().getJSONObject(service).getJSONArray(posts).getJSONObject(0).getJSONArray("likes");
		}
	}

	/**
	 * optJSONObject returns null if no interest has been recorded yet, which String.valueOf in the
	 * caller turns into "null".
	 */
	private static JSONObject interest() throws Exception {
		synchronized (Stubs.start()) {
			return Stubs.state().getJSONObject("api").getJSONObject("users").getJSONObject("alice@example.com")
					.optJSONObject("interest");
		}
	}

	private static String text(View in, int id) {
		return ((TextView) in.findViewById(id)).getText().toString();
	}
}
