/*
 * Opens items from stub streams, breaks the matching part of the stub state under its lock, and
 * checks the error each screen shows and what happens to the item. Each break is made after the
 * list has loaded, so only the later item actions fail.
 */
package com.garnotra.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garnotra.client.core.items.Item;
import com.garnotra.client.core.services.instapaper.InstapaperService;
import com.garnotra.client.core.user.User;
import com.garnotra.testing.Reading;
import com.garnotra.testing.Stubs;
import com.garnotra.testing.Ui;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * The failures behind jobs 24-31: a post the social side no longer has, a retweet Twitter refuses,
 * a favorite that fails, and Instapaper credentials it rejects. Each test uses its own stream.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemActionRulesTest {

	@Test
	public void aPostFacebookLostShowsTheErrorStateAndRefusesComments() throws Exception {
		IteratorActivity list = Reading.openStream(13);
		synchronized (Stubs.start()) {
			// Posts are removed after the list has loaded but before the item opens, so only the
			// item's comment fetch fails.
			Stubs.state().getJSONObject("facebook").remove("posts");
		}
		ItemActivity item = Reading.open(list, "Hello from Bob");
		View error = item.findViewById(R.id.state_error);
		Ui.waitFor("the error state", () -> error.getVisibility() == View.VISIBLE);
		assertEquals(item.getString(R.string.error_comments_failed),
				((TextView) error.findViewById(R.id.text)).getText().toString());

		// With the posts gone, posting a comment fails as well and reports it with a toast.
		View panel = item.findViewById(R.id.comment_panel);
		((EditText) panel.findViewById(R.id.comment)).setText("Anyone?");
		panel.findViewById(R.id.btn_comment).performClick();
		waitForToast(item.getString(R.string.error_post_comment));
	}

	@Test
	public void aRetweetTwitterRefusesAndAFailedFavoriteIsUndone() throws Exception {
		IteratorActivity list = Reading.openStream(12);
		synchronized (Stubs.start()) {
			JSONObject tweet = Stubs.state().getJSONObject("twitter").getJSONArray("tweets").getJSONObject(1);
			// The second tweet now lists the logged-in user as a retweeter, so the stub refuses
			// the retweet.
			tweet.put("retweets", new org.json.JSONArray().put("alice"));
		}
		ItemActivity item = Reading.open(list, "Good morning");
		item.findViewById(R.id.retweet).performClick();
		waitForToast(item.getString(R.string.error_already_retweeted));

		synchronized (Stubs.start()) {
			// With every tweet gone, the favorite request fails.
			Stubs.state().getJSONObject("twitter").remove("tweets");
		}
		item.findViewById(R.id.favorite).performClick();
		waitForToast(item.getString(R.string.error_favorite_failed));
		RoboMenu menu = new RoboMenu(item);
		item.onPrepareOptionsMenu(menu);
		// After the failed click the menu must hold item 2009 and lack item 2010.
		assertTrue(menu.findItem(2009) != null && menu.findItem(2010) == null);
	}

	@Test
	public void instapaperCredentialsItRejectsSaySoAndTheItemStaysSaved() throws Exception {
		IteratorActivity list = Reading.openStream(11);
		// The Item is taken from the adapter before the screen opens, so its saved flag can still
		// be read after the action.
		Item item = (Item) list.getListView().getAdapter().getItem(Reading.row(list, "Second post"));
		ItemActivity screen = Reading.open(list, "Second post");
		// These credentials are set after the screen opens and are ones the stub rejects.
		User.getCurrent().setInstapaperService(new InstapaperService("alice@example.com", "wrong"));
		Reading.option(screen, 1003);
		waitForToast(screen.getString(R.string.error_instapaper_credentials));
		// The local save holds even though the bookmark was refused, and the stub stores no
		// bookmark.
		assertTrue(item.isSaved());
		synchronized (Stubs.start()) {
			assertEquals(null, Stubs.state().getJSONObject("instapaper").optJSONArray("bookmarks"));
		}
	}

	private static void waitForToast(String text) {
		// String.valueOf turns the toast's CharSequence into a String so that equals compares
		// text. A missing toast becomes "null", which matches no expected message.
		Ui.waitFor(text, () -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
	}
}
