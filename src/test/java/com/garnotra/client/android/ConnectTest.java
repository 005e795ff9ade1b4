/*
 * Robolectric tests that connect and disconnect outside services through Settings and the connect
 * screens, against the stub server. Each test logs in first, then uses the Steps helpers to tap
 * preferences, confirm dialogs and fill in forms. Every outcome is checked in up to four places:
 * the current User's service, the tokens stored in Config, the service streams in StreamsStore (0
 * Twitter, 1 Facebook, 2 Buzz) and the credentials the stub holds. Google sign-ins go through
 * playAuthorizePage, and afterRestart reads the saved configuration back as a new start of the app
 * would.
 */
package com.garnotra.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.webkit.WebView;

import com.facebook.android.Facebook;
import com.garnotra.client.android.persistence.ConfigurationPersistence;
import com.garnotra.client.config.Config;
import com.garnotra.client.core.streams.StreamsStore;
import com.garnotra.client.core.user.User;
import com.garnotra.testing.Stubs;
import com.garnotra.testing.Ui;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Jobs 50-56: connecting Twitter, Facebook, Buzz, Reader and Instapaper, and disconnecting them
 * from Settings, against the replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

	@Before
	public void logIn() {
		Ui.login();
	}

	@Test
	public void twitterDisconnectsThenConnectsWithScreenNameAndPassword() throws Exception {
		PreferenceActivity settings = Steps.settings();
		Steps.clickPref(settings, R.string.settings_twitter_title);
		// Disconnecting asks for confirmation first and runs in the background, so the test waits
		// until the User no longer has the service.
		Steps.confirm();
		Ui.waitFor("disconnect", () -> User.getCurrent().getTwitterService() == null);
		assertFalse(Config.getShared().has("twitterAccessToken"));
		assertNull(StreamsStore.getShared().getServiceStream(0));
		synchronized (Stubs.start()) {
			assertFalse(Stubs.alice().getJSONObject("creds").has("twitteroauth"));
		}

		Steps.clickPref(settings, R.string.settings_twitter_title);
		Activity connect = Ui.next(settings);
		assertTrue(connect instanceof TwitterConnectActivity);
		Steps.type(connect, R.id.username, "alice");
		// A wrong password shows the Twitter error in a dialog and keeps the screen open for
		// another try.
		Steps.type(connect, R.id.password, "wrong");
		Steps.click(connect, R.string.go_button_title);
		String error = Steps.nextDialogMessage(ShadowDialog.getLatestDialog());
		assertTrue(error, error.contains("Twitter did not accept"));
		assertFalse(connect.isFinishing());

		Steps.type(connect, R.id.password, "twpass5");
		Steps.click(connect, R.string.go_button_title);
		Ui.waitFor("connected", connect::isFinishing);
		assertEquals(connect.getString(R.string.twitterconnect_success), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(connect).getResultCode());
		assertNotNull(StreamsStore.getShared().getServiceStream(0));
		synchronized (Stubs.start()) {
			JSONObject cred = Stubs.alice().getJSONObject("creds").getJSONObject("twitteroauth");
			assertEquals("alice", cred.getString("username"));
			// The public part of the stored credential is the token the app saves in Config.
			assertEquals(cred.getString("pub"), Config.getShared().getString("twitterAccessToken"));
		}
	}

	@Test
	public void facebookDisconnectsThenConnectsThroughTheSdk() throws Exception {
		PreferenceActivity settings = Steps.settings();
		Steps.clickPref(settings, R.string.settings_facebook_title);
		Steps.confirm();
		Ui.waitFor("disconnect", () -> User.getCurrent().getFacebookService() == null);
		assertFalse(Config.getShared().has("fbAccessToken"));
		assertNull(StreamsStore.getShared().getServiceStream(1));

		Steps.clickPref(settings, R.string.settings_facebook_title);
		Activity connect = Ui.next(settings);
		// No input is given here: the connect screen finishes by itself through the Facebook SDK
		// class.
		Ui.waitFor("connected", connect::isFinishing);
		assertEquals(connect.getString(R.string.facebook_connect_success), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(connect).getResultCode());
		assertNotNull(StreamsStore.getShared().getServiceStream(1));
		synchronized (Stubs.start()) {
			JSONObject cred = Stubs.alice().getJSONObject("creds").getJSONObject("facebookoauth");
			assertEquals(User.getCurrent().getFacebookService().getUserId(), cred.getString("pub"));
			assertEquals(cred.getString("priv"), Config.getShared().getString("fbAccessToken"));
			assertTrue(cred.getString("priv").startsWith("fbtoken-"));
		}
	}

	@Test
	public void facebookSignInCancelledOrFailedConnectsNothing() throws Exception {
		String before;
		synchronized (Stubs.start()) {
			before = Stubs.alice().getJSONObject("creds").toString();
		}
		// Each entry pairs how the sign-in ends with the toast text expected. A null text means no
		// toast at all.
		String[][] endings = {{"cancel", null}, {"facebookError", "The user denied the app"},
				{"dialogError", "The sign-in page could not be loaded"}};
		for (String[] ending : endings) {
			// Clears earlier toasts so a message from the last round cannot satisfy this round's
			// check.
			ShadowToast.reset();
			// This static field chooses how the next Facebook sign-in ends.
			Facebook.nextEnding = ending[0];
			Activity connect = Ui.start(new Intent(RuntimeEnvironment.getApplication(), FacebookConnectActivity.class));
			Ui.waitFor("closed", connect::isFinishing);
			assertEquals(Activity.RESULT_CANCELED, shadowOf(connect).getResultCode());
			assertEquals(ending[1], ShadowToast.getTextOfLatestToast());
		}
		synchronized (Stubs.start()) {
			// After all three endings the stub's credentials must be exactly as they were.
			assertEquals(before, Stubs.alice().getJSONObject("creds").toString());
		}
	}

	@Test
	public void buzzDisconnectsThenConnectsThroughGoogleAuthorization() throws Exception {
		PreferenceActivity settings = Steps.settings();
		Steps.clickPref(settings, R.string.settings_buzz_title);
		Steps.confirm();
		Ui.waitFor("disconnect", () -> User.getCurrent().getBuzzService() == null);
		assertFalse(Config.getShared().has("googleAccessToken"));
		assertNull(StreamsStore.getShared().getServiceStream(2));

		Steps.clickPref(settings, R.string.settings_buzz_title);
		Activity connect = Ui.next(settings);
		playAuthorizePage(connect);
		Ui.waitFor("connected", connect::isFinishing);
		assertEquals(connect.getString(R.string.googleconnect_success_buzz), ShadowToast.getTextOfLatestToast());
		assertNotNull(StreamsStore.getShared().getServiceStream(2));
		assertEquals("g31", Config.getShared().getString("googleUserId"));
		synchronized (Stubs.start()) {
			JSONObject cred = Stubs.alice().getJSONObject("creds").getJSONObject("buzz");
			// The credential holds a newly granted token, not gb-token-1, and the Buzz service
			// uses that same token.
			assertNotEquals("gb-token-1", cred.getString("pub"));
			assertEquals(cred.getString("pub"), User.getCurrent().getBuzzService().getAccessToken());
		}
	}

	@Test
	public void readerConnectsAsASavedService() throws Exception {
		// Service 3 is Reader. It is started directly rather than from Settings and must be saved
		// both in Config and as a googlereader stream on the server.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoogleConnectActivity.class)
				.putExtra(GoogleConnectActivity.EXTRA_SERVICE, 3);
		Activity connect = Ui.start(intent);
		playAuthorizePage(connect);
		Ui.waitFor("connected", connect::isFinishing);
		assertEquals(connect.getString(R.string.googleconnect_success_reader), ShadowToast.getTextOfLatestToast());
		assertEquals(User.getCurrent().getReaderService().getAccessToken(), Config.getShared().getString("readerAccessToken"));
		synchronized (Stubs.start()) {
			JSONObject cred = Stubs.alice().getJSONObject("creds").getJSONObject("googlereader");
			assertEquals(cred.getString("pub"), Config.getShared().getString("readerAccessToken"));
			assertTrue(Stubs.alice().getJSONArray("streams").toString().contains("googlereader"));
		}
	}

	@Test
	public void googleCallbackWithoutVerifierCancels() {
		Activity connect = Ui.start(new Intent(RuntimeEnvironment.getApplication(), GoogleConnectActivity.class)
				.putExtra(GoogleConnectActivity.EXTRA_SERVICE, 2));
		WebView web = (WebView) connect.findViewById(R.id.webview);
		Ui.waitFor("authorize page", () -> shadowOf(web).getLastLoadedUrl() != null);
		// A callback without a verifier is refused right away, with no background step, so the
		// screen is closed and cancelled by the time this call returns.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "goog://success?oauth_token=x");
		assertTrue(connect.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(connect).getResultCode());
		assertEquals(connect.getString(R.string.error_google_authorization), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void instapaperConnectsAcrossRestartsAndDisconnects() throws Exception {
		PreferenceActivity settings = Steps.settings();
		Steps.clickPref(settings, R.string.settings_instapaper_title);
		Activity connect = Ui.next(settings);
		Steps.type(connect, R.id.username, "alice@example.com");
		Steps.type(connect, R.id.password, "nope");
		Steps.click(connect, R.string.go_button_title);
		assertEquals("Instapaper refused the username and password.", Steps.nextDialogMessage(ShadowDialog.getLatestDialog()));
		Steps.type(connect, R.id.password, "ippass5");
		Steps.click(connect, R.string.go_button_title);
		Ui.waitFor("connected", connect::isFinishing);
		assertEquals(connect.getString(R.string.instapaperconnect_success), ShadowToast.getTextOfLatestToast());
		// The password must be readable from a Config built fresh from storage, not only from the
		// one in memory.
		assertEquals("ippass5", afterRestart().getString("instapaperPassword"));

		Steps.clickPref(settings, R.string.settings_instapaper_title);
		Steps.confirm();
		Ui.waitFor("disconnect", () -> User.getCurrent().getInstapaperService() == null);
		// After disconnecting, the username is gone from stored settings as well.
		assertFalse(afterRestart().has("instapaperUsername"));
	}

	/** The configuration as the app reads it when it starts again. */
	private static Config afterRestart() {
		// The persistence delegate has to be set before loading, and the current user can only be
		// chosen after loading, from the stored activeUser value.
		Config conf = new Config();
		conf.setPersistenceDelegate(new ConfigurationPersistence(RuntimeEnvironment.getApplication()));
		conf.loadFromPersistence();
		conf.setCurrentUser(conf.getGlobalString("activeUser"));
		return conf;
	}

	/**
	 * Plays Google's sign-in page, which is not rebuilt: asks the replacement for the page the
	 * WebView was sent to, and hands its redirect to the callback URL back to the WebView.
	 */
	private static void playAuthorizePage(Activity connect) throws Exception {
		WebView web = (WebView) connect.findViewById(R.id.webview);
		Ui.waitFor("authorize page", () -> shadowOf(web).getLastLoadedUrl() != null);
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		// The stub answers the authorize page with a 302 whose Location is the app's callback URL.
		assertEquals(302, page.getResponseCode());
		String callback = page.getHeaderField("Location");
		page.disconnect();
		assertTrue(callback, callback.startsWith("goog://success?"));
		// true means the WebView client took over the callback URL instead of letting the WebView
		// load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));
	}
}
