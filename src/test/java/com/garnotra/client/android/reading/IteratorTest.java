/*
 * Covers a stream's item list in IteratorActivity against the stub server, whose JSON state the
 * tests edit while holding the monitor returned by Stubs.start. Each test opens a stream and
 * triggers loads by scrolling, through the footer, or from the title bar or menu. It waits through
 * each load before comparing row titles, footer and header texts and the visible state view. news
 * appends an item to a stub feed with a date that places it by title length.
 */
package com.garnotra.client.android.reading;

import static com.garnotra.client.android.reading.Reading.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garnotra.client.android.IteratorActivity;
import com.garnotra.client.android.R;
import com.garnotra.client.config.Config;
import com.garnotra.client.core.iterators.IteratorOptions.Sort;
import com.garnotra.client.core.streams.StreamsStore;
import com.garnotra.testing.Stubs;
import com.garnotra.testing.Ui;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Jobs 17 and 18: a stream's item list, its loading, paging, refresh, states and sort. */
@RunWith(RobolectricTestRunner.class)
public class IteratorTest {

	@Test
	public void loadsMoreOnScrollingAndOnTheFooter() throws Exception {
		IteratorActivity list = openNumbered("40", "article", "Post", 40, 3);
		ListView view = list.getListView();
		List<String> shown = titles(view);
		// the first page and the pages the scroll to the end asked for, newest first
		assertTrue(shown.size() > 3 && shown.size() % 3 == 0 && shown.size() < 40);
		// Rows are newest first with numbering from zero at the top, so the last shown row is Post
		// size-1.
		assertEquals("Post " + (shown.size() - 1), shown.get(shown.size() - 1));
		assertEquals(list.getString(R.string.iterator_load), text(footer(list), R.id.text));

		// Clicking the footer, the adapter's last position, loads three more rows.
		loads(() -> view.performItemClick(footer(list), view.getAdapter().getCount() - 1, 0));
		assertEquals(shown.size() + 3, titles(view).size());
		// The footer's subtext reports the new row count.
		assertEquals(list.getString(R.string.iterator_subtext, String.valueOf(shown.size() + 3)),
				text(footer(list), R.id.subtext));

		view.performItemClick(view.getAdapter().getView(0, null, view), 0, 0); // the header opens nothing
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void refreshesFromTheTitleBarAndTheMenu() throws Exception {
		feed("41", item("{\"type\":\"article\",\"title\":\"Old post\"}"));
		Ui.login();
		IteratorActivity list = open(41);
		assertEquals(List.of("Old post"), titles(list.getListView()));
		View loading = list.findViewById(R.id.state_loading);
		loads(() -> {
			// The feed edit and the refresh run under the stub's monitor, and the loading view and
			// the footer's loading text are checked before the block releases it.
			synchronized (Stubs.start()) {
				news("41", "Newer post");
				list.findViewById(R.id.titlebar_btn_refresh).performClick();
				Ui.waitFor("the loading state", () -> loading.getVisibility() == View.VISIBLE);
				assertEquals(list.getString(R.string.iterator_loading), text(footer(list), R.id.text));
			}
			return null;
		});
		assertEquals(List.of("Newer post", "Old post"), titles(list.getListView()));
		// After the load the loading view is INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, loading.getVisibility());

		synchronized (Stubs.start()) {
			news("41", "Newest post");
		}
		loads(() -> list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh)));
		assertEquals("Newest post", titles(list.getListView()).get(0));
	}

	@Test
	public void serverErrorShowsTheErrorStateAndARetryLoadsAgain() throws Exception {
		feed("42", item("{\"type\":\"article\",\"title\":\"Kept\"}"));
		Ui.login();
		JSONObject stream;
		synchronized (Stubs.start()) {
			// Taking away alice's last stream, the one feed just added, makes opening 42 fail with
			// a No such stream message.
			stream = (JSONObject) Stubs.alice().getJSONArray("streams").remove(Stubs.alice().getJSONArray("streams").length() - 1);
		}
		IteratorActivity list = open(42);
		assertEquals(View.VISIBLE, list.findViewById(R.id.state_error).getVisibility());
		assertEquals(list.getString(R.string.iterator_load_error), text(list.findViewById(R.id.state_error), R.id.text));
		assertEquals(list.getString(R.string.iterator_try_loading_again), text(footer(list), R.id.text));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("No such stream"));

		synchronized (Stubs.start()) {
			// Putting the same object back lets the retry succeed.
			Stubs.alice().getJSONArray("streams").put(stream);
		}
		loads(() -> list.findViewById(R.id.titlebar_btn_refresh).performClick());
		assertEquals(List.of("Kept"), titles(list.getListView()));
		assertEquals(View.VISIBLE, list.getListView().getVisibility());
	}

	@Test
	public void timeLimitShowsInTheHeaderAndEmptiesTheList() throws Exception {
		Ui.login();
		// A 24-hour filter, removed in finally so later tests start without it.
		Config.getShared().setInt("timeFilter", 24);
		try {
			IteratorActivity list = open(12);
			// Position 0 is the header, showing the sort and the time limit.
			View header = list.getListView().getAdapter().getView(0, null, list.getListView());
			assertEquals(list.getString(R.string.iterator_sort_relevance), text(header, R.id.text1));
			assertEquals(list.getString(R.string.iterator_timelimit, "24"), text(header, R.id.text2));
			// None of stream 12's items fall within 24 hours, so the empty state shows its
			// time-limit text.
			assertEquals(View.VISIBLE, list.findViewById(R.id.state_empty).getVisibility());
			assertEquals(list.getString(R.string.iterator_no_items_timelimit, 24),
					text(list.findViewById(R.id.state_empty), R.id.text));
		} finally {
			Config.getShared().remove("timeFilter");
		}
	}

	@Test
	public void sortByTimeIsKeptAsTheStreamsDefault() throws Exception {
		Ui.login();
		IteratorActivity list = open(0);
		loads(() -> list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sort_time)));
		// Choosing the sort also stores it in the stream's default options.
		assertEquals(Sort.PUBLISH_TIME, StreamsStore.getShared().get(0).getDefaultOptions().getSort());
		List<String> byTime = titles(list.getListView());
		synchronized (Stubs.start()) {
			JSONObject lists = Stubs.state().getJSONObject("api").getJSONObject("lists");
			// The last-named list request on the stub must carry sort "time".
			assertEquals("time", lists.getJSONObject(lists.names().getString(lists.length() - 1)).getString("sort"));
		}
		// Starting the stream again picks up the saved default sort.
		IteratorActivity again = (IteratorActivity) Ui.start(stream(0));
		// job 12: All items sorted by time shows the relevance tip once
		assertEquals("Items are sorted by time. Use the menu to sort them by relevance.",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString());
		View header = again.getListView().getAdapter().getView(0, null, again.getListView());
		assertEquals(again.getString(R.string.iterator_sort_publishtime), text(header, R.id.text1));
		// The list may have loaded its next page meanwhile: the first rows stay in time order.
		assertEquals(byTime, titles(again.getListView()).subList(0, byTime.size()));
	}

	/** A newer item in stream id's feed on the replacement. */
	private static void news(String id, String title) throws Exception {
		// The date is 1500000000 plus the title's length, so "Newest post" (11 characters) is
		// dated after "Newer post" (10) and lists above it.
		Stubs.state().getJSONObject("feeds").getJSONObject("http://s" + id + ".example/").getJSONArray("items")
				.put(item("{\"type\":\"article\",\"title\":\"" + title + "\"}").put("date", 1500000000 + title.length()));
	}
}
