/*
 * Tests composing a status update from home and posting it to the chosen networks through the stub
 * server. Which networks to post to is kept in three Config flags, toggled by three buttons. FLAGS
 * and BUTTONS line up by index: 0 is Twitter, 1 is Facebook and 2 is Buzz. compose opens the
 * screen from home's title bar, and choose taps only the toggles that need to change. Tests that
 * remove server tokens or the user's connected services restore them in finally.
 */
package com.garnotra.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.garnotra.client.config.Config;
import com.garnotra.client.core.services.facebook.FacebookService;
import com.garnotra.client.core.services.google.BuzzService;
import com.garnotra.client.core.services.twitter.TwitterService;
import com.garnotra.client.core.user.User;
import com.garnotra.testing.Stubs;
import com.garnotra.testing.Ui;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 and 62: a status update composed from home and posted to the chosen networks. */
@RunWith(RobolectricTestRunner.class)
public class StatusUpdateTest {

	/**
	 * The Config names of the post-to flags, in the same order as BUTTONS.
	 */
	private static final String[] FLAGS = {"postToTwitter", "postToFacebook", "postToBuzz"};
	private static final int[] BUTTONS = {R.id.btn_twitter, R.id.btn_facebook, R.id.btn_buzz};

	@Before
	public void logIn() {
		Ui.login();
	}

	@Test
	public void statusPostedToEveryChosenNetwork() throws Exception {
		Activity compose = compose();
		choose(compose, true, true, true);
		// With all three networks connected, the post-to choices are shown.
		assertEquals(View.VISIBLE, compose.findViewById(R.id.postto_wrapper).getVisibility());
		assertTrue(Config.getShared().getBoolean("postToFacebook"));
		Steps.type(compose, R.id.text, "Hello, networks");
		// Toasts are reset so that a null below means that posting itself produced no toast.
		ShadowToast.reset();
		Steps.click(compose, R.string.go_button_title);
		Ui.waitFor("posted", compose::isFinishing);
		assertNull(ShadowToast.getTextOfLatestToast());
		synchronized (Stubs.start()) {
			JSONObject state = Stubs.state();
			JSONObject tweet = last(state.getJSONObject("twitter").getJSONArray("tweets"));
			JSONObject post = last(state.getJSONObject("facebook").getJSONArray("posts"));
			JSONObject buzz = last(state.getJSONObject("google").getJSONArray("activities"));
			// The tweet is recorded under the seeded user, and every network gets the same text.
			assertEquals("alice", tweet.getString("user"));
			assertEquals("Hello, networks", tweet.getString("text"));
			assertEquals("Hello, networks", post.getString("message"));
			assertEquals("Hello, networks", buzz.getString("content"));
		}
	}

