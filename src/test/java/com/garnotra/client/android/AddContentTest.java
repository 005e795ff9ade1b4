/*
 * Robolectric tests for the Add content screens, run against a stub server whose state is a JSON
 * tree inside Stubs, locked on the object Stubs.start() returns. Each test starts from
 * StreamsTest.seed and may change the stub state first. It then logs in and moves from screen to
 * screen with the Ui and StreamsTest helpers, using Ui.waitFor for background work. Afterwards it
 * checks the screens, the server's streams through serverStreams and the local StreamsStore. The
 * last test needs no screen and parses the OPML that SubscriptionsResponse builds.
 */
package com.garnotra.client.android;

import static com.garnotra.client.android.StreamsTest.click;
import static com.garnotra.client.android.StreamsTest.enter;
import static com.garnotra.client.android.StreamsTest.login;
import static com.garnotra.client.android.StreamsTest.rows;
import static com.garnotra.client.android.StreamsTest.serverStreams;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.garnotra.client.core.services.google.SubscriptionsResponse;
import com.garnotra.client.core.streams.FolderStream;
import com.garnotra.client.core.streams.StreamsStore;
import com.garnotra.testing.Stubs;
import com.garnotra.testing.Ui;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/** Jobs 46-49, Add content's rows, and job 3 for a user without subscriptions. */
@RunWith(RobolectricTestRunner.class)
public class AddContentTest {

	/**
	 * Runs before each test, so every test starts from what StreamsTest.seed sets up and not from
	 * what an earlier test left behind.
	 */
	@Before
	public void seedStreams() throws Exception {
		StreamsTest.seed();
	}

	/**
	 * Opens the Add content screen directly from the application context, skipping the home
	 * screen. The cast needs AddContentActivity to be a ListActivity.
	 */
	static ListActivity addContent() {
		return (ListActivity) Ui.start(new Intent(RuntimeEnvironment.getApplication(), AddContentActivity.class));
	}

	/** Keeps only alice's streams with these ids on the server. */
	static void keepStreams(String... ids) throws Exception {
		// Every change to stub state in these tests holds this same lock, so the list is swapped
		// in one step.
		synchronized (Stubs.start()) {
			JSONArray kept = new JSONArray();
			// Builds a new array rather than removing entries in place. Ids that match no stream
			// are ignored, and no ids at all leaves an empty list.
			for (int i = 0; i < Stubs.alice().getJSONArray("streams").length(); i++) {
				JSONObject s = Stubs.alice().getJSONArray("streams").getJSONObject(i);
				if (Arrays.asList(ids).contains(s.getString("id"))) {
					kept.put(s);
				}
			}
			Stubs.alice().put("streams", kept);
		}
	}

	@Test
	public void streamsWithoutSubscriptionsOpenAddContent() throws Exception {
		// With no ids the user has no streams at all, and that is the case where the streams
		// button should lead to Add content instead of the stream list.
		keepStreams();
		login();
		Activity home = Ui.launch();
		home.findViewById(R.id.home_btn_streams).performClick();
		assertTrue(Ui.next(home) instanceof AddContentActivity);
	}

