/*
 * Checks what a logged-in home screen does at launch and from its controls. Each test sets Config
 * values or stub state before Ui.launch, because the launch reads them. Results are read from the
 * activities it starts, the toasts and dialogs it shows, and what reaches the stub server. The
 * @Before method logs in, and the @After method closes every activity so the next test starts
 * clean.
 */
package com.garnotra.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garnotra.client.android.utils.TipDialog;
import com.garnotra.client.config.Config;
import com.garnotra.client.core.streams.StreamsStore;
import com.garnotra.testing.Stubs;
import com.garnotra.testing.Ui;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Home jobs for a logged-in user: 1 launch (My Content at start, buttons, stale profile and
 * streams), 12 the widget tip, 9 the API host from the menu, 5 the digital-intuition page.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Before
	public void loggedIn() throws Exception {
		Ui.login();
		// 11 is the count the widget tip leaves behind (see the tip test), so launches in the
		// other tests neither show the tip nor change the count.
		Config.getShared().setGlobalInt("homeScreenVisits", 11);
	}

	@After
	public void closeAll() {
		Ui.closeAll();
	}

	@Test
	public void launchWithStartupScreenGoesToMyContent() {
		// A startup screen of 1 makes home finish at once and start the content list. The key is
		// removed right after the launch so it cannot affect any later launch.
		Config.getShared().setInt("startupScreen", 1);
		Activity home = Ui.launch();
		Config.getShared().remove("startupScreen");
		assertTrue(home.isFinishing());
		Activity content = Ui.next(home);
		assertTrue(content instanceof IteratorActivity);
		assertFalse(content.isFinishing());
	}

	@Test
	public void launchFetchesStaleProfileAndLightsServiceButtons() throws Exception {
		synchronized (Stubs.start()) {
			Stubs.state().getJSONObject("api").getJSONObject("users").getJSONObject("alice@example.com").put("diMeterLevel", 4);
		}
		// A last update of 0 makes the saved profile stale, so the launch fetches it and picks up
		// the level 4 set in the stub above.
		Config.getShared().setLong("lastProfileUpdate", 0);
		final Activity home = Ui.launch();
		final TextView level = (TextView) home.findViewById(R.id.intuition_bar).findViewById(R.id.level);
		// The profile fetch completes asynchronously, so the level text is polled until it reads
		// level 4.
		Ui.waitFor("profile", () -> home.getString(R.string.intuition_level4).equals(level.getText().toString()));
		for (int id : new int[] { R.id.home_btn_streams, R.id.home_btn_twitter, R.id.home_btn_facebook, R.id.home_btn_buzz }) {
			// After the fetch, each of the four buttons uses the normal home text color.
			assertEquals(home.getResources().getColor(R.color.home_text), ((Button) home.findViewById(id)).getCurrentTextColor());
		}
	}

	@Test
	public void launchWithFreshProfileFetchesMissingStreams() {
		// The update time is stored in seconds, hence the division by 1000. Setting it to now
		// keeps the profile fresh, and clearing the store leaves only the streams to fetch, which
		// the toast announces.
		Config.getShared().setLong("lastProfileUpdate", System.currentTimeMillis() / 1000);
		StreamsStore.getShared().clear();
		Activity home = Ui.launch();
		assertEquals(home.getString(R.string.home_streams_update), ShadowToast.getTextOfLatestToast());
		// Stream 0 appears once the asynchronous fetch has filled the store.
		Ui.waitFor("streams", () -> StreamsStore.getShared().get(0L) != null);
	}

	@Test
	public void tenthVisitShowsWidgetTipOnceThenNoMore() {
		// At 10 visits the launch shows the widget tip and raises the count to 11. A second launch
		// at 11 creates no new dialog and leaves the count unchanged.
		Config.getShared().setGlobalInt("homeScreenVisits", 10);
		Ui.launch();
		Dialog tip = ShadowDialog.getLatestDialog();
		assertTrue(tip instanceof TipDialog);
		assertEquals(tip.getContext().getString(R.string.tip_widget), ((TextView) tip.findViewById(R.id.text)).getText().toString());
		assertEquals(11, Config.getShared().getGlobalInt("homeScreenVisits"));
		Ui.launch();
		// assertSame proves no new dialog was created, since any new dialog would become the
		// latest one.
		assertSame(tip, ShadowDialog.getLatestDialog());
		assertEquals(11, Config.getShared().getGlobalInt("homeScreenVisits"));
	}

	@Test
	public void internalServerMenuChangesTheHostOfTheNextRequest() throws Exception {
		// The server item is visible only while appInternal is true.
		Config.getShared().setGlobalBoolean("appInternal", true);
		Config.getShared().setGlobalString("apiHostname", "old.garnotra.example");
		Activity home = Ui.launch();
		RoboMenu menu = new RoboMenu(home);
		home.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_server).isVisible());
		home.onOptionsItemSelected(menu.findItem(R.id.menu_server));
		// Peeking leaves the request queued, so Ui.next can still open the entry screen. The
		// request intent is kept so the result can be routed back to it.
		Intent request = shadowOf(home).peekNextStartedActivityForResult().intent;
		Activity entry = Ui.next(home);
		EditText host = (EditText) entry.findViewById(R.id.text1);
		assertEquals("old.garnotra.example", host.getText().toString());
		host.setText("api.garnotra.example");
		((ViewGroup) ((ViewGroup) host.getParent()).getChildAt(3)).getChildAt(0).performClick();
		// Robolectric does not deliver results between activities, so the entry screen's result
		// code and intent are handed to home here.
		shadowOf(home).receiveResult(request, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());

		assertEquals(home.getString(R.string.server_changed, "api.garnotra.example"), ShadowToast.getTextOfLatestToast());
		Ui.login();
	}

	@Test
	public void intuitionBarOpensTheLevelsPage() {
		Activity home = Ui.launch();
		home.findViewById(R.id.intuition_bar).performClick();
		Activity page = Ui.next(home);
		assertEquals(home.getString(R.string.intuition_window_title), ((TextView) page.findViewById(R.id.title)).getText().toString());
		// The page name ends with meterIndex from Config, so the expected URL is built from that
		// same setting.
		assertEquals("http://static.example/website/html/7/dimessages/digital_intuition_"
				+ Config.getShared().getInt("meterIndex") + ".html",
				shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
	}
}
