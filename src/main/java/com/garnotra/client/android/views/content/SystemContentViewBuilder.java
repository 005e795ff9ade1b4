/*
 * Shows a system message through the article builder, using the article layout with values taken
 * from the content and item.
 */
package com.garnotra.client.android.views.content;

import android.content.Context;
import android.view.View;

import com.garnotra.client.android.R;
import com.garnotra.client.core.items.Item;
import com.garnotra.client.core.items.SystemContent;
import com.garnotra.util.HtmlFragments;

import java.util.Date;

public class SystemContentViewBuilder {

	public static View build(Context context, Item item, SystemContent content) {
		String title = content.getTitle();
		String source = context.getString(R.string.system_content_source);
		String author = null;
		String url = null;
		HtmlFragments htmlFragments = new HtmlFragments(content.getBody());
		Date publishTime = item.getPublishTime();
		
		// A null icon hides the icon, a null author gives the date-only subtitle, and a null url
		// hides the web link. The source is the fixed system_content_source string.
		return ArticleContentViewBuilder.buildFromValues(context, title, null, source, author, url, htmlFragments, publishTime);
	}
}
