/*
 * Withdraws a like on the server for one item, following the same flow as the favorite removal but
 * calling the UNLIKE endpoint and showing the unlike message. The background step sends the item
 * id, the opengraph flag and the object link. It records the server's error, a 400 credential
 * error or a -1 local error in a field that the post step passes to the callback together with the
 * boolean result. The dialog, when enabled, is dismissed after the callback or on cancellation.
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

public class UnLikeTask extends ForegroundNetworkTask<String, Void, Boolean> {
	private static final String TAG = UnLikeTask.class.getSimpleName();
    private UpdateFunctionsUtilities.UpdateFunctionsCallback callback;
    private ProgressDialog mProgressDialog;
    private SocialScopeError error;
    /**
     * Chosen per instance; the two-argument constructor sets it to true.
     */
    private boolean enable_spinner = true;
    
    public static class UnLikeCallback extends UpdateFunctionsUtilities.UpdateFunctionsCallback {
		@Override
		public void execute(Boolean success, SocialScopeError error) {
			
		}
	}

	public UnLikeTask(Context _context, UpdateFunctionsUtilities.UpdateFunctionsCallback _callback, boolean _enableSpinner) {
		super(_context);
		callback = _callback;
		enable_spinner = _enableSpinner;
	}
	
    public UnLikeTask(Context _context, UpdateFunctionsUtilities.UpdateFunctionsCallback _callback) {
    	this(_context, _callback, true);
    }

    /**
     * Created once, lazily; setCancelable(false) and setCanceledOnTouchOutside(false) keep the
     * dialog up until the task itself hides it.
     */
    private ProgressDialog showProgressDialog() {
		if (mProgressDialog == null) {
		    Context context = mContext.get();
            if(context == null) return null;

			ProgressDialog dialog = new ProgressDialog(context);
			dialog.setMessage(context.getString(R.string.unlike_in_progress));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			
			mProgressDialog = dialog;
		}
		mProgressDialog.show();
		return mProgressDialog;
	}
	
	/**
	 * Swallows the IllegalArgumentException that dismiss may throw once the dialog's window has
	 * gone.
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
	 * out_val stays null when mContext or its referent is null, so the callback then receives null
	 * rather than false.
	 */
	@Override
	protected Boolean doInBackground(String... params) {
		Boolean out_val = null;
		Log.d(TAG, "Executing Unlike....");
		Request request;
		Response response;
		if(mContext != null) {
			Context context = mContext.get();
			if(context != null) {
				try {
					// og_a sends the stored opengraph like preference as "true" or "false", and an
					// unset preference counts as true. params must hold at least two entries.
					Arg[] content = {
							new Arg("id", params[0]),
							new Arg("og_a", Boolean.toString(SocialScopePreferences.getInstance().getBoolean("com.socialscope.post.opengraph.like", true))),
							new Arg("object_link", params[1]),
					};
					request = Request.get(context, RequestURI.UNLIKE, content, null, null, null);
					response = request.execute(((CalbeVoApplication) context.getApplicationContext()).getConnection());
					
					// Check for error
					this.error = response.getException();
					if (this.error != null) {
						// Logs the server's error code and message before reporting failure.
						Log.d(TAG, "I got an error back: " + error.getCode() + "|" + error.getMessage());
						out_val = false;
					} else {
						out_val = true;
					}
				} catch (CredentialsException ce) {
					Log.d(TAG, "CredentialsException", ce);
					error = new SocialScopeError(400, context.getString(R.string.error_400));
					out_val = false;
				} catch (Exception e) {
					// Any other failure, including missing params, becomes code -1 with the
					// exception's message, which may be null.
					Log.d(TAG, "Exception", e);
					error = new SocialScopeError(-1, e.getMessage());
					out_val = false;
				}
			}
		}
		
		return out_val;
	}
	
	@Override
	protected void onPostExecute(Boolean success) {
		// Skips the callback once the context is released; a throwing callback is only logged, so
		// the dialog is still dismissed.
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
