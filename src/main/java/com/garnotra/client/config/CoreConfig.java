/*
 * Declares the key strings used with Config; the class holds no values itself. Each stored entry
 * is keyed by a constant's text, plus the user prefix when the constant is passed to Config's user
 * methods. The nested Global class groups more such keys.
 */
package com.garnotra.client.config;

public class CoreConfig
{

	public static final String USERNAME = "username";

	public static final String EMAIL = "email";

	public static final String FULL_NAME = "fullName";

	public static final String ACCESS_TOKEN = "accessToken";

	public static final String TOKEN_SECRET = "tokenSecret";

	public static final String TIME_FILTER = "timeFilter";

	public static final String TWEETS_LINKS_ONLY = "tweetsLinksOnly";

	public static final String STREAMS_CHECKSUM = "streamsChecksum";

	public static final String LAST_PROFILE_UPDATE = "lastProfileUpdate";

	public static final String METER_INDEX = "meterIndex";

	public static final String FB_ACCESS_TOKEN = "fbAccessToken";

	public static final String FB_SESSION_KEY = "fbSessionKey";

	public static final String FB_SESSION_SECRET = "fbSessionSecret";

	public static final String FB_USER_ID = "fbUserId";

	public static final String TWITTER_ACCESS_TOKEN = "twitterAccessToken";

	public static final String TWITTER_TOKEN_SECRET = "twitterTokenSecret";

	public static final String TWITTER_USERNAME = "twitterUsername";

	public static final String READER_ACCESS_TOKEN = "readerAccessToken";

	public static final String READER_TOKEN_SECRET = "readerTokenSecret";

	/**
	 * The stored text begins with google, not with the constant's name, so renaming the constant
	 * keeps existing entries, but changing the string leaves saved values under the old key.
	 */
	public static final String BUZZ_ACCESS_TOKEN = "googleAccessToken";

	public static final String BUZZ_TOKEN_SECRET = "googleTokenSecret";

	public static final String BUZZ_USER_ID = "googleUserId";

	public static final String INSTAPAPER_USERNAME = "instapaperUsername";

	public static final String INSTAPAPER_PASSWORD = "instapaperPassword";

	// namespaces

	public class Global
	{

		/**
		 * Global is an inner class, but its fields are compile-time constants, so they are read as
		 * CoreConfig.Global.ACTIVE_USER without any instance.
		 */
		public static final String ACTIVE_USER = "activeUser";

		public static final String APP_BUILD = "appBuild";

		public static final String APP_VERSION = "appVersion";

		public static final String APP_NAME = "appName";

		public static final String APP_IDENTIFIER = "appIdentifier";

		public static final String APP_INTERNAL = "appInternal";

		public static final String APP_KEY = "appKey";

		public static final String APP_SECRET = "appSecret";

		public static final String API_HOSTNAME = "apiHostname";

		public static final String MAX_HOST_CONNECTIONS = "maxHostConnections";

		public static final String MAX_TOTAL_CONNECTIONS = "maxTotalConnections";

		public static final String CONNECTION_TIMEOUT_MS = "connectionTimeoutMs";

		public static final String SOCKET_TIMEOUT_MS = "socketTimeoutMs";

		public static final String FACEBOOK_APP_ID = "facebookAppId";

	}

}
