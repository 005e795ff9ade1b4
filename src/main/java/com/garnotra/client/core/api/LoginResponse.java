/*
 * Reads the access token and token secret from a login reply; both fields are required.
 */
package com.garnotra.client.core.api;

import com.garnotra.util.GarnotraException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResponse extends ServerResponse {

	private final String mAccessToken;
	private final String mTokenSecret;
	
	public LoginResponse(JSONObject o) throws GarnotraException {
		try {
			mAccessToken = o.getString("accessToken");
			mTokenSecret = o.getString("tokenSecret");
		} catch (JSONException e) {
			// A missing field becomes UNEXPECTED_RESPONSE, so a half-filled response is never
			// returned.
			throw new GarnotraException(e, GarnotraException.UNEXPECTED_RESPONSE);
		}
	}
	
	public String getAccessToken() {
		return mAccessToken;
	}
	
	public String getTokenSecret() {
		return mTokenSecret;
	}
	
}
