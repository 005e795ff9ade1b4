/*
 * Builds the detail view for an image item from content_image. It shows an HTML title, the remote
 * image and an HTML description, and fills each one only when it is present.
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
import com.garnotra.client.core.items.ImageContent;
import com.garnotra.client.core.items.Item;

public class ImageContentViewBuilder {

	public static View build(Context context, Item item, ImageContent content) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.content_image, null);

		// title ( html formatting )
		TextView title = (TextView)view.findViewById(R.id.title);
		// An empty title leaves the title view as it was inflated; the view is not hidden.
		if (!TextUtils.isEmpty(content.getTitle())) {
			title.setText(Html.fromHtml(content.getTitle()));
			title.setAutoLinkMask(0);
			title.setMovementMethod(LinkMovementMethod.getInstance());
		}

		RemoteImageView image = (RemoteImageView)view.findViewById(R.id.image);
		if (!TextUtils.isEmpty(content.getImageUrl())) {
			image.loadImage(content.getImageUrl());
		}
		else {
			// With no URL, the image view is cleared rather than just left unloaded.
			image.clearImage();
		}

		TextView desc = (TextView)view.findViewById(R.id.desc);
		if (!TextUtils.isEmpty(content.getDesc())) {
			// Newlines become <br/> so line breaks survive HTML parsing, which would otherwise
			// treat them as spaces.
			desc.setText(Html.fromHtml(content.getDesc().replace("\n", "<br/>")));
			desc.setAutoLinkMask(0);
			// LinkMovementMethod makes the link spans from the parsed description respond to taps.
			desc.setMovementMethod(LinkMovementMethod.getInstance());
		}

		// Apply the user's preferred font size to all of the text views
		AndroidUtils.applyFontSize(title);
		AndroidUtils.applyFontSize(desc);
		
		return view;
	}
}