	@Test
	public void topicBundlesAreTickedAndAdded() throws Exception {
		synchronized (Stubs.start()) {
			// Adds a second bundle with one feed next to the bundle the stub already has, which is
			// why the list below waits for two rows.
			Stubs.state().getJSONObject("api").getJSONArray("bundles").put(new JSONObject().put("id", "90")
					.put("title", "Picks").put("feeds", new JSONArray().put(new JSONObject()
							.put("title", "Garnotra Picks").put("location", "http://picks.example/"))));
		}
		login();
		ListActivity add = addContent();
		click(add.getListView(), "Topics");
		BundlesActivity bundles = (BundlesActivity) Ui.next(add);
		ListView list = bundles.getListView();
		Ui.waitFor("bundles", () -> list.getAdapter().getCount() == 2);
		Button button = bundles.findViewById(R.id.addButton);
		// With nothing ticked the button shows the zero text and is disabled. Ticking one bundle
		// and then two changes its text to the one text and then to "Add 2 topics".
		assertEquals(bundles.getString(R.string.bundles_add_button_zero), button.getText().toString());
		assertFalse(button.isEnabled());

		click(list, "Picks");
		assertEquals(bundles.getString(R.string.bundles_add_button_one), button.getText().toString());
		click(list, "Starter");
		assertEquals("Add 2 topics", button.getText().toString());
		button.performClick();
		Ui.waitFor("bundles added", () -> bundles.isFinishing());
		assertTrue(Ui.next(bundles) instanceof HomeActivity);
		assertTrue(serverStreams().toString().contains("Example Tech News 0"));
		assertTrue(serverStreams().toString().contains("Garnotra Picks 0"));
		// The number of streams expected once both bundles' feeds have joined the streams that
		// seed placed in the store.
		assertEquals(11, StreamsStore.getShared().getAll().size());

		// Opening the screen again shows Starter as already added. Tapping it leaves the button
		// disabled, so a bundle that is already added does not count as a choice.
		BundlesActivity again = (BundlesActivity) Ui.start(new Intent(bundles, BundlesActivity.class));
		Ui.waitFor("bundles", () -> again.getListView().getAdapter().getCount() == 2);
		View row = StreamsTest.row(again.getListView(), "Starter");
		assertEquals(View.VISIBLE, row.findViewById(R.id.already_added).getVisibility());
		click(again.getListView(), "Starter");
		assertFalse(((Button) again.findViewById(R.id.addButton)).isEnabled());
	}

	@Test
	public void socialStreamsAreAddedOrConnected() throws Exception {
		// Keeps only streams 10 and 11 and removes the Buzz credential, so Buzz is shown as not
		// connected yet.
		keepStreams("10", "11");
		synchronized (Stubs.start()) {
			Stubs.alice().getJSONObject("creds").remove("buzz");
		}
		login();
		// After login the server gets a Facebook stream that the app has not loaded. Tapping
		// Facebook must still succeed and put service stream 1 into the store.
		synchronized (Stubs.start()) { // subscribed elsewhere meanwhile
			Stubs.alice().getJSONArray("streams").put(new JSONObject().put("type", "facebook").put("id", "13")
					.put("title", "Facebook").put("location", "http://facebook").put("parentId", "0"));
		}
		ListActivity add = addContent();
		click(add.getListView(), "Social networks");
		ListActivity social = (ListActivity) Ui.next(add);
		assertEquals(Arrays.asList("Twitter", "Facebook", "Buzz"), rows(social.getListView()));

		click(social.getListView(), "Facebook");
		Ui.waitFor("facebook", () -> social.isFinishing());
		assertEquals(social.getString(R.string.addsocial_success), ShadowToast.getTextOfLatestToast());
		assertTrue(Ui.next(social) instanceof HomeActivity);
		assertTrue(StreamsStore.getShared().getServiceStream(1) != null);

		// The first Twitter add succeeds. Tapping Twitter again on a fresh screen gives the
		// already-subscribed toast, and Buzz, which lacks a credential, opens
		// GoogleConnectActivity for service 2.
		ListActivity social2 = (ListActivity) Ui.start(new Intent(social, AddSocialActivity.class));
		click(social2.getListView(), "Twitter");
		Ui.waitFor("twitter", () -> social2.isFinishing());
		assertEquals(social.getString(R.string.addsocial_success), ShadowToast.getTextOfLatestToast());
		assertTrue(serverStreams().toString().contains("Twitter 0"));

		ListActivity social3 = (ListActivity) Ui.start(new Intent(social, AddSocialActivity.class));
		click(social3.getListView(), "Twitter");
		assertEquals(social.getString(R.string.error_already_subscribed), ShadowToast.getTextOfLatestToast());
		click(social3.getListView(), "Buzz");
		Intent connect = shadowOf(social3).getNextStartedActivity();
		assertEquals(GoogleConnectActivity.class.getName(), connect.getComponent().getClassName());
		assertEquals(2, connect.getIntExtra(GoogleConnectActivity.EXTRA_SERVICE, 0));
	}

