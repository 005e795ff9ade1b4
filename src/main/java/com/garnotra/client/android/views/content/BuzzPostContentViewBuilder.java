/*
 * Builds the detail view for a Buzz post. It inflates content_buzzpost, then fills in the poster's
 * real name, a subtitle with the publish date and time, the post text parsed as HTML, and the
 * avatar. The post comes from the content, while the publish time and avatar URL come from the
 * Item.
 */
package com.garnotra.client.android.views.content;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garnotra.client.android.R;
import com.garnotra.client.android.images.views.RemoteImageView;
import com.garnotra.client.android.utils.AndroidUtils;
import com.garnotra.client.core.items.BuzzPostContent;
import com.garnotra.client.core.items.Item;
import com.garnotra.client.core.services.google.BuzzPost;

import java.text.DateFormat;

public class BuzzPostContentViewBuilder {

	public static View build(Context context, Item item, BuzzPostContent content) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View result = inflater.inflate(R.layout.content_buzzpost, null);
		
		BuzzPost buzzPost = content.getBuzzPost();
		
		// Show the post author
		TextView realname = (TextView)result.findViewById(R.id.realname);
		String author = buzzPost.getPoster().getRealName();
		if (!TextUtils.isEmpty(author)) {
			realname.setText(author);
		}
		else {
			// INVISIBLE, unlike GONE, keeps the space the name takes in the layout.
			realname.setVisibility(View.INVISIBLE);
		}
		
		// Show the post subtitle
		TextView subtitle = (TextView)result.findViewById(R.id.subtitle);
		DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(context);
		DateFormat dayFormat = android.text.format.DateFormat.getMediumDateFormat(context);

		String postTime = dateFormat.format(item.getPublishTime());
		String postDate = dayFormat.format(item.getPublishTime());
		// This reuses the Facebook subtitle string; its arguments are the medium date first and
		// then the time, both formatted from the same publish time.
		String subtitleText = context.getString(R.string.facebookpostcontent_subtitle, postDate, postTime);
		subtitle.setText(subtitleText);

		// Show the post message
		TextView text = (TextView)result.findViewById(R.id.text);
		if (!TextUtils.isEmpty(buzzPost.getText())) {
			// The text is parsed as HTML, so tags become spans and entities become characters, and
			// an anchor tag becomes a link span.
			text.setText(Html.fromHtml(buzzPost.getText()));

			// Don't do any linkifying here
			text.setAutoLinkMask(0);

			// LinkMovementMethod is what makes those link spans respond to taps.
			text.setMovementMethod(LinkMovementMethod.getInstance());
		}
		else {
			// With no text, the whole bubble is removed from the layout, not just the text view.
			result.findViewById(R.id.bubble).setVisibility(View.GONE);
		}
		
		// We also need to show the avatar
		RemoteImageView avatarView = (RemoteImageView)result.findViewById(R.id.avatar);
		// With no avatar URL, nothing is loaded and the avatar view keeps what the layout gives
		// it.
		if (!TextUtils.isEmpty(item.getAvatar())) {
			avatarView.loadImage(item.getAvatar());
		}
		
		// Set the user's selected font sizes
		AndroidUtils.applyFontSize(text);
		AndroidUtils.applyFontSize(realname);
		AndroidUtils.applyFontSize(subtitle);
		
		return result;
	}
}
