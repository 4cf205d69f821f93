package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the social network's sign-in SDK (its service is not reachable here): it keeps an
 * access token and its expiry, and "signs in" at once with the token named by the system property
 * calbevo.signin.token (default "signin-token"), valid for calbevo.signin.expires_in seconds
 * (default 60 days; 0 never expires). The backend replacement maps that token to no, one or
 * several accounts. Results are delivered on the main looper, as the SDK's dialogs did.
 */
public class Facebook {

	public static final String TOKEN = "access_token";
	public static final String EXPIRES = "expires_in";

	private static final String DEFAULT_TOKEN = "signin-token";
	private static final long DEFAULT_EXPIRES_IN = 60L * 24 * 60 * 60;

	private final String mAppId;
	private String mAccessToken = null;
	private long mAccessExpires = 0;
	private int mRequestCount = 0;

	public Facebook(String appId) {
		if (appId == null) {
			throw new IllegalArgumentException("an application id is required");
		}
		mAppId = appId;
	}

	/**
	 * Signs the user in and reports the new session's token and expiry to the listener.
	 */
	public void authorize(Activity activity, String[] permissions, final DialogListener listener) {
		final String token = System.getProperty("calbevo.signin.token", DEFAULT_TOKEN);
		final long expiresIn = Long.parseLong(System.getProperty("calbevo.signin.expires_in", String.valueOf(DEFAULT_EXPIRES_IN)));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				setAccessToken(token);
				setAccessExpiresIn(String.valueOf(expiresIn));
				Bundle values = new Bundle();
				values.putString(TOKEN, token);
				values.putString(EXPIRES, String.valueOf(expiresIn));
				listener.onComplete(values);
			}
		});
	}

	/**
	 * The SDK finished a sign-in started in another activity here; this stand-in completes its
	 * sign-in inside authorize, so there is nothing left to do.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Opens one of the service's dialogs (for example "apprequests") and reports what it sent.
	 */
	public void dialog(Context context, final String action, final Bundle parameters, final DialogListener listener) {
		final String request = mAppId + "_" + (++mRequestCount);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Bundle values = new Bundle();
				values.putString("request", request);
				if (parameters != null) {
					values.putString("message", parameters.getString("message"));
				}
				listener.onComplete(values);
			}
		});
	}

	public boolean isSessionValid() {
		return getAccessToken() != null && (getAccessExpires() == 0 || System.currentTimeMillis() < getAccessExpires());
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	/**
	 * Sets the expiry from a number of seconds from now, as the service sends it; "0" never
	 * expires.
	 */
	private void setAccessExpiresIn(String expiresIn) {
		if (expiresIn != null) {
			long seconds = Long.parseLong(expiresIn);
			setAccessExpires(seconds == 0 ? 0 : System.currentTimeMillis() + seconds * 1000L);
		}
	}

	/**
	 * Ends the session (AsyncFacebookRunner.logout runs this off the main thread).
	 */
	String logout(Context context) {
		setAccessToken(null);
		setAccessExpires(0);
		return "true";
	}

	/**
	 * Receives the outcome of authorize and dialog.
	 */
	public static interface DialogListener {

		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
