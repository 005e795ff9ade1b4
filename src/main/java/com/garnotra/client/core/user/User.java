/*
 * Holds the logged-in account's state as one shared instance: profile fields live in the shared
 * configuration, and connected third-party services are kept as fields whose setters post an event
 * when the instance changes. Login calls the server, derives a config user key from the username,
 * stores the tokens, then refreshes the profile and the stream list; a failure at any of these
 * steps wipes the stored account data. A profile refresh rebuilds services from the server's list
 * and reports a change of the meter index. Logout and failed logins share one cleanup routine.
 */
package com.garnotra.client.core.user;

import com.garnotra.client.android.utils.FacebookAdapter;
import com.garnotra.client.config.Config;
import com.garnotra.client.core.api.CoreApi;
import com.garnotra.client.core.api.LoginResponse;
import com.garnotra.client.core.api.ProfileResponse;
import com.garnotra.client.core.events.EventCenter;
import com.garnotra.client.core.services.bitly.BitlyService;
import com.garnotra.client.core.services.facebook.FacebookService;
import com.garnotra.client.core.services.google.BuzzService;
import com.garnotra.client.core.services.google.ReaderService;
import com.garnotra.client.core.services.instapaper.InstapaperService;
import com.garnotra.client.core.services.twitter.TwitterService;
import com.garnotra.client.core.streams.StreamsStore;
import com.garnotra.log.Log;
import com.garnotra.util.GarnotraException;

import java.util.HashMap;
import java.util.Map;

public class User {
	public static final String LOGTAG = User.class.getSimpleName();
	
	public boolean isLoggingIn() {
		synchronized (User.this) {
			return mLoggingIn;
		}
	}
	/**
	 * Logged in means the global activeUser key is set; login sets it before the profile and
	 * streams load, so this can be true while a login is still running.
	 */
	public boolean isLoggedIn() {
		String activeUser = Config.getShared().getGlobalString("activeUser");
		return activeUser != null;
	}
	/**
	 * Read from the configuration, so they give what the last profile update stored, or nothing
	 * after logout removed the keys.
	 */
	public String getUsername() { return Config.getShared().getString("username"); }
	public String getEmail() 	{ return Config.getShared().getString("email"); }
	public String getFullname() { return Config.getShared().getString("fullName"); }
	
	// Service-related
	public void setFacebookService(FacebookService facebookService) {
		// Only a different instance counts as a change, so setting the same object again posts
		// nothing; passing null posts when a service was set.
		if (mFacebookService != facebookService) {
			mFacebookService = facebookService;
			EventCenter.getShared().postEvent("facebookServiceUpdated", this);
		}
	}
	public FacebookService getFacebookService() { return mFacebookService; }
	
	public void setTwitterService(TwitterService twitterService) {
		if (mTwitterService != twitterService) {
			mTwitterService = twitterService;
			EventCenter.getShared().postEvent("twitterServiceUpdated", this);
		}
	}
	public TwitterService getTwitterService() { return mTwitterService; }
	
	public void setBuzzService(BuzzService buzzService) {
		if (mBuzzService != buzzService) {
			mBuzzService = buzzService;
			EventCenter.getShared().postEvent("buzzServiceUpdated", this);
		}
	}
	public BuzzService getBuzzService() { return mBuzzService; }
	
	public void setReaderService(ReaderService readerService) {
		if (mReaderService != readerService) {
			mReaderService = readerService;
			EventCenter.getShared().postEvent("readerServiceUpdated", this);
		}
	}
	public ReaderService getReaderService() { return mReaderService; }
	
	public void setInstapaperService(InstapaperService instapaperService) {
		if (mInstapaperService != instapaperService) {
			mInstapaperService = instapaperService;
			EventCenter.getShared().postEvent("instapaperServiceUpdated", this);
		}
	}
	public InstapaperService getInstapaperService() { return mInstapaperService; }
	
	/**
	 * Builds a new instance on each call; unlike the other services it is neither kept nor
	 * announced.
	 */
	public BitlyService getBitlyService() {
		return new BitlyService();
	}
	
