/*
 * Checked exception that carries an integer error code beside the usual message and cause. Each
 * constructor that takes a code first chains to the matching constructor without one, then
 * overwrites mErrorCode. Without a code, getErrorCode reports UNKNOWN (0). The constants are
 * grouped by service in ranges, but their values are not declared in numeric order.
 */
package com.garnotra.util;

public class GarnotraException extends Exception
{
	private static final long serialVersionUID = 1263509351860594394L;
	
	// 0 - general
	public static final int UNKNOWN = 0;
	
	// 1 - networking
	public static final int NETWORK_GENERIC = 1;
	public static final int UNEXPECTED_RESPONSE = 2;
	public static final int CANT_CONNECT = 3;
	public static final int NETWORK_TIMEOUT = 4;
	
	/**
	 * No constant uses 5 or 6, so codes jump from NETWORK_TIMEOUT (4) to 7.
	 */
	public static final int NOT_IMPLEMENTED = 7;
	
	// 3 - bitly service
	public static final int BITLY_GENERIC = 8;
	
	public static final int CANT_LIKE = 9;
	public static final int POST_COMMENT = 10;
	public static final int POST_LIKE = 11;
	
	// 5 - instapaper service
	public static final int INSTAPAPER_GENERIC = 12;
	public static final int INSTAPAPER_CREDENTIALS = 13;

	/**
	 * These four codes (103, 109, 112, 121) fall outside all the commented ranges.
	 */
	public static final int INVALID_CREDENTIALS = 103;
	public static final int ALREADY_SUBSCRIBED = 112;
	public static final int INVALID_ITERATOR_ID = 109;
	public static final int INVALID_SERVICE = 121;
	
	// 50 - 59 - facebook service
	public static final int FACEBOOK_GENERIC = 50;
	public static final int FACEBOOK_NETWORK = 51;
	public static final int FACEBOOK_NOT_CONNECTED = 52;
	public static final int FACEBOOK_FAILED_POST = 53;
	
	// 60 - 69 - google buzz service
	public static final int GOOGLE_GENERIC = 60;
	public static final int GOOGLE_NETWORK = 61;
	public static final int GOOGLE_AUTHORIZATION = 62;
	public static final int GOOGLE_BUZZ_NOT_CONNECTED = 63;
	
	// 70 - 79 - twitter service
	public static final int TWITTER_GENERIC = 70;
	public static final int TWITTER_NETWORK = 71;
	public static final int TWITTER_NOT_CONNECTED = 72;
	public static final int TWITTER_ALREADY_RETWEETED = 73;
	public static final int TWITTER_CANT_FAVORITE = 74;
	public static final int TWITTER_CANT_RETWEET = 75;

	/**
	 * Returns UNKNOWN for any exception built without an explicit code.
	 */
	public int getErrorCode()
	{
		return mErrorCode;
	}
	
	public GarnotraException()
	{
		super();
	}
	
	public GarnotraException(final String msg)
	{
		super(msg);
	}
	
	public GarnotraException(final Exception e)
	{
		super(e);
	}
	
	public GarnotraException(final String msg, final Exception e)
	{
		super(msg, e);
	}
	
	public GarnotraException(final int errorCode)
	{
		this();
		mErrorCode = errorCode;
	}
	
	public GarnotraException(final String msg, final int errorCode)
	{
		this(msg);
		mErrorCode = errorCode;
	}
	
	public GarnotraException(final Exception e, final int errorCode)
	{
		this(e);
		mErrorCode = errorCode;
	}
	
	public GarnotraException(final String msg, final Exception e, final int errorCode)
	{
		this(msg, e);
		mErrorCode = errorCode;
	}
	
	/**
	 * Java runs this initializer in the constructor reached through this(...), before the caller's
	 * body, so the caller's later assignment of errorCode wins over UNKNOWN.
	 */
	private int mErrorCode = UNKNOWN;
}
