/*
 * Stand-in for the Facebook Android SDK, whose sign-in can't be had here: the error type of
 * Facebook.DialogListener.onError, reported when Facebook.nextEnding asks for it.
 */
package com.facebook.android;

public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;
	
	public DialogError(String message) {
		super(message);
	}

}
