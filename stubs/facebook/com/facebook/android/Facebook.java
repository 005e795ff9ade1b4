/*
 * Stand-in for the Facebook Android SDK, whose sign-in can't be had here. It keeps only what the
 * app calls: authorize() signs in locally with a fresh random access token, and request() sends
 * plain HTTPS GETs with that token to graph.facebook.com and api.facebook.com/restserver.php,
 * returning the body whatever the status. Only a test's own call sets nextEnding, to play the
 * user's cancel or an error of the sign-in dialog; the app never sets it.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;

public class Facebook {
	private static final String GRAPH_URL = "https://graph.facebook.com/";
	private static final String RESTSERVER_URL = "https://api.facebook.com/restserver.php";
	
	/**
	 * How the next sign-in dialog ends instead of signing in, for runs that play the user's part:
	 * "cancel", "facebookError" or "dialogError". Used once.
	 */
	public static String nextEnding;
	
	private String mAccessToken;
	
	public Facebook(String appId) {
	}
	
	/**
	 * Makes a new token at once and hands it to onComplete as "access_token", unless nextEnding
	 * says otherwise.
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		String ending = nextEnding;
		nextEnding = null;
		if ("cancel".equals(ending)) {
			listener.onCancel();
			return;
		}
		if ("facebookError".equals(ending)) {
			listener.onFacebookError(new FacebookError("The user denied the app"));
			return;
		}
		if ("dialogError".equals(ending)) {
			listener.onError(new DialogError("The sign-in page could not be loaded"));
			return;
		}
		byte[] bytes = new byte[16];
		new SecureRandom().nextBytes(bytes);
		StringBuilder token = new StringBuilder("fbtoken-");
		for (byte b : bytes) {
			token.append(String.format("%02x", b));
		}
		mAccessToken = token.toString();
		
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		listener.onComplete(values);
	}
	
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}
	
	public String getAccessToken() {
		return mAccessToken;
	}
	
	public void setAccessToken(String accessToken) {
		mAccessToken = accessToken;
	}
	
	/**
	 * GET of a Graph API path, e.g. "me".
	 */
	public String request(String graphPath) throws MalformedURLException, IOException {
		return get(GRAPH_URL + graphPath + "?" + getQuery(new Bundle()));
	}
	
	/**
	 * GET of an old REST API call; the parameters hold "method".
	 */
	public String request(Bundle parameters) throws MalformedURLException, IOException {
		return get(RESTSERVER_URL + "?" + getQuery(parameters));
	}
	
	private String getQuery(Bundle parameters) throws IOException {
		StringBuilder query = new StringBuilder();
		for (String key : parameters.keySet()) {
			String value = parameters.getString(key);
			query.append(URLEncoder.encode(key, "UTF-8")).append('=')
					.append(URLEncoder.encode(value != null ? value : "", "UTF-8")).append('&');
		}
		if (mAccessToken != null) {
			query.append("access_token=").append(URLEncoder.encode(mAccessToken, "UTF-8")).append('&');
		}
		return query.append("format=json").toString();
	}
	
	private static String get(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					bytes.write(buffer, 0, n);
				}
				in.close();
			}
			return bytes.toString("UTF-8");
		}
		finally {
			connection.disconnect();
		}
	}
	
	public static interface DialogListener {
		public void onComplete(Bundle values);
		public void onFacebookError(FacebookError e);
		public void onError(DialogError e);
		public void onCancel();
	}

}
