/*
 * Tests the settings screen opened from the home menu, checking that each preference reaches the
 * shared Config and has its effect. Before each test a user is logged in, home is launched, its
 * settings item is selected, and the activity that starts is kept as mSettings. The helpers
 * choose, click and pref find a preference by its shown title, so the tests never depend on
 * preference keys. Config, the iterator and stream stores and the stub server are shared between
 * tests, so a test that changes server tokens or flags puts them back.
 */
package com.garnotra.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.garnotra.client.android.utils.StorageUtils;
import com.garnotra.client.config.Config;
import com.garnotra.client.core.items.ItemsStore;
import com.garnotra.client.core.iterators.IteratorsStore;
import com.garnotra.client.core.streams.StreamsStore;
import com.garnotra.client.core.user.User;
import com.garnotra.testing.Stubs;
import com.garnotra.testing.Ui;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Settings from the home menu: 8 open, 66 preferences, 67 clear cached data, 69 version, 16 log
 * out, 63 send feedback, 64 share this app, 65 the FAQ.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Home is kept so that settings can be reopened from it and so the logout test can check that
	 * it finishes.
	 */
	private Activity mHome;
	/**
	 * Reassigned when a test reopens settings, so the helpers always search the current screen.
	 */
	private PreferenceActivity mSettings;

	@Before
	public void openSettingsFromHome() throws Exception {
		// Login comes before launch because the logout and feedback tests need a signed-in user.
		Ui.login();
		mHome = Ui.launch();
		mHome.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
		// Selecting the menu item starts the settings activity, and Ui.next returns that activity.
		mSettings = (PreferenceActivity) Ui.next(mHome);
	}

	@After
	public void closeAll() {
		// JUnit runs this after every test, including a failed one.
		Ui.closeAll();
	}

	@Test
	public void displayPreferencesAreStoredAndUsed() {
		// choose waits until Config holds the string "125", and getInt then reads the same entry
		// as a number.
		choose(R.string.settings_fontsize_title, "125");
		assertEquals(125, Config.getShared().getInt("fontSize"));

		choose(R.string.settings_widgetticking_title, "15");
		AlarmManager alarms = (AlarmManager) mSettings.getSystemService(Context.ALARM_SERVICE);
		// Choosing "15" must schedule the next alarm between 13000 and 15000 ms from now, which
		// leaves up to 2000 ms for the time spent before this check.
		long at = shadowOf(alarms).getNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
		assertTrue(at > 13000 && at <= 15000);

		choose(R.string.settings_startupscreen_title, "1");
		assertEquals(1, Config.getShared().getInt("startupScreen"));
		// The choice is also written as a string to the "garnotra_preferences_1" store, under the
		// user-scoped key that getUserKey builds.
		assertEquals("1", mSettings.getSharedPreferences("garnotra_preferences_1", 0)
				.getString(Config.getShared().getUserKey("startupScreen"), null));
		// choose only returns once Config holds "0", so the change has been applied before the
		// test goes on.
		choose(R.string.settings_startupscreen_title, "0");

		CheckBoxPreference volume = (CheckBoxPreference) pref(R.string.settings_volume_title);
		// One click toggles the box. Waiting for it to be unchecked means the test expects volume
		// controls to start on, and the stored value is the string "false".
		volume.performClick(mSettings.getPreferenceScreen());
		Ui.waitFor("volume", () -> !volume.isChecked());
		assertEquals("false", mSettings.getSharedPreferences("garnotra_preferences_1", 0)
				.getString(Config.getShared().getUserKey("volumeControls"), null));
	}

	@Test
	public void contentPreferencesClearIteratorsAndMobileDataWarns() {
		// Creates an iterator over stream 0 with its default options and keeps its key, so the
		// test can check that changing the time filter discards it.
		int key = IteratorsStore.getShared().get(StreamsStore.getShared().get(0L), StreamsStore.getShared().get(0L).getDefaultOptions(), true).getKey();
		choose(R.string.settings_timefilter_title, "24");
		assertNull(IteratorsStore.getShared().get(key));
		assertEquals(24, Config.getShared().getInt("timeFilter"));
		// The summary is rebuilt from the new value as the hours form of the summary string with
		// 24.
		assertEquals(mSettings.getString(R.string.settings_timefilter_summary_hours, 24), pref(R.string.settings_timefilter_title).getSummary());

		// A new iterator is needed because the previous one was removed by the time filter change.
		key = IteratorsStore.getShared().get(StreamsStore.getShared().get(0L), StreamsStore.getShared().get(0L).getDefaultOptions(), true).getKey();
		choose(R.string.settings_twitterlinks_title, "true");
		assertNull(IteratorsStore.getShared().get(key));
		assertTrue(Config.getShared().getBoolean("tweetsLinksOnly"));

		choose(R.string.settings_load_items_title, "30");
		assertEquals(30, Config.getShared().getInt("itemsCount"));

		choose(R.string.settings_background_data_title, "true");
		// Allowing background data on any network shows a warning toast as well as setting
		// prefetchOnMobile.
		assertEquals(mSettings.getString(R.string.settings_background_data_any_warning), ShadowToast.getTextOfLatestToast());
		assertTrue(Config.getShared().getBoolean("prefetchOnMobile"));
	}

	@Test
	public void clearCachedDataDropsIteratorsAndTheUnusedDatabaseCopy() throws Exception {
		// A database file is placed in the external database directory for clear cached data to
		// delete. createNewFile returns true only if the file did not exist, so a file left behind
		// by an earlier run fails the test here.
		File stale = new File(StorageUtils.getExternalDatabaseDir(), "garnotra.db");
		stale.getParentFile().mkdirs();
		assertTrue(stale.createNewFile());
		int key = IteratorsStore.getShared().get(StreamsStore.getShared().get(0L), StreamsStore.getShared().get(0L).getDefaultOptions(), true).getKey();
		click(R.string.settings_cleardata_title);
		// A dialog must be showing right after the click, while clearing runs.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Clearing finishes in the background, so the test waits for the file to disappear before
		// checking that the iterator was dropped.
		Ui.waitFor("clearing", () -> !stale.exists());
		assertNull(IteratorsStore.getShared().get(key));
	}

	@Test
	public void aboutShowsVersionAndBuildWhenInternal() {
		// With the internal flag off, the summary is formatted with the version "1.0" alone.
		assertEquals(mSettings.getString(R.string.settings_garnotra_summary, "1.0"), pref(R.string.settings_garnotra_title).getSummary());
		// The flag is cleared again before the assertion, so the internal summary checked below
		// must have been fixed when the reopened screen was created.
		Config.getShared().setGlobalBoolean("appInternal", true);
		mHome.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
		mSettings = (PreferenceActivity) Ui.next(mHome);
		Config.getShared().setGlobalBoolean("appInternal", false);
		// The internal summary takes both the version "1.0" and the build "1".
		assertEquals(mSettings.getString(R.string.settings_garnotra_summary_internal, "1.0", "1"),
				pref(R.string.settings_garnotra_title).getSummary());
	}

	@Test
	public void logoutClearsStoresAndClosesHomeAndSettings() {
		// Sign out asks for confirmation first, and the test accepts it with the positive button.
		click(R.string.settings_signout_title);
		Ui.waitFor("confirmation", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// Both settings and home must finish. The stores, both access tokens and the reader
		// service are then checked to be empty.
		Ui.waitFor("logout", () -> mSettings.isFinishing() && mHome.isFinishing());
		assertFalse(User.getCurrent().isLoggedIn());
		assertNull(StreamsStore.getShared().get(0L));
		assertEquals(0, ItemsStore.getShared().search("").size());
		assertNull(Config.getShared().getString("accessToken"));
		assertNull(User.getCurrent().getReaderService());
		assertNull(Config.getShared().getString("readerAccessToken"));
		// After logout a fresh HomeActivity is started from settings.
		assertTrue(Ui.next(mSettings) instanceof HomeActivity);
	}

	@Test
	public void feedbackReachesServerAndServerErrorIsShown() throws Exception {
		// Feedback opens its own activity. Pressing go sends the text and finishes that activity.
		click(R.string.settings_feedback_title);
		final Activity feedback = Ui.next(mSettings);
		EditText text = (EditText) feedback.findViewById(R.id.text);
		text.setText("Love it");
		feedback.findViewById(R.id.go_button).performClick();
		Ui.waitFor("sent", () -> feedback.isFinishing());
		// In these tests every read or change of Stubs.state() holds the lock on the object that
		// Stubs.start() returns.
		synchronized (Stubs.start()) {
			JSONArray sent = Stubs.state().getJSONObject("api").getJSONArray("feedback");
			// The last entry in the feedback list is the one just sent.
			JSONObject last = sent.getJSONObject(sent.length() - 1);
			assertEquals("alice@example.com", last.getString("user"));
			// The server receives the typed text followed by a separator and App, User and OS
			// lines. Only the part up to "OS: Android " is compared, because the OS version
			// follows it.
			assertTrue(last.getString("text").startsWith("Love it\n\n--------------------\n\n"
					+ "App: com.garnotra.client.android\nUser: Alice A, alice@example.com\nOS: Android "));
		}

		JSONObject tokens;
		// The app's current access token is kept so that it can be restored.
		String token = Config.getShared().getString("accessToken");
		synchronized (Stubs.start()) {
			tokens = Stubs.state().getJSONObject("api").getJSONObject("tokens");
			// Moving the server's entry for that token to the key "saved" makes the server stop
			// accepting the app's token, so the next send fails.
			tokens.put("saved", tokens.remove(token));
		}
		click(R.string.settings_feedback_title);
		final Activity failing = Ui.next(mSettings);
		((EditText) failing.findViewById(R.id.text)).setText("Again");
		failing.findViewById(R.id.go_button).performClick();
		// On failure the feedback screen stays open and shows an alert, whose message must end in
		// "(101)".
		Ui.waitFor("error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).endsWith("(101)"));
		assertFalse(failing.isFinishing());
		synchronized (Stubs.start()) {
			// Moves the entry back under the real token so that the stub server accepts this user
			// again.
			tokens.put(token, tokens.remove("saved"));
		}
	}

	@Test
	public void shareThisAppOffersChooserWithTextOnly() {
		click(R.string.settings_sharethisapp_title);
		// Share this app starts a chooser rather than a share target directly.
		Intent chooser = shadowOf(mSettings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual SEND intent in EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The extra must be true. The default of false makes a missing extra fail the test.
		assertTrue(share.getBooleanExtra("com.garnotra.client.android.TEXT_ONLY", false));
		assertEquals(mSettings.getString(R.string.share_sharethisapp_text), share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
	}

	@Test
	public void faqOpensItsPage() {
		click(R.string.settings_faq_title);
		Activity page = Ui.next(mSettings);
		// The FAQ screen shows the preference's own title and loads the FAQ page in its WebView.
		assertEquals(mSettings.getString(R.string.settings_faq_title), ((TextView) page.findViewById(R.id.title)).getText().toString());
		assertEquals("http://st.example/mobileweb/html/NativeAppPages/faq_android.html",
				shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	/** Picks a value in a list preference's dialog (which closes itself through a post that Robolectric holds back). */
	private void choose(int title, String value) {
		ListPreference list = (ListPreference) pref(title);
		// Clicking the preference opens its list dialog, which is then the latest alert dialog.
		list.performClick(mSettings.getPreferenceScreen());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The item is clicked by the index of the value within the list's values, not by its shown
		// label.
		shadowOf(dialog).clickOnItem(list.findIndexOfValue(value));
		// The dialog is dismissed by hand so that the next choose does not find this dialog still
		// open.
		dialog.dismiss();
		// Drops as many leading characters as getUserKey("") has, turning the preference's
		// user-scoped key into the plain Config name. The helper then waits until Config holds the
		// chosen value as a string.
		Ui.waitFor(value, () -> value.equals(Config.getShared().getString(list.getKey().substring(
				Config.getShared().getUserKey("").length()))));
	}

	private void click(int title) {
		pref(title).performClick(mSettings.getPreferenceScreen());
	}

	private Preference pref(int title) {
		// The title resource is resolved to text, because find matches preferences by their shown
		// titles.
		return find(mSettings.getPreferenceScreen(), mSettings.getString(title));
	}

	/**
	 * A depth-first search in which the first match wins. Null titles are skipped, and null is
	 * returned when nothing matches, so a caller fails on its first use of the result.
	 */
	private static Preference find(PreferenceGroup group, String title) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			if (p.getTitle() != null && title.equals(p.getTitle().toString())) {
				return p;
			}
			Preference inner = p instanceof PreferenceGroup ? find((PreferenceGroup) p, title) : null;
			if (inner != null) {
				return inner;
			}
		}
		return null;
	}
}
