/*
 * Covers the login paths: the button from the home login bar, the keyboard's Go action, and the
 * autologin extras. It also covers a wrong password leading to a reset request, and local checks
 * that stop bad input before any request. Each test starts the stub server first. Asynchronous
 * results are polled through Ui.waitFor, and dialog text is read through message(), so a wait can
 * begin before any dialog exists.
 */
package com.garnotra.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.garnotra.client.core.user.User;
import com.garnotra.testing.Stubs;
import com.garnotra.testing.Ui;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Jobs 10, 13 and 14: from the home login bar to LoginActivity; logging in with the button, the
 * keyboard's Go and the autologin extra; a wrong password offers the password reset.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@After
	public void closeAll() {
		Ui.closeAll();
	}

	@Test
	public void loginFromHomeReachesHomeLoggedIn() {
		// The stub must run before any screen starts. Elsewhere its return value serves as the
		// lock around stub state.
		Stubs.start();
		Activity home = Ui.launch();
		home.findViewById(R.id.login_bar).findViewById(R.id.button).performClick();
		final Activity login = Ui.next(home);
		assertTrue(login instanceof LoginActivity);

		((EditText) login.findViewById(R.id.username)).setText("alice@example.com");
		((EditText) login.findViewById(R.id.password)).setText("secret5");
		login.findViewById(R.id.login_button).performClick();
		// A successful login finishes the login screen asynchronously, so that is what the test
		// waits for.
		Ui.waitFor("login", () -> login.isFinishing());

		assertTrue(User.getCurrent().isLoggedIn());
		// Ui.next follows the activity the login started; it must be home.
		Activity after = Ui.next(login);
		assertTrue(after instanceof HomeActivity);
		// Once logged in, home hides the login bar and shows level 2, the stub account's meter
		// level.
		assertEquals(View.GONE, after.findViewById(R.id.login_bar).getVisibility());
		assertEquals(after.getString(R.string.intuition_level2),
				((TextView) after.findViewById(R.id.intuition_bar).findViewById(R.id.level)).getText().toString());
	}

	@Test
	public void autologinExtraLogsInAtOnce() {
		Stubs.start();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
				.putExtra(LoginActivity.EXTRA_USERNAME, "alice@example.com")
				.putExtra(LoginActivity.EXTRA_PASSWORD, "secret5").putExtra(LoginActivity.EXTRA_AUTOLOGIN, true);
		// Username, password and the autologin flag together log in without any click.
		final Activity login = Ui.start(intent);
		Ui.waitFor("login", () -> login.isFinishing());
		assertTrue(User.getCurrent().isLoggedIn());
		assertTrue(Ui.next(login) instanceof HomeActivity);
	}

	@Test
	public void wrongPasswordByGoKeyOffersPasswordReset() throws Exception {
		Stubs.start();
		final Activity login = Ui.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		((EditText) login.findViewById(R.id.username)).setText("alice@example.com");
		EditText password = (EditText) login.findViewById(R.id.password);
		password.setText("wrong");
		// The Go action submits the form the same way the login button does.
		password.onEditorAction(EditorInfo.IME_ACTION_GO);
		Ui.waitFor("login error", () -> message().equals(login.getString(R.string.error_login_incorrect_credentials)));

		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(User.getCurrent().isLoggedIn());
		// The negative button on the error dialog leads to the reset offer. The offer's positive
		// button then sends the reset request, which the stub records under resets.
		error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Ui.waitFor("reset offer", () -> message().equals(login.getString(R.string.login_forgot_password_message)));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Ui.waitFor("reset request", () -> {
			// The stub state is read under the same lock the other tests use around it.
			synchronized (Stubs.start()) {
				JSONArray resets = Stubs.state().getJSONObject("api").optJSONArray("resets");
				return resets != null && "alice@example.com".equals(resets.getJSONObject(0).getString("email"));
			}
		});
	}

	@Test
	public void malformedEmailOrEmptyPasswordIsRefusedWithoutRequest() {
		Stubs.start();
		Activity login = Ui.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		((EditText) login.findViewById(R.id.username)).setText("alice@example");
		((EditText) login.findViewById(R.id.password)).setText("secret5");
		login.findViewById(R.id.login_button).performClick();
		assertEquals(login.getString(R.string.error_login_invalid_username), message());
		assertFalse(User.getCurrent().isLoggingIn());

		((EditText) login.findViewById(R.id.username)).setText("alice@example.com");
		((EditText) login.findViewById(R.id.password)).setText("");
		// An empty password is refused the same way, and the screen stays open.
		login.findViewById(R.id.login_button).performClick();
		assertEquals(login.getString(R.string.error_login_invalid_password), message());
		assertFalse(User.getCurrent().isLoggingIn());
		assertFalse(login.isFinishing());
	}

	private static String message() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// An empty string stands in while no dialog exists yet, so polling never fails on null.
		return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
	}
}
