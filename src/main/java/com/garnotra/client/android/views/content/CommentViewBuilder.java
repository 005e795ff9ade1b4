/*
 * Creates comment rows in two steps. First, build inflates listitem_comment, gathers its author,
 * time, text and avatar views into a ViewHolder, stores that holder as the row's tag, and applies
 * font sizes. Second, applyComment on the holder fills those views from a SocialComment. Because
 * filling is separate from inflating, the same row can take another comment: fetch the holder with
 * getTag and call applyComment again. Every branch in applyComment sets each view, so nothing from
 * an earlier comment is left behind.
 */
package com.garnotra.client.android.views.content;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garnotra.client.android.R;
import com.garnotra.client.android.images.ImagesStore;
import com.garnotra.client.android.images.views.RemoteImageView;
import com.garnotra.client.android.utils.AndroidUtils;
import com.garnotra.client.core.services.SocialComment;
import com.garnotra.client.core.services.SocialUser;

public class CommentViewBuilder {

	public View build(Context context, SocialComment comment) {
		LayoutInflater inflater = LayoutInflater.from(context);
		
		View view = inflater.inflate(R.layout.listitem_comment, null);
		ViewHolder holder = new ViewHolder();
		holder.author = (TextView)view.findViewById(R.id.author);
		holder.time = (TextView)view.findViewById(R.id.time);
		holder.text = (TextView)view.findViewById(R.id.text);
		holder.avatar = (RemoteImageView)view.findViewById(R.id.avatar);
		
		view.setTag(holder);

		// Apply our global font size to all of our non-hardcoded text views
		AndroidUtils.applyFontSize(holder.author);
		AndroidUtils.applyFontSize(holder.time);
		AndroidUtils.applyFontSize(holder.text);
		
		return view;
	}
	
	/**
	 * This is a non-static inner class, so each holder keeps a reference to the CommentViewBuilder
	 * that created it.
	 */
	public class ViewHolder {
		TextView author;
		TextView time;
		TextView text;
		RemoteImageView avatar;
		
		public void applyComment(SocialComment comment) {
			SocialUser user = comment.getUser();
			if (user != null) {
				String author = user.getScreenName();
				if (!TextUtils.isEmpty(author)) {
					this.author.setText(author);
				} else {
					// An empty name still sets an empty string, which clears a name left by a
					// previously applied comment.
					this.author.setText("");
				}
				
				String avatarUrl = user.getAvatarUrl();
				if (!TextUtils.isEmpty(avatarUrl)) {
					this.avatar.loadImage(avatarUrl);
				} else {
					this.avatar.loadImage(ImagesStore.RESID_PREFIX + "ic_avatar_default");
				}
			}
			else {
				// A null user shows the unknown-user string and the default avatar.
				this.author.setText(R.string.comments_unknownuser);
				// The default avatar is named through the ImagesStore resource prefix, not loaded
				// from a URL.
				this.avatar.loadImage(ImagesStore.RESID_PREFIX + "ic_avatar_default");
			}
			
			String commentText = comment.getText();
			if (!TextUtils.isEmpty(commentText)) {
				// Newlines become <br/> because HTML parsing treats a bare newline as whitespace;
				// without this, "a\nb" would show as "a b".
				this.text.setText(Html.fromHtml(commentText.replace("\n", "<br/>")));
			} else {
				this.text.setText("");
			}
			
			// Shows the span from the posting instant to now in abbreviated relative form. A
			// minimum resolution of 0 sets no lower bound on the unit. The posting time must not
			// be null.
			this.time.setText(DateUtils.getRelativeTimeSpanString(comment.getPostingTime().getTime(), System.currentTimeMillis(), 0, DateUtils.FORMAT_ABBREV_RELATIVE));

			// Apply the user's chosen fontSize
			AndroidUtils.applyFontSize(this.time);
			AndroidUtils.applyFontSize(this.text);
			AndroidUtils.applyFontSize(this.author);
		}
	}
}
