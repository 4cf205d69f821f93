package com.calbevo.lib.facebook;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.vo.user.UserProfile;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

/**
 * Lazily created singleton that shares one static Facebook instance and the permission list.
 */
public final class CalbeVoFacebook {
	
	/** Singleton Instance of this class. */
	private static CalbeVoFacebook mInstance = null;
	
	/** The m facebook instance. */
	private static Facebook mFBInstance = null;
	
	/** The m permissions. */
	private String[] mPermissions = null;
	
	/** The m handler. */
	private Handler mHandler = null;
	
	/**
	 * Instantiates a new alpha scope facebook.
	 */
	private CalbeVoFacebook() {
		
		// Handler() binds to the Looper of the thread that first calls getInstance. Logout
		// completion is posted back to that thread, so it needs a Looper.
		mHandler = new Handler();
		
	}
	
	
	
	/**
	 * Gets the single instance of CalbeVoFacebook.
	 *
	 * @return single instance of CalbeVoFacebook
	 */
	public static CalbeVoFacebook getInstance() {
		
		if (mInstance == null) {
			mInstance = new CalbeVoFacebook();
		}
		
		return mInstance;
		
	}
	
	
	
	/**
	 * Gets the FB instance.
	 *
	 * @return the FB instance
	 */
	public Facebook getFBInstance() {
		
		// Runs only on first use, so the session is restored and the listeners are registered
		// exactly once per process.
		if (mFBInstance == null) {
			mFBInstance = new Facebook("YOUR_FACEBOOK_APP_ID");
			// Restoring before returning lets isSessionValid reflect a previously saved session on
			// the first call.
			SessionStore.restore(mFBInstance, CalbeVoApplication.getContext());
			SessionEvents.addAuthListener(new FacebookAuthListener());
			SessionEvents.addLogoutListener(new FacebookLogoutListener());
		}
		
		return mFBInstance;
		
	}
	
	/**
	 * Gets the permissions.
	 *
	 * @return full list of permissions that can be requested by the app
	 */
	public String[] getPermissionsList() {
		
		// Built once and returned as the same array on every call, so a caller that changes an
		// entry changes it for all later callers.
		if (mPermissions == null) {
			
			int index = 0;
			
			// The size must equal the number of assignments below. One more entry throws
			// ArrayIndexOutOfBoundsException, and one fewer leaves a trailing null.
			mPermissions = new String[42];
			
			mPermissions[index++] = "user_about_me";
			mPermissions[index++] = "user_activities";
			mPermissions[index++] = "user_birthday";
			mPermissions[index++] = "user_education_history";
			mPermissions[index++] = "user_groups";
			mPermissions[index++] = "user_interests";
			mPermissions[index++] = "user_likes";
			mPermissions[index++] = "user_location";
			mPermissions[index++] = "user_photos";
			mPermissions[index++] = "user_status";
			mPermissions[index++] = "user_videos";
			mPermissions[index++] = "user_website";
			mPermissions[index++] = "user_work_history";
			mPermissions[index++] = "email";
			mPermissions[index++] = "read_friendlists";
			mPermissions[index++] = "read_mailbox";
			mPermissions[index++] = "read_requests";
			mPermissions[index++] = "read_stream";
			mPermissions[index++] = "user_checkins";
			mPermissions[index++] = "friends_about_me";
			mPermissions[index++] = "friends_activities";
			mPermissions[index++] = "friends_birthday";
			mPermissions[index++] = "friends_education_history";
			mPermissions[index++] = "friends_groups";
			mPermissions[index++] = "friends_interests";
			mPermissions[index++] = "friends_likes";
			mPermissions[index++] = "friends_location";
			mPermissions[index++] = "friends_photos";
			mPermissions[index++] = "friends_status";
			mPermissions[index++] = "friends_videos";
			mPermissions[index++] = "friends_website";
			mPermissions[index++] = "friends_work_history";
			mPermissions[index++] = "friends_checkins";
			mPermissions[index++] = "publish_stream";
			mPermissions[index++] = "manage_notifications";
			mPermissions[index++] = "publish_actions";
			mPermissions[index++] = "user_actions.music";
			mPermissions[index++] = "user_actions.news";
			mPermissions[index++] = "user_actions.video";
			mPermissions[index++] = "friends_actions.music";
			mPermissions[index++] = "friends_actions.news";
			mPermissions[index++] = "friends_actions.video";
			}
			
		return mPermissions;
		
	}
	
	
	
