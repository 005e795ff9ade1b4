/*
 * Builds the detail view for a video from content_video. It shows a title without markup, a copy
 * of the title with HTML kept, a preview image and an HTML description. The frame view is tagged
 * with the VideoContent so that code holding the frame can read it back.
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
import com.garnotra.client.core.items.Item;
import com.garnotra.client.core.items.VideoContent;
import com.garnotra.util.StringUtils;

public class VideoContentViewBuilder {

	public static View build(Context context, Item item, VideoContent content) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.content_video, null);
		
		// Show the video title
		TextView title = (TextView)view.findViewById(R.id.title);
		TextView descTitle = (TextView)view.findViewById(R.id.desc_title);
		// Both titles are set only when the title is non-empty; otherwise they stay as inflated.
		// The stripped title still goes through Html.fromHtml, which turns character entities into
		// text.
		if (!TextUtils.isEmpty(content.getTitle())) {
			// Title must be stripped of html tags.
			title.setText(Html.fromHtml(StringUtils.stripHtml(content.getTitle())));
			// This copy keeps the markup, so its link spans remain and LinkMovementMethod makes
			// them tappable.
			descTitle.setText(Html.fromHtml(content.getTitle()));
			descTitle.setAutoLinkMask(0);
			descTitle.setMovementMethod(LinkMovementMethod.getInstance());
		}

		RemoteImageView image = (RemoteImageView)view.findViewById(R.id.image);
		// With no preview URL, the image view is left untouched, not cleared.
		if (!TextUtils.isEmpty(content.getPreviewUrl())) {
			image.loadImage(content.getPreviewUrl());
		}

		TextView descView = (TextView)view.findViewById(R.id.desc);
		if (!TextUtils.isEmpty(content.getDesc())) {
			// Newlines become <br/> so line breaks survive HTML parsing.
			descView.setText(Html.fromHtml(content.getDesc().replace("\n", "<br/>")));
			descView.setAutoLinkMask(0);
			descView.setMovementMethod(LinkMovementMethod.getInstance());
		}
		else {
			// An empty description is removed from the layout.
			descView.setVisibility(View.GONE);
		}

		// Tag the frame with the video content
		View frame = view.findViewById(R.id.frame);
		// Calling getTag on the frame later returns this VideoContent as an Object, so it must be
		// cast back.
		frame.setTag(content);
		
		// Set the user's selected font sizes
		AndroidUtils.applyFontSize(title);
		AndroidUtils.applyFontSize(descTitle);
		AndroidUtils.applyFontSize(descView);
		
		return view;
	}
}
