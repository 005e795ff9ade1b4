package com.garnotra.client.android;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.garnotra.client.android.analytics.Analytics;
import com.garnotra.client.android.analytics.AnalyticsPage;
import com.garnotra.client.android.utils.AlertUtils;
import com.garnotra.client.android.views.TitleBar;
import com.garnotra.client.android.widget.WidgetInfo;
import com.garnotra.client.android.widget.WidgetService;
import com.garnotra.client.config.Config;
import com.garnotra.client.core.streams.Stream;
import com.garnotra.client.core.streams.StreamsStore;

/**
 * Configuration screen opened by the widget host. Its result always carries the widget id.
 */
public class WidgetConfigActivity extends MenuActivity {

	/**
	 * These must match the order of the arrays given to buildItems in setup(), because
	 * onListItemClick switches on the list position.
	 */
	private static final int MENUITEM_MYCONTENT = 0;
	private static final int MENUITEM_TWITTER = 1;
	private static final int MENUITEM_FACEBOOK = 2;
	private static final int MENUITEM_BUZZ = 3;
	
	private int mAppWidgetId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    // Find the widget id from the intent. 
	    Intent intent = getIntent();
	    Bundle extras = intent.getExtras();
	    // Without extras, mAppWidgetId keeps the int default 0, not INVALID_APPWIDGET_ID.
	    if (extras != null)
	        mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	    
	    // Cancel is set up front, so leaving without choosing reports cancellation to the host.
	    updateResult(RESULT_CANCELED);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		Analytics.getShared().trackPageView(AnalyticsPage.WIDGETCONFIG);
	}
	
	@Override
	protected void setup() {
		// Setup title
		TitleBar.from(this).setTitle(R.string.appwidget_config_activity);
		TitleBar.from(this).setLogoEnabled(false);
		
		// Build items
		buildItems(new int [] {
			R.array.widget_mycontent_item,
			R.array.widget_twitter_item,
			R.array.widget_facebook_item,
			R.array.widget_buzz_item
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result opens the home screen. Any other result leaves this screen open.
		if (resultCode == RESULT_OK) {
			// Launch UI activity and finish
			HomeActivity.show(this);
			finish();
		}
	}

	@Override
	protected void onListItemClick(ListView parent, View v, int position, long id) {
		switch (position) {
		case MENUITEM_MYCONTENT:
			// Configure widget with no specific stream
			configureWidget(0);
			finish();
			break;
		case MENUITEM_TWITTER: {
			// Configure widget to see twitter stream (if connected); service 0 is Twitter
			Stream s = StreamsStore.getShared().getServiceStream(0);
			// When the service is not subscribed, the screen stays open so another item can be
			// picked.
			if (s == null) {
				AlertUtils.showToast(this, R.string.appwidget_config_notsubscribed);
			}
			else {
				configureWidget(s.getId());
				finish();
			}
			break;
		}
		case MENUITEM_FACEBOOK: {
			// Configure widget to see facebook stream (if connected); service 1 is Facebook
			Stream s = StreamsStore.getShared().getServiceStream(1);
			if (s == null) {
				AlertUtils.showToast(this, R.string.appwidget_config_notsubscribed);
			}
			else {
				configureWidget(s.getId());
				finish();
			}
			break;
		}
		case MENUITEM_BUZZ: {
			// Configure widget to see buzz stream (if connected); service 2 is Buzz
			Stream s = StreamsStore.getShared().getServiceStream(2);
			if (s == null) {
				AlertUtils.showToast(this, R.string.appwidget_config_notsubscribed);
			}
			else {
				configureWidget(s.getId());
				finish();
			}
			break;
		}
		default:
			super.onListItemClick(parent, v, position, id);
		}
	}

	public void configureWidget(long streamId) {
		// Write details to the config
		WidgetInfo wi = new WidgetInfo(mAppWidgetId, streamId);
		wi.pauseTicking();
		WidgetInfo.writeToConfig(wi);
		
		// Save the config 
		Config.getShared().saveToPersistence();
		
		// Notify the host about success
		updateResult(RESULT_OK);
		
		// Force widget update
		WidgetService.requestAction(WidgetService.WidgetAction.UPDATE, mAppWidgetId);
		startService(new Intent(this, WidgetService.class));
	}
	
	/**
	 * The widget id is included in the result for both success and cancellation.
	 */
	protected void updateResult(int resultCode) {
		// Notify about the new id
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(resultCode, resultValue);
	}
}
