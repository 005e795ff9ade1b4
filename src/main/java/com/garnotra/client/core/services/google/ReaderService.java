/*
 * Reader account: a GoogleService with service constant 3, so requestAuthToken asks for the Reader
 * API and Atom scopes. The access token and secret are stored locally under reader* keys and on
 * the server under account code 3, and no user id is kept.
 */
package com.garnotra.client.core.services.google;

import com.garnotra.client.config.Config;
import com.garnotra.client.core.api.CoreApi;
import com.garnotra.util.GarnotraException;

public class ReaderService extends GoogleService {
	
	public ReaderService() {
		super();
	}
	
	public ReaderService(String accessToken, String tokenSecret) {
		super(accessToken, tokenSecret);
	}
	
	@Override
	protected int getService() {
		// Any value other than 2 makes requestAuthToken request the Reader scopes. 3 also matches
		// the server account code below.
		return 3;
	}
	
	@Override
	public void saveToConfiguration() {
		Config conf = Config.getShared();
    	conf.setString("readerAccessToken", getAccessToken());
    	conf.setString("readerTokenSecret", getTokenSecret());
	}
	
	@Override
	public void removeFromConfiguration() {
		Config conf = Config.getShared();
    	conf.remove("readerAccessToken");
    	conf.remove("readerTokenSecret");
	}
	
	@Override
	public void saveToServer() throws GarnotraException {
		CoreApi api = CoreApi.getShared();
    	api.accountSetCreds(3, getAccessToken(), getTokenSecret());
	}
	
	@Override
	public void removeFromServer() throws GarnotraException {
		CoreApi api = CoreApi.getShared();
		api.accountRemoveCreds(3);
	}

}
