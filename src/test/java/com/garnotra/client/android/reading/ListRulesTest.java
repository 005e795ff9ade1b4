/*
 * Runs the item list against the stub server's feeds, which are built with the Reading helpers,
 * and checks which rows come out. Malformed items are left out. A page with no usable items but
 * more to come is fetched once more. If the server-side list disappears, the next footer tap
 * rebuilds the list from the first item. The lists helper reads the stub's list table under the
 * lock returned by Stubs.start(), which is the same lock the tests take before they edit that
 * table.
 */
package com.garnotra.client.android.reading;

import static com.garnotra.client.android.reading.Reading.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.widget.ListView;

import com.garnotra.client.android.IteratorActivity;
import com.garnotra.client.android.R;
import com.garnotra.client.config.Config;
import com.garnotra.testing.Stubs;
import com.garnotra.testing.Ui;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The rules under the item lists: malformed items dropped, an empty page retried once, a 109 restart. */
@RunWith(RobolectricTestRunner.class)
public class ListRulesTest {

	@Test
	public void malformedItemsAreDropped() throws Exception {
		JSONObject noSource = item("{\"type\":\"article\",\"title\":\"No source\"}");
		// item() always sets sourceName, so it is removed afterwards to leave this item without
		// one.
		noSource.remove("sourceName");
		feed("80", item("{\"type\":\"article\",\"title\":\"Kept\"}"), noSource,
				item("{\"type\":\"video\",\"title\":\"No href\"}"),
				item("{\"type\":\"facebookpost\",\"id\":\"1_2\",\"text\":\"No user id\",\"username\":\"Bob B\"}"),
				item("{\"title\":\"No type\"}").put("contents", new org.json.JSONArray()
						.put(new JSONObject().put("title", "No type")).put(new JSONObject("{\"type\":\"article\",\"title\":\"Kept too\"}"))));
		Ui.login();
		// Drops any page size set earlier through Config, so the app's default page size applies
		// here.
		Config.getShared().remove("itemsCount");
		assertEquals(List.of("Kept", "Kept too"), titles(open(80).getListView()));
	}

	@Test
	public void aPageOfNothingButMoreIsAskedForOnceMoreThenTheListEnds() throws Exception {
		// Four untyped-for-display videos without href, in pages of two: every page yields
		// nothing, so the list asks once more and then ends.
		IteratorActivity list = openNumbered("81", "video", "Broken", 4, 2);
		assertEquals(List.of(), titles(list.getListView()));
		assertEquals(list.getString(R.string.iterator_no_more_items), text(footer(list), R.id.text));
		// Exactly two lists for stream 81 means the empty page was retried once and not again.
		assertEquals(2, lists("81").size());
	}

	@Test
	public void anExpiredListStartsAgainFromTheFirstPage() throws Exception {
		// Forty items in pages of three leave more to load after the first screen, so the footer
		// still offers more.
		IteratorActivity list = openNumbered("82", "article", "Post", 40, 3);
		String old = lists("82").get(0);
		synchronized (Stubs.start()) {
			// The list the app is paging through is removed from the stub, so the next request for
			// more finds no such list.
			Stubs.state().getJSONObject("api").getJSONObject("lists").remove(old);
		}
		ListView view = list.getListView();
		// Clicking the footer row asks for the next page, and loads waits for that load and any
		// follow-up loads to finish.
		loads(() -> view.performItemClick(footer(list), view.getAdapter().getCount() - 1, 0));
		List<String> shown = titles(view);
		assertEquals("Post 0", shown.get(0));
		// No repeated title, and a last title of "Post n-1", show that the list restarted from
		// Post 0 instead of appending after the old pages.
		assertEquals(shown.size(), new HashSet<>(shown).size());
		assertEquals("Post " + (shown.size() - 1), shown.get(shown.size() - 1));
		// After the restart, the stream's first list is a different id from the one removed.
		assertNotEquals(old, lists("82").get(0));
	}

	/** The ids of the lists the replacement holds for a stream. */
	private static List<String> lists(String stream) throws Exception {
		// Keeps the ids of every stub list whose stream field matches, scanning under the Stubs
		// lock so the app's requests can't change the table during the scan.
		List<String> ids = new ArrayList<>();
		synchronized (Stubs.start()) {
			JSONObject lists = Stubs.state().getJSONObject("api").getJSONObject("lists");
			for (java.util.Iterator<String> i = lists.keys(); i.hasNext();) {
				String id = i.next();
				if (lists.getJSONObject(id).getString("stream").equals(stream)) {
					ids.add(id);
				}
			}
		}
		return ids;
	}
}
