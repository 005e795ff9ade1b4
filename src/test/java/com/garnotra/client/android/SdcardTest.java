/*
 * Logs in by autologin with external storage mounted, accepts home's offer to move the database to
 * the SD card, and then moves it back from Settings. The database files are counted directly with
 * SQLite, apart from the app. A row inserted through the content provider after the move must land
 * in the external file and come back with the internal copy.
 */
package com.garnotra.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;

import com.garnotra.client.android.provider.ProviderConsts;
import com.garnotra.client.android.utils.StorageUtils;
import com.garnotra.client.config.Config;
import com.garnotra.testing.Stubs;
import com.garnotra.testing.Ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Jobs 11 and 68: after a login, home offers to move the database to the SD card and moves it (the
 * provider goes on with the moved file); Settings moves it back.
 */
@RunWith(RobolectricTestRunner.class)
public class SdcardTest {

	@After
	public void closeAll() {
		Ui.closeAll();
	}

	@Test
	public void offerAfterLoginMovesDatabaseToSdcardAndSettingsMovesItBack() throws Exception {
		Stubs.start();
		// The storage state is set to mounted before login, before home decides whether to make
		// the offer.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final Activity login = Ui.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
				.putExtra(LoginActivity.EXTRA_USERNAME, "alice@example.com")
				.putExtra(LoginActivity.EXTRA_PASSWORD, "secret5").putExtra(LoginActivity.EXTRA_AUTOLOGIN, true));
		Ui.waitFor("login", () -> login.isFinishing());
		final Activity home = Ui.next(login);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.sdcard_dialog_message), String.valueOf(shadowOf(offer).getMessage()));
		// Once the offer has been shown, the global offer flag is gone.
		assertFalse(Config.getShared().hasGlobal("offerSdcardDatabase"));

		File internal = RuntimeEnvironment.getApplication().getDatabasePath("garnotra.db");
		File external = new File(StorageUtils.getExternalDatabaseDir(), "garnotra.db");
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Ui.waitFor("move to SD card", () -> home.getString(R.string.sdcard_success_external).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(external.exists());
		// The move leaves no internal file behind, so the provider can only be using the external
		// one.
		assertFalse(internal.exists());
		int before = streams(external);
		assertTrue(before > 0);
		ContentValues row = new ContentValues();
		row.put("streamid", 777);
		row.put("type", 1);
		row.put("title", "After the move");
		// The insert goes through the provider, so the count in the external file rising by one
		// shows the provider writes to the moved file.
		RuntimeEnvironment.getApplication().getContentResolver().insert(ProviderConsts.StreamsTable.CONTENT_URI, row);
		int moved = streams(external);
		assertEquals(before + 1, moved);

		// A lone RoboMenuItem with the settings id opens Settings without building the options
		// menu.
		home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
		PreferenceActivity settings = (PreferenceActivity) Ui.next(home);
		// The preference is found by its title anywhere in the nested groups, and clicking it
		// starts the move back.
		find(settings.getPreferenceScreen(), settings.getString(R.string.settings_sdcard_title)).performClick(settings.getPreferenceScreen());
		Ui.waitFor("move back", () -> home.getString(R.string.sdcard_success_internal).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(Config.getShared().getGlobalBoolean("sdcardDatabase"));
		// The internal copy holds the row added after the move, so nothing written on the SD card
		// was lost.
		assertEquals(moved, streams(internal));
	}

	private static int streams(File file) {
		// The file is opened read-only with SQLite rather than through the provider. The cursor
		// closes with try-with-resources and the database closes in finally.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM streams", null)) {
			// COUNT(*) always returns one row, so the first row holds the answer.
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			db.close();
		}
	}

	private static Preference find(PreferenceGroup group, String title) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			// The search is depth first. A group's own title is checked only when none of its
			// children match, and null comes back when nothing in the tree matches.
			Preference inner = p instanceof PreferenceGroup ? find((PreferenceGroup) p, title) : null;
			if (inner != null || (p.getTitle() != null && title.equals(p.getTitle().toString()))) {
				return inner != null ? inner : p;
			}
		}
		return null;
	}
}
