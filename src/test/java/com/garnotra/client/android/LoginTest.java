package com.garnotra.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garnotra.client.core.user.User;
import com.garnotra.testing.Stubs;
import com.garnotra.testing.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 13: the seeded user logs in from LoginActivity, through the replacement server, and lands on
 * the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void loginFromHomeReachesHomeLoggedIn() {
		Stubs.start();
		Activity home = Ui.launch();
		home.findViewById(R.id.login_bar).findViewById(R.id.button).performClick();
		final Activity login = Ui.next(home);
		assertTrue(login instanceof LoginActivity);

		((EditText) login.findViewById(R.id.username)).setText("alice@example.com");
		((EditText) login.findViewById(R.id.password)).setText("secret5");
		login.findViewById(R.id.login_button).performClick();
		Ui.waitFor("login", () -> login.isFinishing());

		assertTrue(User.getCurrent().isLoggedIn());
		Activity after = Ui.next(login);
		assertTrue(after instanceof HomeActivity);
		assertEquals(View.GONE, after.findViewById(R.id.login_bar).getVisibility());
		assertEquals(after.getString(R.string.intuition_level2),
				((TextView) after.findViewById(R.id.intuition_bar).findViewById(R.id.level)).getText().toString());
	}
}
