/*
 * Tests sharing a feed item to three networks and sharing text from another app through the
 * ShareActivity aliases, checking what the stub server receives. Each test logs in first. share
 * walks from home through My Content to a matching item and selects a menu action on it. viaAlias
 * builds ShareActivity directly from a text/plain SEND intent. After sending, the newest entry in
 * a service's list is read with last while the stub lock is held. Tests that change stub keys or
 * the user's services restore them in finally blocks.
 */
package com.garnotra.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garnotra.client.core.items.Item;
import com.garnotra.client.core.services.google.BuzzService;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.function.Predicate;

/**
 * Jobs 58-61: an item shared to Twitter, Facebook or Buzz, and text
 * shared by another app through the ShareActivity aliases.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	@Before
	public void logIn() {
		// Every share path below needs a signed-in user. The logged-out test signs out on its own.
		Ui.login();
	}

	@Test
	public void itemSharedToTwitterWithItsLinkShortened() throws Exception {
		Activity share = share(2004, item -> "Hello, world".equals(item.getTitle()));
		EditText text = (EditText) share.findViewById(R.id.text);
		// The share text fills in with the item's title and link, and the link is shortened in the
		// background, so the test waits for the shortened form.
		Ui.waitFor("short link", () -> text.getText().toString().contains("http://bit.ly/"));
		String tweet = text.getText().toString();
		assertTrue(tweet, tweet.startsWith("Hello, world http://bit.ly/"));
		// The counter shows 140 minus the text length, so a 40-character text shows "100".
		assertEquals(String.valueOf(140 - tweet.length()),
				((TextView) share.findViewById(R.id.counter)).getText().toString());
		Steps.click(share, R.string.go_button_title);
		// Pressing go sends the text and finishes the screen, and only then is the server state
		// read.
		Ui.waitFor("sent", share::isFinishing);
		synchronized (Stubs.start()) {
			assertEquals(tweet, last(Stubs.state().getJSONObject("twitter"), "tweets").getString("text"));
			// The shortener's stored links must include the item's original link, which contains
			// "hello".
			assertTrue(Stubs.state().getJSONObject("bitly").getJSONObject("links").toString().contains("hello"));
		}
	}

	@Test
	public void linkKeptLongWhenShorteningFails() throws Exception {
		// bit.ly no longer takes the app's key.
		synchronized (Stubs.start()) {
			// With a different key the shortener refuses the request, and the original key is put
			// back in finally even if the test fails.
			Stubs.state().getJSONObject("bitly").put("apiKey", "revoked");
		}
		try {
			Activity share = share(2004, item -> "Hello, world".equals(item.getTitle()));
			EditText text = (EditText) share.findViewById(R.id.text);
			// When shortening fails, the text keeps the long link and an error toast appears.
			Ui.waitFor("long link", () -> text.getText().toString().equals("Hello, world http://blog.example/hello"));
			assertEquals(share.getString(R.string.error_bitly_generic), ShadowToast.getTextOfLatestToast());
		} finally {
			synchronized (Stubs.start()) {
				Stubs.state().getJSONObject("bitly").put("apiKey", "YOUR_BITLY_API_KEY");
			}
		}
	}

	@Test
	public void sharingToAServiceNotConnectedConnectsItFirst() {
		User user = User.getCurrent();
		BuzzService buzz = user.getBuzzService();
		try {
			// With the service removed, sharing to it must go through a connect screen first. The
			// service is restored in finally.
			user.setBuzzService(null);
			Activity share = viaAlias("com.garnotra.client.android.ShareBuzz", "Hi");
			// The connect activity is started for a result, so the share screen waits for it and
			// stays open.
			Intent connect = shadowOf(share).getNextStartedActivityForResult().intent;
			assertEquals(GoogleConnectActivity.class.getName(), connect.getComponent().getClassName());
			assertFalse(share.isFinishing());
			// Cancelling the connect step finishes the share screen as well.
			shadowOf(share).receiveResult(connect, Activity.RESULT_CANCELED, null);
			assertTrue(share.isFinishing());
		} finally {
			user.setBuzzService(buzz);
		}
	}

	@Test
	public void itemSharedToFacebookWithItsAttachment() throws Exception {
		Activity share = share(2005, item -> "Hello, world".equals(item.getTitle()));
		Steps.type(share, R.id.text, "Worth a look");
		Steps.click(share, R.string.go_button_title);
		Ui.waitFor("sent", share::isFinishing);
		// A successful post shows no toast at all.
		assertNull(ShadowToast.getTextOfLatestToast());
		synchronized (Stubs.start()) {
			JSONObject post = last(Stubs.state().getJSONObject("facebook"), "posts");
			assertEquals("Worth a look", post.getString("message"));
			assertEquals("100001", post.getString("uid"));
			// The link is searched for in the post's JSON text, where its slash appears escaped.
			assertTrue(post.toString(), post.toString().contains("blog.example\\/hello"));
		}
	}

	@Test
	public void itemSharedToBuzz() throws Exception {
		Activity share = share(2006, item -> "Hello, world".equals(item.getTitle()));
		Steps.type(share, R.id.text, "Nice");
		Steps.click(share, R.string.go_button_title);
		Ui.waitFor("sent", share::isFinishing);
		synchronized (Stubs.start()) {
			JSONObject activity = last(Stubs.state().getJSONObject("google"), "activities");
			assertEquals("g31", activity.getString("actor"));
			// The sent content starts with the typed text and ends with the item's link.
			assertTrue(activity.getString("content"), activity.getString("content").startsWith("Nice"));
			assertTrue(activity.getString("content"), activity.getString("content").endsWith("http://blog.example/hello"));
		}
	}

	@Test
	public void textFromAnotherAppSharedThroughEachAlias() throws Exception {
		// Every alias must be among the activities that answer a text/plain SEND intent.
		List<ResolveInfo> targets = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(sent("x"), 0);
		// Each row gives the alias suffix, the stub service key, the list that service records
		// into, and the field that holds the sent text.
		String[][] aliases = {{".ShareTwitter", "twitter", "tweets", "text"},
				{".ShareFacebook", "facebook", "posts", "message"}, {".ShareBuzz", "google", "activities", "content"}};
		for (String[] alias : aliases) {
			String name = "com.garnotra.client.android" + alias[0];
			assertTrue(name, targets.stream().anyMatch(r -> r.activityInfo.name.equals(name)));
			Activity share = viaAlias(name, "From another app via " + alias[1]);
			Steps.click(share, R.string.go_button_title);
			// Each alias is sent and finished before the next one, so last reads that alias's own
			// entry.
			Ui.waitFor("sent", share::isFinishing);
			synchronized (Stubs.start()) {
				assertEquals("From another app via " + alias[1],
						last(Stubs.state().getJSONObject(alias[1]), alias[2]).getString(alias[3]));
			}
		}
	}

	@Test
	public void textFromAnotherAppWhileLoggedOutGoesHome() {
		// When nobody is signed in, text arriving from another app cannot be shared.
		User.getCurrent().logout();
		Activity share = viaAlias("com.garnotra.client.android.ShareTwitter", "Hi");
		assertTrue(share.isFinishing());
		assertEquals(share.getString(R.string.share_notloggedin), ShadowToast.getTextOfLatestToast());
		// The only activity started is home, and the second lookup confirms that nothing else was
		// started.
		assertEquals(HomeActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(share).getNextStartedActivity());
	}

	/** Android starts the alias's target, ShareActivity, with the alias as the intent's component. */
	private static Activity viaAlias(String alias, String text) {
		// The component is set to the alias, while the activity actually built is ShareActivity.
		// This mirrors how the platform starts the alias's target.
		Intent intent = sent(text).setComponent(new ComponentName(RuntimeEnvironment.getApplication(), alias));
		// setup runs the activity through creation, start and resume, so any redirect or finish
		// has happened once it returns.
		return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
	}

	private static Intent sent(String text) {
		return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
	}

	private static JSONObject last(JSONObject service, String list) throws Exception {
		JSONArray a = service.getJSONArray(list);
		// The newest entry is at the end. An empty list makes getJSONObject(-1) throw a
		// JSONException.
		return a.getJSONObject(a.length() - 1);
	}

	/** From home, My Content, the item, then the item's menu entry with that key. */
	private static Activity share(int actionKey, Predicate<Item> which) {
		Activity home = Ui.launch();
		// The My Content button opens a list of items.
		home.findViewById(R.id.home_btn_content).performClick();
		Activity iterator = Ui.next(home);
		ListView list = (ListView) iterator.findViewById(android.R.id.list);
		// More than two rows are needed because the loop skips the first and last rows.
		Ui.waitFor("items", () -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		// Rows that are not Items, or that the predicate rejects, are passed over. The first match
		// wins.
		for (int p = 1; p < list.getAdapter().getCount() - 1; p++) {
			Object row = list.getAdapter().getItem(p);
			if (row instanceof Item && which.test((Item) row)) {
				list.performItemClick(null, p, list.getAdapter().getItemId(p));
				Activity item = Ui.next(iterator);
				// The action key picks which share screen the item's menu opens.
				item.onOptionsItemSelected(new RoboMenuItem(actionKey));
				return Ui.next(item);
			}
		}
		throw new AssertionError("no such item");
	}
}
