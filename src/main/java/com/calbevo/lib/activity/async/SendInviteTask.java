/*
 * Sends invitations to one or more recipients while a non-cancelable dialog is shown.
 * doInBackground posts every InviteRecipient as a "contact" argument to the send-invites endpoint.
 * It reads a Boolean payload for success and an optional invites_available attribute for the
 * remaining count. The error and invite_count fields are written on the background thread and read
 * in onPostExecute, which passes success, count and error to a SendInviteCallback and then closes
 * the dialog.
 */
package com.calbevo.lib.activity.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.R;
import com.calbevo.lib.activity.invite.InviteRecipient;
import com.calbevo.lib.exception.CredentialsException;
import com.calbevo.lib.util.updates.UpdateFunctionsUtilities;
import com.calbevo.lib.web.request.Arg;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;
import com.calbevo.lib.web.request.Response;

import java.net.HttpURLConnection;
import java.util.Hashtable;

/**
 * SendInviteTask is an async task that POSTS the prerequisite data for a given POST method to
 * RequestURI using a blocking Request.  Users should not directly implement this class.  Instead
 * each "update function" should have a constructor that takes a call-back as an argument.
 */
public class SendInviteTask extends ForegroundNetworkTask<InviteRecipient, Void, Boolean> 
{
    private static final String TAG = SendInviteTask.class.getSimpleName();
    
    /**
     * Key looked up in the response attributes table to read how many invites remain.
     */
    private static String ATTRIBUTE_INVITE_COUNT = "invites_available";
    // Our return error
    private Response.SocialScopeError error;
    
    private SendInviteCallback callback;
    
    /**
     * Stays -1, meaning unknown, when the attribute is missing, is not a Hashtable entry, or fails
     * to parse.
     */
    private int invite_count = -1;
        
    /**
     * Subclasses must implement this three-argument execute, which is the only callback method
     * onPostExecute calls.
     */
    public abstract static class SendInviteCallback extends UpdateFunctionsUtilities.UpdateFunctionsCallback {
        /**
         * 
         * @param  _success[in]             true or false             
         * @param  _invite_count[in]        invites still available, -1 if unknown
         * @param	_error[in] 		SocialScopeError
         */
        public abstract void execute(Boolean _success, int _invite_count, Response.SocialScopeError _error);        
    }
    
    private ProgressDialog mProgressDialog;
    
    public SendInviteTask(Context _context, SendInviteCallback _callback) {
        super(_context);
        callback = _callback;
    }
    
    /**
     * The dialog cannot be cancelled by back press or outside touch, so it stays up until
     * onPostExecute or onCancelled closes it. It returns null without showing anything when the
     * context is gone.
     */
    private ProgressDialog showProgressDialog() {
        if (mProgressDialog == null) {
            Context context = mContext.get();
            if (context == null)
                return null;
            ProgressDialog dialog = new ProgressDialog(context);
            dialog.setMessage(context.getString(R.string.sending_invite));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            mProgressDialog = dialog;
        }
        mProgressDialog.show();
        return mProgressDialog;
    }
    
    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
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
    protected Boolean doInBackground(InviteRecipient... contacts) 
    {
        Context context = mContext.get();
        if (context == null) {
            // A null Boolean reaches onPostExecute here, so the callback receives a null success,
            // count -1 and a null error.
            return null;
        }
        boolean success = false;
        try 
        {
            // Create a bean
            Arg[] content = new Arg[contacts.length];
            // One "contact" argument is built for each recipient, so zero recipients give an empty
            // argument array and the request is still sent.
            for (int i = 0; i < contacts.length; i++) {
            	content[i] = new Arg("contact", contacts[i]);
            }
            
            Request req = Request.post(context, RequestURI.SEND_INVITES,
            		content, null, null, null);
            Response response = req.execute(((CalbeVoApplication) context.getApplicationContext())
            			.getConnection());
                
            // Check the result
            error = response.getException();
            if (error != null)
            {
	            Log.d(TAG, "I got an error back: " + error.getCode() + "|" + error.getMessage());
	            success = false;
            } else
            {
            	// A null payload makes the Boolean unboxing throw NullPointerException, which the
            	// generic handler turns into error code -1.
            	success = (Boolean) response.getContent("com.calbevo.lib.web.request.KEY_PAYLOAD");
            	// The attributes entry is used only when it is a Hashtable; its entries are cast
            	// to String keys and values without a check.
            	if (response.getContent("com.calbevo.lib.web.request.attributes") != null 
            			&& response.getContent("com.calbevo.lib.web.request.attributes") instanceof Hashtable) 
            	{
					Hashtable<String, String> attributes = (Hashtable<String, String>)
								response.getContent("com.calbevo.lib.web.request.attributes");
					if (attributes.containsKey(ATTRIBUTE_INVITE_COUNT)) {
						try {
							// For example, "3" gives 3; "abc", or a null value, throws
							// NumberFormatException, which is logged and leaves the count at -1.
							invite_count = Integer.parseInt(attributes.get(ATTRIBUTE_INVITE_COUNT));
						} catch (Exception ie) {
							Log.d(TAG, "Fail to parse invite count", ie);
							
						}
					}
            	}
            }        
        } catch (CredentialsException e) {
        	Log.d(TAG, "CredentialsException", e);
            // Credential failures become 400 with the localized error_400 text, and success stays
            // false.
            error = new Response.SocialScopeError(HttpURLConnection.HTTP_BAD_REQUEST, context.getString(R.string.error_400));
        } catch (Exception e) {
            Log.d(TAG, "Exception", e);
            error = new Response.SocialScopeError(-1, e.getMessage());
        }
        // When error is set, success is false, except that a payload already read stays as the
        // result if the attribute parsing fails.
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            try {
                // The invite count is passed even on failure, and is then usually -1.
                callback.execute(success, invite_count, error);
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