	@Test
	public void counterFollowsTheShortestChosenLimit() {
		Activity compose = compose();
		TextView counter = (TextView) compose.findViewById(R.id.counter);
		// Five characters typed, so each count below is a limit minus 5.
		Steps.type(compose, R.id.text, "12345");
		choose(compose, true, true, false);
		// With Twitter and Facebook chosen, the counter shows 135, which is 140 - 5.
		assertEquals("135", counter.getText().toString());
		choose(compose, false, true, true);
		// With Facebook and Buzz chosen, the counter shows 415, which is 420 - 5, so the smaller
		// limit applies.
		assertEquals("415", counter.getText().toString());
		choose(compose, false, false, true);
		// With Buzz alone there is no limit to count against, and the counter is hidden.
		assertEquals(View.GONE, counter.getVisibility());
		choose(compose, false, false, false);
		// With no network chosen, go shows an alert instead of posting, and the screen stays open.
		Steps.click(compose, R.string.go_button_title);
		assertEquals(compose.getString(R.string.status_nonetworks),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(compose.isFinishing());
	}

	@Test
	public void failedNetworksAreNamed() throws Exception {
		Activity compose = compose();
		choose(compose, true, true, true);
		// The server token to remove for each network, in FLAGS order.
		String[][] tokens = {{"twitter", "tw-token-1"}, {"facebook", "fb-token-1"}, {"google", "gb-token-1"}};
		// Removed tokens add up over the loop, so one network fails on the first pass, two on the
		// second and all of them on the third. Each pass expects the matching message.
		String[] expected = {compose.getString(R.string.status_fail_one, compose.getString(R.string.status_twitter)),
				compose.getString(R.string.status_fail_two, compose.getString(R.string.status_twitter),
						compose.getString(R.string.status_facebook)),
				compose.getString(R.string.status_fail_all)};
		// Holds what each removal returned, so that finally restores only the tokens that were
		// actually taken.
		Object[] removed = new Object[3];
		try {
			for (int i = 0; i < 3; i++) {
				// The network no longer accepts the user's token.
				synchronized (Stubs.start()) {
					removed[i] = Stubs.state().getJSONObject(tokens[i][0]).getJSONObject("tokens").remove(tokens[i][1]);
				}
				// The first screen has finished by the second pass, so a new one is opened. The
				// choices stay in Config, so it posts to all three again.
				Activity again = i == 0 ? compose : compose();
				Steps.type(again, R.id.text, "Try " + i);
				Steps.click(again, R.string.go_button_title);
				// The screen finishes even when networks fail, and the toast names the ones that
				// failed.
				Ui.waitFor("posted", again::isFinishing);
				assertEquals(expected[i], ShadowToast.getTextOfLatestToast());
			}
		} finally {
			synchronized (Stubs.start()) {
				for (int i = 0; i < 3; i++) {
					if (removed[i] != null) {
						Stubs.state().getJSONObject(tokens[i][0]).getJSONObject("tokens").put(tokens[i][1], removed[i]);
					}
				}
			}
		}
	}

	@Test
	public void composeFollowsTheConnectedNetworks() {
		User user = User.getCurrent();
		TwitterService twitter = user.getTwitterService();
		FacebookService facebook = user.getFacebookService();
		BuzzService buzz = user.getBuzzService();
		try {
			// With no network connected, compose shows an alert and starts nothing.
			user.setTwitterService(null);
			user.setFacebookService(null);
			user.setBuzzService(null);
			Activity home = Ui.launch();
			home.findViewById(R.id.titlebar_btn_compose).performClick();
			assertEquals(home.getString(R.string.status_notconnected),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertNull(shadowOf(home).getNextStartedActivity());

			// With one network connected there is nothing to choose: it is always posted to.
			user.setFacebookService(facebook);
			// The flag is cleared on purpose. With a single network, compose hides the choices,
			// names that network in the title and sets its flag again.
			Config.getShared().setBoolean("postToFacebook", false);
			Activity compose = compose();
			assertEquals(View.GONE, compose.findViewById(R.id.postto_wrapper).getVisibility());
			assertEquals(compose.getString(R.string.status_activity_one, compose.getString(R.string.status_facebook)),
					((TextView) compose.findViewById(R.id.titlebar_title)).getText().toString());
			assertTrue(Config.getShared().getBoolean("postToFacebook"));

			// A choice kept for a network no longer connected posts nowhere.
			user.setTwitterService(twitter);
			Config.getShared().setBoolean("postToTwitter", false);
			Config.getShared().setBoolean("postToFacebook", false);
			// Only Buzz is chosen, and Buzz is not connected, so go finds no network to post to.
			Config.getShared().setBoolean("postToBuzz", true);
			Activity none = compose();
			Steps.type(none, R.id.text, "Lost");
			Steps.click(none, R.string.go_button_title);
			assertEquals(none.getString(R.string.status_nonetworks),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertFalse(none.isFinishing());
		} finally {
			// All three services are put back so that later tests see the user's usual
			// connections.
			user.setTwitterService(twitter);
			user.setFacebookService(facebook);
			user.setBuzzService(buzz);
		}
	}

	/** Home's compose button. */
	private static Activity compose() {
		Activity home = Ui.launch();
		home.findViewById(R.id.titlebar_btn_compose).performClick();
		Activity compose = Ui.next(home);
		// Checks the type so that a test fails here rather than on a later cast or lookup.
		assertTrue(compose instanceof StatusUpdateActivity);
		return compose;
	}

	/** Taps the post-to toggles that differ from the wanted choice. */
	private static void choose(Activity compose, boolean... wanted) {
		for (int i = 0; i < 3; i++) {
			// A tap flips a flag, so a toggle is tapped only when its flag differs from the wanted
			// value. wanted must have at least three values.
			if (Config.getShared().getBoolean(FLAGS[i]) != wanted[i]) {
				compose.findViewById(BUTTONS[i]).performClick();
			}
			// Confirms that each tap actually changed the stored flag.
			assertEquals(wanted[i], Config.getShared().getBoolean(FLAGS[i]));
		}
	}

	private static JSONObject last(JSONArray list) throws Exception {
		// The newest entry is at the end of the list.
		return list.getJSONObject(list.length() - 1);
	}
}
