package com.garnotra.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * StringUtils is a class of static methods for generic string/Java things.
 */
public class StringUtils
{
	/**
	 * StringUtils.DEFAULT_ENCODING
	 * <p>The encoding that should be used when dealing with any
	 * string<->byte array, and string<->InputStream conversions.</p>
	 */
	public static final String DEFAULT_ENCODING = "UTF-8";
	
	
	/**
	 * StringUtils.validateEmailAddress
	 * <p>Minimum valid characters in something that matches this:
	 * x@y.z</p>
	 * <p>Return true to accept, else false.</p>
	 * @param string String to validate.
	 * @return True if the string matches the email pattern, else false.
	 */
	public static boolean validateEmailAddress(String string)
	{
		return sEmailAddressPattern.matcher(string).matches();
	}
	
	
	/**
	 * StringUtils.validatePassword
	 * <p>Return true if the string is valid, else false.</p>
	 * @param string String to validate.
	 * @return True if the string is a valid password, else false.
	 */
	public static boolean validatePassword(String string)
	{
		return sPasswordPattern.matcher(string).matches();
	}
	
	
	/**
	 * StringUtils.validateFullName
	 * <p>Return true if the string is valid, else false.</p>
	 * @param string String to validate.
	 * @return True if the string is a valid full name, else false.
	 */
	public static boolean validateFullName(String string)
	{
		return sFullNamePattern.matcher(string).matches();
	}
	
	
	/**
	 * StringUtils.explode
	 * @param string String to explode.
	 * @param seperator The character to use for splitting the string.
	 * @return A list of string components, exploded by the specified seperator.
	 */
	public static List<String> explode(String string, char seperator)
	{
		List<String> components = new ArrayList<String>(16);
		StringTokenizer t = new StringTokenizer(string, String.valueOf(seperator));
		
		while (t.hasMoreTokens())
			components.add(t.nextToken());
		
		return components;
	}
	
	
	/**
	 * StringUtils.implode
	 * @param elems A list of items to turn into a string.
	 * @param seperator A character to concatenate the strings with.
	 * @return The imploded string.
	 */
	public static String implode(Collection<?> elems, char seperator)
	{
		StringBuilder sb = new StringBuilder();
		
		for (Object obj : elems)
		{
			sb.append(obj);
			sb.append(seperator);
		}
		// No separator after the last element.
		if (sb.length() > 0)
			sb.setLength(sb.length() - 1);
		
		return sb.toString();
	}
	
	
	/**
	 * StringUtils.pad
	 * <p>Pad the provided string string with a given character to a specified length.
	 * If the provided string is longer than the length, then the resulting string
	 * will be as long as the provided string is.</p>
	 * @param string String to pad.
	 * @param padWith Character to use for padding.
	 * @param toLength Length to pad to.
	 * @return The padded string.
	 */
	public static String pad(String string, char padWith, int toLength)
	{
		StringBuilder sb = new StringBuilder(string);
		
		while (sb.length() < toLength)
			sb.append(padWith);
		
		return sb.toString();
	}
	
	
	/**
	 * StringUtils.urlEncode
	 * <p>Convert a string to a URL-friendly encoding.</p>
	 * @param string String to encode.
	 * @return The url-friendly encoded string.
	 */
	public static String urlEncode(String string)
	{
		try
		{
			return URLEncoder.encode(string, DEFAULT_ENCODING).replace("+", "%20");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalArgumentException("Encoding '"+DEFAULT_ENCODING+"' failed; this should never happen.");
		}
	}


	/**
	 * StringUtils.urlDecode
	 * <p>Get the original non-url-friendly string from an encoded
	 * string.</p>
	 * @param string An encoded string.
	 * @return The unencoded version of the string.
	 */
	public static String urlDecode(String string)
	{
		try
		{
			return URLDecoder.decode(string, DEFAULT_ENCODING);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalArgumentException("Encoding '"+DEFAULT_ENCODING+"' failed; this should never happen.");
		}
	}


