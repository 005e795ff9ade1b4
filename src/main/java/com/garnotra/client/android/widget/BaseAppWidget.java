package com.garnotra.client.android.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.garnotra.client.android.images.ImagesStore;
import com.garnotra.client.android.utils.AndroidUtils;

/**
 * Shared provider for the widget sizes. Updates are handed to WidgetService, and it supplies the
 * remote image helper used by the layout builders.
 */
public abstract class BaseAppWidget extends AppWidgetProvider {
	
	private static final String LOGTAG = "BaseAppWidget";
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// A null id array falls back to every id registered under this provider's component, so
		// the update covers all of them.
		if (appWidgetIds == null) {
			appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass()));
		}		
		
		// request widget update
		WidgetService.requestAction(WidgetService.WidgetAction.UPDATE, appWidgetIds);
		// start service
		Intent intent = new Intent(context, WidgetService.class);
		// The update is requested before the service is started, and periodic ticks are scheduled
		// on every update.
		context.startService(intent);
		// Schedule periodic ticks
		WidgetService.scheduleTick(context);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		
		// Deletions are handled here instead of in the superclass. Only one valid
		// EXTRA_APPWIDGET_ID is passed on to onDeleted; missing extras or an invalid id are
		// ignored.
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			final Bundle extras = intent.getExtras();
			if (extras != null) {
				final int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
				if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
					this.onDeleted(context, new int[]{appWidgetId});
				}
			}
		} else {
			super.onReceive(context, intent);
		}				
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
        }
	}
	
	/**
	 * Binds url's image to viewId. Cached bytes are decoded, rounded if asked, and shown.
	 * Otherwise defaultId is shown (or the view hidden when defaultId is 0), and a load is started
	 * that requests an UPDATE for appWidgetId when url arrives.
	 */
	public static void setRemoteImage(final Context context, final RemoteViews views, final int viewId, final String url, final int defaultId,
			final boolean rounded, final int density, final int appWidgetId) {
		
		// Get stored image if exists in store
		byte[] image = ImagesStore.getShared().getImage(url);
		if (image != null) {
			try {
				// Initialize bitmap from bytes
				Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
				if (bitmap == null) {
					// If bitmap is null then decoding of image failed
					
					// Set default
					if (defaultId != 0) {
						views.setImageViewResource(viewId, defaultId);
					} else {
						views.setViewVisibility(viewId, View.INVISIBLE);
					}
				} else {
					if (rounded) {
						// round corners
						bitmap = AndroidUtils.getRoundedCornerBitmap(bitmap, true);
					}
					
					// Set image bitmap, combined with density on donut onwards
					if (AndroidUtils.isDonut()) {
						bitmap.setDensity(density);
					}
					views.setImageViewBitmap(viewId, bitmap);
					views.setViewVisibility(viewId, View.VISIBLE);
				}
			} catch (Throwable throwable) {
				// Any decode or processing failure is only logged, and the view keeps its previous
				// state.
				Log.e(LOGTAG, "Couldn't process image: "+url, throwable);
			}
		} else {
			
			// Request for image load and listen to finish to update widget
			ImagesStore.ImageListener listener = new ImagesStore.ImageListener() {
				@Override
				public void onImageLoad(String imageUrl, byte[] data) {
					// The listener sees every finished load. Only the matching url triggers an
					// update, and the listener then unregisters so it fires once.
					if (imageUrl.equals(url)) {
						// update widget
						WidgetService.requestAction(WidgetService.WidgetAction.UPDATE, appWidgetId);
						// start service
						Intent intent = new Intent(context, WidgetService.class);
						context.startService(intent);
						
						ImagesStore.getShared().removeListener(this);
					}
				}
			};
			// The listener is registered before the load starts, so a completion reported during
			// loadImage is still seen.
			ImagesStore.getShared().addListener(listener);
			ImagesStore.getShared().loadImage(url);
			
			// set default image
			if (defaultId != 0) {
				views.setImageViewResource(viewId, defaultId);
				views.setViewVisibility(viewId, View.VISIBLE);
			} else {
				views.setViewVisibility(viewId, View.INVISIBLE);
			}
		}
	}
	
}
