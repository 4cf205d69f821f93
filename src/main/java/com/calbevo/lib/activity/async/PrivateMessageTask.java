/*
 * Sends a private message in the background while a cancelable "sending" dialog is shown.
 * onPreExecute shows the dialog, and doInBackground posts the first UpdateStatus to the
 * private-message endpoint. onPostExecute then hands the success flag and any error to the
 * callback and closes the dialog. The success field is written on the background thread and read
 * in onPostExecute, while the error travels as the task's result. If the user cancels the dialog,
 * the task is cancelled, so onCancelled closes the dialog and the callback is not invoked.
 */
package com.calbevo.lib.activity.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.R;
import com.calbevo.lib.exception.CredentialsException;
import com.calbevo.lib.util.updates.UpdateFunctionsUtilities;
import com.calbevo.lib.vo.post.UpdateStatus;
import com.calbevo.lib.web.request.Arg;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;
import com.calbevo.lib.web.request.Response;

import java.net.HttpURLConnection;

/**
 * PrivateMessageTask is an async task that POSTS the prerequisite data for a given POST method to
 * RequestURI using a blocking Request.  Users should not directly implement this class.  Instead
 * each "update function" should have a constructor that takes a call-back as an argument.
 */
public class PrivateMessageTask extends ForegroundNetworkTask<UpdateStatus, Void, Response.SocialScopeError> 
{
    private static final String TAG = PrivateMessageTask.class.getSimpleName();
    
    private UpdateFunctionsUtilities.UpdateFunctionsCallback callback;
    
    /**
     * Set to true only when the server answers 201 Created, so any other status leaves it false
     * even when no error object comes back.
     */
    private boolean success = false;
        
    private ProgressDialog mProgressDialog;
    
    public PrivateMessageTask(Context _context, UpdateFunctionsUtilities.UpdateFunctionsCallback _callback) {
        super(_context);
        callback = _callback;
    }
    
    /**
     * Creates the dialog once and reuses it on later calls. It returns null without showing
     * anything when the context is gone.
     */
    private ProgressDialog showProgressDialog() 
    {
        if (mProgressDialog == null) 
        {
            final Context context = mContext.get();
            if (context == null)
                return null;
            final ProgressDialog dialog = new ProgressDialog(context);
            dialog.setMessage(context.getString(R.string.lbl_dialog_sending));
            dialog.setIndeterminate(true);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            // Cancelling the dialog cancels the task with interruption, so AsyncTask runs
            // onCancelled instead of onPostExecute and the callback never fires.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (dialog != null) {
                        dialog.cancel();
                    }
                    PrivateMessageTask.this.cancel(true);
                }
            });
            mProgressDialog = dialog;
        }
        mProgressDialog.show();
        return mProgressDialog;
    }
    
    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            // dismiss can throw IllegalArgumentException when the dialog's window is no longer
            // attached, such as after the activity is destroyed; it is ignored here.
            try {
                mProgressDialog.dismiss();
            } catch (IllegalArgumentException e) {
            }
        }
    }
    
    @Override
    protected void onPreExecute() {
        showProgressDialog();
    }

    
    @Override
    protected Response.SocialScopeError doInBackground(UpdateStatus... params) 
    {
        Log.d(TAG, "PrivateMessageTask processing result.");
        Context context = mContext.get();
        // With no context, the task finishes with a null error, so the callback gets success false
        // and a null error.
        if (context == null)
            return null;
        
        Response.SocialScopeError error = null;
        try 
        {
            // A missing or non-UpdateStatus first parameter becomes an error with code 1 and the
            // general error string, and no request is made.
            if (params.length < 1 || !(params[0] instanceof UpdateStatus) || (params[0] == null))
            {
                error = new Response.SocialScopeError(1,  context.getString(R.string.err_general_error));
            }else{
                // Add the text to automcomplete
            	AutoCompleteManageTask at = new AutoCompleteManageTask(context, 
            			params[0].getMessage());
            	// Starts a separate task with the message text before the post, so the
            	// autocomplete update happens whether or not the send succeeds.
            	at.execute();
            	
        		Arg[] args = new Arg[] { 
        				new Arg("update_status", params[0]) 
        		};
        		Request req = Request.post(context, RequestURI.PRIVATE_MESSAGE, args, null, null, null, null);
                Response response = req.execute(( (CalbeVoApplication) context.getApplicationContext()).getConnection());
                
                // Check the result
                error = response.getException();
                if (error != null) {
                    Log.d(TAG, "error: " + error.getCode() + "|" + error.getMessage());
                }
                // The error from the response only gets logged; success depends solely on the
                // status code.
                if (response.getCode() == HttpURLConnection.HTTP_CREATED) 
                {
                    success = true;
                }
            }
        }catch (CredentialsException e) {
            // Credential failures are reported as 400 with the localized error_400 text.
            error = new Response.SocialScopeError(HttpURLConnection.HTTP_BAD_REQUEST, context.getString(R.string.error_400));
        } catch (Exception e) {
            Log.d(TAG, "Exception", e);
            // Other failures use code -1 and the exception's own message, which may be null.
            error = new Response.SocialScopeError(-1, e.getMessage());
        }
        return error;
    }

    @Override
    protected void onPostExecute(Response.SocialScopeError error) {
        if (callback != null) {
            try {
                callback.execute(success, error);
            } catch (Exception ie) {
                Log.e(TAG, "CallbackExecute", ie);
            }
        }
        
        // The dialog is closed after the callback, and a callback exception is caught first, so
        // the dialog still closes.
        dismissProgressDialog();
    }
    
    @Override
    protected void onCancelled() {
        dismissProgressDialog();
    }
}
