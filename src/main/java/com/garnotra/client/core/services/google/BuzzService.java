/*
 * Buzz account: a GoogleService with service constant 2 that also tracks the Buzz user id.
 * getUserInfo fetches a profile. loadUserId asks for "@me" to learn the current user's id, which
 * BuzzPost compares with likers; loadUserIdAsync does this on a background thread and then saves
 * it. createActivity posts a note with an optional photo. Credentials are stored locally under
 * google* keys and on the server under account code 2.
 */
package com.garnotra.client.core.services.google;

import com.garnotra.client.config.Config;
import com.garnotra.client.core.api.CoreApi;
import com.garnotra.client.http.Request;
import com.garnotra.log.Log;
import com.garnotra.util.GarnotraException;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuzzService extends GoogleService {
	public static final String LOGTAG = "BuzzService";
	
	/**
	 * Null until given to the constructor, setUserId or a successful loadUserId.
	 */
	private String mUserId;

	public BuzzService() {
		super(); 
	}
	
	public BuzzService(String accessToken, String tokenSecret) {
		super(accessToken, tokenSecret);
	}
	
	public BuzzService(String accessToken, String tokenSecret, String userId) {
		this(accessToken, tokenSecret);
		mUserId = userId;
	}
	
	@Override
	protected int getService() {
		// 2 makes requestAuthToken ask for the Buzz scope, and it matches the account code that
		// saveToServer and removeFromServer use.
		return 2;
	}
	
	public String getUserId() {
		return mUserId;
	}
	
	public void setUserId(String userId) {
		mUserId = userId;
	}
	
	/**
	 * All four profile fields are required. A missing field becomes a GOOGLE_GENERIC exception,
	 * and HTTP errors from call propagate unchanged.
	 */
	public BuzzUser getUserInfo(String userId) throws GarnotraException {
		String url = "https://www.googleapis.com/buzz/v1/people/" + userId + "/@self";
		String response = call(url, Collections.singletonMap("alt", "json"));
		
		try {
			JSONObject data = new JSONObject(response).getJSONObject("data");
			
			String id = data.getString("id");
			String name = data.getString("displayName");
			String avatarUrl = data.getString("thumbnailUrl");
			String profileUrl = data.getString("profileUrl");
			
			return new BuzzUser(id, name, profileUrl, avatarUrl);
		}
		catch(JSONException e) {
			throw new GarnotraException("Couldn't parse user info", e, GarnotraException.GOOGLE_GENERIC);
		}
	}
	
	public void loadUserId() throws GarnotraException {
		BuzzUser userInfo = getUserInfo("@me");
		if(userInfo == null || userInfo.getUserId() == null) {
			throw new GarnotraException("Couldn't parse user id", GarnotraException.GOOGLE_GENERIC);
		}
		else {
			mUserId = userInfo.getUserId();
		}
	}
	
	/**
	 * Failures are only logged and the caller is not told. saveToConfiguration runs only after the
	 * id has been loaded.
	 */
	public void loadUserIdAsync() {
		new Thread("loadUserIdAsync") {
			@Override
			public void run() {
				try {
					loadUserId();
					saveToConfiguration();
				}
				catch(GarnotraException e) {
					Log.e(LOGTAG, "Failed to load the user's Google Buzz userid", e);
				}
			}
		}.start();
	}
	
	public void createActivity(String text, String photoTitle, String photoUrl) throws GarnotraException {
		// Empty text is sent as "-"; null text is not replaced.
		if("".equals(text)) {
			text = "-";
		}
		
		JSONObject postData = new JSONObject();
		JSONObject data = new JSONObject();
		
		try {
			JSONObject object = new JSONObject();
			object.put("type", "note");
			object.put("content", text);

			// The photo is attached only when both title and URL are non-null, as
			// {"type":"photo","content":title,"links":{"enclosure":[{"href":url}]}} inside
			// object.attachments.
			if(photoTitle != null && photoUrl != null) {
				JSONObject photoAttachment = new JSONObject();	
				photoAttachment.put("type", "photo");
				photoAttachment.put("content", photoTitle);
				
				JSONObject photoLink = new JSONObject();
				photoLink.put("href", photoUrl);
				JSONArray photoLinks = new JSONArray();
				photoLinks.put(photoLink);
				
				JSONObject links = new JSONObject();
				links.put("enclosure", photoLinks);
				
				photoAttachment.put("links", links);
				
				JSONArray attachments = new JSONArray();
				attachments.put(photoAttachment);
				
				object.put("attachments", attachments);
			}
			
    		data.put("object", object);   		
    		postData.put("data", data);
		}
		catch(JSONException e) {
			Log.e(LOGTAG, "Couldn't create Google Buzz post", e);
		}
		
		String url = "https://www.googleapis.com/buzz/v1/activities/@me/@self";
		String body = postData.toString();
		call(url, Request.Method.POST, body, Collections.singletonMap("alt", "json"));
	}
	
	@Override
    public void saveToConfiguration() {
    	Config conf = Config.getShared();
    	conf.setString("googleAccessToken", getAccessToken());
    	conf.setString("googleTokenSecret", getTokenSecret());

		// The user id is written only when known, so a previously stored id stays when mUserId is
		// null.
		if(mUserId != null) {
    		conf.setString("googleUserId", mUserId);
    	}
	}
	
	@Override
	public void removeFromConfiguration() {
		Config conf = Config.getShared();
    	conf.remove("googleAccessToken");
    	conf.remove("googleTokenSecret");
    	conf.remove("googleUserId");
	}
	
	@Override
	public void saveToServer() throws GarnotraException {
		CoreApi api = CoreApi.getShared();
    	// Stores only the access token and secret on the server; the user id is kept only locally.
    	api.accountSetCreds(2, getAccessToken(), getTokenSecret());
	}
	
	@Override
	public void removeFromServer() throws GarnotraException {
		CoreApi api = CoreApi.getShared();
		api.accountRemoveCreds(2);
	}
	
}
