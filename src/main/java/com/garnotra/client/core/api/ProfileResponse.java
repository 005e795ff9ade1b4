/*
 * Parses an account profile reply: meter level, username, nickname, streams checksum and the
 * linked service credentials. The top-level fields are required, and any gap throws
 * UNEXPECTED_RESPONSE. Each credential entry is parsed on its own by buildServiceInfo. An entry is
 * dropped if its service is unknown, a field is missing or decryption fails.
 */
package com.garnotra.client.core.api;

import com.garnotra.log.Log;
import com.garnotra.util.GarnotraException;
import com.garnotra.util.StringUtils;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileResponse extends ServerResponse {

	private int mMeterIndex;
	private String mUsername;
	private String mRealname;
	private String mStreamsChecksum;
	private List<ServiceInfo> mServices;
	
	public ProfileResponse(JSONObject o) throws GarnotraException {
		try {
			mMeterIndex = o.getInt("diMeterLevel");
			mUsername = o.getString("username");
			// The reply's "nickname" field is stored as the real name.
			mRealname = o.getString("nickname");
			mStreamsChecksum = o.getString("streamsChecksum");
			mServices = new LinkedList<ServiceInfo>();
			JSONArray array = o.getJSONArray("userCredentials");
			for (int i = 0; i < array.length(); i++) {
				// Null entries are skipped, so getServices may be shorter than the server's array,
				// or empty.
				ServiceInfo service = buildServiceInfo(array.getJSONObject(i));
				if (service != null) {
					mServices.add(service);
				}
			}
		} catch (JSONException e) {
			throw new GarnotraException(e, GarnotraException.UNEXPECTED_RESPONSE);
		}
	}
	
	public int getMeterIndex() {
		return mMeterIndex;
	}
	
	public String getUsername() {
		return mUsername;
	}

	public String getRealname() {
		return mRealname;
	}

	public String getStreamsChecksum() {
		return mStreamsChecksum;
	}

	public List<ServiceInfo> getServices() {
		return mServices;
	}
	
	/**
	 * Returns null rather than throwing, so one bad credential never fails the whole profile.
	 */
	private ServiceInfo buildServiceInfo(JSONObject o) {
		ServiceInfo info;
		try {
			ServiceInfo.Type type;
			String typeStr = o.getString("serviceName");
			// Names match ignoring case; a name outside these six returns null.
			if (typeStr.equalsIgnoreCase("facebookoauth")) {
				type = ServiceInfo.Type.FACEBOOK;
			} else if (typeStr.equalsIgnoreCase("twitteroauth")) {
				type = ServiceInfo.Type.TWITTER;
			} else if (typeStr.equalsIgnoreCase("posterous")) {
				type = ServiceInfo.Type.POSTEROUS;
			} else if (typeStr.equalsIgnoreCase("instapaper")) {
				type = ServiceInfo.Type.INSTAPAPER;
			} else if (typeStr.equalsIgnoreCase("buzz")) {
				type = ServiceInfo.Type.BUZZ;
			} else if (typeStr.equalsIgnoreCase("googlereader")) {
				type = ServiceInfo.Type.READER;
			} else {
				return null;
			}
			
			// username may be absent or null; publicString, encryptedPrivateString and autoPost
			// are required.
			String username = CoreBuilders.getStringOrNull(o, "username");
			String publicString = o.getString("publicString");
			String encPrivateString = o.getString("encryptedPrivateString");
			String privateString;
			try {
				// Any exception from decryption is logged by its message and drops only this
				// entry.
				privateString = StringUtils.decrypt(encPrivateString);
			} catch (Exception e) {
				Log.e(ProfileResponse.class.getSimpleName(), e.getMessage());
				return null;
			}
			boolean autopost = o.getBoolean("autoPost");
			
			info = new ServiceInfo(type, username, publicString, privateString, autopost);
		} catch (JSONException e) {
			return null;
		}
		return info;
	}
	
	/**
	 * Immutable holder of one linked service's type, account name, public string, decrypted
	 * private string and auto-post flag.
	 */
	public static class ServiceInfo {
		
		public enum Type {
			FACEBOOK,
			TWITTER,
			INSTAPAPER,
			POSTEROUS,
			BUZZ,
			READER
		}
		
		private final Type mType;
		private final String mUsername;
		private final String mPublicString;
		private final String mPrivateString;
		private final boolean mAutopost;
		
		public ServiceInfo(Type type, String username, String publicString, String privateString, boolean autopost) {
			mType = type;
			mUsername = username;
			mPublicString = publicString;
			mPrivateString = privateString;
			mAutopost = autopost;
		}
		
		public Type getType() {
			return mType;
		}

		public String getUsername() {
			return mUsername;
		}

		public String getPublicString() {
			return mPublicString;
		}

		public String getPrivateString() {
			return mPrivateString;
		}
		
		public boolean getAutopost() {
			return mAutopost;
		}
	}
	
}
