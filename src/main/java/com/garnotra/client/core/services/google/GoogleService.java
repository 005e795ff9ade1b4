/*
 * Base for Buzz and Reader accounts: holds OAuth tokens and sends signed requests. Each request is
 * an OAuthRequest built with an OAuthGoogleDelegate, which reads this instance's access token and
 * secret when it is asked, and is run by the instance's Communicator. Authorization has a set
 * order. requestAuthToken obtains a request token and secret into mAuthToken and mTokenSecret.
 * After the user authorizes, requestAccessToken exchanges mAuthToken and the verifier for the
 * access token and secret. Subclasses supply the service constant and how credentials are saved.
 */
package com.garnotra.client.core.services.google;

import android.text.TextUtils;

import com.garnotra.client.http.Communicator;
import com.garnotra.client.http.Request;
import com.garnotra.client.http.Response;
import com.garnotra.client.http.oauth.OAuthDelegate;
import com.garnotra.client.http.oauth.OAuthRequest;
import com.garnotra.log.Log;
import com.garnotra.util.GarnotraException;
import com.garnotra.util.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract supertype for Google Buzz and Reader accounts.
 */
public abstract class GoogleService {
	private static final String LOGTAG = GoogleService.class.getSimpleName();
	
	public static final String SCOPE_BUZZ_URL = "https://www.googleapis.com/auth/buzz";
	public static final String SCOPE_READERAPI_URL = "http://www.google.com/reader/api";
	public static final String SCOPE_READERATOM_URL = "http://www.google.com/reader/atom";
	
	public static final String GET_REQUEST_TOKEN_URL = "https://www.google.com/accounts/OAuthGetRequestToken";
	public static final String GET_ACCESS_TOKEN_URL = "https://www.google.com/accounts/OAuthGetAccessToken";
	public static final String BUZZ_AUTHORIZE_TOKEN_URL = "https://www.google.com/buzz/api/auth/OAuthAuthorizeToken";
	public static final String READER_AUTHORIZE_TOKEN_URL = "https://www.google.com/accounts/OAuthAuthorizeToken";
	
	public static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	public static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
	
	private Communicator mCommunicator = new Communicator(true);
	/**
	 * The delegate holds a reference back to this service, so token changes made here are seen by
	 * every later request.
	 */
	private OAuthDelegate mOAuthDelegate = new OAuthGoogleDelegate(this);
	
	private String mAccessToken;
	private String mTokenSecret;
	/**
	 * Request token set by requestAuthToken and sent by requestAccessToken. It is not used for
	 * normal API calls.
	 */
	private String mAuthToken;
	
	public GoogleService() {}
	
	public GoogleService(String accessToken, String tokenSecret) {
		this();
		mAccessToken = accessToken;
		mTokenSecret = tokenSecret;
	}
	
	/**
	 * Returns the service constant (2 for Buzz, 3 for Reader)
	 * associated with the subclass.
	 */
	protected abstract int getService();
	
	/**
	 * Asks the Reader API for the subscription list with output=json. Malformed JSON becomes a
	 * GOOGLE_GENERIC exception.
	 */
	public SubscriptionsResponse getUserSubscriptions() throws GarnotraException {
		String response = call(SCOPE_READERAPI_URL + "/0/subscription/list", Collections.singletonMap("output", "json"));
		try {
			return new SubscriptionsResponse(new JSONObject(response));
		}
		catch(JSONException e) {
			throw new GarnotraException("Couldn't parse user subscriptions as JSON",
					e, GarnotraException.GOOGLE_GENERIC);
		}
	}
	
	/**
	 * The overloads chain toward the four-argument form: no params, then GET, then no body.
	 */
	public String call(String url) throws GarnotraException {
		return call(url, null);
	}
	
	public String call(String url, Map<String, String> params) throws GarnotraException {
		return call(url, Request.Method.GET, params);
	}
	
	public String call(String url, Request.Method httpMethod, Map<String, String> params) throws GarnotraException {
		return call(url, httpMethod, null, params);
	}
    
