package com.facebook.android;

import android.content.Context;

/**
 * Stand-in for the sign-in SDK's asynchronous runner: runs the session's logout on its own
 * thread and reports to the listener from that thread, as the SDK did.
 */
public class AsyncFacebookRunner {

	private final Facebook fb;

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	public void logout(final Context context, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				String response = fb.logout(context);
				listener.onComplete(response, null);
			}
		}.start();
	}

	/**
	 * Receives a request's response, on the runner's thread.
	 */
	public static interface RequestListener {

		public void onComplete(String response, Object state);
	}
}
