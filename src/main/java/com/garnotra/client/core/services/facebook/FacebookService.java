package com.garnotra.client.core.services.facebook;

import android.text.TextUtils;

import com.garnotra.client.config.Config;
import com.garnotra.client.core.api.CoreApi;
import com.garnotra.client.core.api.CoreBuilders;
import com.garnotra.log.Log;
import com.garnotra.util.GarnotraException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Facebook account. Every call goes through the FacebookDelegate to the old REST API, signed in
 * with this account's access token.
 */
public class FacebookService {
	private static final String LOGTAG = FacebookService.class.getSimpleName();
	
	public static final String[] REQUIRED_PERMISSIONS = { "publish_stream", "read_stream", "offline_access" };
	
	/**
	 * Runs a REST method and returns the response body. setSession hands over the access token.
	 */
	public interface FacebookDelegate {
		String call(String method, Map<String, String> parameters) throws GarnotraException;
		void setSession(String session);
	}
	
	private final String mAccessToken;
	private final String mUserId;
	private FacebookDelegate mFacebookDelegate;
	
	public FacebookService(String accessToken, String userId) {
		mAccessToken = accessToken;
		mUserId = userId;
	}
	
	public void setFacebookDelegate(FacebookDelegate facebookDelegate) {
		facebookDelegate.setSession(mAccessToken);
		mFacebookDelegate = facebookDelegate;
	}
	
	public String getUserId() {
		return mUserId;
	}
	
	/**
	 * Throws 52 without a delegate. REST errors come back as a 200 body holding error_code and
	 * error_msg, and throw 50.
	 */
	String call(String method, Map<String, String> parameters) throws GarnotraException {
		FacebookDelegate facebookDelegate = mFacebookDelegate;
		if (facebookDelegate == null) {
			throw new GarnotraException(GarnotraException.FACEBOOK_NOT_CONNECTED);
		}
		
		String response = facebookDelegate.call(method, parameters);
		try {
			Object json = new JSONTokener(response).nextValue();
			if (json instanceof JSONObject && ((JSONObject) json).has("error_code")) {
				Log.e(LOGTAG, "Facebook " + method + " failed: " + response);
				throw new GarnotraException(((JSONObject) json).optString("error_msg"), GarnotraException.FACEBOOK_GENERIC);
			}
		}
		catch (JSONException e) {
			// Not JSON: left to the caller's parsing.
		}
		return response;
	}
	
	/**
	 * Only validates the connection; throws 50 if the user comes back unknown.
	 */
	public FacebookUser getUserInfo(String userId) throws GarnotraException {
		FacebookUser user = getUsersInfo(Collections.singleton(userId)).get(userId);
		if (user == null) {
			throw new GarnotraException("Couldn't get Facebook user info", GarnotraException.FACEBOOK_GENERIC);
		}
		return user;
	}
	
	/**
	 * One users.getInfo call for all the ids, keyed by user id.
	 */
	Map<String, FacebookUser> getUsersInfo(Collection<String> userIds) throws GarnotraException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("uids", TextUtils.join(",", userIds));
		params.put("fields", "name,pic_square,profile_url");
		String response = call("users.getInfo", params);
		
		Map<String, FacebookUser> users = new HashMap<String, FacebookUser>();
		try {
			JSONArray array = new JSONArray(response);
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				String uid = o.getString("uid");
				users.put(uid, new FacebookUser(uid, o.getString("name"),
						CoreBuilders.getStringOrNull(o, "profile_url"), CoreBuilders.getStringOrNull(o, "pic_square")));
			}
		}
		catch (JSONException e) {
			throw new GarnotraException("Couldn't parse Facebook user info", e, GarnotraException.FACEBOOK_GENERIC);
		}
		return users;
	}
	
	/**
	 * Posts text to the user's wall. A title or URL adds a link attachment, with the image as its
	 * picture. Any failure throws 53.
	 */
	public void streamPublish(String text, String title, String body, String source, String url, String image)
			throws GarnotraException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("message", text);
		
		// Null values leave their keys out.
		if (title != null || url != null) {
			try {
				JSONObject attachment = new JSONObject();
				attachment.put("name", title);
				attachment.put("href", url);
				attachment.put("caption", source);
				attachment.put("description", body);
				if (image != null) {
					JSONObject media = new JSONObject();
					media.put("type", "image");
					media.put("src", image);
					media.put("href", url);
					attachment.put("media", new JSONArray().put(media));
				}
				params.put("attachment", attachment.toString());
			}
			catch (JSONException e) {}
		}
		
		try {
			call("stream.publish", params);
		}
		catch (GarnotraException e) {
			throw new GarnotraException("Couldn't post to Facebook", e, GarnotraException.FACEBOOK_FAILED_POST);
		}
	}
	
	public void saveToConfiguration() {
		Config conf = Config.getShared();
		conf.setString("fbAccessToken", mAccessToken);
		conf.setString("fbUserId", mUserId);
	}
	
	public void removeFromConfiguration() {
		Config conf = Config.getShared();
		conf.remove("fbAccessToken");
		conf.remove("fbUserId");
	}
	
	public void saveToServer() throws GarnotraException {
		CoreApi.getShared().accountSetCreds(1, mUserId, mAccessToken);
	}
	
	public void removeFromServer() throws GarnotraException {
		CoreApi.getShared().accountRemoveCreds(1);
	}

}
