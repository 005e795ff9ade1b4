/*
 * Reads items end to end under Robolectric. A feed is placed on the stub server, the user logs in,
 * and a stream's IteratorActivity opens. Each row click then launches an ItemActivity built from
 * the intent it started. The first test checks the view for each content type, title font scaling,
 * and the link, play and stream actions. It also checks that reading is reported to the server and
 * that read rows lose their bold. The second test steps through a numbered stream with the title
 * bar buttons and the volume keys, checking the shake at both ends and that moving forward loads
 * more.
 */
package com.garnotra.client.android.reading;

import static com.garnotra.client.android.reading.Reading.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garnotra.client.android.ItemActivity;
import com.garnotra.client.android.IteratorActivity;
import com.garnotra.client.android.R;
import com.garnotra.client.config.Config;
import com.garnotra.client.core.items.VideoContent;
import com.garnotra.testing.Stubs;
import com.garnotra.testing.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Jobs 19-23, 34 and 35: opening and reading items, moving between them, and what they link to. */
@RunWith(RobolectricTestRunner.class)
public class ItemTest {

	@Test
	public void eachContentGetsItsViewAndReadingIsSentAndShown() throws Exception {
		feed("50", item("{\"type\":\"article\",\"title\":\"Article one\",\"author\":\"Bob\",\"url\":\"http://blog.example/one\","
				+ "\"mobileString\":\"<p>Text</p><img src=\\\"http://img.example/photo.png\\\"/>\"}"),
				item("{\"type\":\"video\",\"href\":\"http://video.example/v/1\",\"source\":\"http://img.example/carol.png\",\"title\":\"A clip\",\"description\":\"Sea\"}"),
				item("{\"type\":\"image\",\"href\":\"http://img.example/bob.png\",\"title\":\"A field\",\"description\":\"Noon\"}"),
				item("{\"type\":\"websitepreview\",\"title\":\"A site\",\"text\":\"Front page\",\"source\":\"news.example\",\"snapshot\":\"http://img.example/alice.png\",\"url\":\"http://news.example/\"}"),
				item("{\"type\":\"systemmessage\",\"title\":\"A notice\",\"text\":\"Read this\"}"),
				item("{\"type\":\"article\",\"title\":\"No link\"}"));
		Ui.login();
		// The size is a percentage: 150 makes the article title measure 1.5 times 20sp, as
		// asserted below.
		Config.getShared().setInt("fontSize", 150);
		IteratorActivity list = open(0);
		// Each row holds an item title, the view id name to read and the text expected there; the
		// last three titles are items not added by this feed.
		String[][] shown = { { "Article one", "link", list.getString(R.string.article_content_link) },
				{ "A clip", "desc", "Sea" }, { "A field", "desc", "Noon" }, { "A site", "body", "Front page" },
				{ "A notice", "source", list.getString(R.string.system_content_source) }, { "No link", "title", "No link" },
				{ "Worth reading: http://blog.example/hello", "realname", "Carol C" },
				{ "Hello from Bob", "realname", "Bob B" }, { "My first buzz", "realname", "Carol C" } };
		for (String[] s : shown) {
			ActivityController<ItemActivity> c = read(list, s[0]);
			ItemActivity item = c.get();
			// The view id is resolved by name at run time, and the title is the assertion message
			// so a failure names the item.
			assertEquals(s[0], s[2], text(item, item.getResources().getIdentifier(s[1], "id", item.getPackageName())));
			// Rows with a description, the article and the preview body show an image, which loads
			// asynchronously.
			if (s[1].equals("desc") || s[0].startsWith("Article") || s[1].equals("body")) {
				View image = item.findViewById(R.id.item_contents).findViewById(R.id.image);
				Ui.waitFor("the image of " + s[0], () -> ((android.widget.ImageView) image).getDrawable() instanceof BitmapDrawable);
			}
			if (s[0].startsWith("Article")) {
				TextView title = item.findViewById(R.id.title);
				// applyDimension converts 20sp to pixels under the test display metrics before the
				// 1.5 factor is applied.
				assertEquals(1.5f * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
						item.getResources().getDisplayMetrics()), title.getTextSize(), 0.01f);
				item.onOptionsItemSelected(new RoboMenuItem(2003)); // job 23
				assertEquals("http://blog.example/one", shadowOf(item).getNextStartedActivity().getDataString());
				// A fresh RoboMenu is filled by onPrepareOptionsMenu so item 2001 can be found and
				// selected.
				RoboMenu menu = new RoboMenu(item);
				item.onPrepareOptionsMenu(menu);
				assertNotNull(menu.findItem(2001));
				item.onOptionsItemSelected(menu.findItem(2001)); // job 35
				// The started intent carries the article's stream id, 50, from the feed.
				assertEquals(50L, shadowOf(item).getNextStartedActivity().getLongExtra(IteratorActivity.EXTRA_STREAM_ID, 0));
			} else if (s[0].equals("A clip")) {
				View frame = item.findViewById(R.id.frame);
				assertTrue(frame.getTag() instanceof VideoContent);
				frame.performClick(); // job 22
				Intent play = shadowOf(item).getNextStartedActivity();
				assertEquals(Intent.ACTION_VIEW, play.getAction());
				assertEquals("http://video.example/v/1", play.getDataString());
			} else if (s[0].equals("A site")) {
				((ViewGroup) item.findViewById(R.id.item_contents)).getChildAt(0).performClick(); // job 23, the preview
				assertEquals("http://news.example/", shadowOf(item).getNextStartedActivity().getDataString());
			} else if (s[0].equals("No link")) {
				item.onOptionsItemSelected(new RoboMenuItem(2003)); // job 23 without a link: nothing opens
				assertNull(shadowOf(item).getNextStartedActivity());
			}
			c.pause().stop();
		}
		Ui.waitFor("the read feedback", () -> {
			synchronized (Stubs.start()) {
				// Reading is reported asynchronously; the wait ends when alice's read object has
				// one entry for each of the nine shown items.
				return Stubs.alice().optJSONObject("read") != null && Stubs.alice().getJSONObject("read").length() == shown.length;
			}
		});
		// job 34: read rows are no longer bold
		ListView view = list.getListView();
		// Starting at 1 and stopping before the last row skips the header and the footer.
		for (int i = 1; i < view.getAdapter().getCount() - 1; i++) {
			TextView title = view.getAdapter().getView(i, null, view).findViewById(R.id.title);
			boolean read = List.of(shown).stream().anyMatch(s -> s[0].equals(title.getText().toString()));
			assertEquals(title.getText().toString(), read ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD, title.getTypeface());
		}
	}

	@Test
	public void movesBetweenItemsLoadsMoreAndShakesAtTheEnds() throws Exception {
		int count = 24;
		IteratorActivity list = openNumbered("51", "article", "Step", count, 3);
		ItemActivity item = read(list, "Step 0").get();
		View body = item.findViewById(R.id.item_body);
		// Going back from the first item keeps it shown and animates the body instead.
		item.findViewById(R.id.titlebar_btn_prev).performClick();
		assertNotNull("shakes at the first item", body.getAnimation());
		assertEquals("Step 0", text(item, R.id.title));

		int loaded = titles(list.getListView()).size();
		for (int i = 1; i < count; i++) {
			// the title bar's next, then the volume keys (on by default)
			if (i % 2 == 1) {
				item.findViewById(R.id.titlebar_btn_next).performClick();
			} else {
				item.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
			}
			quiet();
			assertEquals("Step " + i, text(item, R.id.title));
			// Clearing the animation lets the shake at the last item be detected afresh.
			item.findViewById(R.id.item_body).clearAnimation();
		}
		// Fewer rows than the 24 items were loaded before the walk, so reaching Step 23 needed
		// further pages.
		assertTrue("loaded more at the end", loaded < count);
		item.findViewById(R.id.titlebar_btn_next).performClick();
		assertEquals(item.getString(R.string.item_nomore), ShadowToast.getTextOfLatestToast());
		assertNotNull("shakes at the last item", item.findViewById(R.id.item_body).getAnimation());

		// Volume up steps back asynchronously, hence the wait for Step 22.
		item.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		Ui.waitFor("step back", () -> text(item, R.id.title).equals("Step 22"));
		Config.getShared().setBoolean("volumeControls", false);
		// With volumeControls off the key is not consumed and the title stays.
		assertFalse(item.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals("Step 22", text(item, R.id.title));
	}

	/** Opens the row showing title and returns the item screen it starts. */
	private static ActivityController<ItemActivity> read(IteratorActivity list, String title) {
		ListView view = list.getListView();
		// indexOf gives -1 for a missing title; with a single header that becomes -1 + 1 = 0,
		// which row > 0 rejects.
		int row = titles(view).indexOf(title) + view.getHeaderViewsCount();
		assertTrue(title, row > 0);
		view.performItemClick(null, row, view.getAdapter().getItemId(row));
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(ItemActivity.class.getName(), open.getComponent().getClassName());
		// The list's start is only recorded, so the item screen is built from the captured intent
		// and run through setup here.
		return Robolectric.buildActivity(ItemActivity.class, open).setup();
	}
}
