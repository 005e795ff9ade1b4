/*
 * Wraps the Instapaper Simple API for one username and password pair. authenticate checks the
 * pair, and add saves a page with a title. Both send a POST through call, which appends the
 * credentials as parameters and returns only the HTTP status. Each method then maps that status to
 * a boolean or a GarnotraException. saveToConfiguration and removeFromConfiguration write and
 * clear the pair under fixed keys in the shared Config.
 */
package com.garnotra.client.core.services.instapaper;

import com.garnotra.client.config.Config;
import com.garnotra.client.http.Communicator;
import com.garnotra.client.http.Request;
import com.garnotra.util.GarnotraException;

/**
 * Instapaper account, on the Simple API. The credentials live only in the Configuration.
 */
public class InstapaperService {
	
	public static final String API_URL = "https://www.instapaper.com/api/";
	
	private Communicator mCommunicator = new Communicator(true);
	
	private final String mUsername;
	private final String mPassword;
	
	public InstapaperService(String username, String password) {
		mUsername = username;
		mPassword = password;
	}
	
	/**
	 * False when Instapaper rejects the credentials (403); other statuses throw 12.
	 */
	public boolean authenticate() throws GarnotraException {
		int status = call(new Request(API_URL + "authenticate", Request.Method.POST));
		// Example: 200 returns true, 403 returns false, and 500 throws.
		if (status != 200 && status != 403) {
			throw new GarnotraException("Instapaper authentication failed: " + status, GarnotraException.INSTAPAPER_GENERIC);
		}
		return status == 200;
	}
	
	/**
	 * Throws 13 for rejected credentials and 12 when the page couldn't be saved.
	 */
	public void add(String url, String title) throws GarnotraException {
		Request request = new Request(API_URL + "add", Request.Method.POST);
		request.addParam("url", url);
		request.addParam("title", title);
		int status = call(request);
		if (status == 403) {
			throw new GarnotraException(GarnotraException.INSTAPAPER_CREDENTIALS);
		}
		// Only 201 counts as saved, so a 200 here also throws.
		if (status != 201) {
			throw new GarnotraException("Instapaper couldn't save the page: " + status, GarnotraException.INSTAPAPER_GENERIC);
		}
	}
	
	/**
	 * Credentials are added after any page parameters. Transport failures propagate from execute
	 * with their own code.
	 */
	private int call(Request request) throws GarnotraException {
		request.addParam("username", mUsername);
		request.addParam("password", mPassword);
		return mCommunicator.execute(request).getStatusCode();
	}
	
	public void saveToConfiguration() {
		Config conf = Config.getShared();
		conf.setString("instapaperUsername", mUsername);
		conf.setString("instapaperPassword", mPassword);
	}
	
	public void removeFromConfiguration() {
		Config conf = Config.getShared();
		conf.remove("instapaperUsername");
		conf.remove("instapaperPassword");
	}

}
