/*
 * Builds the detail view for a tweet from content_tweet. It fills in the author name, a subtitle
 * with the @username and the publish date and time, the tweet text, the avatar, and the retweet
 * and favorite controls. The tweet comes from the content, while the publish time and avatar URL
 * come from the Item.
 */
package com.garnotra.client.android.views.content;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garnotra.client.android.R;
import com.garnotra.client.android.images.views.RemoteImageView;
import com.garnotra.client.android.utils.AndroidUtils;
import com.garnotra.client.core.items.Item;
import com.garnotra.client.core.items.TweetContent;
import com.garnotra.client.core.services.twitter.Tweet;

import java.text.DateFormat;

public class TweetContentViewBuilder
{
	public static View build(Context context, Item item, TweetContent content)
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		View result = inflater.inflate(R.layout.content_tweet, null);
		
		Tweet tweet = content.getTweet();
		
		// Show the tweet author
		TextView realname = (TextView)result.findViewById(R.id.realname);
		if (!TextUtils.isEmpty(tweet.getAuthor()))
		{
			realname.setText(tweet.getAuthor());
		}
		else
		{
			// INVISIBLE keeps the layout space of the name, unlike GONE.
			realname.setVisibility(View.INVISIBLE);
		}
		
		// Show the tweet subtitle
		TextView subtitle = (TextView)result.findViewById(R.id.subtitle);
		if (!TextUtils.isEmpty(tweet.getUsername()))
		{
			// A username of "example" gives "@example".
			String screenname = "@" + tweet.getUsername();
			DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(context);
			DateFormat dayFormat = android.text.format.DateFormat.getMediumDateFormat(context);

			String postTime = dateFormat.format(item.getPublishTime());
			String postDate = dayFormat.format(item.getPublishTime());
			// The arguments go in order: screen name, medium date, then time of day. Both date and
			// time come from the same publish time.
			String subtitleText = context.getString(R.string.tweetcontent_subtitle, screenname, postDate, postTime);
			subtitle.setText(subtitleText);
		}
		else
		{
			// Without a username, the whole subtitle is hidden, including the date and time.
			subtitle.setVisibility(View.INVISIBLE);
		}

		// Show the tweet message
		TextView text = (TextView)result.findViewById(R.id.text);
		if (!TextUtils.isEmpty(tweet.getText()))
		{
			// The text is set as plain text, not parsed as HTML.
			text.setText(tweet.getText());
		}
		else
		{
			// An empty tweet removes the whole bubble, not just the text view.
			result.findViewById(R.id.bubble).setVisibility(View.GONE);
		}
		
		// We also need to show the avatar
		RemoteImageView avatarView = (RemoteImageView)result.findViewById(R.id.avatar);
		if (!TextUtils.isEmpty(item.getAvatar()))
		{
			avatarView.loadImage(item.getAvatar());
		}
		
		// Show the retweet button
		TextView retweet = (TextView)result.findViewById(R.id.retweet);
		// The retweet text is not set here; LinkMovementMethod makes any link spans in the text
		// the view already has respond to taps.
		retweet.setMovementMethod(LinkMovementMethod.getInstance());

		// Show the favorite button
		TextView favorite = (TextView)result.findViewById(R.id.favorite);
		favorite.setMovementMethod(LinkMovementMethod.getInstance());
		// The label follows the current state: a favorited tweet offers unfavorite, otherwise
		// favorite.
		favorite.setText(tweet.isFavorited() ? R.string.action_unfavorite : R.string.action_favorite);

		// Set the user's selected font sizes
		AndroidUtils.applyFontSize(realname);
		// Only these three views get the font size; the retweet and favorite views keep their
		// layout size.
		AndroidUtils.applyFontSize(subtitle);
		AndroidUtils.applyFontSize(text);
		
		return result;
	}
}
