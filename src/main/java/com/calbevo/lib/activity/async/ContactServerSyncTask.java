package com.calbevo.lib.activity.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.R;
import com.calbevo.lib.exception.CredentialsException;
import com.calbevo.lib.util.updates.UpdateFunctionsUtilities;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;
import com.calbevo.lib.web.request.Response;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * 
 * @descripton Task used to trigger a contact sync on the server
 *
 */
public class ContactServerSyncTask extends AsyncTask<String, Void, Boolean>
{
	//****************************************  Constants     ********************************************
	private static final String TAG = ContactServerSyncTask.class.getSimpleName();
	
	//**************************************** Member Variables ********************************************
	private Reference<Context> context = null;
	private UpdateFunctionsUtilities.UpdateFunctionsCallback callback;
	private Response.SocialScopeError error;
	private ProgressDialog mProgressDialog;
	/**
	 * Defaults to true through the two-argument constructor.
	 */
	private boolean enable_spinner = true;
	
	

	/**
	 * Constructor for contactServertSyncTask task
	 * 
	 * @param _context : Context used to refrerence string information
	 * @param _callback : The callback to send the result back to.
	 */
	public ContactServerSyncTask(Context _context, UpdateFunctionsUtilities.UpdateFunctionsCallback _callback)
	{
		this(_context, _callback, true);
	}

	/**
	 * Constructor for contactServertSyncTask task
	 * 
	 * @param context : Context used to refrerence string information
	 * @param _callback : The callback to send the result back to.
	 * @param _enable_spinner : determines if the view should be "blocked" while the sync is happening.
	 */
	public ContactServerSyncTask(Context context, UpdateFunctionsUtilities.UpdateFunctionsCallback _callback, boolean _enable_spinner)
	{
		this.context = new WeakReference<Context>(context);
		this.callback = _callback;
		this.enable_spinner = _enable_spinner;
	}
	
	private ProgressDialog showProgressDialog()
	{
		if (mProgressDialog == null)
		{
			// Only built when the spinner is enabled, and then requires the context still to be
			// reachable in onPreExecute.
			mProgressDialog = new ProgressDialog(context.get());
			mProgressDialog.setMessage(context.get().getString(R.string.contact_trigger_sync_progress));
			mProgressDialog.setIndeterminate(true);
			// The dialog is not cancelable and has no cancel listener, so it stays until the task
			// finishes.
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
		mProgressDialog.show();
		return mProgressDialog;
	}

	private void dismissProgressDialog()
	{
		try
		{
			// The dialog is never created when the spinner is disabled, hence the null check.
			if (mProgressDialog != null)
			{
				mProgressDialog.dismiss();
			}
		}
		catch(IllegalArgumentException e)
		{
			//Ignored, the dialog is no longer attached.
		}
		
	}
	
	@Override
	protected void onPreExecute()
	{
		if (this.enable_spinner)
		{
			showProgressDialog();
		}
	}
	
	@Override
	protected Boolean doInBackground(String... params)
	{
		// The result is null when the context is gone, false on any error, and true otherwise.
		Boolean ret_val = null;
		if (context ==null)
			return ret_val;
		
		Context cxt = context.get();
		if (cxt == null)
			return ret_val;
		
		try
		{
			CalbeVoApplication app = (CalbeVoApplication)cxt.getApplicationContext();

			Request req = Request.get(cxt,
					RequestURI.CONTACTS_SYNC,
					null,
					null,
					null,
					null);

			Response res = req.execute(app.getConnection());

			//Returns null if there were no errors, returns an error otherwise
			this.error = res.getException();
			// Success means only that no error came back, and the response content is not read.
			if (this.error != null)
			{
				ret_val = false;
			}
			else
			{
				ret_val = true;
			}
		}
		catch (CredentialsException ce)
		{
			// Credential failures are reported as code 400 with the localized error_400 text.
			this.error = new Response.SocialScopeError(400, cxt.getString(R.string.error_400));
			ret_val = false;
		}
		catch (Exception e)
		{
			Log.e(TAG, "Exception", e);
			this.error = new Response.SocialScopeError(-1, e.getMessage());
			ret_val = false;
		}
		
		return ret_val;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		if (this.callback != null)
		{
			// A throwing callback is logged so the dialog below is still dismissed.
			try
			{
				this.callback.execute(result, this.error);
			}
			catch (Exception ie)
			{
				Log.e(TAG, "CallbackExecute", ie);
			}
		}
		
		dismissProgressDialog();
	}
	
	@Override
	protected void onCancelled()
	{
		// On cancel only the dialog is dismissed, and the callback is not invoked.
		dismissProgressDialog();
	}
}
