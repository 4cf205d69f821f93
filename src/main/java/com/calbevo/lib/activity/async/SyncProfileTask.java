/*
 * Fetches the user's system profile from the server on a background thread and, on success, saves
 * it to the shared preferences and notifies a callback. A static flag guarded by a static lock
 * lets only one sync run at a time. doInBackground claims the flag before the request and clears
 * it on every exit after that, and isProcessing exposes it. The worker stores its results in
 * instance fields, and onPostExecute persists the profile, supported networks, advanced-features
 * flag and sync token. When setSyncFacebook is set, the current Facebook token and expiry go with
 * the request.
 */
package com.calbevo.lib.activity.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.R;
import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.exception.CredentialsException;
import com.calbevo.lib.facebook.CalbeVoFacebook;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.util.updates.UpdateFunctionsUtilities;
import com.calbevo.lib.vo.user.UserProfile;
import com.calbevo.lib.web.request.Arg;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;
import com.calbevo.lib.web.request.Response;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Task to execute network request to get the System Profile info.
 */
public class SyncProfileTask extends AsyncTask<Void, Void, Boolean> {
	private static final boolean verbose_logging = true;
	private final static String TAG = SyncProfileTask.class.getSimpleName();
	private static final Object processing_lock = new Object();
	/**
	 * Only ever holds the Boolean.TRUE or Boolean.FALSE constants, which is why the identity
	 * comparison below works. It is volatile so isProcessing sees writes made under the lock.
	 */
	private static volatile Boolean processing = Boolean.FALSE;
	private Response.SocialScopeError error;
	
	private UserProfile profile = null;
	private List<NetworkType> networks = null;
	private Boolean enableAdvancedFeatures = null;
	private String profile_sync_token = null;

	/**
	 * Weak, so a pending sync does not keep the caller's context alive; every use re-reads it and
	 * may get null.
	 */
	private Reference<Context> context = null;

	private UpdateFunctionsUtilities.UpdateFunctionsCallback callback = null;
	
	private boolean sync_facebook = false;
	
	public SyncProfileTask(Context _context, UpdateFunctionsUtilities.UpdateFunctionsCallback _callback) {
		context = new WeakReference<Context>(_context);
		callback = _callback;
	}

	public synchronized static boolean isProcessing() {
		return processing.booleanValue();
	}
	
	/**
	 * Takes effect only if called before execute, because doInBackground reads the field on the
	 * worker thread.
	 */
	public void setSyncFacebook(boolean value)
	{
		this.sync_facebook = value;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		
		// A released context ends the task with false before the flag is claimed, so there is
		// nothing to reset.
		if (context == null || context.get() == null)
			return false;
		CalbeVoApplication ss = (CalbeVoApplication) context.get().getApplicationContext();
		if (ss == null) 
			return false;
		
		Boolean b = null;
		
		try
		{
			// The check and the set happen under one lock, so two concurrent tasks cannot both
			// pass. A task that finds the flag set returns false and leaves the flag for the
			// running task to clear.
			synchronized(processing_lock)
			{
				if (processing == Boolean.TRUE)
				{
					Log.d(TAG, "ALREADY PROCESSING");
					return false;
				}
				processing = Boolean.TRUE;
			}
		
			// Every early return from here on clears the flag first; skipping that would block all
			// later syncs in this process.
			if (!ss.getConnection().hasCredentials()) {
				Log.d(TAG, "NO CREDENTIALS");
				synchronized(processing_lock)
				{
					processing = Boolean.FALSE;
				}
				return false;
			}
			
			//Execute the profile sync request, passing the Facebook token when requested
			Arg [] content = null;
			// Facebook arguments are added only when requested and the session is valid; otherwise
			// content stays null.
			if (sync_facebook && 
					CalbeVoFacebook.getInstance().getFBInstance().isSessionValid()) {
				content = new Arg [] {
						new Arg("fb_token", CalbeVoFacebook.getInstance().getFBInstance().getAccessToken()),
						new Arg("fb_expires", String.valueOf(CalbeVoFacebook.getInstance().getFBInstance().getAccessExpires())) };
			}
			
			Request req = Request.get(context.get(), RequestURI.SYNC_PROFILE, content, null, null, null);
			
			Response response = req.execute(ss.getConnection());
			
			error = response.getException();
			if (error != null) {
				Log.d(TAG, "SYNCPROFILE ERROR: " + error);
				synchronized(processing_lock)
				{
					processing = Boolean.FALSE;
				}
				return false;
			}
			
			//Pull in the Content and return
			profile = (UserProfile) response.getContent("com.calbevo.lib.web.request.KEY_USER_PROFILE");
			// These casts assume each value was stored under its key with the matching type. A
			// different type throws ClassCastException, which the last catch turns into a -1 error
			// after clearing the flag.
			networks = (List<NetworkType>) response.getContent("com.calbevo.lib.web.request.KEY_SUPPORTED_NETWORKS");
			enableAdvancedFeatures = (Boolean) response.getContent("com.calbevo.lib.web.request.KEY_ENABLE_ADVANCED_FEATURES");
			profile_sync_token = (String) response.getContent("com.calbevo.lib.web.request.KEY_PROFILE_SYNC_TOKEN");
			synchronized(processing_lock)
			{
				processing = Boolean.FALSE;
			}
			b = true;
			
		
		} catch (CredentialsException e) {
			// Both catch blocks clear the flag first, so a failure cannot leave the sync locked.
			synchronized(processing_lock)
			{
				processing = Boolean.FALSE;
			}
			final Context localContext = context.get();
			Log.d(TAG, "SYNCPROFILE Credentials Exception: " + e.getMessage(), e);
			if (localContext != null)
				error = new Response.SocialScopeError(400, localContext.getString(R.string.error_400));
			b = false;
		} catch (Exception e) {
			synchronized(processing_lock)
			{
				processing = Boolean.FALSE;
			}
			Log.d(TAG, "SYNCPROFILE Exception: " + e.getMessage(), e);
			error = new Response.SocialScopeError(-1, e.getMessage());
			b = false;
		}

		return b;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		
		// The preferences are written and the callback is run only on success. On failure nothing
		// is saved and the callback is not called, so the error field never reaches it.
		if (success) {
		
			SocialScopePreferences.getInstance().syncSystemProfileInfo(profile, networks);
			SocialScopePreferences.getInstance().setBoolean("com.calbevo.lib.web.request.KEY_ENABLE_ADVANCED_FEATURES", enableAdvancedFeatures);
			SocialScopePreferences.getInstance().setString("PREFERENCE_PROFILE_SYNC_TOKEN", profile_sync_token);
			if (callback != null) {
				callback.execute(success, error);
			}
			
		}
		// Drops the profile and network list once they have been passed to the preferences.
		networks = null;
		profile = null;
	}

	/**
	 * Adds a four-argument execute overload with an empty body; this task itself calls only the
	 * two-argument form.
	 */
	public static class SyncProfileCallbak extends UpdateFunctionsUtilities.UpdateFunctionsCallback
	{
		public void execute(Boolean success, UserProfile profile, List<NetworkType> networks, Response.SocialScopeError error){}
	}
}
