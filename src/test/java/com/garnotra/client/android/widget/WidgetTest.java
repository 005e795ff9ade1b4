/*
 * Sets the widget tick to 8 seconds, adds a medium widget, and checks its first item's meta line
 * and stream icon. It then checks that an ACTION_TICKALL alarm is due within that interval. After
 * the pause that a load puts on ticking, firing the alarm moves to the next item with its author's
 * avatar, and the previous button steps back and then wraps from the first item to the last.
 */
package com.garnotra.client.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.view.View;

import com.garnotra.client.android.R;
import com.garnotra.client.config.Config;
import com.garnotra.testing.Stubs;
import com.garnotra.testing.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Job 71: a widget shows the stream's items with their images and ticks to the next one. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	@Test
	public void mediumWidgetShowsMyContentWithImagesAndTicks() throws Exception {
		Stubs.start();
		Ui.login();
		// The value 8 is read as seconds, as the interval check below shows.
		Config.getShared().setString("widgetTicking", "8"); // as the Settings screen stores it
		final int id = WidgetHost.add(MediumAppWidget.class);
		WidgetHost.waitText(id, "Second post");
		WidgetHost.await("meta and stream icon", () -> WidgetHost.text(id, R.id.meta).startsWith("Example Blog · ")
				&& WidgetHost.showsBitmap(id, R.id.icon) && WidgetHost.visibility(id, R.id.avatar, View.GONE));

		ShadowAlarmManager alarms = shadowOf((AlarmManager) WidgetHost.app().getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm tick = alarms.peekNextScheduledAlarm();
		assertEquals(WidgetIntents.ACTION_TICKALL, shadowOf(tick.operation).getSavedIntent().getAction());
		long interval = tick.getTriggerAtMs() - System.currentTimeMillis();
		// Trigger time minus now must be at most 8000 ms, and above 6000 to allow for the time
		// passed since the alarm was set.
		assertTrue(interval > 6000 && interval <= 8000);
		Thread.sleep(10500); // a load pauses ticking for 10 s
		WidgetHost.fireAlarm();
		WidgetHost.waitText(id, "Carol C My first buzz");
		// Unlike the first item, this one shows the author's avatar as a bitmap and hides the
		// stream icon.
		WidgetHost.await("avatar", () -> WidgetHost.showsBitmap(id, R.id.avatar)
				&& WidgetHost.visibility(id, R.id.icon, View.GONE));
		assertNotNull(alarms.peekNextScheduledAlarm()); // the next tick

		// Stepping back from the second item returns to the first.
		WidgetHost.view(id).findViewById(R.id.btn_prev).performClick();
		WidgetHost.waitText(id, "Second post");
		WidgetHost.view(id).findViewById(R.id.btn_prev).performClick();
		WidgetHost.waitText(id, "Hello, world"); // wraps to the last item, which has an image
		WidgetHost.await("item image", () -> WidgetHost.showsBitmap(id, R.id.image));
	}
}
