/*
 * Shared helpers for the package's tests that open settings, tap preferences by title, answer
 * dialogs, type text and tap views by the text they show. clickPref searches the top settings
 * screen first and, failing that, opens the sub-screen that contains the title and repeats the
 * search inside it. click finds a shown view by its text through a depth-first walk of the window.
 * Every lookup that finds nothing fails an assertion rather than returning quietly.
 */
package com.garnotra.client.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garnotra.testing.Ui;

import org.robolectric.shadows.ShadowDialog;

/** What the tests of the connect and publish jobs do on the app's screens. */
final class Steps {

	/**
	 * Only static helpers, so no instances.
	 */
	private Steps() {}

	/** Home, then Settings from its menu. */
	static PreferenceActivity settings() {
		Activity home = Ui.launch();
		shadowOf(home).clickMenuItem(R.id.menu_settings);
		// The menu click starts settings, and Ui.next returns that activity.
		return (PreferenceActivity) Ui.next(home);
	}

	/** Taps the settings row with that title, opening the sub-screen that holds it first. */
	static void clickPref(PreferenceActivity settings, int titleId) {
		String title = settings.getString(titleId);
		// clickIn returning false, meaning the title was found on no screen, fails the test with
		// the title in the message.
		assertTrue("no setting " + title, clickIn(settings.getPreferenceScreen(), settings.getListView(), title));
	}

	private static boolean clickIn(PreferenceScreen screen, ListView list, String title) {
		// The root adapter lists the screen's rows in the order the list shows them, so a row's
		// index is its position for performItemClick.
		ListAdapter rows = screen.getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			Object row = rows.getItem(i);
			if (row instanceof Preference && title.contentEquals(((Preference) row).getTitle())) {
				list.performItemClick(null, i, rows.getItemId(i));
				return true;
			}
		}
		// Only when no row on this screen has the title does the search look into sub-screens. The
		// first sub-screen whose tree holds the title is opened.
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) instanceof PreferenceScreen) {
				PreferenceScreen sub = (PreferenceScreen) rows.getItem(i);
				if (sub.getRootAdapter().getCount() > 0 && has(sub, title)) {
					list.performItemClick(null, i, rows.getItemId(i));
					// Opening a sub-screen shows it in a dialog, and the search goes on in that
					// dialog's list.
					return clickIn(sub, (ListView) sub.getDialog().findViewById(android.R.id.list), title);
				}
			}
		}
		return false;
	}

	private static boolean has(PreferenceGroup group, String title) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			// Searches the whole subtree, including nested groups, so a title deep inside still
			// selects the sub-screen that leads to it.
			if (title.contentEquals(p.getTitle()) || p instanceof PreferenceGroup && has((PreferenceGroup) p, title)) {
				return true;
			}
		}
		return false;
	}

	/** Presses the positive button of the dialog on top. */
	static void confirm() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog must be showing, and it must be an AlertDialog for the cast that follows to
		// work.
		assertTrue(dialog.isShowing());
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Waits for a dialog other than the given one and returns its message. */
	static String nextDialogMessage(final Dialog before) {
		// Waits for a different dialog object that is also showing, so an older dialog's message
		// is never returned.
		Ui.waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Taps the view that shows this text. */
	static void click(Activity activity, int textId) {
		// The search starts at the decor view, so any shown view in the window, including buttons,
		// can match.
		View view = find(activity.getWindow().getDecorView(), activity.getString(textId));
		assertNotNull("nothing shows " + activity.getString(textId), view);
		view.performClick();
	}

	private static View find(View view, String text) {
		// Only views that are currently shown match, so hidden views with the same text are
		// skipped.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
