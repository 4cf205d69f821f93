/*
 * Unsubscribes from a stream on the server, showing an optional progress dialog the user cannot
 * close while the STREAM_UNSUBSCRIBE GET runs. The background step sends stream_id and value,
 * keeps any error for the post step and returns success as a boolean. The post step reports both
 * to the callback and then dismisses the dialog.
 */
package com.calbevo.lib.activity.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.R;
import com.calbevo.lib.exception.CredentialsException;
import com.calbevo.lib.util.updates.UpdateFunctionsUtilities;
import com.calbevo.lib.web.request.Arg;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;
import com.calbevo.lib.web.request.Response;
import com.calbevo.lib.web.request.Response.SocialScopeError;

public class UnsubscribeStreamTask extends ForegroundNetworkTask<String, Void, Boolean> {
	private static final String TAG = UnsubscribeStreamTask.class.getSimpleName();
	private UpdateFunctionsUtilities.UpdateFunctionsCallback callback;
	private ProgressDialog mProgressDialog;
	/**
	 * Filled by doInBackground; stays null both on success and when the argument count is wrong.
	 */
	private SocialScopeError error;
    /**
     * The two-argument constructor turns this on; when false no dialog exists and dismissing does
     * nothing.
     */
    private boolean enable_spinner = true;

	public UnsubscribeStreamTask(Context _context, UpdateFunctionsUtilities.UpdateFunctionsCallback _callback, boolean _spinner) {
        super(_context);
		callback = _callback;
        enable_spinner = _spinner;
	}

    public UnsubscribeStreamTask(Context context, UpdateFunctionsUtilities.UpdateFunctionsCallback _callback) {
        this(context, _callback, true);
    }

	/**
	 * Creates the dialog only on first use and returns null without showing one if the context is
	 * gone.
	 */
	private ProgressDialog showProgressDialog() {
		if (mProgressDialog == null) {
		    Context context = mContext.get();
		    if(context == null) return null;

			ProgressDialog dialog = new ProgressDialog(context);
			dialog.setMessage(context.getString(R.string.unsubscribe_in_progress));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);

			mProgressDialog = dialog;
		}
		mProgressDialog.show();
		return mProgressDialog;
	}

	/**
	 * Ignores an IllegalArgumentException from dismiss, such as when the window is no longer
	 * attached.
	 */
	private void dismissProgressDialog() {
		try {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		} catch (IllegalArgumentException ie) {
			// do nothing
		}
	}

	@Override
	protected void onPreExecute() {
        if(enable_spinner) {
            showProgressDialog();
        }
	}

	@Override
	protected Boolean doInBackground(String... params) {
		Request request;
		Response response;
		Boolean value = null;
		// If the context has been released nothing is sent and null is returned.
		Context context = mContext.get();
		if(context != null) {
			try {
				// Requires exactly two params, stream_id then value. Any other count returns false
				// without a request and leaves error null, so the callback sees false and null.
				if(params.length == 2) {
					Arg[] content = {
							new Arg("stream_id", params[0]),
							new Arg("value", params[1])
					};
					request = Request.get(context, RequestURI.STREAM_UNSUBSCRIBE, content, null, null, null);
					response = request.execute(((CalbeVoApplication) context.getApplicationContext()).getConnection());

					// Check for error
					this.error = response.getException();
					if (this.error != null) {
						value = false;
					} else {
						value = true;
					}
				} else {
					value = false;
				}
			} catch (CredentialsException ce) {
				// Credential failures map to code 400 with the error_400 text and, unlike other
				// exceptions, are not logged.
				error = new SocialScopeError(400, context.getString(R.string.error_400));
				value = false;
			} catch (Exception e) {
				Log.e(TAG, "Exception", e);
				error = new SocialScopeError(-1, e.getMessage());
				value = false;
			}
		}
		return value;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// Unlike the like and favorite tasks, the callback runs here even after the context has
		// been released; callback exceptions are logged so the dialog is still dismissed.
		if (callback != null) {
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
