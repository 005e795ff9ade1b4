/*
 * Presses the home screen's content button twice. Logged out, it must open the demo user's list;
 * after Ui.login(), it must open stream 0. Between the two presses, the stub's single list is aged
 * by five seconds and refreshed, and the refresh must renew that list rather than add a second
 * one. Each step goes through Reading.loads, so assertions run only after the list loads have
 * finished.
 */
package com.garnotra.client.android.reading;

import static com.garnotra.client.android.reading.Reading.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.garnotra.client.android.IteratorActivity;
import com.garnotra.client.android.R;
import com.garnotra.testing.Stubs;
import com.garnotra.testing.Ui;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

/**
 * Job 2: My Content from home, logged out (the demo user's public list, refreshed on that list),
 * then logged in (stream 0).
 */
@RunWith(RobolectricTestRunner.class)
public class MyContentTest {

	@Test
	public void showsTheDemoListLoggedOutAndStreamZeroLoggedIn() throws Exception {
		Stubs.start();
		Activity home = Ui.launch();
		// The click starts the next activity, and loads returns that activity once its item loads
		// have finished.
		IteratorActivity demo = (IteratorActivity) loads(() -> {
			home.findViewById(R.id.home_btn_content).performClick();
			return Ui.next(home);
		});
		List<String> shown = titles(demo.getListView());
		assertTrue(shown.containsAll(List.of("Welcome", "Green field", "A short clip", "Example News", "Hello from Bob")));
		assertEquals(home.getString(R.string.iterator_no_more_items), text(footer(demo), R.id.text));
		JSONObject list;
		long loaded;
		synchronized (Stubs.start()) {
			JSONObject lists = Stubs.state().getJSONObject("api").getJSONObject("lists");
			// The first list in the stub is taken as the one just opened, and the next line checks
			// that it belongs to demo.
			list = lists.getJSONObject(lists.names().getString(0));
			assertEquals("demo", list.getString("user"));
			// Moving the list's time back 5 seconds gives the refresh something to beat: if the
			// refresh renewed this list, its time ends up above loaded.
			loaded = list.getLong("time") - 5;
			list.put("time", loaded);
		}
		loads(() -> demo.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh)));
		synchronized (Stubs.start()) {
			// Still one list, so the refresh reused the demo list instead of creating another.
			assertEquals(1, Stubs.state().getJSONObject("api").getJSONObject("lists").length());
			assertTrue(list.getLong("time") > loaded);
		}
		assertTrue(titles(demo.getListView()).contains("Welcome"));

		Ui.login();
		// A fresh home screen after login, so the content button follows the logged-in path.
		Activity again = Ui.launch();
		IteratorActivity mine = (IteratorActivity) loads(() -> {
			again.findViewById(R.id.home_btn_content).performClick();
			return Ui.next(again);
		});
		assertEquals("All items", text(mine, R.id.titlebar_title));
		assertTrue(titles(mine.getListView()).containsAll(List.of("Worth reading: http://blog.example/hello", "My first buzz")));
		// The demo list's Welcome item must not appear among the user's own items.
		assertTrue(!titles(mine.getListView()).contains("Welcome"));
	}
}
