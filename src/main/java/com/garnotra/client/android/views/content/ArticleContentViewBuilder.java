package com.garnotra.client.android.views.content;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnotra.client.android.R;
import com.garnotra.client.android.images.views.RemoteImageView;
import com.garnotra.client.android.utils.AndroidUtils;
import com.garnotra.client.core.items.ArticleContent;
import com.garnotra.client.core.items.Item;
import com.garnotra.util.HtmlFragments;
import com.garnotra.util.HtmlFragments.Fragment;
import com.garnotra.util.HtmlFragments.HtmlFragment;
import com.garnotra.util.HtmlFragments.ImageFragment;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.Date;

/**
 * Builds the article view from an Item and its ArticleContent; buildFromValues is also used
 * directly for system content.
 */
public class ArticleContentViewBuilder
{
	public static View build(Context context, Item item, ArticleContent content)
	{
		return buildFromValues(context,
							   content.getTitle(),
							   item.getStreamIcon(),
							   item.getStreamName(),
							   content.getAuthor(),
							   item.getUrl(),
							   content.getBodyFragments(),
							   item.getPublishTime());
	}

	/**
	 * An empty or null title, icon, source or url hides the matching view, and the author only
	 * changes the subtitle wording. publishTime and htmlFragments are always used, so a null for
	 * either throws here.
	 */
	public static View buildFromValues(Context context, String title, String icon, String source, String author, String url, HtmlFragments htmlFragments, Date publishTime)
	{
		// Inflate the article layout
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated with no parent, so the caller must attach the returned view itself.
		View view = inflater.inflate(R.layout.content_article, null);

		// Show the title
		TextView titleView = (TextView)view.findViewById(R.id.title);
		if (!TextUtils.isEmpty(title))
		{
			titleView.setText(title);
		}
		else
		{
			titleView.setVisibility(View.GONE);
		}
		
		// Show the source icon
		RemoteImageView iconView = (RemoteImageView)view.findViewById(R.id.icon);
		if (!TextUtils.isEmpty(icon))
		{
			iconView.loadImage(icon);
		}
		else
		{
			iconView.setVisibility(View.GONE);
		}
		
		// Show the source name
		TextView sourceView = (TextView)view.findViewById(R.id.source);
		if (!TextUtils.isEmpty(source))
		{
			sourceView.setText(source);
		}
		else
		{
			sourceView.setVisibility(View.GONE);
			// With no source name the icon is hidden too, even if an icon URL was loaded above.
			iconView.setVisibility(View.GONE);
		}
				
		// Show the author if we have one
		TextView subtitleView = (TextView)view.findViewById(R.id.subtitle);
		DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
		if (!TextUtils.isEmpty(author))
		{
			// The author is upper-cased using the default locale.
			subtitleView.setText(context.getString(R.string.article_content_subtitle_author, author.toUpperCase(), dateFormat.format(publishTime)));
		}
		else
		{
			subtitleView.setText(context.getString(R.string.article_content_subtitle, dateFormat.format(publishTime)));
		}

		// Show our link to the web version
		TextView linkView = (TextView)view.findViewById(R.id.link);
		if (!TextUtils.isEmpty(url))
		{
			// The URL is HTML-escaped before going into the href, so quotes or ampersands in it
			// cannot break the anchor markup.
			linkView.setText(Html.fromHtml("<a href=\"" + TextUtils.htmlEncode(url) + "\">" + context.getString(R.string.article_content_link) + "</a>"));
			// Without LinkMovementMethod the link is drawn but does not respond to taps.
			linkView.setMovementMethod(LinkMovementMethod.getInstance());
		}
		else
		{
			linkView.setVisibility(View.GONE);
		}
		
		// Apply the user's preferred font size to all of the text views
		AndroidUtils.applyFontSize(titleView);
		AndroidUtils.applyFontSize(sourceView);
		AndroidUtils.applyFontSize(subtitleView);
		AndroidUtils.applyFontSize(linkView);
		
		// Add and configure the body views
		LinearLayout body = (LinearLayout)view.findViewById(R.id.body);
		// Body views are added in fragment order; an empty fragment list leaves the body empty.
		for (Fragment fragment : htmlFragments.getFragments())
		{
			body.addView(viewForFragment(fragment, inflater));
		}

		// All done
		return view;
	}
	
