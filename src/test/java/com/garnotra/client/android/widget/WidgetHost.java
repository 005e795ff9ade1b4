package com.garnotra.client.android.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnotra.client.android.R;
import com.garnotra.client.android.WidgetConfigActivity;
import com.garnotra.testing.Ui;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.concurrent.Callable;

/** The home screen's side of the widgets: adds them, runs the services they start, reads them. */
final class WidgetHost {

	private WidgetHost() {}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static ShadowAppWidgetManager host() {
		return shadowOf(AppWidgetManager.getInstance(app()));
	}

	private static int sNextId = 100;

	/** Adds a widget as the home screen does: the provider gets its update, the id its provider. */
	static int add(Class<? extends AppWidgetProvider> type) {
		int id = host().createWidget(type, R.layout.appwidget_small_text);
		host().putWidgetInfo(id, info(type));
		return id;
	}

	/** Binds a widget that has a configuration screen: the host opens that, not the update. */
	static int bind(Class<? extends AppWidgetProvider> type) {
		host().addInstalledProvider(info(type));
		host().bindAppWidgetId(++sNextId, info(type).provider);
		return sNextId;
	}

	private static AppWidgetProviderInfo info(Class<? extends AppWidgetProvider> type) {
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(app(), type);
		return info;
	}

	/** Picks menu row {@code row} of the configuration screen for widget {@code id}. */
	static Activity configure(int id, int row) {
		Activity config = Ui.start(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClass(app(), WidgetConfigActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		shadowOf((android.widget.ListView) config.findViewById(android.R.id.list)).performItemClick(row);
		return config;
	}

	/** Runs each service start the app asked for, as the system would. */
	static void runServices() {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			Robolectric.buildService(WidgetService.class, intent).create().startCommand(0, 1);
		}
	}

	/** Fires the next alarm the app set (one due now goes off by itself), then runs its service. */
	static void fireAlarm() {
		ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) app().getSystemService(android.content.Context.ALARM_SERVICE));
		if (alarms.peekNextScheduledAlarm() != null) {
			alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		}
		shadowOf(android.os.Looper.getMainLooper()).idle();
		runServices();
	}

	static View view(int id) {
		return host().getViewFor(id);
	}

	static String text(int id, int viewId) {
		View v = view(id) == null ? null : view(id).findViewById(viewId);
		return v == null ? null : ((TextView) v).getText().toString();
	}

	/** Waits until the condition holds, running the services the app starts meanwhile. */
	static void await(String what, Callable<Boolean> condition) {
		Ui.waitFor(what, () -> {
			runServices();
			return condition.call();
		});
	}

	static void waitText(final int id, final String expected) {
		await("widget " + id + " to show " + expected, () -> expected.equals(text(id, R.id.text)));
	}

	/** True once the image view shows a bitmap, not a resource; a view with no drawable yet shows none. */
	static boolean showsBitmap(int id, int viewId) {
		ImageView image = view(id).findViewById(viewId);
		return image.getVisibility() == View.VISIBLE && image.getDrawable() != null
				&& shadowOf(image.getDrawable()).getCreatedFromResId() == -1;
	}

	static boolean visibility(int id, int viewId, int visibility) {
		return view(id).findViewById(viewId).getVisibility() == visibility;
	}

}
