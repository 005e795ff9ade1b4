/*
 * Adds a small widget, steps it forward twice with its next button, and checks each item shown.
 * This includes the fallback to the default avatar when the author's picture can't be loaded.
 * Tapping the shown item must start an activity whose position extra is that item's index, and
 * starting it must give an ItemActivity with the item's text.
 */
package com.garnotra.client.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garnotra.client.android.ItemActivity;
import com.garnotra.client.android.R;
import com.garnotra.testing.Stubs;
import com.garnotra.testing.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 72 and 73: the widget's buttons page through the items; tapping one opens it. */
@RunWith(RobolectricTestRunner.class)
public class WidgetButtonsTest {

	@Test
	public void buttonsPageAndTheItemOpensAtItsPosition() throws Exception {
		synchronized (Stubs.start()) {
			// Account g32's thumbnail is pointed at an image that can't be had, which the avatar
			// check below relies on.
			Stubs.state().getJSONObject("google").getJSONObject("accounts").getJSONObject("g32")
					.put("thumbnailUrl", "http://img.example/gone.png");
		}
		Ui.login();
		final int id = WidgetHost.add(SmallAppWidget.class);
		WidgetHost.waitText(id, "Second post");
		// Each next click is followed by waitText, which keeps running the widget service until
		// the new text appears.
		WidgetHost.view(id).findViewById(R.id.btn_next).performClick();
		WidgetHost.waitText(id, "Carol C My first buzz");
		// her avatar can't be had: its default replaces the stream icon
		WidgetHost.await("default avatar", () -> WidgetHost.visibility(id, R.id.avatar, View.VISIBLE)
				&& WidgetHost.visibility(id, R.id.icon, View.GONE));
		WidgetHost.view(id).findViewById(R.id.btn_next).performClick();
		WidgetHost.waitText(id, "Bob B Hello from Bob");

		WidgetHost.view(id).findViewById(R.id.item).performClick();
		Intent open = shadowOf(WidgetHost.app()).getNextStartedActivity();
		// The third item is shown after two next clicks, so its position counted from 0 is 2.
		assertEquals(2, open.getIntExtra("position", -1));
		Activity item = Ui.start(open);
		assertTrue(item instanceof ItemActivity);
		assertEquals("Hello from Bob", ((TextView) item.findViewById(R.id.text)).getText().toString());
	}
}
