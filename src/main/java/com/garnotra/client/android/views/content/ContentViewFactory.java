/*
 * Picks the builder that turns an item's content into a view by testing the content's runtime
 * class, and passes the same context and Item through. The branches are tested in order, so if one
 * content class extends another, the earlier branch wins. Any other content type is rejected with
 * an exception.
 */
package com.garnotra.client.android.views.content;

import android.content.Context;
import android.view.View;

import com.garnotra.client.core.items.ArticleContent;
import com.garnotra.client.core.items.BuzzPostContent;
import com.garnotra.client.core.items.FacebookPostContent;
import com.garnotra.client.core.items.ImageContent;
import com.garnotra.client.core.items.Item;
import com.garnotra.client.core.items.ItemContent;
import com.garnotra.client.core.items.SystemContent;
import com.garnotra.client.core.items.TweetContent;
import com.garnotra.client.core.items.VideoContent;
import com.garnotra.client.core.items.WebsitePreviewContent;

public class ContentViewFactory
{
	public static int getViewCount()
	{
		// This equals the number of content types buildContentView handles, which is eight
		// branches. A new branch there needs this count raised too.
		return 8;
	}
	
	public static View buildContentView(Context context, Item item, ItemContent content)
	{
		View contentView = null;
		
		if (content instanceof ArticleContent)
		{
			contentView = ArticleContentViewBuilder.build(context, item, (ArticleContent)content);
		}
		else if (content instanceof SystemContent)
		{
			contentView = SystemContentViewBuilder.build(context, item, (SystemContent)content);
		}
		else if (content instanceof TweetContent)
		{
			contentView = TweetContentViewBuilder.build(context, item, (TweetContent)content);
		}
		else if (content instanceof WebsitePreviewContent)
		{
			contentView = WebsitePreviewContentViewBuilder.build(context, item, (WebsitePreviewContent)content);
		}
		else if (content instanceof FacebookPostContent)
		{
			contentView = FacebookPostContentViewBuilder.build(context, item, (FacebookPostContent)content);
		}
		else if (content instanceof BuzzPostContent)
		{
			contentView = BuzzPostContentViewBuilder.build(context, item, (BuzzPostContent)content);
		}
		else if (content instanceof VideoContent)
		{
			contentView = VideoContentViewBuilder.build(context, item, (VideoContent)content);
		}
		else if (content instanceof ImageContent) {
			contentView = ImageContentViewBuilder.build(context, item, (ImageContent)content);
		}
		else
		{
			// A null content fails every instanceof test and reaches here, where
			// content.getClass() throws NullPointerException rather than IllegalArgumentException.
			throw new IllegalArgumentException("Unrecognized content type " + content.getClass().getSimpleName());
		}
		
		return contentView;
	}
}