	/**
	 * Only ImageFragment and HtmlFragment are handled; any other subtype throws
	 * IllegalArgumentException.
	 */
	private static View viewForFragment(Fragment fragment, LayoutInflater inflater)
	{
		View result = null;
		
		if (fragment instanceof ImageFragment)
		{
			result = viewForImageFragment((ImageFragment)fragment, inflater);
		}
		else if (fragment instanceof HtmlFragment)
		{
			result = viewForHtmlFragment((HtmlFragment)fragment, inflater);
		}
		else
		{
			throw new IllegalArgumentException("Unrecognized Fragment type: " + fragment.getClass().getSimpleName());
		}
		
		return result;
	}
	
	private static View viewForImageFragment(ImageFragment fragment, LayoutInflater inflater)
	{
		View result = inflater.inflate(R.layout.content_article_image, null);
		
		RemoteImageView image = (RemoteImageView)result.findViewById(R.id.image);
		String imageUrl = fragment.getUrl();
		image.loadImage(imageUrl);
		
		return result;
	}
	
	private static View viewForHtmlFragment(HtmlFragment fragment, LayoutInflater inflater)
	{
		View result = inflater.inflate(R.layout.content_article_text, null);
		
		TextView text = (TextView)result.findViewById(R.id.text);

		// Set the text
		String html = fragment.getHtml();
		Spanned styledText = Html.fromHtml(html);

		// If the HTML already contains links, keep them clickable and don't linkify;
		// otherwise let the view linkify web URLs and e-mail addresses itself
		if (styledText.getSpans(0, styledText.length(), URLSpan.class).length > 0)
		{
			// Auto-linking stays off here because Linkify would replace the URLSpans that came
			// from the HTML.
			text.setAutoLinkMask(0);
			text.setMovementMethod(LinkMovementMethod.getInstance());
		}
		else {
			text.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
		}

		// Spans can only be removed from a Spannable; any other result is set without URL checks.
		if (styledText instanceof Spannable) {
			styledText = validateURLSpans((Spannable) styledText);
		}
		text.setText(styledText);
		
		// Apply the user's preferred font size to all of the text views
		AndroidUtils.applyFontSize(text);

		return result;
	}

	/**
	 * Validates the URLs in URLSpan objects.  URLs without a scheme get the default scheme;
	 * spans whose URL can't be handled are removed.
	 */
	private static Spannable validateURLSpans(Spannable s) {
        // getSpans returns an array, so removing spans inside the loop does not disturb the
        // iteration.
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span : spans) {
            if (!validateAndFix(span)) {
                s.removeSpan(span);
            }
        }

		return s;
	}

	private static final String[] VALID_SCHEMES = {
			"http", "https", "mailto"
	};
	private static final String DEFAULT_SCHEME = "http";

	/**
	 * Evaluates a URLSpan to see if we can handle the scheme.  If we can, we're good.  If not, we'll support "easy" links with no scheme.
	 * In that case the span is mutated to use the assumed scheme.
	 * Android does not let you mutate the URLSpan, so we use reflection to dig it out.
	 */
	private static boolean validateAndFix(URLSpan span) {
		boolean valid;

		String url = span.getURL();
		// An empty URL is rejected, so its span is removed.
		if (url.length() == 0) {
			valid = false;
		} else {
			int idx = url.indexOf("://");
			if (idx != -1) {
				String scheme = url.substring(0, idx);
				valid = false;
				for (String handled : VALID_SCHEMES) {
					if (scheme.equalsIgnoreCase(handled)) {
						valid = true;
						break;
					}
				}
			} else if (url.regionMatches(true, 0, "mailto:", 0, 7)) {
				// mailto links carry no "://"
				valid = true;
			} else {
				// no :// found -- assume the default scheme and mutate the span
				String newUrl = String.format("%s://%s", DEFAULT_SCHEME, url);
				valid = mutateURLSpan(span, newUrl);
			}
		}

		return valid;
	}

	private static boolean mutateURLSpan(URLSpan span, String url) {
		// Any exception from the reflection leaves success false, and the caller then drops the
		// span.
		boolean success = false;

		// reflect into the field and mutate the url string
		try {
			// Depends on URLSpan having a private field named mURL; if it is absent,
			// getDeclaredField throws.
			Field f = URLSpan.class.getDeclaredField("mURL");
			f.setAccessible(true);
			f.set(span, url);
			success = true;
		}catch (Exception e) {
		}

		return success;
	}
}