	/**
	 * StringUtils.getStackTraceString
	 * <p>Get a formatted stacktrace for a given throwable.</p>
	 * @param tr A throwable  instance to get the stack trace from.
	 * @return The stack trace string built from a Throwable.
	 */
	public static String getStackTraceString(Throwable tr)
    {
        if (tr == null)
        {
            return "";
        }
        else
        {
            final StringWriter result = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(result);
			tr.printStackTrace(printWriter);
			return result.toString();
        }
    }
	
	
	/* StringUtils.stripHtml
	 */
	public static String stripHtml(String string)
	{
		return sHtmlPattern.matcher(string).replaceAll("");
	}
	
	
	/* StringUtils.xmlEscape
	 */
	public static String xmlEscape(String string)
	{
		String newString;
		StringBuilder escaped;
		boolean charWasConvertedToUnicode;

		charWasConvertedToUnicode = false;
		newString = string;
		
		if (null != string)
		{
			escaped = new StringBuilder();
			
			for(int index = 0; index < string.length(); index++) 
			{
				boolean characterWithSpecialMeaningInXML = false;
				boolean unicodeButNotAsciiCharacter = false;
				boolean controlCharacter = false;
				char c = string.charAt(index);
				
				// check if chars are within ranges
				if (c < (char)32) 
				  controlCharacter = true;
				else if (c > (char)126) 
				  unicodeButNotAsciiCharacter = true;
				
				// does character have special meaning in XML?
				switch(c)
				{
					case '<':
					case '&':
					case '>':
					case '\"':
						characterWithSpecialMeaningInXML = true;
						break;
				}
				
				if (characterWithSpecialMeaningInXML || unicodeButNotAsciiCharacter || controlCharacter) 
				{
				  escaped.append("&#");
				  escaped.append((int) c);
				  escaped.append(";");
				  charWasConvertedToUnicode = true;
				}
				else 
				{
					// printable ascii characters are kept as they are
				  escaped.append(c);
				}
			}
			
			if (charWasConvertedToUnicode)
				newString = escaped.toString();
		}
		
		return newString;
	}
	
	
	/* StringUtils.summarize
	 * <p>Convert a string of html markup to a summary with plain text.</p>
	 */
	public static String summarize(String html, int truncateAfterAddingParagraph, int characterLimit)
	{
		StringBuilder summaryBuilder;
		String paragraph, summary;
		int lastMatchEndPts, lastSpace, maxTruncatePt;
		
		summaryBuilder = new StringBuilder(characterLimit);
		
		Matcher brMatcher = sBrTagPattern.matcher(html);
		
		lastMatchEndPts = 0;
		
		while (brMatcher.find() && summaryBuilder.length() < truncateAfterAddingParagraph)
		{
			paragraph = html.substring(lastMatchEndPts, brMatcher.start());
			
			lastMatchEndPts = brMatcher.end();
			
			paragraph = stripHtml(paragraph);
						
			if (paragraph.length() > 0)
			{
				if (summaryBuilder.length() > 0)
					summaryBuilder.append("\n\n");
				
				summaryBuilder.append(paragraph);
			}
		}
		
		if (summaryBuilder.length() == 0)
			summaryBuilder.append(stripHtml(html));
		
		summary = summaryBuilder.toString().trim();

		if (summary.length() > characterLimit && characterLimit >= 4)
		{
			int desiredLen = characterLimit - 4;
			int truncatePt = desiredLen;
			
			maxTruncatePt = characterLimit - 12;
			lastSpace = summary.lastIndexOf(' ', desiredLen);
			
			if (lastSpace != -1 && lastSpace >= maxTruncatePt)
				truncatePt = Math.min(lastSpace, desiredLen);
			
			summary = summary.substring(0, truncatePt)+" ...";
		}
		
		return summary;
	}
	
	
	/* StringUtils.getYoutubeVideoId
	 */
	public static String getYoutubeVideoId(String youtubeVideoUrl)
	{
		String videoId = null;
		
		Matcher matcher = sYoutubeVideoIdPattern.matcher(youtubeVideoUrl);
		
		if (matcher.find())
			videoId = matcher.group(sYoutubeVideoIdPatternVideoidGroup);
		
		return videoId;
	}
	
	
	/* StringUtils.getQueryParams
	 */
	public static Map<String, String> getQueryParams(String query)
	{
		Map<String, String> result = new HashMap<String, String>();
		
		if (null != query)
		{
			String[] params = query.split("&");
			String[] fields;
			
			for (String param : params)
			{
				fields = param.split("=", 2);
				
				if (fields.length == 1)
				{
					result.put(fields[0], "");
				}
				else if (fields.length == 2)
				{
					result.put(fields[0], fields[1]);
				}
			}
		}
		
		return result;
	}
	
	
	/* StringUtils.getUrlParams
	 */
	public static Map<String, String> getUrlParams(String urlString)
	{
		URL url;
		Map<String, String> result;
		
		try
		{
			url = new URL(urlString);
			
			result = StringUtils.getQueryParams(url.getQuery());
			result.putAll(StringUtils.getQueryParams(url.getRef()));
		}
		catch (MalformedURLException e)
		{
			result = new HashMap<String, String>();
		}
		
		return result;
	}
	
	
	/* StringUtils.encrypt
	 */
	public static String encrypt(String plainText)
	{
		String encryptedBase64String;
		
		try
		{
			byte[] encryptedBytes;
			byte[] plainTextBytes;
			Cipher cipher;
			String paddedText;
			String trimmedText;
			int paddedLength;
			
			trimmedText = plainText.trim();
			// Padded to whole blocks of the encoded bytes; the padding character is one byte.
			paddedLength = trimmedText.length() - (trimmedText.getBytes(DEFAULT_ENCODING).length % sKeySize) + sKeySize;
			paddedText = pad(trimmedText, sPaddingChar, paddedLength);
			
			cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, sKey, sIvSpec);
			plainTextBytes = paddedText.getBytes(DEFAULT_ENCODING);
			encryptedBytes = cipher.doFinal(plainTextBytes);
			encryptedBase64String = Base64.encodeBytes(encryptedBytes);
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Unexpected encryption error: "+e.getMessage());
		}
		
