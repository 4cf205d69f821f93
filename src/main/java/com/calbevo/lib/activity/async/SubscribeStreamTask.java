/*
 * Sends a stream-subscribe request on a background thread, optionally under a modal progress
 * dialog, and reports the outcome to a callback. onPreExecute shows the dialog when the spinner
 * flag is set. doInBackground builds the request from exactly two string parameters and records
 * any failure in the error field. onPostExecute hands the Boolean result and that error to the
 * callback, then dismisses the dialog.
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

/**
 * Task to execute network request to subscribe to a stream
 *
 */
public class SubscribeStreamTask extends ForegroundNetworkTask<String, Void, Boolean> {
	private final static String TAG = UnsubscribeStreamTask.class.getSimpleName();
	private ProgressDialog mProgressDialog;

	/**
	 * Optional; when null, the request still runs but no one is told the result.
	 */
	private UpdateFunctionsUtilities.UpdateFunctionsCallback callback = null;

	private Response.SocialScopeError error;
	/**
	 * Set by the three-argument constructor; the two-argument constructor passes true.
	 */
	private boolean enable_spinner = true;

	public SubscribeStreamTask(Context _context, UpdateFunctionsUtilities.UpdateFunctionsCallback _callback, boolean _spinner)
	{
		super(_context);
		callback = _callback;
		enable_spinner = _spinner;
	}

	public SubscribeStreamTask(Context context, UpdateFunctionsUtilities.UpdateFunctionsCallback _callback)
	{
		this(context, _callback, true);
	}

	/**
	 * Builds the dialog once and reuses it on later calls. It returns null and shows nothing when
	 * the superclass context has already been released.
	 */
	private ProgressDialog showProgressDialog()
	{
		if (mProgressDialog == null)
		{
			final Context context = mContext.get();

			if (context == null)
				return null;

			ProgressDialog dialog = new ProgressDialog(context);
			dialog.setMessage(context.getString(R.string.subscribe_in_progress));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);

			mProgressDialog = dialog;
		}

		mProgressDialog.show();
		return mProgressDialog;
	}

	private void dismissProgressDialog()
	{
		// The null check is needed because no dialog is created when the spinner is off or the
		// context was gone.
		try
		{
			if (mProgressDialog != null)
				mProgressDialog.dismiss();
		}
		catch (IllegalArgumentException e)
		{
		  	//The dialog may already be detached from its window, we can ignore this
		}
	}

	@Override
	 protected void onPreExecute() {
		if (enable_spinner)
			showProgressDialog();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// Stays null when the context is gone, so the callback can receive null rather than false.
		Boolean b = null;
		Context context = mContext.get();
		if (context != null)
		{
			// Any parameter count other than two yields false with no request sent and no error
			// set; a lone stream id is one example.
			try {
				//Expects the stream id and the value
				if (params.length == 2)
				{
					//Execute the web request to subscribe to the stream
				
					Arg [] content = new Arg [] {
							new Arg("stream_id", params[0]),
							new Arg("value", params[1])
						};
			
					// The two Args carry the stream id and the value, and the request runs over
					// the application's shared connection.
					Request req = Request.get(context, RequestURI.STREAM_SUBSCRIBE, content, null, null, null);
					Response response = req.execute(((CalbeVoApplication)context.getApplicationContext()).getConnection());
					error = response.getException();
					// Success means only that the response carried no error object.
					b =  (error != null) ? false : true;
				} else {
					b = false;
				}
				
			} catch (CredentialsException e)
			{	
				// Credential failures are reported as code 400 with a localized message; any other
				// exception is reported as -1 with its own message.
				error = new Response.SocialScopeError(400, context.getString(R.string.error_400));		
				b = false;
			} catch (Exception e)
			{
				Log.e(TAG, "Exception", e);
				error = new Response.SocialScopeError(-1, e.getMessage());
				b = false;
			}
		}
		return b;
	}
	
	@Override
	protected void onPostExecute(Boolean success) {
		if (callback != null)
		{
			try {
				// Exceptions from the callback are logged and swallowed, so the dialog is still
				// dismissed below.
				callback.execute(success, error);
			}catch (Exception ie)
			{
				Log.e(TAG, "CallbackExecute", ie);
			}
		}
		
		dismissProgressDialog();
	}
	
  @Override
  protected void onCancelled() {
  	// A cancelled task gets onCancelled instead of onPostExecute, so the callback is not called
  	// and only the dialog is closed.
  	dismissProgressDialog();
  }
}
