/*
 * Carries out the Facebook delegate by sending REST-style method calls through the SDK object.
 * call copies the parameters into a Bundle, adds the method name and returns the raw response
 * string. setSession sets the access token that later requests use.
 */
package com.garnotra.client.android.utils;

import android.os.Bundle;

import com.facebook.android.Facebook;
import com.garnotra.client.core.services.facebook.FacebookService;
import com.garnotra.util.GarnotraException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

/**
 * Runs Facebook REST calls through the SDK and turns every failure into a GarnotraException.
 */
public class FacebookAdapter implements FacebookService.FacebookDelegate {
	private final Facebook mFacebook;
	
	public FacebookAdapter() {
		this(new Facebook("YOUR_FACEBOOK_APP_ID"));
	}
	
	/**
	 * Accepts an existing SDK instance, so its session can be shared or supplied from outside.
	 */
	public FacebookAdapter(Facebook facebook) {
		mFacebook = facebook;
	}
	
	@Override
	public String call(String method,
			Map<String, String> parameters) throws GarnotraException {
		Bundle params = new Bundle();

		if (parameters != null) {
			for (Map.Entry<String, String> entry : parameters.entrySet()) {
				params.putString(entry.getKey(), entry.getValue());
			}
		}
		// The method name is put in after the copy, so it replaces any "method" entry the caller
		// passed.
		params.putString("method", method);
		try {
			return mFacebook.request(params);
        } catch (FileNotFoundException e) {
        	throw new GarnotraException(e.getMessage(), e, GarnotraException.FACEBOOK_GENERIC);
		} catch (MalformedURLException e) {
        	throw new GarnotraException(e.getMessage(), e, GarnotraException.FACEBOOK_GENERIC);
        } catch(IOException e) {
        	throw new GarnotraException(e.getMessage(), e, GarnotraException.FACEBOOK_NETWORK);
		} catch (Exception e) {
        	throw new GarnotraException(e.getMessage(), e, GarnotraException.FACEBOOK_GENERIC);
		}
	}

	@Override
	public void setSession(String session) {
		mFacebook.setAccessToken(session);
	}
}
