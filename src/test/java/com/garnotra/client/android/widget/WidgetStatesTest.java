package com.garnotra.client.android.widget;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.garnotra.client.android.HomeActivity;
import com.garnotra.client.android.R;
import com.garnotra.client.core.streams.StreamsStore;
import com.garnotra.testing.Stubs;
import com.garnotra.testing.Ui;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 71's states: what a widget says when it has no item to show, and where it leads. */
@RunWith(RobolectricTestRunner.class)
public class WidgetStatesTest {

	private static String string(int id) {
		return WidgetHost.app().getString(id);
	}

	@Test
	public void eachStateSaysWhyAndTheTextOpensHome() throws Exception {
		Stubs.start();
		int w1 = WidgetHost.add(SmallAppWidget.class);
		// as the system restarts the sticky service after killing its process: with no intent
		Robolectric.buildService(WidgetService.class).create().get().onStartCommand(null, 0, 1);
		WidgetHost.waitText(w1, string(R.string.appwidget_loggedout));
		WidgetHost.view(w1).findViewById(R.id.appwidget).performClick();
		assertTrue(Ui.start(shadowOf(WidgetHost.app()).getNextStartedActivity()) instanceof HomeActivity);

		// logged in, the streams not there yet (as after clearing the data): loading, then a retry
		Ui.login();
		StreamsStore.getShared().clear();
		WidgetService.requestUpdateAll(WidgetHost.app());
		WidgetHost.fireAlarm();
		WidgetHost.waitText(w1, string(R.string.appwidget_loading));
		Ui.waitFor("streams", () -> StreamsStore.getShared().get(0) != null);
		WidgetHost.fireAlarm();
		WidgetHost.waitText(w1, "Second post");

		// a Buzz widget whose stream the user then deletes
		int w2 = WidgetHost.bind(MediumAppWidget.class);
		WidgetHost.configure(w2, 3);
		WidgetHost.waitText(w2, "Carol C My first buzz");
		Thread delete = new Thread(() -> {
			try {
				StreamsStore.getShared().deleteStream(14);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		delete.start();
		delete.join();
		WidgetService.requestUpdateAll(WidgetHost.app());
		WidgetHost.fireAlarm();
		WidgetHost.waitText(w2, string(R.string.appwidget_nostream));

		// the server has lost the Facebook stream, and Twitter has been disconnected elsewhere
		synchronized (Stubs.start()) {
			JSONObject alice = Stubs.state().getJSONObject("api").getJSONObject("users").getJSONObject("alice@example.com");
			JSONArray streams = alice.getJSONArray("streams");
			for (int i = streams.length() - 1; i >= 0; i--) {
				if (streams.getJSONObject(i).getString("id").equals("13")) {
					streams.remove(i);
				}
			}
			alice.getJSONObject("creds").remove("twitteroauth");
		}
		int w3 = WidgetHost.bind(SmallAppWidget.class);
		WidgetHost.configure(w3, 2);
		WidgetHost.waitText(w3, string(R.string.appwidget_error));
		int w4 = WidgetHost.bind(SmallAppWidget.class);
		WidgetHost.configure(w4, 1);
		WidgetHost.waitText(w4, string(R.string.appwidget_nodata));

		shadowOf((ConnectivityManager) WidgetHost.app().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		shadowOf((ConnectivityManager) WidgetHost.app().getSystemService(Context.CONNECTIVITY_SERVICE))
				.clearAllNetworks();
		WidgetHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		int w5 = WidgetHost.bind(SmallAppWidget.class);
		WidgetHost.configure(w5, 1);
		WidgetHost.waitText(w5, string(R.string.appwidget_noconnection));
	}
}
