/*
 * Sends the long URL with the account's login and key to the shorten endpoint, asks for JSON, and
 * returns data.url from the reply. Transport failures, non-200 status codes and unreadable replies
 * all surface as BITLY_GENERIC.
 */
package com.garnotra.client.core.services.bitly;

import com.garnotra.client.http.Communicator;
import com.garnotra.client.http.Request;
import com.garnotra.util.GarnotraException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shortens URLs with the bit.ly v3 API under the app's own bit.ly account.
 */
public class BitlyService {
	
	public static final String API_URL = "http://api.bit.ly/v3/shorten";
	
	public static final String LOGIN = "YOUR_BITLY_LOGIN";
	public static final String API_KEY = "YOUR_BITLY_API_KEY";
	
	private Communicator mCommunicator = new Communicator(true);
	
	/**
	 * Any failure throws 8. bit.ly reports errors in a status_code other than 200.
	 */
	public String shorten(String longUrl) throws GarnotraException {
		Request request = new Request(API_URL);
		request.addParam("login", LOGIN);
		request.addParam("apiKey", API_KEY);
		request.addParam("longUrl", longUrl);
		request.addParam("format", "json");
		
		String response;
		try {
			response = mCommunicator.execute(request).asString();
		}
		catch (GarnotraException e) {
			// Rewrapping keeps the cause but replaces the communicator's code, so callers see one
			// code for every failure.
			throw new GarnotraException(e.getMessage(), e, GarnotraException.BITLY_GENERIC);
		}
		
		try {
			JSONObject json = new JSONObject(response);
			if (json.getInt("status_code") != 200) {
				// This is not a JSONException, so it passes the catch below unchanged. An absent
				// status_txt gives an empty message.
				throw new GarnotraException(json.optString("status_txt"), GarnotraException.BITLY_GENERIC);
			}
			// A missing data object or url field throws JSONException and is handled like a
			// malformed body.
			return json.getJSONObject("data").getString("url");
		}
		catch (JSONException e) {
			throw new GarnotraException("Couldn't parse the bit.ly response", e, GarnotraException.BITLY_GENERIC);
		}
	}

}