	/**
	 * Performs an HTTP request using the specified URL with the given HTTP
	 * method and parameters. The request is signed with the consumer key
	 * and the access token.
	 */
    public String call(String url, Request.Method httpMethod, String body, Map<String, String> params) throws GarnotraException {
    	// A null map is swapped for an empty one so the loop below always runs. A supplied map is
    	// only read.
    	if(params == null) {
    		params = new HashMap<String, String>();
    	}
    	
	    Request request = new OAuthRequest(mOAuthDelegate, url);
	    request.setMethod(httpMethod);
	    
	    // The JSON content type is set only when a body is sent. GET and DELETE calls from this
	    // package pass none.
	    if(body != null) {
	    	request.addHeader("Content-Type", "application/json");
	    	request.setBody(body);
	    }
	    
	    for(Map.Entry<String, String> entry : params.entrySet()) {
	    	request.addParam(entry.getKey(), entry.getValue());
	    }

	    Response response = mCommunicator.execute(request);
	    String s = response.asString();
	    if(Log.isVerbose()) {
	    	Log.v(LOGTAG, "Response:\n" + s);
	    }
	    
	    // Any status of 400 or higher becomes a GarnotraException, and the response body is only
	    // logged.
	    if(response.getStatusCode() >= 400) {
	    	Log.e(LOGTAG, "Google request failed: " + s);
	    	throw new GarnotraException(GarnotraException.GOOGLE_GENERIC);
	    }
	    
	    // Callers always receive a non-null string.
	    return (s == null) ? "" : s;
    }
    
    /**
     * Sets the provider's access token.
     */
    public void setAccessToken(String accessToken) {
    	mAccessToken = accessToken;
    }
    
    /**
     * Returns the provider's access token. This may return
     * null if the access token is not known.
     */
    public String getAccessToken() {
    	return mAccessToken;
    }
    
    public void setTokenSecret(String tokenSecret) {
    	mTokenSecret = tokenSecret;
    }
    
    public String getTokenSecret() {
    	return mTokenSecret;
    }
    
    public String getAuthToken() {
    	return mAuthToken;
    }
    
    /**
     * Scope is the Buzz scope for service 2; otherwise it is the Reader API and Atom scopes joined
     * by a space. A null response body gives GOOGLE_NETWORK, and a missing or empty token or
     * secret gives GOOGLE_AUTHORIZATION.
     */
    public void requestAuthToken(String redir) throws GarnotraException {
    	OAuthRequest req = new OAuthRequest(mOAuthDelegate, GET_REQUEST_TOKEN_URL);
	    String scope = SCOPE_READERAPI_URL + " " + SCOPE_READERATOM_URL;
    	if(getService() == 2) {
    		scope = GoogleService.SCOPE_BUZZ_URL;
    	}
    	req.addParam("scope", scope);
    	req.addParam("oauth_callback", redir);
		Response resp = mCommunicator.execute(req);
    	String s = resp.asString();
    	if(s == null) {
    		throw new GarnotraException(GarnotraException.GOOGLE_NETWORK);
    	}
    	Map<String, String> m = StringUtils.getQueryParams(s);
    	String authToken = m.get("oauth_token");
    	String tokenSecret = m.get("oauth_token_secret");
    	if(TextUtils.isEmpty(authToken) || TextUtils.isEmpty(tokenSecret)) {
    		throw new GarnotraException(GarnotraException.GOOGLE_AUTHORIZATION);
    	}
		mAuthToken = StringUtils.urlDecode(authToken);
		// This replaces any earlier access-token secret with the request-token secret until
		// requestAccessToken succeeds.
		mTokenSecret = StringUtils.urlDecode(tokenSecret);
	}
	
	/**
	 * Needs a successful requestAuthToken first, because mAuthToken is sent as oauth_token. While
	 * this request is signed, mTokenSecret still holds the request-token secret.
	 */
	public void requestAccessToken(String verifier) throws GarnotraException {
	    OAuthRequest req = new OAuthRequest(mOAuthDelegate, GET_ACCESS_TOKEN_URL);
		req.addParam("oauth_token", mAuthToken);
		req.addParam("oauth_verifier", verifier);
		Response resp = mCommunicator.execute(req);
		
	    String s = resp.asString();
	    if(s == null) {
	    	throw new GarnotraException(GarnotraException.GOOGLE_NETWORK);
	    }
	    Map<String, String> m = StringUtils.getQueryParams(s);
		String accessToken = m.get("oauth_token");
		String tokenSecret = m.get("oauth_token_secret");
		if(TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(tokenSecret)) {
			throw new GarnotraException(GarnotraException.GOOGLE_AUTHORIZATION);
		}
		else {
			// Both values are replaced only when both were returned non-empty; on failure the
			// fields are left as they were.
			mAccessToken = StringUtils.urlDecode(accessToken);
			mTokenSecret = StringUtils.urlDecode(tokenSecret);
		}
	}
	
	/**
	 * Saves the tokens to the Configuration.
	 */
	public abstract void saveToConfiguration();
	
	/**
	 * Removes the service's credentials from the Configuration.
	 */
	public abstract void removeFromConfiguration();
	
	/**
	 * Saves the credentials to the Garnotra server.
	 */
	public abstract void saveToServer() throws GarnotraException;
	
	/**
	 * Removes the service's credentials from the Garnotra server.
	 */
	public abstract void removeFromServer() throws GarnotraException;

}