	private static final User sInstance = new User();
	
	/**
	 * Guarded by the instance monitor and set for the whole of login.
	 */
	private boolean mLoggingIn;
	
	private FacebookService mFacebookService;
	private TwitterService mTwitterService;
	private BuzzService mBuzzService;
	private ReaderService mReaderService;
	private InstapaperService mInstapaperService;
	
	public void login(String username, String password) throws GarnotraException {
		if (username == null || password == null) {
			throw new IllegalArgumentException("Username and password can't be null.");
		}
		
		synchronized (User.this) {
			// A login already in progress makes this call return at once, with no event and no
			// exception.
			if (mLoggingIn) return;
			mLoggingIn = true;
		}
		
		EventCenter.getShared().postEvent("loginStarted", this);
		
		try {
			Config conf = Config.getShared();
			LoginResponse loginResponse = CoreApi.getShared().login(username, password);
			
			// Math.abs of Integer.MIN_VALUE stays negative, so max turns that one case into 0;
			// e.g. a hash of -42 gives the key "42".
			String userKey = String.valueOf(Math.max(0, Math.abs(username.hashCode())));
			conf.setGlobalString("activeUser", userKey);
			conf.setCurrentUser(userKey);
			conf.setString("accessToken", loginResponse.getAccessToken());
			conf.setString("tokenSecret", loginResponse.getTokenSecret());
			
			// Both refreshes belong to the login: if either throws, the catch undoes everything,
			// activeUser included. If a stream refresh is already running, updateFromServer
			// returns early and login finishes without waiting for it.
			updateProfile();
			StreamsStore.getShared().updateFromServer();
		} catch (GarnotraException e) {
			synchronized (User.this) {
				mLoggingIn = false;
			}
			clearConfiguration();
			EventCenter.getShared().postEvent("loginFinished", this, e);
			throw e;
		} catch (RuntimeException e) {
			// Any other failure ends the login too, so the next one is not refused.
			synchronized (User.this) {
				mLoggingIn = false;
			}
			clearConfiguration();
			throw e;
		}
		
		synchronized (User.this) {
			mLoggingIn = false;
		}
		EventCenter.getShared().postEvent("loginFinished", this);
	}
	
	/**
	 * Runs login on a new thread; the exception is dropped because login has already posted
	 * loginFinished with it.
	 */
	public void loginAsync(final String username, final String password) {
		(new Thread("loginAsync") {
			public void run() {
				try {
					login(username, password);
				} catch (GarnotraException e) {}
			}
		}).start();
	}
	
	/**
	 * Also callable outside login; it writes the profile fields, rebuilds the listed services, and
	 * saves the configuration once near the end.
	 */
	public void updateProfile() throws GarnotraException {
		ProfileResponse profileResponse = CoreApi.getShared().accountExtendedProfile();
		Config conf = Config.getShared();
		
		// -1 marks that no earlier value is stored, so the first profile load never posts
		// meterIndexChanged.
		int oldMeterIndex = conf.getInt("meterIndex", -1);
		
		conf.setString("username", profileResponse.getUsername());
		conf.setString("email", profileResponse.getUsername());
		conf.setString("fullName", profileResponse.getRealname());
		conf.setInt("meterIndex", profileResponse.getMeterIndex());
		
		// Stored in whole seconds, not milliseconds.
		conf.setLong("lastProfileUpdate", (System.currentTimeMillis() / 1000));
		
		// Services
		
		for (ProfileResponse.ServiceInfo service: profileResponse.getServices()) {
			// Services missing from the response keep their current field; only the listed types
			// replace theirs.
			addService(service);
		}

		// A Buzz service without a user id tries to fetch one; it is saved either way, so a failed
		// fetch is only logged and the update continues.
		if (mBuzzService != null && mBuzzService.getUserId() == null) {
			try {
				mBuzzService.loadUserId();
			} catch (GarnotraException e) {
				Log.e(LOGTAG, "Failed to load Google Buzz userid", e);
			}
			
			mBuzzService.saveToConfiguration();
		}
		
		conf.saveToPersistence();
		EventCenter.getShared().postEvent("profileUpdated", this);
		
		// E.g. a stored index of 2 and a new one of 3 post a map with old 2 and new 3.
		if (oldMeterIndex != -1 && oldMeterIndex != profileResponse.getMeterIndex()) {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("old", oldMeterIndex);
			data.put("new", profileResponse.getMeterIndex());
			EventCenter.getShared().postEvent("meterIndexChanged", this, data);
		}
	}
	
