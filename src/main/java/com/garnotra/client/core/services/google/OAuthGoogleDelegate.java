/*
 * Supplies OAuth credentials for one GoogleService: the fixed consumer key and secret, the
 * service's access token and secret read on each call rather than copied, and an HMAC signature
 * delegate built around this delegate.
 */
package com.garnotra.client.core.services.google;

import com.garnotra.client.http.oauth.OAuthDelegate;
import com.garnotra.client.http.oauth.OAuthHMACSigDelegate;
import com.garnotra.client.http.oauth.OAuthSigDelegate;

public class OAuthGoogleDelegate implements OAuthDelegate {

	private final OAuthSigDelegate mSigDelegate;
	private final GoogleService mService;
	
	public OAuthGoogleDelegate(GoogleService service) {
		mSigDelegate = new OAuthHMACSigDelegate(this);
		mService = service;
	}
	
	@Override
	public String getApplicationKey() {
		return GoogleService.CONSUMER_KEY;
	}
	
	@Override
	public String getApplicationSecret() {
		return GoogleService.CONSUMER_SECRET;
	}
	
	@Override
	public String getAccessToken() {
		return mService.getAccessToken();
	}
	
	@Override
	public String getTokenSecret() {
		return mService.getTokenSecret();
	}

	@Override
	public OAuthSigDelegate getSigDelegate() {
		return mSigDelegate;
	}

}
