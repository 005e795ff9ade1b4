/*
 * Creates the intents behind widget taps: one that opens the home screen, one that opens an item
 * at a given iterator position, and service intents that send widget actions to WidgetService.
 * Every pending intent uses request code 0 with FLAG_UPDATE_CURRENT, so they differ only by their
 * data URI, and a later call with the same URI replaces the extras.
 */
package com.garnotra.client.android.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garnotra.client.android.HomeActivity;
import com.garnotra.client.android.ItemActivity;

public class WidgetIntents {
	
	public static final String ACTION_TICKALL = "com.my6sese.client.android.ACTION_TICKALL";
	public static final String ACTION_TICK = "com.garnotra.client.android.ACTION_TICK";
	public static final String ACTION_UPDATEALL = "com.garnotra.client.android.ACTION_UPDATEALL";
	public static final String ACTION_UPDATE = "com.garnotra.client.android.ACTION_UPDATE";
	public static final String ACTION_PREV = "com.garnotra.client.android.ACTION_PREV";
	public static final String ACTION_NEXT = "com.garnotra.client.android.ACTION_NEXT";
	
	public static PendingIntent createHomePendingIntent(Context context) {
		Intent intent = new Intent(context, HomeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// With CLEAR_TOP, an existing HomeActivity in the task has the activities above it
		// cleared, and SINGLE_TOP lets it receive the intent instead of being recreated.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);		
	}
	
	public static PendingIntent createItemPendingIntent(Context context, int iteratorKey, int position, int widgetId) {
		Intent intent = new Intent(context, ItemActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		// The URI carries the widget id, so each widget keeps one item intent, whose iteratorKey
		// and position are refreshed on every rebuild.
		intent.setData(getWidgetUri(Intent.ACTION_VIEW, widgetId));
		intent.putExtra("iteratorKey", iteratorKey);
    	intent.putExtra("position", position);
    	intent.putExtra("fromWidget", true);
    	return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);	
	}
	
	public static PendingIntent createWidgetPendingIntent(Context context, String action, int widgetId) {
		Intent intent = createWidgetIntent(context, action, widgetId);
		return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public static Intent createWidgetIntent(Context context, String action, int widgetId) {
		Intent intent = new Intent(context, WidgetService.class);
		intent.setAction(action);
		intent.setData(getWidgetUri(action, widgetId));
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		return intent;
	}
	
	// Unique data URI per action and widget so pending intents are not shared
	private static Uri getWidgetUri(String action, int widgetId) {
		return Uri.withAppendedPath(Uri.parse("garnotra://widget/id/#" + action), String.valueOf(widgetId));
	}

}
