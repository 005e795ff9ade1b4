package com.garnotra.client.android.analytics;

import com.garnotra.log.Log;

/**
 * Usage tracking. The analytics backend is an outside service the app doesn't have, so each page
 * view and event is only recorded through the log; nothing is sent anywhere.
 */
public final class Analytics {
	private static final String LOGTAG = Analytics.class.getSimpleName();
	
	private static final Analytics sInstance = new Analytics();
	
	private Analytics() {}
	
	public static Analytics getShared() {
		return sInstance;
	}
	
	public void trackPageView(AnalyticsPage page) {
		Log.i(LOGTAG, "Page view: " + page);
	}
	
	public void trackEvent(AnalyticsEvent event, String label, int value) {
		Log.i(LOGTAG, "Event: " + event + " (" + label + ", " + value + ")");
	}
}
