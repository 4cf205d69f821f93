package com.calbevo.lib.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.facebook.android.Facebook;

/**
 * Keeps the sign-in session (access token and expiry) in its own shared preferences, so a later
 * start restores it.
 */
public class SessionStore {
	
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";
	private static final String KEY = "facebook-session";
	
	/**
	 * Saves the session's token and expiry.
	 *
	 * @param session the session
	 * @param context the context
	 * @return true when the values were written
	 */
	public static boolean save(Facebook session, Context context) {
		Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, session.getAccessToken());
		editor.putLong(EXPIRES, session.getAccessExpires());
		return editor.commit();
	}
	
	/**
	 * Puts the saved token and expiry back into the session.
	 *
	 * @param session the session
	 * @param context the context
	 * @return whether the restored session is valid
	 */
	public static boolean restore(Facebook session, Context context) {
		SharedPreferences savedSession = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		session.setAccessToken(savedSession.getString(TOKEN, null));
		session.setAccessExpires(savedSession.getLong(EXPIRES, 0));
		return session.isSessionValid();
	}
	
	/**
	 * Forgets the saved session.
	 *
	 * @param context the context
	 */
	public static void clear(Context context) {
		Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();
	}
}
