/*
 * Names the user actions passed to Analytics.trackEvent, which only logs them.
 */
package com.garnotra.client.android.analytics;

/**
 * Events reported to {@link Analytics}.
 */
public enum AnalyticsEvent {
	SIGNIN, SIGNOUT, STREAM_VIEW, STREAM_REFRESH, FOLDER_TOGGLE, ITEM_VIEW, ITEM_PREV, ITEM_NEXT,
	ITEM_COMMENT, ITEM_LIKE, WIDGET_TAP, WIDGET_PREV, WIDGET_NEXT
}
