package com.calbevo.lib.facebook;

import java.util.LinkedList;

/**
 * Relays the sign-in session's events (login success or failure, logout begin and finish) to the
 * listeners registered for them.
 */
public class SessionEvents {

	/** The auth listeners. */
	private static LinkedList<AuthListener> mAuthListeners = new LinkedList<AuthListener>();
	
	/** The logout listeners. */
	private static LinkedList<LogoutListener> mLogoutListeners = new LinkedList<LogoutListener>();
	
	/**
	 * Adds a listener told about every login success or failure.
	 *
	 * @param listener the listener
	 */
	public static void addAuthListener(AuthListener listener) {
		synchronized (mAuthListeners) {
			mAuthListeners.add(listener);
		}
	}
	
	/**
	 * Adds a listener told about every logout.
	 *
	 * @param listener the listener
	 */
	public static void addLogoutListener(LogoutListener listener) {
		synchronized (mLogoutListeners) {
			mLogoutListeners.add(listener);
		}
	}
	
	/**
	 * Removes an auth listener.
	 *
	 * @param listener the listener
	 */
	public static void removeAuthListener(AuthListener listener) {
		synchronized (mAuthListeners) {
			mAuthListeners.remove(listener);
		}
	}
	
	/**
	 * Removes a logout listener.
	 *
	 * @param listener the listener
	 */
	public static void removeLogoutListener(LogoutListener listener) {
		synchronized (mLogoutListeners) {
			mLogoutListeners.remove(listener);
		}
	}
	
	/**
	 * Tells the auth listeners, in the order they were added, that the login succeeded.
	 */
	public static void onLoginSuccess() {
		for (AuthListener listener : authListeners()) {
			listener.onAuthSucceed();
		}
	}
	
	/**
	 * Tells the auth listeners that the login failed.
	 *
	 * @param error the error message
	 */
	public static void onLoginError(String error) {
		for (AuthListener listener : authListeners()) {
			listener.onAuthFail(error);
		}
	}
	
	/**
	 * Tells the logout listeners that a logout has started.
	 */
	public static void onLogoutBegin() {
		for (LogoutListener listener : logoutListeners()) {
			listener.onLogoutBegin();
		}
	}
	
	/**
	 * Tells the logout listeners that the logout has finished.
	 */
	public static void onLogoutFinish() {
		for (LogoutListener listener : logoutListeners()) {
			listener.onLogoutFinish();
		}
	}
	
	/**
	 * A copy of the auth listeners, so a listener may add another while being told.
	 */
	private static LinkedList<AuthListener> authListeners() {
		synchronized (mAuthListeners) {
			return new LinkedList<AuthListener>(mAuthListeners);
		}
	}
	
	/**
	 * A copy of the logout listeners.
	 */
	private static LinkedList<LogoutListener> logoutListeners() {
		synchronized (mLogoutListeners) {
			return new LinkedList<LogoutListener>(mLogoutListeners);
		}
	}
	
	/**
	 * Told when a login succeeds or fails.
	 */
	public static interface AuthListener {

		/**
		 * The login succeeded: the session now holds a valid access token.
		 */
		public void onAuthSucceed();

		/**
		 * The login failed or was cancelled.
		 *
		 * @param error the error message
		 */
		public void onAuthFail(String error);
	}
	
	/**
	 * Told when a logout begins and when it has finished.
	 */
	public static interface LogoutListener {

		/**
		 * The logout request is about to be sent.
		 */
		public void onLogoutBegin();

		/**
		 * The logout finished: the session is no longer valid.
		 */
		public void onLogoutFinish();
	}
}
