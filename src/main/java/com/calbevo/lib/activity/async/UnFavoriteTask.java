/*
 * Removes a favorite on the server for one item, optionally behind a progress dialog the user
 * cannot close. The pre-execute hook shows the dialog. The background step sends a
 * DESTROY_FAVORITE GET through the application's connection and keeps any server or local failure
 * in the error field. The post-execute hook passes the boolean result and that error to the
 * callback, then dismisses the dialog; cancellation only dismisses it.
 */
package com.calbevo.lib.activity.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.R;
import com.calbevo.lib.exception.CredentialsException;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.util.updates.UpdateFunctionsUtilities;
import com.calbevo.lib.web.request.Arg;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;
import com.calbevo.lib.web.request.Response;
import com.calbevo.lib.web.request.Response.SocialScopeError;

public class UnFavoriteTask extends ForegroundNetworkTask<String, Void, Boolean> {
	private static final String TAG = UnFavoriteTask.class.getSimpleName();
    private UpdateFunctionsUtilities.UpdateFunctionsCallback callback;
    private ProgressDialog mProgressDialog;
    /**
     * Set in doInBackground and handed to the callback in onPostExecute; null after a successful
     * call.
     */
    private SocialScopeError error;
    /**
     * When false no dialog is ever created, so dismissProgressDialog finds mProgressDialog null
     * and does nothing.
     */
    private boolean enable_spinner = true;
    
    /**
     * Its execute ignores both arguments, so passing it gives the task no follow-up action.
     */
    public static class UnFavoriteCallback extends UpdateFunctionsUtilities.UpdateFunctionsCallback {
		@Override
		public void execute(Boolean success, SocialScopeError error) {
			
		}
	}

	public UnFavoriteTask(Context _context, UpdateFunctionsUtilities.UpdateFunctionsCallback _callback, boolean _enableSpinner) {
		super(_context);
		callback = _callback;
		enable_spinner = _enableSpinner;
	}
	
    public UnFavoriteTask(Context _context, UpdateFunctionsUtilities.UpdateFunctionsCallback _callback) {
    	this(_context, _callback, true);
    }

    /**
     * Builds the dialog on first use and reuses it afterwards; returns null without showing
     * anything when the context has been released.
     */
    private ProgressDialog showProgressDialog() {
		if (mProgressDialog == null) {
		    Context context = mContext.get();
            if(context == null) return null;

			ProgressDialog dialog = new ProgressDialog(context);
			dialog.setMessage(context.getString(R.string.unfavorite_in_progress));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			
			mProgressDialog = dialog;
		}
		mProgressDialog.show();
		return mProgressDialog;
	}
	
	/**
	 * dismiss can throw IllegalArgumentException when the dialog's window is no longer attached;
	 * that case is ignored.
	 */
	private void dismissProgressDialog() {
		if (mProgressDialog != null) {
			try {
				mProgressDialog.dismiss();
	        } catch (IllegalArgumentException ie) {
	            // do nothing
	        }
		}
	}
	
	@Override
	protected void onPreExecute() {
		if(enable_spinner) {
			showProgressDialog();
		}
	}
	
	/**
	 * Expects params[0] as the item id and params[1] as the object link; fewer params raise an
	 * exception that the generic catch turns into false with code -1. Returns null, not false,
	 * when the context is already gone.
	 */
	@Override
	protected Boolean doInBackground(String... params) {
		Log.d(TAG, "Executing UnFavoriteTask.");
		Request request;
		Response response;
		Boolean value = null;
		Context context = mContext.get();
		if(context != null) {
			try {
				Arg[] content = {
						new Arg("id", params[0]),
						new Arg("og_a", Boolean.toString(SocialScopePreferences.getInstance().getBoolean("com.socialscope.post.opengraph.like", true))),
						new Arg("object_link", params[1]),
				};
				request = Request.get(context, RequestURI.DESTROY_FAVORITE, content, null, null, null);
				response = request.execute(((CalbeVoApplication) context.getApplicationContext()).getConnection());
				
				// Check for error
				this.error = response.getException();
				if (this.error != null) {
					value = false;
				} else {
					value = true;
				}
			} catch (CredentialsException ce) {
				Log.d(TAG, "CredentialsException", ce);
				// Credential failures are reported as code 400 with the localized error_400 text.
				error = new SocialScopeError(400, context.getString(R.string.error_400));
				value = false;
			} catch (Exception e) {
				Log.d(TAG, "Exception", e);
				error = new SocialScopeError(-1, e.getMessage());
				value = false;
			}
		}
		
		return value;
	}
	
	@Override
	protected void onPostExecute(Boolean success) {
		// The callback runs only while the context is still alive, and its exceptions are logged
		// so the dialog below is still dismissed.
		if (callback != null && mContext != null && mContext.get() != null) {
			try {
				callback.execute(success, error);
			} catch (Exception ie) {
                Log.e(TAG, "CallbackExecute", ie);
            }
		}
		dismissProgressDialog();
	}
	
	@Override
	protected void onCancelled() {
		dismissProgressDialog();
	}
}
