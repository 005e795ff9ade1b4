/*
 * Saves, unsaves, deletes and shares stub items, both from the item screen's options menu and from
 * the list's context menu. Effects are checked in three places: the toasts, the local saved store
 * read through SavedItemsIteratorPersistence, and the bookmarks and feedback that reach the stub
 * server, which is read under its lock. Each test opens stream 11 and finds rows by their title.
 */
package com.garnotra.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garnotra.client.android.persistence.SavedItemsIteratorPersistence;
import com.garnotra.client.core.items.Item;
import com.garnotra.client.core.services.instapaper.InstapaperService;
import com.garnotra.client.core.user.User;
import com.garnotra.testing.Reading;
import com.garnotra.testing.Stubs;
import com.garnotra.testing.Ui;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 31-33 and 57 from the menus ActionMenuBuilder builds: save (also to Instapaper when it is
 * connected) and unsave from the item screen's options menu and the list's context menu, delete
 * from the context menu, and share through the chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveDeleteShareTest {

	@Test
	public void saveUnsaveAndSaveToInstapaperFromTheOptionsMenu() throws Exception {
		IteratorActivity list = Reading.openStream(11);
		Item item = (Item) list.getListView().getAdapter().getItem(Reading.row(list, "Hello, world"));
		ItemActivity screen = Reading.open(list, "Hello, world");
		// Option 1003 is followed by the "Saved." toast, and the item's id then appears in the
		// local saved store.
		Reading.option(screen, 1003);
		Ui.waitFor("the save", () -> "Saved.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertTrue(saved().contains(item.getId()));

		// Option 1004 takes effect at once, so the flag and the store are checked without waiting.
		Reading.option(screen, 1004);
		assertFalse(item.isSaved());
		assertFalse(saved().contains(item.getId()));

		// Once an Instapaper service is set, the same option 1003 also posts a bookmark and shows
		// a different toast.
		User.getCurrent().setInstapaperService(new InstapaperService("alice@example.com", "ippass5"));
		Reading.option(screen, 1003);
		Ui.waitFor("the Instapaper save", () -> screen.getString(R.string.action_save_instapaper)
				.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertTrue(saved().contains(item.getId()));
		synchronized (Stubs.start()) {
			JSONObject mark = Stubs.state().getJSONObject("instapaper").getJSONArray("bookmarks").getJSONObject(0);
			// The three bookmark fields are joined, so one assert checks user, URL and title
			// together.
			assertEquals("alice@example.com http://blog.example/hello Hello, world",
					mark.getString("user") + " " + mark.getString("url") + " " + mark.getString("title"));
		}
	}

	@Test
	public void saveUnsaveAndDeleteFromTheListsContextMenu() throws Exception {
		IteratorActivity list = Reading.openStream(11);
		Item item = (Item) list.getListView().getAdapter().getItem(Reading.row(list, "Hello, world"));
		Reading.contextOption(list, "Hello, world", list.getString(R.string.action_setsaved_name));
		Ui.waitFor("the save", () -> "Saved.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertTrue(saved().contains(item.getId()));
		Reading.contextOption(list, "Hello, world", list.getString(R.string.action_setunsaved_name));
		assertFalse(saved().contains(item.getId()));

		// The row count is taken before the delete, so the wait can look for exactly one row
		// fewer.
		int rows = list.getListView().getAdapter().getCount();
		Reading.contextOption(list, "Second post", list.getString(R.string.action_delete_name));
		Ui.waitFor("the row to go", () -> list.getListView().getAdapter().getCount() == rows - 1);
		// The delete also sends feedback, which the stub stores under deleted; it must hold
		// exactly one entry.
		Ui.waitFor("the delete feedback", () -> alice().optJSONObject("deleted") != null);
		synchronized (Stubs.start()) {
			assertEquals(1, alice().getJSONObject("deleted").length());
		}
	}

	@Test
	public void shareThroughTheChooser() throws Exception {
		ItemActivity screen = Reading.open(Reading.openStream(11), "Hello, world");
		// Option 2000 starts a chooser that wraps a plain-text send intent.
		Reading.option(screen, 2000);
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND + " text/plain", share.getAction() + " " + share.getType());
		assertEquals("Hello, world", share.getStringExtra(Intent.EXTRA_SUBJECT));
		// The text is the item's summary, a blank line, its link, another blank line and the
		// footer line.
		assertEquals("Our first post, with a picture:\n\nhttp://blog.example/hello\n\nShared with Garnotra",
				share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("http://img.example/photo.png", share.getStringExtra("com.garnotra.client.android.IMAGE"));
		assertEquals("http://blog.example/hello", share.getStringExtra("com.garnotra.client.android.URL"));
		assertEquals("Example Blog", share.getStringExtra("com.garnotra.client.android.SOURCE"));
		// Sharing also records positive interest. String.valueOf turns a missing object into
		// "null", so contains stays false until the interest arrives.
		Ui.waitFor("the positive feedback", () -> String.valueOf(alice().optJSONObject("interest")).contains("positive"));
	}

	/** The ids the Saved stream lists from the local store. */
	private static List<Long> saved() {
		// A new persistence on the application's content resolver is made for each call, so it
		// reads the rows as they stand now.
		return new SavedItemsIteratorPersistence(RuntimeEnvironment.getApplication().getContentResolver()).getAll();
	}

	private static JSONObject alice() throws Exception {
		synchronized (Stubs.start()) {
			return Stubs.state().getJSONObject("api").getJSONObject("users").getJSONObject("alice@example.com");
		}
	}
}
