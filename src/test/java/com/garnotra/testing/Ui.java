package com.garnotra.testing;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.garnotra.client.core.user.User;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Drives the app as a person would under Robolectric: starts it the launcher's way, follows the
 * activities it starts, and waits for its background work while running the main looper.
 */
public final class Ui {

	private static final Map<Activity, ActivityController<? extends Activity>> sControllers = new IdentityHashMap<>();

	private Ui() {}

	/** Starts the app the way the launcher does, through the manifest's MAIN/LAUNCHER entry. */
	public static Activity launch() {
		Context context = RuntimeEnvironment.getApplication();
		return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
	}

	/** Creates, starts and resumes the activity that the intent names. */
	public static Activity start(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
			if (controller.get().isFinishing()) {
				// As Android does: an activity finished in onCreate is destroyed, never started.
				return controller.destroy().get();
			}
			controller.start().postCreate(null).resume().visible();
			sControllers.put(controller.get(), controller);
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the next activity that the given one asked for. */
	public static Activity next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		return start(intent);
	}

	/** Destroys every activity still open, so none of them hears the next test's events (call it @After). */
	public static void closeAll() {
		for (ActivityController<? extends Activity> controller : sControllers.values()) {
			controller.pause().stop().destroy();
		}
		sControllers.clear();
	}

	/** Runs the main looper until the condition holds; fails after 20 seconds. */
	public static void waitFor(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting for " + what);
				}
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Logs the seeded user in through the app's User, off the main thread as the app does. */
	public static void login() {
		Stubs.start();
		Throwable[] error = new Throwable[1];
		Thread thread = new Thread(() -> {
			try {
				User.getCurrent().login("alice@example.com", "secret5");
			} catch (Throwable e) {
				error[0] = e;
			}
		});
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		if (error[0] != null) {
			throw new AssertionError(error[0]);
		}
	}
}
