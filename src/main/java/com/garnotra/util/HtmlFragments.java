/*
 * Splits an HTML string, in document order, into text pieces and image URLs taken from img tags.
 * Text between images is kept raw, tags included, as an HtmlFragment, but only if something
 * remains after the tags are stripped. The list is built once in the constructor, and getFragments
 * returns that same mutable list.
 */
package com.garnotra.util;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlFragments
{
	public abstract static class Fragment
	{
	}
	
	public static class HtmlFragment extends Fragment
	{
		private HtmlFragment(String html)
		{
			mHtml = html;
		}
		
		public String getHtml()
		{
			return mHtml;
		}
		
		private String mHtml;
	}
	
	public static class ImageFragment extends Fragment
	{
		private ImageFragment(String url)
		{
			mUrl = url;
		}
		
		public String getUrl()
		{
			return mUrl;
		}
		
		private String mUrl;
	}
	
	public HtmlFragments(String html)
	{
		Matcher imgMatcher;
		int pos;
		String substr;
		
		imgMatcher = sImgPattern.matcher(html);
		pos = 0;
		
		while (imgMatcher.find())
		{
			substr = html.substring(pos, imgMatcher.start());
			
			if (substr.length() > 0)
			{
				// Whitespace counts as content, so "<p></p>" is dropped while "<p> </p>" is kept.
				if (sHtmlPattern.matcher(substr).replaceAll("").length() > 0)
					mFragments.add(new HtmlFragment(substr));
			}
			
			substr = imgMatcher.group(1);
			
			if (null != substr && substr.length() > 0)
				mFragments.add(new ImageFragment(substr));
			
			// The next text slice starts right after the whole img tag, so the tag itself never
			// appears in any HtmlFragment.
			pos = imgMatcher.end();
		}
		
		// Captures whatever follows the last image, or the whole input if it contains no image.
		substr = html.substring(pos,	html.length());
		
		if (substr.length() > 0)
		{
			if (sHtmlPattern.matcher(substr).replaceAll("").length() > 0)
				mFragments.add(new HtmlFragment(substr));
		}
	}
	
	public List<Fragment>getFragments()
	{
		return mFragments;
	}
	
	
	/* Members */
	private final static String sImgRegex = "<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>";
	/**
	 * Requires a quoted src after at least one character following "img"; for <img alt="x"
	 * src='a.png'>, group 1 is a.png.
	 */
	private final static Pattern sImgPattern = Pattern.compile(sImgRegex);
	private final static String sHtmlRegex = "\\<.*?>";
	private final static Pattern sHtmlPattern = Pattern.compile(sHtmlRegex);
	private List<Fragment> mFragments = new LinkedList<Fragment>();
}
