package com.calbevo.lib.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.calbevo.lib.CalbeVoApplication;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

/**
 * The login button.
 */
public class LoginButton extends Button {
	
	/** The m activity. */
	private Activity mActivity;
	
	/** The m fb. */
	private Facebook mFb;
	private String[] mPermissions;
	private Handler mHandler;
	
	/**
	 * An inner-class instance, so registering it with SessionEvents keeps a reference to this
	 * button.
	 */
	private SessionListener mSessionListener = new SessionListener();
	
	/**
	 * Instantiates a new login button.
	 *
	 * @param context the context
	 */
	public LoginButton(final Context context) {
		super(context);
	}
	
	/**
	 * Instantiates a new login button.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 */
	public LoginButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Instantiates a new login button.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 * @param defStyle the def style
	 */
	public LoginButton(final Context context, final AttributeSet attrs,	final int defStyle) {
		super(context, attrs, defStyle);
	}
	
	
	/**
	 * Inits the login button.
	 *
	 * @param activity the calling activity
	 * @param fbInstance the initialized Facebook instance
	 */
	public void init(final Activity activity, final Facebook fbInstance) {
		
		// Passes an empty array rather than null when no extra permissions are wanted.
		init(activity, fbInstance, new String[] {});
		
	}
	
	
	
	
	/**
	 * Inits the login button with callback.
	 *
	 * @param activity the calling activity
	 * @param fbInstance the initialized Facebook instance
	 * @param permissions the list of permissions you want to request
	 */
	public void init(final Activity activity, final Facebook fbInstance,
						final String[] permissions) {
		
		mActivity = activity;
		mFb = fbInstance;
		mPermissions = permissions;
		// Binds to the Looper of the thread calling init, which must therefore have one.
		mHandler = new Handler();
		
		SessionEvents.addAuthListener(mSessionListener);
		SessionEvents.addLogoutListener(mSessionListener);
		
		// The click listener is attached only here, so clicks before init do nothing.
		setOnClickListener(new ButtonOnClickListener());
	}
	
	/**
	 * A button whose screen is gone stops listening, so the session events no longer hold it.
	 */
	@Override
	protected void onDetachedFromWindow() {
		SessionEvents.removeAuthListener(mSessionListener);
		SessionEvents.removeLogoutListener(mSessionListener);
		super.onDetachedFromWindow();
	}
	
	
	
	/**
	 * Listener for session auth and logout events; saves or clears the session
	 * and broadcasts a successful login.
	 */
	private class SessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener {

	    /* (non-Javadoc)
    	 * @see SessionEvents.AuthListener#onAuthSucceed()
	     */
	    public void onAuthSucceed() {
	    	
	    	Log.d("LB", "onAuthSucceed: ");
	        
		    // Uses the instance given to init, so events arriving before init see a null mFb.
		    SessionStore.save(mFb, getContext());
		    
		    Log.d("LB", "finished saving in onAuthSucceed");
		    
		    // The login broadcast is sent only when init supplied an activity.
		    if (mActivity != null) {
				Intent broadcast = new Intent(CalbeVoApplication.INTENT_ACTION_FB_LOGGED_IN);
				mActivity.sendBroadcast(broadcast);
			}
	    }

	    /* (non-Javadoc)
    	 * @see SessionEvents.AuthListener#onAuthFail(java.lang.String)
    	 */
	    public void onAuthFail(String error) {
	    	Log.d("LB", "onAuthFail: " + error);
	    }

	    /* (non-Javadoc)
    	 * @see SessionEvents.LogoutListener#onLogoutBegin()
    	 */
	    public void onLogoutBegin() {
	    	Log.d("LB", "onLogoutBegin");        
	    }
	    
	    /* (non-Javadoc)
    	 * @see SessionEvents.LogoutListener#onLogoutFinish()
    	 */
	    public void onLogoutFinish() {
	    	
	    	Log.d("LB", "onLogoutFinish: ");
	        
	        SessionStore.clear(getContext());
	        
	    }
	    
	}
	

	/**
	 * Click listener that starts the Facebook authorization.
	 */
	private final class ButtonOnClickListener implements OnClickListener {

		/* (non-Javadoc)
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		@Override
		public void onClick(final View arg0) {
			
			// The result arrives in LoginDialogListener, which reports it through SessionEvents.
			mFb.authorize(mActivity, mPermissions, new LoginDialogListener());
			
		}
		
	}

	/**
	 * Listener for the login dialog; forwards the result to SessionEvents.
	 */
	private final class LoginDialogListener implements Facebook.DialogListener {
		
		/* (non-Javadoc)
		 * @see com.facebook.android.Facebook.DialogListener#onComplete(android.os.Bundle)
		 */
		@Override
		public void onComplete(final Bundle values) {
			
			Log.d("LB", "onComplete");
			
			// Success is only reported here; saving happens in the auth listeners.
			SessionEvents.onLoginSuccess();
			
		}
		
		/* (non-Javadoc)
		 * @see com.facebook.android.Facebook.DialogListener#onFacebookError(com.facebook.android.FacebookError)
		 */
		@Override
		public void onFacebookError(final FacebookError error) {
			
			Log.d("LB", "onFacebookError: " + error.getMessage());
			
			SessionEvents.onLoginError(error.getMessage());
			
		}

		/* (non-Javadoc)
		 * @see com.facebook.android.Facebook.DialogListener#onError(com.facebook.android.DialogError)
		 */
		@Override
		public void onError(final DialogError error) {
			
			Log.d("LB", "onError: " + error.getMessage());
			
			SessionEvents.onLoginError(error.getMessage());
			
		}

		/* (non-Javadoc)
		 * @see com.facebook.android.Facebook.DialogListener#onCancel()
		 */
		@Override
		public void onCancel() {
			
			Log.d("LB", "onCancel");
			
			// A cancel is reported as a login error with a fixed message.
			SessionEvents.onLoginError("Action Canceled");
			
		}
		
	}
	
	
	private class LogoutRequestListener extends BaseRequestListener {
		
		/* (non-Javadoc)
		 * @see com.facebook.android.AsyncFacebookRunner.RequestListener#onComplete(java.lang.String, java.lang.Object)
		 */
		public void onComplete(String response, final Object state) {
			// callback should be run in the original thread, 
			// not the background thread
			mHandler.post(new Runnable() {
				public void run() {
					// Posted through the Handler from init, so this listener must only be used
					// after init.
					SessionEvents.onLogoutFinish();
				}
			});
		}
	}

}
