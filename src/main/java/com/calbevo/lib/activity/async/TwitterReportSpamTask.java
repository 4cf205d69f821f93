/*
 * Reports one external contact as spam on a background thread under a modal progress dialog, then
 * passes success and any error to a callback. The flow matches the block task. onPreExecute always
 * shows the dialog, and doInBackground sends the network, user and source id from the first
 * parameter. Either onPostExecute or onCancelled then closes the dialog.
 */
package com.calbevo.lib.activity.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.R;
import com.calbevo.lib.exception.CredentialsException;
import com.calbevo.lib.util.updates.UpdateFunctionsUtilities;
import com.calbevo.lib.vo.user.NetworkProfile;
import com.calbevo.lib.web.request.Arg;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;
import com.calbevo.lib.web.request.Response;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class TwitterReportSpamTask extends AsyncTask<NetworkProfile.FriendshipStatus, Void, Boolean> {
	private final static String TAG = TwitterReportSpamTask.class.getSimpleName();
	private ProgressDialog mProgressDialog;
	/**
	 * Protected and weak; the dialog helper reads it without a null check.
	 */
	protected Reference<Context> context = null;

	private UpdateFunctionsUtilities.UpdateFunctionsCallback callback = null;

	private Response.SocialScopeError error;

	public TwitterReportSpamTask(Context _context, UpdateFunctionsUtilities.UpdateFunctionsCallback _callback) {
		context = new WeakReference<Context>(_context);
		callback = _callback;
	}

	/**
	 * Created on the first show and reused; it cannot be closed by touching outside it or by the
	 * back key.
	 */
	private ProgressDialog showProgressDialog() {
		if (mProgressDialog == null) {
			ProgressDialog dialog = new ProgressDialog(context.get());
			dialog.setMessage(context.get().getString(R.string.report_spam_in_progress));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);

			mProgressDialog = dialog;
		}

		mProgressDialog.show();
		return mProgressDialog;
	}

	private void dismissProgressDialog() {
		try {
			// Assumes onPreExecute created the dialog. A detached window raises
			// IllegalArgumentException, which is ignored.
			mProgressDialog.dismiss();
		} catch (IllegalArgumentException e) {
			// The dialog may already be detached from its window, we can
			// ignore this
		}
	}

	@Override
	protected void onPreExecute() {
		showProgressDialog();
	}

	@Override
	protected Boolean doInBackground(NetworkProfile.FriendshipStatus... params) {
		Boolean b = null;
		// With no context it returns null and leaves error unset, so the callback gets (null,
		// null).
		if (context == null || context.get() == null) 
			return b;
		
		// Only the first contact is reported; extra parameters are ignored.
		if (params != null && params.length != 0) {
			try {
				//Get the contact information
				NetworkProfile.FriendshipStatus contact = params[0];
				//Execute the web request to report the contact as spam
				Arg [] content = new Arg [] {
						new Arg("network", String.valueOf(contact.network)),
						new Arg("user", contact.user),
						new Arg("source", contact.source_uid)
				};
				// The three contact fields go to the spam-report endpoint over the application's
				// shared connection.
				Request req = Request.get(context.get(), RequestURI.TWITTER_REPORT_SPAM, content, null, null, null);
				Response response = req.execute(((CalbeVoApplication) context.get().getApplicationContext())
						.getConnection());

				error = response.getException();
				// Any error object in the response means failure; there is no other success check.
				b =  (error != null) ? false : true;
			} catch (CredentialsException e) {
				// If the context is gone, error stays null even though the result is false.
				final Context localContext = context.get();
				if (localContext != null)
					error = new Response.SocialScopeError(400,
							localContext.getString(R.string.error_400));
				b = false;
			} catch (Exception e) {
				Log.d(TAG, "Exception", e);
				error = new Response.SocialScopeError(-1, e.getMessage());
				b = false;
			}
		} 
		else {
			// A missing contact is reported with code 100, and no request is sent.
			error = new Response.SocialScopeError(100, 
					"Please specify a Contact and try again.");
			b = false;
		}	

		return b;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (callback != null) {
			try {
				// Callback exceptions are caught and logged so the dismissal below still runs.
				callback.execute(success, error);
			} catch (Exception ie) {
				Log.e(TAG, "CallbackExecute", ie);
			}
		}

		dismissProgressDialog();
	}

	@Override
	protected void onCancelled() {
		// Cancellation skips onPostExecute, so only the dialog is closed.
		dismissProgressDialog();
	}
}
