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
		sLocalizedErrors.put(1, R.string.error_network_generic);
		sLocalizedErrors.put(2, R.string.error_network_unexpected_response);
		sLocalizedErrors.put(3, R.string.error_network_cant_connect);
		sLocalizedErrors.put(4, R.string.error_network_timeout);
		sLocalizedErrors.put(103, R.string.error_login_incorrect_credentials);
		sLocalizedErrors.put(7, R.string.error_not_implemented);
		sLocalizedErrors.put(8, R.string.error_bitly_generic);
		sLocalizedErrors.put(9, R.string.error_cant_like);
		sLocalizedErrors.put(10, R.string.error_post_comment);
		sLocalizedErrors.put(11, R.string.error_post_like);
		sLocalizedErrors.put(13, R.string.error_instapaper_credentials);

		sLocalizedErrors.put(50, R.string.error_facebook_generic);
		sLocalizedErrors.put(51, R.string.error_facebook_network);
		sLocalizedErrors.put(52, R.string.error_facebook_notconnected);
		sLocalizedErrors.put(53, R.string.error_facebook_failed_post);

		sLocalizedErrors.put(60, R.string.error_google_generic);
		sLocalizedErrors.put(61, R.string.error_google_network);
		sLocalizedErrors.put(62, R.string.error_google_authorization);
		sLocalizedErrors.put(63, R.string.error_google_notconnected);

		sLocalizedErrors.put(73, R.string.error_already_retweeted);
		sLocalizedErrors.put(74, R.string.error_favorite_failed);
		sLocalizedErrors.put(75, R.string.error_retweet_failed);
	}
	
	/**
	 * For an unmapped code, the result is the message plus the code. For example, message "Bad
	 * gateway" with code 500 gives "Bad gateway (500)". A null message is replaced by the generic
	 * unknown-server text.
	 */
	public static String getErrorMessage(Context context, GarnotraException e) {
		String remote = null;

		int localized = getLocalizedError(e.getErrorCode());
		if (localized != 0) {
			remote = context.getString(localized);
		}
		
		if (remote == null) {
			String msg = e.getMessage();
			if (msg == null) {
				msg = context.getString(R.string.error_unknown_server_error);
			}
			remote = msg + " (" + e.getErrorCode() + ")";
		}

		return remote;
	}
	
	private static int getLocalizedError(int code) {
		Integer result = sLocalizedErrors.get(code);
		// 0 marks an unmapped code, and getErrorMessage tests for that value.
		return (result != null) ? result : 0;
	}
}
