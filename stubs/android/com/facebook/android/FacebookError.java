package com.facebook.android;

/**
 * Stand-in for the sign-in SDK's error reported by the service.
 */
public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
