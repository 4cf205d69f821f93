/*
 * Sends a block request for one external contact on a background thread under a progress dialog,
 * then reports success and any error to a callback. The contact's network, user and source id
 * become the request arguments. Only the first parameter is used and any others are ignored. The
 * fields and dialog helpers are protected and doInBackground can be overridden, so a subclass can
 * change the dialog text and endpoint while reusing the pre-execute, post-execute and cancel
 * handling here.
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

/**
 * Task to execute network request to block an external contact
 */
public class TwitterCreateBlockTask extends AsyncTask<NetworkProfile.FriendshipStatus, Void, Boolean> {
	private final static String TAG = TwitterCreateBlockTask.class.getSimpleName();
	/**
	 * Created lazily by showProgressDialog; subclasses may build it themselves but must store it
	 * here for dismissal.
	 */
	protected ProgressDialog mProgressDialog;
	protected Reference<Context> context = null;

	protected UpdateFunctionsUtilities.UpdateFunctionsCallback callback = null;

	/**
	 * Written on the worker thread and read in onPostExecute after doInBackground has finished.
	 */
	protected Response.SocialScopeError error;

	public TwitterCreateBlockTask(Context _context, UpdateFunctionsUtilities.UpdateFunctionsCallback _callback) {
		context = new WeakReference<Context>(_context);
		callback = _callback;
	}

	/**
	 * Reads the weak context without a null check, so it assumes the context is still alive when
	 * the task starts.
	 */
	protected ProgressDialog showProgressDialog() {
		if (mProgressDialog == null) {
			ProgressDialog dialog = new ProgressDialog(context.get());
			dialog.setMessage(context.get().getString(R.string.block_in_progress));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);

			mProgressDialog = dialog;
		}

		mProgressDialog.show();
		return mProgressDialog;
	}

	/**
	 * The dialog is always shown in onPreExecute, so it is expected to exist here. A window that
	 * was already detached is ignored.
	 */
	protected void dismissProgressDialog() {
		try {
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
		// With no context the result is null and error stays unset, so the callback receives
		// (null, null).
		if (context == null || context.get() == null) 
			return b;

		// Only params[0] is sent; if two contacts are passed to execute, only the first is
		// blocked.
		if (params != null && params.length != 0) {
			try {
				//Get the contact information
				NetworkProfile.FriendshipStatus contact = params[0];
				//Execute the web request to block the contact
				Arg [] content = new Arg [] {
						new Arg("network", String.valueOf(contact.network)),
						new Arg("user", contact.user),
						new Arg("source", contact.source_uid)
				};
				// The network value passes through String.valueOf, so it is always sent as text.
				Request req = Request
						.get(context.get(), RequestURI.CREATE_BLOCK, content, null, null, null);
				Response response = req.execute(((CalbeVoApplication) context.get().getApplicationContext())
						.getConnection());

				error = response.getException();
				// Success means only that the response carried no error object.
				b =  (error != null) ? false : true;
			} catch (CredentialsException e) {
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
		} else {
			// A null or empty parameter list is reported with code 100, and no request is sent.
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
				// Exceptions from the callback are logged so the dialog is still dismissed.
				callback.execute(success, error);
			} catch (Exception ie) {
				Log.e(TAG, "CallbackExecute", ie);
			}
		}

		dismissProgressDialog();
	}

	@Override
	protected void onCancelled() {
		// A cancelled task gets this instead of onPostExecute, so only the dialog is closed and no
		// callback is made.
		dismissProgressDialog();
	}
}
