/*
 * Builds the RemoteViews for the medium widget: either one item's title, meta line, avatar or
 * stream icon, optional item image and prev/next buttons, or a plain text message that opens the
 * home screen when tapped. Images go through setRemoteImage, which draws a cached image right
 * away, or shows a placeholder and asks WidgetService to update the widget once the download
 * finishes. The tap targets come from WidgetIntents and carry the widget id from the WidgetInfo,
 * whose stored position and iterator decide which item opens.
 */
package com.garnotra.client.android.widget;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import com.garnotra.client.android.R;
import com.garnotra.client.android.utils.AndroidUtils;
import com.garnotra.client.core.items.Item;
import com.garnotra.client.core.items.SocialContent;
import com.garnotra.client.core.iterators.Iterator;

public class MediumAppWidget extends BaseAppWidget {
	
	private static final String LOGTAG = "MediumAppWidget";
	
	public static RemoteViews buildItemViews(Context context, Item item, WidgetInfo info) {
		
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_medium_item);
		
		// is social content
		final boolean social = item.getFirstContentOfClass(SocialContent.class) != null;
		
		// prepare title content
		final String title = AndroidUtils.parseHtml(item.getTitle(), false);
		// Social items put the author in front of the title, coloured with the author text colour,
		// which is passed as the decimal string of its int value; other items show only the parsed
		// title.
		final CharSequence itemTitle = social ?
				AndroidUtils.formatStyledString(context.getString(R.string.appwidget_title_social),
						String.valueOf(context.getResources().getColor(R.color.appwidget_text_author)),
						item.getAuthor(), title) :
					title;	
		// set title
		views.setTextViewText(R.id.text, itemTitle);
		
		// prepare meta content
		final String age = DateUtils.getRelativeTimeSpanString(item.getPublishTime().getTime(), System.currentTimeMillis(), 0, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
		// Only the first character of the relative time is upper-cased, in the default locale, so
		// a span that starts with a lowercase letter is shown capitalized.
		final String ageStart = age.substring(0, 1).toUpperCase();
		final String ageEnd = age.substring(1);
		final String itemAge = ageStart + ageEnd;
		// As in the small widget, the stream name comes first, then the age.
		final CharSequence itemMeta = context.getString(
				R.string.appwidget_meta, item.getStreamName(), itemAge);
		
		// set meta
		views.setTextViewText(R.id.meta, itemMeta);
		
		// stream icon/avatar
		if (social) {
			// set avatar
			final String avatar = item.getAvatar();
			// A missing avatar URL shows the default avatar directly, and no image load is
			// requested.
			if (avatar != null) {
				setRemoteImage(context, views, R.id.avatar, avatar,
						R.drawable.ic_avatar_default_widget, true, DisplayMetrics.DENSITY_HIGH,  info.getAppWidgetId());
			} else {
				views.setImageViewResource(R.id.avatar, R.drawable.ic_avatar_default_widget);
			}
			// hide stream icon
			views.setViewVisibility(R.id.icon, View.GONE);
		} else {
			// set icon
			setRemoteImage(context, views, R.id.icon, item.getStreamIcon(),
					R.drawable.ic_stream_default, true, DisplayMetrics.DENSITY_MEDIUM,  info.getAppWidgetId());
			// hide avatar
			views.setViewVisibility(R.id.avatar, View.GONE);
		}
		
		// item image
		final String image = item.getImage();
		if (image != null) {
			// Passing 0 as the default hides the image view until the image is cached, instead of
			// showing a placeholder.
			setRemoteImage(context, views, R.id.image, image, 0, true, DisplayMetrics.DENSITY_HIGH, info.getAppWidgetId());
		} else {
			views.setViewVisibility(R.id.image, View.GONE);
		}
		
		// prepare click events
		final Iterator iterator = info.getIterator();
		// The item tap is wired only when StreamsStore has the stream; the prev and next buttons
		// are wired in every case.
		if (iterator != null) {
			views.setOnClickPendingIntent(R.id.item, WidgetIntents
				.createItemPendingIntent(context, info.getIterator().getKey(), info.getPosition(), info.getAppWidgetId()));
		}
		views.setOnClickPendingIntent(R.id.btn_prev, WidgetIntents
				.createWidgetPendingIntent(context, WidgetIntents.ACTION_PREV, info.getAppWidgetId()));
		views.setOnClickPendingIntent(R.id.btn_next, WidgetIntents
				.createWidgetPendingIntent(context, WidgetIntents.ACTION_NEXT, info.getAppWidgetId()));
		
		return views;
	}
	
	/**
	 * Uses the same small text layout as SmallAppWidget; the WidgetInfo argument is not read.
	 */
	public static RemoteViews buildTextViews(Context context, int textResource, WidgetInfo info) {
		final CharSequence text = context.getText(textResource);
		return buildTextViews(context, text, info);
	}
	
	public static RemoteViews buildTextViews(Context context, CharSequence text, WidgetInfo info) {
		
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_small_text);
		
		// set text
		views.setTextViewText(R.id.text, text);
		// prepare click events
		views.setOnClickPendingIntent(R.id.appwidget, WidgetIntents.createHomePendingIntent(context));		
		
		return views;
	}

}
