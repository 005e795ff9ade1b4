package com.garnotra.client.core.services.twitter;

import com.garnotra.client.config.Config;
import com.garnotra.client.core.api.CoreApi;
import com.garnotra.client.http.Communicator;
import com.garnotra.client.http.Request;
import com.garnotra.client.http.Response;
import com.garnotra.client.http.oauth.OAuthDelegate;
import com.garnotra.client.http.oauth.OAuthHMACSigDelegate;
import com.garnotra.client.http.oauth.OAuthRequest;
import com.garnotra.client.http.oauth.OAuthSigDelegate;
import com.garnotra.log.Log;
import com.garnotra.util.GarnotraException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Twitter account, talking to the REST API directly with the token the Garnotra server got for
 * the user. The consumer key and secret are the ones that token was issued to.
 */
public class TwitterService {
	private static final String LOGTAG = TwitterService.class.getSimpleName();
	
	public static final String API_URL = "https://api.twitter.com/1/";
	
	public static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	
	private Communicator mCommunicator = new Communicator(true);
	
	/**
	 * Signs with the consumer pair and this account's token and secret.
	 */
	private final OAuthDelegate mOAuthDelegate = new OAuthDelegate() {
		private final OAuthSigDelegate mSigDelegate = new OAuthHMACSigDelegate(this);
		
		@Override
		public String getApplicationKey() {
			return CONSUMER_KEY;
		}
		
		@Override
		public String getApplicationSecret() {
			return CONSUMER_SECRET;
		}
		
		@Override
		public String getAccessToken() {
			return mAccessToken;
		}
		
		@Override
		public String getTokenSecret() {
			return mTokenSecret;
		}
		
		@Override
		public OAuthSigDelegate getSigDelegate() {
			return mSigDelegate;
		}
	};
	
	private final String mAccessToken;
	private final String mTokenSecret;
	private final String mUsername;
	
	public TwitterService(String accessToken, String tokenSecret, String username) {
		mAccessToken = accessToken;
		mTokenSecret = tokenSecret;
		mUsername = username;
	}
	
	/**
	 * The Garnotra server signs in with the screen name and password and keeps the token; the
	 * next profile update brings it back.
	 */
	public static void authenticateViaServer(String username, String password) throws GarnotraException {
		CoreApi.getShared().accountSetCreds(0, username, password);
	}
	
	public void statusUpdate(String text) throws GarnotraException {
		if (call("statuses/update.json", Collections.singletonMap("status", text), 71) >= 400) {
			throw new GarnotraException("Couldn't update the Twitter status", GarnotraException.TWITTER_GENERIC);
		}
	}
	
	public void directMessage(String screenName, String text) throws GarnotraException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("screen_name", screenName);
		params.put("text", text);
		if (call("direct_messages/new.json", params, 71) >= 400) {
			throw new GarnotraException("Couldn't send the direct message", GarnotraException.TWITTER_GENERIC);
		}
	}
	
	public void favorite(String id) throws GarnotraException {
		if (call("favorites/create/" + id + ".json", null, 74) >= 400) {
			throw new GarnotraException(GarnotraException.TWITTER_CANT_FAVORITE);
		}
	}
	
	public void unfavorite(String id) throws GarnotraException {
		if (call("favorites/destroy/" + id + ".json", null, 74) >= 400) {
			throw new GarnotraException(GarnotraException.TWITTER_CANT_FAVORITE);
		}
	}
	
	/**
	 * Signed POST to API_URL + path with the params in the query and no body. Returns the status;
	 * one of 400 or more is logged with the body. An I/O failure throws networkErrorCode.
	 */
	int call(String path, Map<String, String> params, int networkErrorCode) throws GarnotraException {
		Request request = new OAuthRequest(mOAuthDelegate, API_URL + path, Request.Method.POST);
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				request.addParam(entry.getKey(), entry.getValue());
			}
		}
		
		Response response;
		try {
			response = mCommunicator.execute(request);
		}
		catch (GarnotraException e) {
			throw new GarnotraException("Couldn't reach Twitter", e, networkErrorCode);
		}
		
		if (response.getStatusCode() >= 400) {
			Log.e(LOGTAG, "Twitter request failed: " + response.asString());
		}
		return response.getStatusCode();
	}
	
	public void saveToConfiguration() {
		Config conf = Config.getShared();
		conf.setString("twitterAccessToken", mAccessToken);
		conf.setString("twitterTokenSecret", mTokenSecret);
		conf.setString("twitterUsername", mUsername);
	}
	
	public void removeFromConfiguration() {
		Config conf = Config.getShared();
		conf.remove("twitterAccessToken");
		conf.remove("twitterTokenSecret");
		conf.remove("twitterUsername");
	}
	
	public void removeFromServer() throws GarnotraException {
		CoreApi.getShared().accountRemoveCreds(0);
	}

}
