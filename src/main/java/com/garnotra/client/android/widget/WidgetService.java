/*
 * Drives home-screen widget updates from a background worker. Intents reaching onStart, or direct
 * calls to requestAction, push (widget id, action) pairs onto a shared static queue, and onStart
 * starts one worker thread if none is running. The thread drains the queue: it loads each widget's
 * saved state from Config, applies the action through performWidgetAction, and writes the state
 * back. It then persists Config once and stops the service. performWidgetAction chooses between a
 * text message and an item view for the small or medium layout, loading items through the widget's
 * iterator when needed, and alarms re-enter the service for ticks, retries and update-all
 * requests.
 */
package com.garnotra.client.android.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.garnotra.client.android.R;
import com.garnotra.client.android.analytics.Analytics;
import com.garnotra.client.android.analytics.AnalyticsEvent;
import com.garnotra.client.android.analytics.AnalyticsPage;
import com.garnotra.client.android.utils.ConnectivityUtils;
import com.garnotra.client.config.Config;
import com.garnotra.client.core.items.Item;
import com.garnotra.client.core.items.ItemsStore;
import com.garnotra.client.core.iterators.Iterator;
import com.garnotra.client.core.streams.StreamsStore;
import com.garnotra.client.core.user.User;
import com.garnotra.util.GarnotraException;

import java.util.LinkedList;
import java.util.Queue;

public class WidgetService extends Service implements Runnable {

	/**
	 * Delay in milliseconds before scheduleUpdate re-sends ACTION_UPDATE for a widget waiting on a
	 * stream refresh, e.g. now + 4000 ms.
	 */
	private static final long UPDATE_INTERVAL = 4000;
	
	public static final String LOGTAG = "WidgetService";
	
	/**
	 * Guards sThreadRunning and sQueue together, so enqueueing, the empty check and the thread
	 * start see one consistent state.
	 */
	private static Object sLock = new Object();
	/**
	 * True while a worker thread drains the queue; set only in onStart and cleared only by
	 * hasMoreItems when it finds the queue empty.
	 */
	private static boolean sThreadRunning = false;
	/**
	 * Shared by all service instances; duplicates are kept, so one widget may be processed several
	 * times in a single run.
	 */
	private static Queue<QueueItem> sQueue = new LinkedList<QueueItem>();
	
	public enum WidgetAction {
		UPDATE,
		PREV,
		NEXT,
		TICK
	}
	
	/**
	 * Number of items requested per iterator load.
	 */
	private static final int ITEMS_COUNT = 20;

	private enum WidgetType {
		SMALL,
		MEDIUM
	}
	
	/**
	 * Only enqueues; nothing runs until onStart starts or finds a worker thread. An empty id array
	 * adds nothing.
	 */
	public static void requestAction(WidgetAction action, int[] appWidgetIds) {
		synchronized (sLock) {			
			for(int id : appWidgetIds) {
				sQueue.add(new QueueItem(id, action));
			}
		}
	}

	public static void requestAction(WidgetAction action, int appWidgetId) {
		requestAction(action, new int[] {appWidgetId});
	}
	
	// Clears the running flag once the queue is drained, so the next onStart starts a new worker thread.
	private static boolean hasMoreItems() {
		synchronized (sLock) {
			boolean more = !sQueue.isEmpty();
			if (!more) {
				sThreadRunning = false;
			}
			return more;
		}
	}
	
