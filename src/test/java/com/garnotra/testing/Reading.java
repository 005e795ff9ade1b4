package com.garnotra.testing;

import static org.junit.Assert.assertNotNull;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Adapter;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garnotra.client.android.IteratorActivity;
import com.garnotra.client.android.ItemActivity;
import com.garnotra.client.core.items.Item;

import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** Gets the seeded user to a stream's list and its items the way the app does. */
public final class Reading {

	private Reading() {}

	/** Logs alice in off the main thread, starts the app and opens the list of a stream of hers. */
	public static IteratorActivity openStream(long streamId) {
		Ui.login();
		Activity home = Ui.launch();
		IteratorActivity.show(home, streamId);
		IteratorActivity list = (IteratorActivity) Ui.next(home);
		ListView view = list.getListView();
		// a header and a footer row surround the items
		Ui.waitFor("the list's items", () -> view.getAdapter() != null && view.getAdapter().getCount() > 2);
		return list;
	}

	/** The list row (1 = the first item) whose item's title holds the text. */
	public static int row(IteratorActivity list, String title) {
		ListAdapter adapter = list.getListView().getAdapter();
		for (int row = 1; row < adapter.getCount() - 1; row++) {
			if (((Item) adapter.getItem(row)).getTitle().contains(title)) {
				return row;
			}
		}
		throw new AssertionError("no item titled " + title);
	}

	/** Taps the row of the item whose title holds the text, and returns the item screen it opens. */
	public static ItemActivity open(IteratorActivity list, String title) {
		ListView view = list.getListView();
		int row = row(list, title);
		view.performItemClick(null, row, view.getAdapter().getItemId(row));
		return (ItemActivity) Ui.next(list);
	}

	/** Opens the activity's options menu and picks the entry with the given id (an action key). */
	public static void option(Activity activity, int id) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(id);
		assertNotNull("no menu entry " + id, item);
		activity.onOptionsItemSelected(item);
	}

	/** Long-presses the row of the item whose title holds the text and picks the context menu's entry. */
	public static void contextOption(IteratorActivity list, String title, String entry) {
		ListView view = list.getListView();
		view.getChildAt(row(list, title) - view.getFirstVisiblePosition()).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		Adapter entries = menu.getListView().getAdapter();
		for (int i = 0; i < entries.getCount(); i++) {
			if (entries.getItem(i).toString().equals(entry)) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no context menu entry " + entry);
	}
}
