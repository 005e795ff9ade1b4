/*
 * Drives the three home service buttons through each case they branch on: logged out, stream
 * already present, credentials present but no stream, and no credentials at all. The stub account
 * is trimmed under the stub lock before login and launch, so the logged-in home starts from that
 * state. Each click is judged by what follows it: the login tip dialog, the activity it starts and
 * its extras, or the toast and the stream it adds.
 */
package com.garnotra.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.garnotra.client.core.streams.StreamsStore;
import com.garnotra.testing.Stubs;
import com.garnotra.testing.Ui;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 4: the home's Twitter, Facebook and Buzz buttons. */
@RunWith(RobolectricTestRunner.class)
public class HomeServicesTest {

	@Test
	public void serviceButtonsOpenTheStreamOrAddItOrConnectFirst() throws Exception {
		// With nobody logged in, the button only raises the login tip, so the dialog message is
		// checked rather than a started activity.
		Activity loggedOut = Ui.launch();
		loggedOut.findViewById(R.id.home_btn_twitter).performClick();
		assertEquals(loggedOut.getString(R.string.home_logintip_text),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Facebook is connected without its stream; Buzz is not connected at all.
		synchronized (Stubs.start()) {
			JSONObject alice = Stubs.alice();
			// Removing the buzz credential while keeping facebook's leaves facebook connected
			// without a stream and buzz not connected.
			alice.getJSONObject("creds").remove("buzz");
			JSONArray kept = new JSONArray();
			for (int i = 0; i < alice.getJSONArray("streams").length(); i++) {
				JSONObject stream = alice.getJSONArray("streams").getJSONObject(i);
				// The pattern must match the whole location, so only those two exact service
				// streams are dropped. The array is rebuilt rather than edited in place, which
				// keeps the loop index valid.
				if (!stream.optString("location").matches("http://(facebook|googlebuzz)")) {
					kept.put(stream);
				}
			}
			alice.put("streams", kept);
		}
		Ui.login();
		Activity home = Ui.launch();

		home.findViewById(R.id.home_btn_twitter).performClick();
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(IteratorActivity.class.getName(), open.getComponent().getClassName());
		// An existing stream is opened directly, and its id travels in the extra; here the twitter
		// stream is 12.
		assertEquals(12L, open.getLongExtra(IteratorActivity.EXTRA_STREAM_ID, 0));

		home.findViewById(R.id.home_btn_facebook).performClick();
		// Adding a stream finishes asynchronously, so the success toast is polled for. No activity
		// starts, as the next lines confirm.
		Ui.waitFor("stream added", () -> home.getString(R.string.addsocial_success).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(StreamsStore.getShared().getServiceStream(1) != null);
		assertNull(shadowOf(home).getNextStartedActivity());
		synchronized (Stubs.start()) {
			assertTrue(Stubs.alice().getJSONArray("streams").toString().contains("facebook"));
		}

		home.findViewById(R.id.home_btn_buzz).performClick();
		// Without a credential the button starts the connect screen instead, with 2 in the service
		// extra.
		Intent connect = shadowOf(home).getNextStartedActivity();
		assertEquals(GoogleConnectActivity.class.getName(), connect.getComponent().getClassName());
		assertEquals(2, connect.getIntExtra(GoogleConnectActivity.EXTRA_SERVICE, 0));
	}
}
