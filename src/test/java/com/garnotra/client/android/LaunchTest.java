/*
 * Starts the app the way the launcher does: it resolves the package's launch intent, builds that
 * activity through its full lifecycle, and prints every visible non-empty text in the window. It
 * then checks that the activity is the home screen, with its title, bars, buttons and welcome tip.
 * Nothing is logged in or stubbed, so this is the logged-out first start.
 */
package com.garnotra.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garnotra.client.android.utils.TipDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 1: the launcher starts the app logged out and the home screen shows. This is also the
 * README's start command: it prints what the home screen holds.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherStartShowsHomeWithWelcomeTip() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(context instanceof GarnotraApplication);
		// The activity class comes from the manifest's launch intent rather than being named, so
		// the test follows whatever launcher the manifest declares.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup runs create, start and resume, so the tip dialog raised during launch already
		// exists.
		Activity home = Robolectric.buildActivity(launcher, launch).setup().get();

		System.out.println("Started " + home.getClass().getSimpleName() + ", showing:");
		print(home.getWindow().getDecorView());
		assertTrue(home instanceof HomeActivity);
		assertEquals(context.getString(R.string.app_name),
				((TextView) home.findViewById(R.id.titlebar_title)).getText().toString());
		for (int id : new int[] { R.id.titlebar, R.id.login_bar, R.id.home_btn_content, R.id.home_btn_streams,
				R.id.home_btn_twitter, R.id.home_btn_facebook, R.id.home_btn_buzz }) {
			assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
		}
		Dialog tip = ShadowDialog.getLatestDialog();
		assertTrue(tip instanceof TipDialog && tip.isShowing());
		assertEquals(context.getString(R.string.tip_welcome),
				((TextView) tip.findViewById(R.id.text)).getText().toString());
	}

	private static void print(View view) {
		// A hidden view is skipped together with its whole subtree, even where its children are
		// visible themselves.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only text views with non-empty text are printed. Other views are only walked for their
		// children.
		if (view instanceof TextView && ((TextView) view).length() > 0) {
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
