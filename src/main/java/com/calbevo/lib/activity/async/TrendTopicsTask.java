/*
 * Fetches the Twitter trending-topics list on a background thread and hands it, with any error, to
 * a TrendTopicCallback. The loader flag decides both whether onPreExecute shows a progress dialog
 * and whether dismissProgressDialog closes one. doInBackground returns the list only when the
 * response has no error. Otherwise it returns null and leaves the reason in the error field read
 * by onPostExecute.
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
import com.calbevo.lib.vo.item.AttachmentProperty;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;
import com.calbevo.lib.web.request.Response;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Task to execute network request to get the Twitter trend topics
 * 
 * 
 */
public class TrendTopicsTask extends AsyncTask<String, Void, List<AttachmentProperty>> {
	private final static String TAG = TrendTopicsTask.class.getSimpleName();
	private ProgressDialog mProgressDialog;
	/**
	 * Weak reference to the caller's context; the dialog helper reads it without a null check, so
	 * the context must be alive when the task starts.
	 */
	protected Reference<Context> context = null;

	private TrendTopicCallback callback = null;

	private Response.SocialScopeError error;

	/**
	 * One switch controls both showing and dismissing the dialog; the two-argument constructor
	 * sets it to true.
	 */
	private boolean display_loader = true;

	public TrendTopicsTask(Context _context, TrendTopicCallback _callback, boolean loader) {
		context = new WeakReference<Context>(_context);
		callback = _callback;

		display_loader = loader;
	}

	public TrendTopicsTask(Context _context, TrendTopicCallback _callback) {
		this(_context, _callback, true);
	}

	/**
	 * Built once and reused, and not cancelable, so the user cannot close it while the request
	 * runs.
	 */
	private ProgressDialog showProgressDialog() {
		if (mProgressDialog == null) {
			ProgressDialog dialog = new ProgressDialog(context.get());
			dialog.setMessage(context.get().getString(R.string.lbl_loading));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);

			mProgressDialog = dialog;
		}

		mProgressDialog.show();
		return mProgressDialog;
	}

	/**
	 * Depends on display_loader matching onPreExecute: when the loader is on, onPreExecute created
	 * the dialog.
	 */
	private void dismissProgressDialog() {
		try {
			if (display_loader)
				mProgressDialog.dismiss();
		} catch (IllegalArgumentException e) {
			// The dialog may already be detached from its window, we can
			// ignore this
		}
	}

	@Override
	protected void onPreExecute() {
		if (display_loader)
			showProgressDialog();
	}

	@Override
	protected List<AttachmentProperty> doInBackground(String... params) {
		List<AttachmentProperty> response_obj = null;
		// A lost context returns a null list with error unset, so the callback gets (null, null).
		if (context == null || context.get() == null) 
			return response_obj;
		try {
			//Execute the web request for trend_topics
			Request req = Request.get(context.get(), RequestURI.TWITTER_TRENDS, null, null, null, null);
			// No arguments are sent; the trends request runs over the application's shared
			// connection.
			Response response = req.execute(((CalbeVoApplication) context.get().getApplicationContext())
					.getConnection());

			error = response.getException();
			
			// The list is read only when no error came back, so a server failure yields (null,
			// error).
			if (error == null)
				response_obj = (List<AttachmentProperty>) response.getContent("com.calbevo.lib.web.request.trend_topics");
			
		} catch (CredentialsException e) {
			// If the context is gone here, error stays null and the caller gets a null list with
			// no reason.
			final Context localContext = context.get();
			if (localContext != null)
				error = new Response.SocialScopeError(400,
						localContext.getString(R.string.error_400));
		} catch (Exception e) {
			Log.d(TAG, "Exception", e);
			error = new Response.SocialScopeError(-1, e.getMessage());
		}
		
		return response_obj;
	}

	@Override
	protected void onPostExecute(List<AttachmentProperty> trends) {
		if (callback != null) {
			try {
				// Callback exceptions are logged and swallowed so the dialog below is still
				// dismissed.
				callback.execute(trends, error);
			} catch (Exception ie) {
				Log.e(TAG, "CallbackExecute", ie);
			}
		}

		dismissProgressDialog();
	}

	@Override
	protected void onCancelled() {
		// On cancellation only the dialog is closed; the callback is not called.
		dismissProgressDialog();
	}
	
	/**
	 * Callers override this execute overload to receive the list; the base body does nothing.
	 */
	public static class TrendTopicCallback extends UpdateFunctionsUtilities.UpdateFunctionsCallback {
		public void execute(List<AttachmentProperty> topics, Response.SocialScopeError error) {
		}
	}
}