	private static QueueItem getNextItem() {
		synchronized (sLock) {
			if (sQueue.peek() == null) {
				return null;
			}
			return sQueue.poll();
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// A sticky restart after the process was killed brings no intent: only the queue is run.
		String action = intent != null ? intent.getAction() : null;
		// UPDATEALL and TICKALL fan out to every placed small and medium widget, found by provider
		// class.
		if(WidgetIntents.ACTION_UPDATEALL.equals(action)) {
            AppWidgetManager manager = AppWidgetManager.getInstance(this);
            requestAction(WidgetAction.UPDATE, manager.getAppWidgetIds(new ComponentName(this, SmallAppWidget.class)));
            requestAction(WidgetAction.UPDATE, manager.getAppWidgetIds(new ComponentName(this, MediumAppWidget.class)));
		}
		else if (WidgetIntents.ACTION_TICKALL.equals(action)) {			
            AppWidgetManager manager = AppWidgetManager.getInstance(this);
            requestAction(WidgetAction.TICK, manager.getAppWidgetIds(new ComponentName(this, SmallAppWidget.class)));
            requestAction(WidgetAction.TICK, manager.getAppWidgetIds(new ComponentName(this, MediumAppWidget.class)));
            // Each tick arms the next alarm, so ticking continues as a chain of one-shot alarms
            // until the configured interval is 0.
            scheduleTick(this);
		}
		else if(WidgetIntents.ACTION_NEXT.equals(action)) {
			// A missing id extra falls back to INVALID_APPWIDGET_ID, which is still queued like
			// any other id.
			requestAction(WidgetAction.NEXT, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
		}		
		else if(WidgetIntents.ACTION_PREV.equals(action)) {
			requestAction(WidgetAction.PREV, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
		}		
		else if(WidgetIntents.ACTION_UPDATE.equals(action)) {
			requestAction(WidgetAction.UPDATE, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
		}
		
		// Starting the thread under the same lock that hasMoreItems uses to clear the flag means a
		// request added after the worker saw an empty queue gets a new thread instead of being
		// left waiting.
		synchronized (sLock) {
			if (!sThreadRunning) {
				sThreadRunning = true;
				(new Thread(this)).start();
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void run() {
		// The check and the take lock separately; this holds because only one worker runs at a
		// time, so nothing else removes items between the two calls.
		while (hasMoreItems()) {
			QueueItem item = getNextItem();
			int appWidgetId = item.mAppWidgetId;
			WidgetAction action = item.mAction;
			
			// A widget without saved state starts from a fresh WidgetInfo; writing it back after
			// every action keeps position and ticking across runs.
			WidgetInfo widgetInfo = WidgetInfo.readFromConfig(appWidgetId);
			if (widgetInfo == null) {
				widgetInfo = new WidgetInfo(appWidgetId);
			}
			
			performWidgetAction(widgetInfo, action);
			
			WidgetInfo.writeToConfig(widgetInfo);
		}
		
		// Persisted once per drained queue rather than once per widget.
		Config.getShared().saveToPersistence();
		
		stopSelf();
	}
	
	private void performWidgetAction(WidgetInfo widgetInfo, WidgetAction action) {

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		// Without provider info there is no layout to choose, so nothing is drawn for this id.
		AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(widgetInfo.getAppWidgetId());
		if (info == null) {
			return;
		}
		String providername = info.provider.getClassName();

		// Any provider other than MediumAppWidget gets the small layout.
		WidgetType widgetType = WidgetType.SMALL;
		if (providername.equals(MediumAppWidget.class.getName())) {
			widgetType = WidgetType.MEDIUM;
		}

		if (!User.getCurrent().isLoggedIn()) {
			performTextUpdate(R.string.appwidget_loggedout, widgetInfo, widgetType);
			return;
		}

		// No iterator means no stream is chosen. While streams need refreshing, it shows loading,
		// starts at most one async refresh and retries this widget after UPDATE_INTERVAL;
		// otherwise it reports that there is no stream.
		Iterator iterator = widgetInfo.getIterator();
		if (iterator == null) {
			if (StreamsStore.getShared().isUpdateNeeded()) {
				performTextUpdate(R.string.appwidget_loading, widgetInfo, widgetType);
				if (!StreamsStore.getShared().isLoading()) {
					StreamsStore.getShared().updateFromServerAsync();
				}
				scheduleUpdate(WidgetService.this, widgetInfo);
				return;
			}
			else {
				performTextUpdate(R.string.appwidget_nostream, widgetInfo, widgetType);
				return;
			}
		}
		
		// PREV and NEXT move the position and pause ticking so a tick doesn't skip past the item
		// the user picked; TICK advances only while ticking is active; UPDATE just redraws.
		switch(action) {
		case PREV:
			Analytics.getShared().trackPageView(AnalyticsPage.WIDGET);
			Analytics.getShared().trackEvent(AnalyticsEvent.WIDGET_PREV, "", 0);
			widgetInfo.goPrev();
			widgetInfo.pauseTicking();
			break;
		case NEXT:
			Analytics.getShared().trackPageView(AnalyticsPage.WIDGET);
			Analytics.getShared().trackEvent(AnalyticsEvent.WIDGET_NEXT, "", 0);
			widgetInfo.goNext();
			widgetInfo.pauseTicking();
			break;
		case TICK:
			if (widgetInfo.isTicking()) {
				widgetInfo.goNext();
			}
			break;
		case UPDATE:
			break;
		}
		
		// Reload when the list is empty, or when it has expired and the user didn't just navigate,
		// so browsing isn't reset under them. Either way, the widget must allow loading and the
		// device must be connected.
		if ( (iterator.getItems().isEmpty() ||
			  (iterator.isExpired() && 
			  action != WidgetAction.PREV && action != WidgetAction.NEXT)) && 
			  widgetInfo.canLoad() && ConnectivityUtils.getShared().isConnected() ) {
			
			performTextUpdate(R.string.appwidget_loading, widgetInfo, widgetType);
			
			widgetInfo.setIteratorLoaded();
			try {
				// Runs synchronously on the worker thread; afterwards the view restarts at the
				// first item with ticking paused.
				iterator.loadItems(ITEMS_COUNT, true, true);
				widgetInfo.resetPosition();
				widgetInfo.pauseTicking();
			}
			catch (GarnotraException e) {
				// A failed load with older items still present falls through and shows them; only
				// an empty list shows the error.
				if (iterator.getItems().isEmpty()) {
					performTextUpdate(R.string.appwidget_error, widgetInfo, widgetType);
					return;
				}
			}
		}
		
		// The message tells a connected device with no data apart from an offline one.
		if (iterator.getItems().isEmpty()) {
			if (ConnectivityUtils.getShared().isConnected())
				performTextUpdate(R.string.appwidget_nodata, widgetInfo, widgetType);
			else
				performTextUpdate(R.string.appwidget_noconnection, widgetInfo, widgetType);
			return;
		}
		
		int position = widgetInfo.getPosition();
		// A stored position beyond a shorter list restarts at 0, e.g. position 25 after a reload
		// to 20 items.
		if (position >= iterator.getItems().size()) {
			widgetInfo.resetPosition();
			position = 0;
		}
		
		long itemid = iterator.getItems().get(position);
		Item item = ItemsStore.getShared().get(itemid);
		
		// The iterator holds ids only; an id with no entry in ItemsStore shows the error text.
		if (item == null) {
			performTextUpdate(R.string.appwidget_error, widgetInfo, widgetType);
		}
		else {
			performItemUpdate(item, widgetInfo, widgetType);
			// Only user navigation fetches the shown item, and only when prefetch is allowed.
			if ((action == WidgetAction.PREV || action == WidgetAction.NEXT) && 
					ConnectivityUtils.getShared().isPrefetchAllowed()) {
				item.fetch();
			}
		}
		
	}

	/**
	 * The layout comes from the provider class that matches widgetType.
	 */
	public void performItemUpdate(Item item, WidgetInfo widgetInfo, WidgetType widgetType) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		RemoteViews views = null;
		if (widgetType == WidgetType.SMALL) {
			views = SmallAppWidget.buildItemViews(this, item, widgetInfo);
		}
		else if (widgetType == WidgetType.MEDIUM) {
			views = MediumAppWidget.buildItemViews(this, item, widgetInfo);
		}
		appWidgetManager.updateAppWidget(widgetInfo.getAppWidgetId(), views);
	}
	
	/**
	 * Shows a string resource as the only content; every status message (logged out, loading,
	 * error, no data) goes through here.
	 */
	public void performTextUpdate(int resid, WidgetInfo widgetInfo, WidgetType widgetType) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		RemoteViews views = null;
		if (widgetType == WidgetType.SMALL) {
			views = SmallAppWidget.buildTextViews(WidgetService.this,
				resid, widgetInfo);
		}
		else if (widgetType == WidgetType.MEDIUM) {
			views = MediumAppWidget.buildTextViews(WidgetService.this,
					resid, widgetInfo);			
		}
		appWidgetManager.updateAppWidget(widgetInfo.getAppWidgetId(), views);
	}

	
	public static void scheduleTick(Context c) {
		// Interval in seconds; 0 disables ticking and sets no alarm. E.g. 30 gives an alarm 30000
		// ms from now.
		int interval = Config.getShared().getInt("widgetTicking");
		if (interval == 0) {
			return;
		}
		
		long atTime = System.currentTimeMillis() + interval * 1000L;

		Intent intent = new Intent(WidgetIntents.ACTION_TICKALL);
		intent.setClass(c, WidgetService.class);
		// Request code 0 and no flags make repeated calls yield the same PendingIntent, so set
		// replaces the pending tick alarm rather than adding another.
		PendingIntent pendingIntent = PendingIntent.getService(c, 0, intent, 0);
		AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		// RTC alarms don't wake the device; the tick fires once it is awake.
		am.set(AlarmManager.RTC, atTime, pendingIntent);		
	}

	public static void scheduleUpdate(Context c, WidgetInfo widgetInfo) {		
		long atTime = System.currentTimeMillis() + UPDATE_INTERVAL;

		// Retries only this widget, arriving in onStart as ACTION_UPDATE.
		PendingIntent pendingIntent = WidgetIntents.createWidgetPendingIntent(c, WidgetIntents.ACTION_UPDATE, widgetInfo.getAppWidgetId());

		AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC, atTime, pendingIntent);		
	}

	public static void requestUpdateAll(Context c) {
        // Scheduled for the current time, so the update-all fires at once and runs through onStart
        // like any other start.
        long scheduledTime = System.currentTimeMillis();
        
        Intent intent = new Intent(c, WidgetService.class);
        intent.setAction(WidgetIntents.ACTION_UPDATEALL);
        PendingIntent pendingIntent = PendingIntent.getService(c, 0, intent, 0);
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC, scheduledTime, pendingIntent);
	}

	/**
	 * One queued request: which widget and what to do with it.
	 */
	private static class QueueItem {
		int mAppWidgetId;
		WidgetAction mAction;
		
		public QueueItem(int appWidgetId, WidgetAction action) {
			mAppWidgetId = appWidgetId;
			mAction = action;
		}
	}
	
}