		return encryptedBase64String;
	}
	
	
	/* StringUtils.decrypt
	 */
	public static String decrypt(String encryptedBase64String)
	{
		try
		{
			byte[] encryptedBytes;
			Cipher cipher;
			String decryptedPaddedString;
			String decryptedTrimmedString;
			
			encryptedBytes = Base64.decode(encryptedBase64String);
			cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, sKey, sIvSpec);
			decryptedPaddedString = new String(cipher.doFinal(encryptedBytes), DEFAULT_ENCODING);
			decryptedTrimmedString = decryptedPaddedString.trim();

			return decryptedTrimmedString;
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Unexpected encryption error: "+e.getMessage());
		}
	}
	
	
	/* Constructor */
	private StringUtils() {}
	
	
	/* Members */
	private final static int sYoutubeVideoIdPatternVideoidGroup = 5;
	private final static Pattern sEmailAddressPattern = Pattern.compile(".+@.+\\..+");
	private final static Pattern sPasswordPattern = Pattern.compile(".{5,}");
	private final static Pattern sFullNamePattern = Pattern.compile(".{2,}");
	private final static String sHtmlRegex = "\\<.*?>";
	private final static String sBrTagRegex = "<br[\\s]?/?>";
	private final static Pattern sHtmlPattern = Pattern.compile(sHtmlRegex);
	private final static Pattern sBrTagPattern = Pattern.compile(sBrTagRegex);
	private final static Pattern sYoutubeVideoIdPattern = Pattern.compile("^http://(([^./]+\\.)*youtube(\\.[^./]+)*)(/v/|/watch\\?v=)([A-Za-z0-9_-]+)(.*)");
	// placeholder AES key
	private static SecretKey sKey = new SecretKeySpec(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, "AES");
	private static int sKeySize = 16;
	private static byte[] sIvBytes = new byte[16];
	private static IvParameterSpec sIvSpec = new IvParameterSpec(sIvBytes);
	private static char sPaddingChar = ' ';
}