	/**
     * Logout from Facebook
     */
    public void logout() {
    	// Begin listeners fire before the request is sent. Finish listeners fire only when
    	// LogoutRequestListener completes.
    	SessionEvents.onLogoutBegin();
        AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(getInstance().getFBInstance());
        asyncRunner.logout(CalbeVoApplication.getContext(), new LogoutRequestListener());
    }
	
	
    
	/**
	 * The Class LogoutRequestListener.
	 */
	private class LogoutRequestListener extends BaseRequestListener {
		
		/* (non-Javadoc)
		 * @see com.facebook.android.AsyncFacebookRunner.RequestListener#onComplete(java.lang.String, java.lang.Object)
		 */
		public void onComplete(String response, final Object state) {
			// callback should be run in the original thread, 
			// not the background thread
			mHandler.post(new Runnable() {
				// Runs on the Handler's thread rather than the request's background thread.
				public void run() {
					SessionEvents.onLogoutFinish();
				}
			});
		}
	}
	
	
	
	/**
	 * Listener for authentication events; saves the session on success.
	 */
	public static class FacebookAuthListener implements SessionEvents.AuthListener {

		/* (non-Javadoc)
		 * @see com.calbevo.lib.facebook.SessionEvents.AuthListener#onAuthSucceed()
		 */
		public void onAuthSucceed() {
			Log.d("FB", "onAuthSucceed: ");
			// Saves the shared instance, the same one whose getFBInstance call registered this
			// listener.
			SessionStore.save(CalbeVoFacebook.getInstance().getFBInstance(), CalbeVoApplication.getContext());
			Log.d("FB", "Finished Saving in onAuthSucceed");
		}
		
		/* (non-Javadoc)
		 * @see com.calbevo.lib.facebook.SessionEvents.AuthListener#onAuthFail(java.lang.String)
		 */
		public void onAuthFail(String error) {
			Log.e("FB", error);
		}
	}
	
	
	/**
	 * Listener for logout events; clears the stored session when logout finishes.
	 */
	public static class FacebookLogoutListener implements SessionEvents.LogoutListener {
		
		/* (non-Javadoc)
		 * @see com.calbevo.lib.facebook.SessionEvents.LogoutListener#onLogoutBegin()
		 */
		public void onLogoutBegin() {
		}
		
		/* (non-Javadoc)
		 * @see com.calbevo.lib.facebook.SessionEvents.LogoutListener#onLogoutFinish()
		 */
		public void onLogoutFinish() {
			// Removes the stored session so the next restore starts logged out.
			SessionStore.clear(CalbeVoApplication.getContext());
		}
	}
	
	
	/**
	 * Opens the native fb invite dialog to invite friends
	 * 
	 * @param context
	 */
	public void inviteDialog(Context context) {
		
		// Without a valid session nothing happens and no login is started.
		if (getFBInstance().isSessionValid()) { // session valid
			
			Bundle appRequestsParameters = new Bundle();
			
			// Get user profile
			UserProfile userProfile = SocialScopePreferences.getInstance().getUserProfile();
			
			// Additional text naming the inviting user
			String additional = "";
			
			// The suffix is added only for a non-empty username. For example, "sam" gives " Tell
			// them sam sent you."
			if (userProfile != null && !TextUtils.isEmpty(userProfile.getUsername())) {
				additional = " Tell them " + userProfile.getUsername() + " sent you."; 
			} 
			
			String message = "You should try Scope. All your social networks in one great app.";
			
			appRequestsParameters.putString("title", "invite friends");
			// Limits the request dialog to friends who do not use the app yet.
			appRequestsParameters.putString("filters", "['app_non_users']");
			appRequestsParameters.putString("message", message + additional);
			
			// Every callback is empty, so the dialog's outcome is not acted on.
			getFBInstance().dialog(context, "apprequests", appRequestsParameters, new Facebook.DialogListener() {
				
				@Override
				public void onFacebookError(FacebookError e) {
				}
				
				@Override
				public void onError(DialogError e) {
				}
				
				@Override
				public void onComplete(Bundle values) {
				}
				
				@Override
				public void onCancel() {
				}
			}); 
				
			}

	}
	
	

}