	public void updateProfileAsync() {
		(new Thread("updateProfileAsync") {
			public void run() {
				try {
					updateProfile();
				} catch (GarnotraException e) {
					Log.e(LOGTAG, "Failed to update the profile", e);
				}
			}
		}).start();
	}
	
	public void addService(ProfileResponse.ServiceInfo service) {
		switch (service.getType()) {
		case FACEBOOK: {
			// For Facebook the public string is the user id and the private one the access token;
			// the delegate is attached after the setter, so its event fires first.
			String userId = service.getPublicString();
			String accessToken = service.getPrivateString();
			FacebookService facebookService = new FacebookService(accessToken, userId);
			setFacebookService(facebookService);
			facebookService.setFacebookDelegate(new FacebookAdapter());
			facebookService.saveToConfiguration();
			
			break;
		}
		case TWITTER: {
			// For Twitter the public string is the token and the private one its secret.
			String username = service.getUsername();
			String accessToken = service.getPublicString();
			String tokenSecret = service.getPrivateString();
			TwitterService twitterService = new TwitterService(accessToken, tokenSecret, username);
			setTwitterService(twitterService);
			twitterService.saveToConfiguration();
			
			break;
		}
		case BUZZ: {
			String accessToken = service.getPublicString();
			String tokenSecret = service.getPrivateString();
			
			String buzzUserId = null;
			// The cached Google user id is reused only when the access token is unchanged;
			// otherwise it starts null and updateProfile fetches it again.
			String oldAccessToken = Config.getShared().getString("googleAccessToken");
			if (accessToken.equals(oldAccessToken)) {
				buzzUserId = Config.getShared().getString("googleUserId");
			}
			
			BuzzService buzzService = new BuzzService(accessToken, tokenSecret, buzzUserId);
			setBuzzService(buzzService);
			buzzService.saveToConfiguration();
			
			break;
		}
		case READER: {
			String accessToken = service.getPublicString();
			String tokenSecret = service.getPrivateString();
			ReaderService readerService = new ReaderService(accessToken, tokenSecret);
			setReaderService(readerService);
			readerService.saveToConfiguration();
			
			break;
		}
		// Any other service type is ignored.
		default: {
			break;
		}
		}
	}
	
	/**
	 * Wipes the account data and announces it; the stream store is not cleared here.
	 */
	public void logout() {
		clearConfiguration();
		EventCenter.getShared().postEvent("logout", this);
	}
	
	/**
	 * Removes the profile keys, has each set service remove its own keys, then drops it, clears
	 * the active user and saves. The fields are nulled directly, bypassing the setters, so no
	 * service events are posted.
	 */
	private void clearConfiguration() {
		Config conf = Config.getShared();
		conf.remove("accessToken");
		conf.remove("tokenSecret");
		conf.remove("username");
		conf.remove("email");
		conf.remove("meterIndex");
		conf.remove("fullName");
		
		if (mFacebookService != null) { mFacebookService.removeFromConfiguration(); mFacebookService = null; }
		if (mTwitterService != null) { mTwitterService.removeFromConfiguration(); mTwitterService = null; }
		if (mBuzzService != null) { mBuzzService.removeFromConfiguration(); mBuzzService = null; }
		if (mInstapaperService != null) { mInstapaperService.removeFromConfiguration(); mInstapaperService = null; }
		if (mReaderService != null) { mReaderService.removeFromConfiguration(); mReaderService = null; }
		
		conf.removeGlobal("activeUser");
		conf.setCurrentUser(null);
		
		conf.saveToPersistence();
	}
	
	public static User getCurrent() { return sInstance; }
}
