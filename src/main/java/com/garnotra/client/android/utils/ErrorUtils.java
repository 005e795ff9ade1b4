/*
 * Turns a GarnotraException into text for the user. Codes listed in the table are shown with their
 * localized string resource. Any other code falls back to the exception's message, or to a generic
 * unknown-server-error string when that message is null, with the code added in parentheses. The
 * table is filled once in the static initializer and is only read afterward.
 */
package com.garnotra.client.android.utils;

import android.content.Context;

import com.garnotra.client.android.R;
import com.garnotra.util.GarnotraException;

import java.util.HashMap;
import java.util.Map;

public class ErrorUtils {
	/**
	 * Maps GarnotraException error codes to string resource ids. Codes that are not listed fall
	 * back to the exception's own message.
	 */
	private static final Map<Integer, Integer> sLocalizedErrors = new HashMap<Integer, Integer>();
	
	static {
		sLocalizedErrors.put(GarnotraException.NETWORK_GENERIC, R.string.error_network_generic);
		sLocalizedErrors.put(GarnotraException.UNEXPECTED_RESPONSE, R.string.error_network_unexpected_response);
		sLocalizedErrors.put(GarnotraException.CANT_CONNECT, R.string.error_network_cant_connect);
		sLocalizedErrors.put(GarnotraException.NETWORK_TIMEOUT, R.string.error_network_timeout);
		sLocalizedErrors.put(GarnotraException.INVALID_CREDENTIALS, R.string.error_login_incorrect_credentials);
		sLocalizedErrors.put(GarnotraException.NOT_IMPLEMENTED, R.string.error_not_implemented);
		sLocalizedErrors.put(GarnotraException.BITLY_GENERIC, R.string.error_bitly_generic);
		sLocalizedErrors.put(GarnotraException.CANT_LIKE, R.string.error_cant_like);
		sLocalizedErrors.put(GarnotraException.POST_COMMENT, R.string.error_post_comment);
		sLocalizedErrors.put(GarnotraException.POST_LIKE, R.string.error_post_like);
		sLocalizedErrors.put(GarnotraException.INSTAPAPER_CREDENTIALS, R.string.error_instapaper_credentials);

		sLocalizedErrors.put(GarnotraException.FACEBOOK_GENERIC, R.string.error_facebook_generic);
		sLocalizedErrors.put(GarnotraException.FACEBOOK_NETWORK, R.string.error_facebook_network);
		sLocalizedErrors.put(GarnotraException.FACEBOOK_NOT_CONNECTED, R.string.error_facebook_notconnected);
		sLocalizedErrors.put(GarnotraException.FACEBOOK_FAILED_POST, R.string.error_facebook_failed_post);

		sLocalizedErrors.put(GarnotraException.GOOGLE_GENERIC, R.string.error_google_generic);
		sLocalizedErrors.put(GarnotraException.GOOGLE_NETWORK, R.string.error_google_network);
		sLocalizedErrors.put(GarnotraException.GOOGLE_AUTHORIZATION, R.string.error_google_authorization);
		sLocalizedErrors.put(GarnotraException.GOOGLE_BUZZ_NOT_CONNECTED, R.string.error_google_notconnected);

		sLocalizedErrors.put(GarnotraException.TWITTER_ALREADY_RETWEETED, R.string.error_already_retweeted);
		sLocalizedErrors.put(GarnotraException.TWITTER_CANT_FAVORITE, R.string.error_favorite_failed);
		sLocalizedErrors.put(GarnotraException.TWITTER_CANT_RETWEET, R.string.error_retweet_failed);
	}
	
	/**
	 * For an unmapped code such as 42 with message "Bad gateway", the result is "Bad gateway
	 * (42)". A mapped code returns only the localized string, with no code added.
	 */
	public static String getErrorMessage(Context context, GarnotraException e) {
		String message = null;

		int localized = getLocalizedError(e.getErrorCode());
		// Zero marks "no mapping", because Android never gives a valid resource that id.
		if (localized != 0) {
			message = context.getString(localized);
		}
		
		// Only the fallback path adds the code. The table's own resource string is returned
		// unchanged.
		if (message == null) {
			String msg = e.getMessage();
			if (msg == null) {
				msg = context.getString(R.string.error_unknown_server_error);
			}
			message = msg + " (" + e.getErrorCode() + ")";
		}

		return message;
	}
	
	/**
	 * Turns a missing map entry into 0, so callers need no null check on the boxed Integer.
	 */
	private static int getLocalizedError(int code) {
		Integer result = sLocalizedErrors.get(code);
		return (result != null) ? result : 0;
	}
}
