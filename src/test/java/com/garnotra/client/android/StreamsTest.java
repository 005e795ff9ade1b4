/*
 * Tests the streams screen against the stub server and the local stream store. Before each test
 * the seeded user's streams on the server are reset from stubs/seed.json and the saved expanded
 * folders are cleared. The static helpers are package-visible for use outside this class: they
 * read the server's streams as "id title parentId" strings, read the titles of list rows, lay out
 * the list so that real row views exist, and click rows. They also pick context menu items and
 * fill in the entry dialog the screen opens for a result. Changes made through the screen are
 * checked on the server by polling serverStreams.
 */
package com.garnotra.client.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garnotra.client.config.Config;
import com.garnotra.client.core.bundles.BundlesStore;
import com.garnotra.client.core.streams.FolderStream;
import com.garnotra.client.core.streams.StreamsStore;
import com.garnotra.client.core.user.User;
import com.garnotra.testing.Stubs;
import com.garnotra.testing.Ui;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 3 and 37-45: the streams screen, from home, against the replacement. */
@RunWith(RobolectricTestRunner.class)
public class StreamsTest {

	/** Alice's streams as seeded, so each test starts from them. */
	@Before
	public void seedStreams() throws Exception {
		seed();
	}

	static void seed() throws Exception {
		// The path is relative to the working directory of the test run.
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), UTF_8));
		synchronized (Stubs.start()) {
			// Replaces the server's copy of the user's streams with the seed's, so that renames,
			// moves and deletions from earlier tests do not carry over.
			Stubs.alice().put("streams", seed.getJSONObject("api").getJSONObject("users")
					.getJSONObject("alice@example.com").getJSONArray("streams"));
		}
		// Without this, folders expanded in an earlier test would still be open.
		Config.getShared().remove("expandedFolders");
	}

	/** Alice's streams on the server, as "id title parentId". */
	static List<String> serverStreams() throws Exception {
		List<String> out = new ArrayList<>();
		synchronized (Stubs.start()) {
			JSONArray streams = Stubs.alice().getJSONArray("streams");
			for (int i = 0; i < streams.length(); i++) {
				JSONObject s = streams.getJSONObject(i);
				// A stream without a parentId is shown with "-". For example, stream 12 renamed to
				// "Tweets" at parent 0 reads "12 Tweets 0", and a new folder ends in " -".
				out.add(s.getString("id") + " " + s.getString("title") + " " + s.optString("parentId", "-"));
			}
		}
		return out;
	}

	static void login() {
		// Logs out first so that the login that follows starts from a signed-out user.
		User.getCurrent().logout();
		Ui.login();
	}

	static StreamsActivity openStreams() throws Exception {
		login();
		return (StreamsActivity) Ui.start(new Intent(RuntimeEnvironment.getApplication(), StreamsActivity.class));
	}

	/** The titles of the list's rows, as shown ("-" for a row without one). */
	static List<String> rows(ListView list) {
		Ui.waitFor("the list", () -> true);
		List<String> rows = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A fresh view is built for each position. A row with no title view, such as a filler,
			// is listed as "-".
			TextView title = adapter.getView(i, null, list).findViewById(R.id.title);
			rows.add(title == null ? "-" : title.getText().toString());
		}
		return rows;
	}

	/** The list's row with this title, laid out. */
	static View row(ListView list, String title) {
		int position = rows(list).indexOf(title);
		// Measuring and laying out at 480 by 8000 pixels makes the list create child views for its
		// rows. The child for a position is at that position minus the first visible one.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 8000);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static void click(ListView list, String title) {
		View row = row(list, title);
		int position = list.getPositionForView(row);
		// The click uses the row's real position and id, just as a tap would.
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/** Long-presses the row and picks the context menu's item. */
	static void contextItem(ListActivity activity, String title, int item) {
		ListView list = activity.getListView();
		// The context menu appears as an alert dialog, and its items are matched by their text.
		list.showContextMenuForChild(row(list, title));
		ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i).toString().equals(activity.getString(item))) {
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no menu item " + activity.getString(item));
	}

	/** Fills the EntryDialog the activity opened, presses OK and hands the result back. */
	static void enter(Activity caller, String text) {
		// The request is peeked rather than taken, so Ui.next can still take the started dialog
		// activity, and the same request is used to return the result.
		Intent request = shadowOf(caller).peekNextStartedActivity();
		Activity dialog = Ui.next(caller);
		((EditText) dialog.findViewById(R.id.text1)).setText(text);
		// The button bar is the fourth child of the text field's parent, and its first button is
		// OK.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.text1).getParent()).getChildAt(3);
		buttons.getChildAt(0).performClick(); // OK
		// The dialog's result code and intent are passed back to the caller, as the platform would
		// do when the dialog finishes.
		shadowOf(caller).receiveResult(request, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
	}

	@Test
	public void streamsFromHomeNeedLoginAndListSections() throws Exception {
		User.getCurrent().logout();
		Activity home = Ui.launch();
		// When signed out, the streams button shows the login tip and starts nothing.
		home.findViewById(R.id.home_btn_streams).performClick();
		assertEquals(home.getString(R.string.home_logintip_text),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(home).getNextStartedActivity());

		login();
		home.findViewById(R.id.home_btn_streams).performClick();
		StreamsActivity streams = (StreamsActivity) Ui.next(home);
		// Section headers such as "Special", "Folders" and "Streams" are rows too, listed between
		// the titles.
		assertEquals(Arrays.asList("Special", "All items", "Saved items", "Read items", "Offline items",
				"Folders", "Tech", "Streams", "Facebook", "Google Buzz", "Twitter"), rows(streams.getListView()));
	}

	@Test
	public void foldersExpandAndStreamsOpen() throws Exception {
		login();
		ActivityController<StreamsActivity> screen = Robolectric.buildActivity(StreamsActivity.class).setup();
		StreamsActivity streams = screen.get();
		ListView list = streams.getListView();
		// Tapping the icon frame expands the folder, so its stream appears at index 7, right after
		// "Tech" at index 6.
		row(list, "Tech").findViewById(R.id.icon_frame).performClick();
		assertEquals("Example Blog", rows(list).get(7));
		screen.pause().stop(); // kept in "expandedFolders"
		screen.restart().start().resume();
		// A second screen shows the folder still expanded, which shows the state was saved rather
		// than held only by the first screen.
		ListView again = ((ListActivity) Ui.start(new Intent(streams, StreamsActivity.class))).getListView();
		assertEquals("Example Blog", rows(again).get(7));

		click(list, "Example Blog");
		Intent opened = shadowOf(streams).getNextStartedActivity();
		assertEquals(IteratorActivity.class.getName(), opened.getComponent().getClassName());
		// The opened stream's id is passed as the "streamId" extra. The default of -5 makes a
		// missing extra fail the assertion.
		assertEquals(11L, opened.getLongExtra("streamId", -5));

		contextItem(streams, "Tech", R.string.menu_collapse);
		assertFalse(rows(list).contains("Example Blog"));
	}

	@Test
	public void renameReachesServerAndList() throws Exception {
		StreamsActivity streams = openStreams();
		contextItem(streams, "Twitter", R.string.menu_rename);
		// The name is entered with spaces around it, and the server gets it trimmed, so it reads
		// "12 Tweets 0".
		enter(streams, "  Tweets ");
		Ui.waitFor("rename", () -> serverStreams().contains("12 Tweets 0"));
		assertTrue(rows(streams.getListView()).contains("Tweets"));
	}

	@Test
	public void moveToFolderAndBack() throws Exception {
		StreamsActivity streams = openStreams();
		contextItem(streams, "Facebook", R.string.menu_set_folder);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // "Tech"
		Ui.waitFor("move", () -> serverStreams().contains("13 Facebook 10"));
		// Folder 10 now holds 11 and 13, and the moved stream is no longer listed because "Tech"
		// is collapsed.
		assertEquals(Arrays.asList(11L, 13L), ((FolderStream) StreamsStore.getShared().get(10)).getSubstreams());
		assertFalse(rows(streams.getListView()).contains("Facebook"));

		shadowOf(streams).clickMenuItem(R.id.menu_add_folder);
		enter(streams, "Porch");
		Ui.waitFor("new folder", () -> rows(streams.getListView()).contains("Porch"));
		// "Tech" is expanded so that the moved stream has a row to long-press again.
		row(streams.getListView(), "Tech").findViewById(R.id.icon_frame).performClick();
		contextItem(streams, "Facebook", R.string.menu_set_folder);
		// The folder choices list the new folder second, after the no-folder entry.
		assertEquals("Porch", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(1));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // no folder
		Ui.waitFor("move back", () -> serverStreams().contains("13 Facebook 0"));
		// Moving the stream back leaves only stream 11 in the folder.
		assertEquals(Arrays.asList(11L), ((FolderStream) StreamsStore.getShared().get(10)).getSubstreams());
	}

	@Test
	public void deleteFolderWithItsStreams() throws Exception {
		StreamsActivity streams = openStreams();
		contextItem(streams, "Tech", R.string.menu_delete);
		// Deleting the folder removes its stream as well. Only the three top-level streams remain,
		// and the Folders section disappears.
		Ui.waitFor("delete", () -> !serverStreams().toString().contains("Tech"));
		assertEquals(Arrays.asList("12 Twitter 0", "13 Facebook 0", "14 Google Buzz 0"), serverStreams());
		assertNull(StreamsStore.getShared().get(11));
		assertFalse(rows(streams.getListView()).contains("Folders"));
	}

	@Test
	public void deletingAStreamLeavesItsFolder() throws Exception {
		StreamsActivity streams = openStreams();
		row(streams.getListView(), "Tech").findViewById(R.id.icon_frame).performClick();
		contextItem(streams, "Example Blog", R.string.menu_delete);
		Ui.waitFor("delete", () -> !serverStreams().toString().contains("Example Blog"));
		// The folder stays but is empty, and when expanded it shows a filler row without a title.
		assertTrue(((FolderStream) StreamsStore.getShared().get(10)).getSubstreams().isEmpty());
		assertTrue(rows(streams.getListView()).contains("-")); // the expanded folder's filler
	}

	@Test
	public void createdFolderIsListedAndEmpty() throws Exception {
		StreamsActivity streams = openStreams();
		shadowOf(streams).clickMenuItem(R.id.menu_add_folder);
		enter(streams, "News");
		Ui.waitFor("new folder", () -> rows(streams.getListView()).contains("News"));
		// The new folder is saved on the server with no parentId, which serverStreams shows as "
		// News -".
		assertTrue(serverStreams().toString().contains(" News -"));

		click(streams.getListView(), "News");
		// Clicking an empty folder shows a toast and opens nothing.
		assertEquals(streams.getString(R.string.error_empty_folder), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(streams).getNextStartedActivity());
	}

	@Test
	public void streamsUpdateWhenNeededAndByHandWhenInternal() throws Exception {
		login();
		// With the store cleared, opening the screen must fetch the streams from the server before
		// "Twitter" can be listed.
		StreamsStore.getShared().clear();
		StreamsActivity streams = (StreamsActivity) Ui.start(new Intent(RuntimeEnvironment.getApplication(), StreamsActivity.class));
		Ui.waitFor("update", () -> rows(streams.getListView()).contains("Twitter"));
		// Refresh by hand is hidden for ordinary users.
		assertFalse(optionsMenu(streams).findItem(R.id.menu_refresh).isVisible());

		synchronized (Stubs.start()) {
			// A stream is added on the server only, so it can appear in the list only after a
			// refresh.
			Stubs.alice().getJSONArray("streams").put(new JSONObject().put("type", "feed").put("id", "40")
					.put("title", "Picks").put("location", "http://picks.example/").put("parentId", "0"));
		}
		Config.getShared().setGlobalBoolean("appInternal", true);
		// With the internal flag set, a freshly built menu shows the refresh item, and clicking it
		// fetches the new stream.
		assertTrue(optionsMenu(streams).findItem(R.id.menu_refresh).isVisible());
		shadowOf(streams).clickMenuItem(R.id.menu_refresh);
		Ui.waitFor("refresh", () -> rows(streams.getListView()).contains("Picks"));
	}

	static Menu optionsMenu(Activity activity) {
		// Each call builds and fills a new menu, so item visibility reflects the state at the time
		// of the call.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	@Test
	public void addContentFromTitlebarAndMenu() throws Exception {
		StreamsActivity streams = openStreams();
		streams.findViewById(R.id.titlebar_btn_add).performClick();
		Activity add = Ui.next(streams);
		assertTrue(add instanceof AddContentActivity);
		// The add screen lists four kinds of content, and the test then waits for the bundles to
		// load.
		assertEquals(Arrays.asList("Topics", "Social networks", "Google Reader", "Website"),
				rows(((ListActivity) add).getListView()));
		Ui.waitFor("bundles", () -> BundlesStore.getShared().isValid());

		// The options menu opens the same add screen as the title bar button.
		shadowOf(streams).clickMenuItem(R.id.menu_add_content);
		assertTrue(Ui.next(streams) instanceof AddContentActivity);
	}
}
