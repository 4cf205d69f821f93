package com.calbevo.lib.activity.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.exception.CredentialsException;
import com.calbevo.lib.util.updates.UpdateFunctionsUtilities;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;
import com.calbevo.lib.web.request.Response;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Task that checks to see if we are accepting new invite requests from users or not.
 * 
 * @descripton Task used to check to see if we are allowed to do invite functionality or not
 *
 */
public class CheckInviteEnabledTask extends AsyncTask<String, Void, Boolean>
{
	//****************************************  Constants     ********************************************
	private static final String TAG = CheckInviteEnabledTask.class.getSimpleName();
	private static final boolean verbose_log = false;
	
	//**************************************** Member Variables ********************************************
	private Reference<Context> context = null;
	private UpdateFunctionsUtilities.UpdateFunctionsCallback callback;
	private Response.SocialScopeError error;
	private ProgressDialog mProgressDialog;

	/**
	 * Constructor for invite enabled task
	 * 
	 * @param _context : Context used to refrerence string information
	 * @param _callback : The callback to send the result back to.
	 */
	public CheckInviteEnabledTask(Context _context, UpdateFunctionsUtilities.UpdateFunctionsCallback _callback)
	{
		this.context = new WeakReference<Context>(_context);
		this.callback = _callback;
	}
	
	/**
	 * Method used to create and display the progress dialog
	 * @return
	 */
	private ProgressDialog showProgressDialog()
	{
		// The dialog is built once and shown again on later calls.
		if (mProgressDialog == null)
		{
			// Runs from onPreExecute and requires the context still to be reachable at that point.
			mProgressDialog = new ProgressDialog(context.get());
			mProgressDialog.setMessage(context.get().getString(R.string.lbl_loading));
			mProgressDialog.setIndeterminate(true);
			// Back can cancel the dialog, which cancels the task, but a touch outside cannot.
			mProgressDialog.setCancelable(true);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// If it is canceled, just cancel this task.
					try 
					{
						// After cancel the callback is never invoked, and onCancelled only
						// dismisses the dialog.
						cancel(true);						
					}
					catch (Exception e) 
					{
					}
				}
			});
		}
		mProgressDialog.show();
		return mProgressDialog;
	}

	/**
	 * Method used to destroy progress dialog.
	 */
	private void dismissProgressDialog()
	{
		try
		{
			// mProgressDialog is set by onPreExecute, which runs before either caller. Dismissing
			// a dialog whose window is gone throws IllegalArgumentException.
			mProgressDialog.dismiss();
		}
		catch(IllegalArgumentException e)
		{
			//Ignored, the dialog is no longer attached.
		}
		
	}
	
	@Override
	protected void onPreExecute()
	{
		showProgressDialog();
	}
	
	@Override
	protected Boolean doInBackground(String... params)
	{
		// The result is null when the context is gone and false when any error occurs. Otherwise
		// it is the payload from the response.
		Boolean ret_val = null;
		Boolean disabled_return = false;
		if (context == null)
			return ret_val;
		
		Context cxt = context.get();
		if (cxt == null)
			return ret_val;
		
		try
		{
			CalbeVoApplication app = (CalbeVoApplication)cxt.getApplicationContext();

			Request req = Request.get(cxt,
					RequestURI.INVITE_CODE_DISABLED,
					null,
					null,
					null,
					null);

			Response res = req.execute(app.getConnection());

			this.error = res.getException();
			if (this.error != null)
			{
				if (Constant.DEBUG_MODE)
				{
					Log.d(TAG, "I got an error back: " + this.error.getCode() + "|" + this.error.getMessage());
				}
				return disabled_return;
			}

			// A payload that is not a Boolean throws here and is reported by the generic handler
			// with code -1.
			ret_val = (Boolean)res.getContent("com.calbevo.lib.web.request.KEY_PAYLOAD");
		}
		catch (CredentialsException ce)
		{
			Log.e(TAG, "CredentialsException", ce);
			// Credential failures are reported as code 400 with the localized error_400 text.
			this.error = new Response.SocialScopeError(400, cxt.getString(R.string.error_400));
			ret_val = disabled_return;
		}
		catch (Exception e)
		{
			Log.e(TAG, "Exception", e);
			this.error = new Response.SocialScopeError(-1, e.getMessage());
			ret_val = disabled_return;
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
		dismissProgressDialog();
	}
}
