/*
 * Stand-in for the Facebook Android SDK, whose sign-in can't be had here: the error type of
 * Facebook.DialogListener.onFacebookError, reported when Facebook.nextEnding asks for it.
 */
package com.facebook.android;

public class FacebookError extends Throwable {
	private static final long serialVersionUID = 1L;
	
	public FacebookError(String message) {
		super(message);
	}

}