	@Test
	public void websiteIsAddedByUrl() throws Exception {
		login();
		ListActivity add = addContent();
		click(add.getListView(), "Website");
		// A blank entry is tried first. The single toast counted below shows that it produced no
		// message and no stream.
		enter(add, "   ");
		click(add.getListView(), "Website");
		enter(add, "http://picks.example/");
		Ui.waitFor("website", () -> add.getString(R.string.addwebsite_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, ShadowToast.shownToastCount());
		assertTrue(serverStreams().toString().contains("Garnotra Picks 0"));
		assertTrue(StreamsTest.rows(((ListActivity) Ui.start(new Intent(add, StreamsActivity.class))).getListView())
				.contains("Garnotra Picks"));

		click(add.getListView(), "Website");
		enter(add, "http://nofeed.example/");
		// ProgressDialog is itself an AlertDialog, so the wait skips the loading spinner and stops
		// at the error dialog.
		Ui.waitFor("error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		// The message ends with the server's error code, here 113, in parentheses.
		assertEquals("No RSS or Atom feed found at http://nofeed.example/ (113)",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void readerSubscriptionsAreImported() throws Exception {
		login();
		ListActivity add = addContent();
		click(add.getListView(), "Google Reader");
		Activity importer = Ui.next(add);
		Button button = importer.findViewById(R.id.button);
		button.performClick();
		// peek leaves the intent queued for Ui.next and keeps it for receiveResult later, which
		// needs the original request.
		Intent request = shadowOf(importer).peekNextStartedActivity();
		Activity connect = Ui.next(importer);
		WebView web = connect.findViewById(R.id.webview);
		Ui.waitFor("authorize page", () -> shadowOf(web).getLastLoadedUrl() != null);
		// Fetches the page the WebView loaded without following redirects, so the Location header
		// holds the app's callback URL.
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false); // the browser: Google's page sends it back to the app
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location"));
		Ui.waitFor("connect", () -> connect.isFinishing());
		Intent tokens = shadowOf(connect).getResultIntent();
		String token = tokens.getStringExtra(GoogleConnectActivity.EXTRA_ACCESS_TOKEN);
		JSONObject granted;
		// Removes the granted token from the stub so the first import fails. The removed entry is
		// kept and put back later.
		synchronized (Stubs.start()) { // Reader refuses the token for now
			granted = (JSONObject) Stubs.state().getJSONObject("google").getJSONObject("tokens").remove(token);
		}
		// Delivers the connect screen's result to the importer, as the system would on return.
		shadowOf(importer).receiveResult(request, shadowOf(connect).getResultCode(), tokens);
		Ui.waitFor("failure", () -> button.getText().toString().equals(importer.getString(R.string.import_button_tryagain)));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		synchronized (Stubs.start()) {
			Stubs.state().getJSONObject("google").getJSONObject("tokens").put(token, granted);
		}
		button.performClick();
		// The retry starts no new connect screen, so the importer kept the token from the first
		// attempt.
		assertNull(shadowOf(importer).getNextStartedActivity());
		Ui.waitFor("import", () -> button.getText().toString().equals(importer.getString(R.string.import_button_done)));
		assertEquals(importer.getString(R.string.import_finished),
				((TextView) importer.findViewById(R.id.desc)).getText().toString());
		assertTrue(serverStreams().toString().contains("Example Tech News 10"));
		// The imported subscriptions are stored under folder stream 10, which holds two feeds.
		assertEquals(2, ((FolderStream) StreamsStore.getShared().get(10)).getSubstreams().size());
		button.performClick();
		assertTrue(Ui.next(importer) instanceof HomeActivity);
	}

	@Test
	public void opmlKeepsUnlabelledFeedsAtTheTopEscaped() throws Exception {
		// The starred state entry is not a feed and must be left out. The feed has no label and
		// must sit directly under body, and its ampersands must be escaped so that the XML parses
		// and the attributes come back unchanged.
		String opml = new SubscriptionsResponse(new JSONObject("{subscriptions:[{id:'user/g31/state/starred',"
				+ "title:'Starred'},{id:'feed/http://a.example/?x=1&y=2',title:'A & B'}]}")).asOpml();
		org.w3c.dom.Element body = (org.w3c.dom.Element) javax.xml.parsers.DocumentBuilderFactory.newInstance()
				.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(opml.getBytes("UTF-8")))
				.getElementsByTagName("body").item(0);
		org.w3c.dom.Element feed = (org.w3c.dom.Element) body.getElementsByTagName("outline").item(0);
		assertEquals(body, feed.getParentNode());
		assertEquals("A & B", feed.getAttribute("title"));
		assertEquals("http://a.example/?x=1&y=2", feed.getAttribute("xmlUrl"));
		assertFalse(opml.contains("Starred"));
	}
}
