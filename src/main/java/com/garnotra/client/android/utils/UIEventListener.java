/*
 * Forwards EventCenter events, from any thread, to onUIEvent on an activity's UI thread.
 */
package com.garnotra.client.android.utils;

import android.app.Activity;

import com.garnotra.client.core.events.EventCenter;

import java.lang.ref.WeakReference;

public abstract class UIEventListener implements EventCenter.EventListener {
	private final WeakReference<Activity> mActivity;
	
	public UIEventListener(Activity activity) {
		mActivity = new WeakReference<Activity>(activity);
	}

	@Override
	public void onEvent(final EventCenter.Event event) {
		// The activity is only weakly held, so once it has been collected, events are dropped
		// silently.
		Activity activity = mActivity.get();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onUIEvent(event);
				}
			});
		}
	}
	
	public abstract void onUIEvent(EventCenter.Event event);
}
