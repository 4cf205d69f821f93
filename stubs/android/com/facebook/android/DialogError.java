package com.facebook.android;

/**
 * Stand-in for the sign-in SDK's error from one of its dialogs.
 */
public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
