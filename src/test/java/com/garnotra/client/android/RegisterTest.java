/*
 * Covers sign-up from the login screen and the checks the registration form makes. A successful
 * sign-up must create the stub account, log in, add a two-feed bundle and show home. Bad input is
 * refused locally, with a dialog and no request; an address already taken passes the local checks
 * but is refused by the server. fill() submits the whole form on every call, and message() reads
 * the latest dialog's text.
 */
package com.garnotra.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.garnotra.client.core.user.User;
import com.garnotra.testing.Stubs;
import com.garnotra.testing.Ui;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 15: sign up from the login screen; the form's checks and a refused account. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	@After
	public void closeAll() {
		Ui.closeAll();
	}

	@Test
	public void signupCreatesAccountLogsInAddsBundleAndShowsHome() throws Exception {
		Stubs.start();
		Activity login = Ui.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		login.findViewById(R.id.signup_button).performClick();
		final Activity register = Ui.next(login);
		assertTrue(register instanceof RegisterActivity);

		// The non-ASCII password checks that it reaches the server unchanged, as the assert on the
		// stored password confirms.
		fill(register, "Bob B", "bob@example.com", "hünter22", "hünter22");
		// The sign-up finishes the screen asynchronously; only after that are the toast, the user
		// and the next activity checked.
		Ui.waitFor("sign-up", () -> register.isFinishing());

		assertEquals(register.getString(R.string.register_success), ShadowToast.getTextOfLatestToast());
		assertTrue(User.getCurrent().isLoggedIn());
		assertEquals("bob@example.com", User.getCurrent().getEmail());
		assertTrue(Ui.next(register) instanceof HomeActivity);
		synchronized (Stubs.start()) {
			JSONObject bob = Stubs.state().getJSONObject("api").getJSONObject("users").getJSONObject("bob@example.com");
			assertEquals("Bob B", bob.getString("nickname"));
			assertEquals("hünter22", bob.getString("password"));
			JSONArray streams = bob.getJSONArray("streams");
			// The new account gets exactly two feed streams, in this order.
			assertEquals(2, streams.length());
			assertEquals("http://blog.example/rss.xml", streams.getJSONObject(0).getString("location"));
			assertEquals("http://news.example/atom.xml", streams.getJSONObject(1).getString("location"));
		}
	}

	@Test
	public void formChecksComeBeforeAnyRequestAndServerRefusalIsShown() throws Exception {
		Stubs.start();
		final Activity register = Ui.start(new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class));
		// Each call breaks one field only: a one-letter name, a domain without a dot, a
		// four-character password, then unequal passwords. These checks show their dialog at once,
		// so no waiting is needed.
		fill(register, "B", "carl@example.com", "hunter22", "hunter22");
		assertEquals(register.getString(R.string.error_register_invalid_name), message());
		fill(register, "Carl C", "carl@example", "hunter22", "hunter22");
		assertEquals(register.getString(R.string.error_register_invalid_email), message());
		fill(register, "Carl C", "carl@example.com", "four", "four");
		assertEquals(register.getString(R.string.error_register_invalid_password), message());
		fill(register, "Carl C", "carl@example.com", "hunter22", "hunter23");
		assertEquals(register.getString(R.string.error_register_passwords_mismatch), message());
		// After all four refusals, the stub has no new user, so none of them sent a request.
		synchronized (Stubs.start()) {
			assertFalse(Stubs.state().getJSONObject("api").getJSONObject("users").has("carl@example.com"));
		}

		// An address already registered passes every local check and fails only at the server. The
		// screen stays open.
		fill(register, "Alice A", "alice@example.com", "other5", "other5");
		Ui.waitFor("refusal", () -> message().startsWith("There is already an account for alice@example.com"));
		assertFalse(register.isFinishing());
	}

	private static void fill(Activity register, String name, String email, String password, String repeat) {
		((EditText) register.findViewById(R.id.fullname)).setText(name);
		((EditText) register.findViewById(R.id.email)).setText(email);
		((EditText) register.findViewById(R.id.password)).setText(password);
		((EditText) register.findViewById(R.id.password_repeat)).setText(repeat);
		// Every call presses the button, so each fill is a full submission, not only a change to
		// the text.
		register.findViewById(R.id.signup_button).performClick();
	}

	private static String message() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
	}
}
