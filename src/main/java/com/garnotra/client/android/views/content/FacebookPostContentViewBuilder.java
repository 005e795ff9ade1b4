/*
 * Builds the detail view for a Facebook post. It inflates content_facebookpost, then fills in the
 * poster's real name, a subtitle with the publish date and time, the post text and the avatar. The
 * post comes from the content, while the publish time and avatar URL come from the Item.
 */
package com.garnotra.client.android.views.content;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garnotra.client.android.R;
import com.garnotra.client.android.images.views.RemoteImageView;
import com.garnotra.client.android.utils.AndroidUtils;
import com.garnotra.client.core.items.FacebookPostContent;
import com.garnotra.client.core.items.Item;
import com.garnotra.client.core.services.facebook.FacebookPost;

import java.text.DateFormat;

public class FacebookPostContentViewBuilder
{
	public static View build(Context context, Item item, FacebookPostContent content)
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		View result = inflater.inflate(R.layout.content_facebookpost, null);
		
		FacebookPost facebookPost = content.getFacebookPost();
		
		// Show the post author
		TextView realname = (TextView)result.findViewById(R.id.realname);
		String author = facebookPost.getPoster().getRealName();
		if (!TextUtils.isEmpty(author))
		{
			realname.setText(author);
		}
		else
		{
			// INVISIBLE keeps the name's space in the layout, unlike GONE.
			realname.setVisibility(View.INVISIBLE);
		}
		
		// Show the post subtitle
		TextView subtitle = (TextView)result.findViewById(R.id.subtitle);
		DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(context);
		DateFormat dayFormat = android.text.format.DateFormat.getMediumDateFormat(context);

		String postTime = dateFormat.format(item.getPublishTime());
		String postDate = dayFormat.format(item.getPublishTime());
		// The date comes first, then the time, both formatted from the same publish time. The time
		// format follows the device's 12- or 24-hour setting.
		String subtitleText = context.getString(R.string.facebookpostcontent_subtitle, postDate, postTime);
		subtitle.setText(subtitleText);

		// Show the post message
		TextView text = (TextView)result.findViewById(R.id.text);
		if (!TextUtils.isEmpty(facebookPost.getText()))
		{
			// The text is set as plain text, not parsed as HTML, so any markup in the post shows
			// as written.
			text.setText(facebookPost.getText());
		}
		else
		{
			// Without text, the whole bubble is removed, not just the text view.
			result.findViewById(R.id.bubble).setVisibility(View.GONE);
		}
		
		// We also need to show the avatar
		RemoteImageView avatarView = (RemoteImageView)result.findViewById(R.id.avatar);
		// With no URL, nothing is loaded into the avatar view.
		if (!TextUtils.isEmpty(item.getAvatar()))
		{
			avatarView.loadImage(item.getAvatar());
		}
		
		// Set the user's selected font sizes
		AndroidUtils.applyFontSize(text);
		AndroidUtils.applyFontSize(realname);
		AndroidUtils.applyFontSize(subtitle);
		
		return result;
	}
}
