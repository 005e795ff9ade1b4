/*
 * Binds a small widget and runs its configuration screen twice. Picking Facebook before login must
 * only toast that the stream isn't subscribed and keep the screen open with a canceled result.
 * Picking Twitter after login must finish with RESULT_OK for the same widget id, store settings
 * under widgetInfo plus the id, and make the widget show a tweet.
 */
package com.garnotra.client.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;

import com.garnotra.client.android.R;
import com.garnotra.client.config.Config;
import com.garnotra.testing.Stubs;
import com.garnotra.testing.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 70: a new widget is configured from WidgetConfigActivity and then shows its stream. */
@RunWith(RobolectricTestRunner.class)
public class WidgetConfigTest {

	@Test
	public void twitterWidgetShowsTweetsAndAnUnsubscribedStreamSaysSo() throws Exception {
		Stubs.start();
		int id = WidgetHost.bind(SmallAppWidget.class);
		Activity config = WidgetHost.configure(id, 2); // Facebook, while no stream is loaded
		assertEquals(config.getString(R.string.appwidget_config_notsubscribed), ShadowToast.getTextOfLatestToast());
		assertFalse(config.isFinishing());
		// A canceled result tells the host that the widget is not configured yet.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());

		Ui.login();
		// The same widget id is configured again, now that login has loaded the streams.
		config = WidgetHost.configure(id, 1); // Twitter
		assertTrue(config.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(Config.getShared().getGlobalString("widgetInfo" + id).startsWith(id + ",12,0,"));

		WidgetHost.waitText(id, "@alice Good morning, everyone");
		assertTrue(WidgetHost.text(id, R.id.meta).startsWith("Twitter · "));
	}
}
