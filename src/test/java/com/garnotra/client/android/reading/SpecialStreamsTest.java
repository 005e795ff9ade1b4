/*
 * Opens two items of a three-item feed, saves the second, and then opens streams -2, -1 and -3.
 * Stream -2 must show both opened items, the later one first; stream -1 must show only the saved
 * one; stream -3 must show none, with its empty state visible. show() clicks an item's row and
 * builds the ItemActivity that the click started.
 */
package com.garnotra.client.android.reading;

import static com.garnotra.client.android.reading.Reading.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.garnotra.client.android.ItemActivity;
import com.garnotra.client.android.IteratorActivity;
import com.garnotra.client.android.R;
import com.garnotra.testing.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The Saved, Read and Offline streams list what the local store holds. */
@RunWith(RobolectricTestRunner.class)
public class SpecialStreamsTest {

	@Test
	public void savedReadAndOfflineListTheLocalStore() throws Exception {
		feed("60", item("{\"type\":\"article\",\"title\":\"First\"}"), item("{\"type\":\"article\",\"title\":\"Second\"}"),
				item("{\"type\":\"article\",\"title\":\"Third\"}"));
		Ui.login();
		IteratorActivity list = open(60);
		show(list, "First");
		ItemActivity second = show(list, "Second");
		// Menu item 1003 is selected, and the save counts as done only once the saved toast below
		// appears.
		second.onOptionsItemSelected(new RoboMenuItem(1003));
		Ui.waitFor("the save", () -> second.getString(R.string.action_save_saved).equals(ShadowToast.getTextOfLatestToast()));

		// The read list is rebuilt by reopening stream -2 until it lists both opened items, Second
		// before First; Third, never opened, stays out.
		Ui.waitFor("the read list", () -> titles(((IteratorActivity) Ui.start(stream(-2))).getListView())
				.equals(List.of("Second", "First")));
		IteratorActivity saved = (IteratorActivity) Ui.start(stream(-1));
		assertEquals(List.of("Second"), titles(saved.getListView()));
		assertEquals(saved.getString(R.string.saveditems_stream_name), text(saved, R.id.titlebar_title));
		IteratorActivity offline = (IteratorActivity) Ui.start(stream(-3));
		// Nothing was kept for offline use, so there are no rows and the empty-state view is
		// visible.
		assertEquals(List.of(), titles(offline.getListView()));
		assertEquals(View.VISIBLE, offline.findViewById(R.id.state_empty).getVisibility());
	}

	private static ItemActivity show(IteratorActivity list, String title) {
		ListView view = list.getListView();
		// The row position is the title's index plus 1, which assumes a single header row before
		// the items.
		view.performItemClick(null, titles(view).indexOf(title) + 1, 0);
		// The click only records the started intent, so ItemActivity is built and set up from it
		// here.
		return Robolectric.buildActivity(ItemActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
	}
}
