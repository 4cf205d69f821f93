/*
 * Removes one linked network account from the server, identified by the profile's network id and
 * user id, while a spinner titled with the network name blocks the screen. onPreExecute shows the
 * dialog. doInBackground sends the GET and records any SocialScopeError. onPostExecute reports to
 * the callback and then dismisses the dialog, and onCancelled only dismisses it. The constructor
 * accepts only a SignOutCallback, which is stored in a field of the wider callback type.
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
import com.calbevo.lib.vo.profile.AccountProfile;
import com.calbevo.lib.web.request.Arg;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;
import com.calbevo.lib.web.request.Response;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class NetworkSignOutTask extends AsyncTask<Void,Void,Boolean> {
	
	private static final String TAG = NetworkSignOutTask.class.getSimpleName();
    private ProgressDialog mProgressDialog;
    protected Reference<Context> context = null;
    private UpdateFunctionsUtilities.UpdateFunctionsCallback callback;
    private Response.SocialScopeError error;
    /**
     * Source of the network id, the uid and the dialog title. A null profile means no dialog is
     * shown, and the request fails in the generic catch with code -1.
     */
    private AccountProfile profile;

    public NetworkSignOutTask(Context _context, AccountProfile _profile, SignOutCallback _callback) {
        context = new WeakReference<Context>(_context);
        callback = _callback;
        profile = _profile;
    }

    /**
     * Returns null without a dialog when the profile is null; otherwise the dialog is built once
     * and shown on each call.
     */
    private ProgressDialog showProgressDialog() {
        ProgressDialog pd = null;
        if (mProgressDialog == null && profile != null) {
            ProgressDialog dialog = new ProgressDialog(context.get());
            dialog.setTitle(profile.getNetwork());
            dialog.setMessage(context.get().getString(R.string.network_signout_in_progress));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            mProgressDialog = dialog;
        }

        if(mProgressDialog != null) {
            mProgressDialog.show();
            pd = mProgressDialog;
        }

        return pd;
    }

    private void dismissProgressDialog() {
        try {
            if(mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
        }
    }

    @Override
    protected void onPreExecute() {
        showProgressDialog();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean result = null;
        
        Log.d(TAG, "Executing UnFavoriteTask.");
        if ((context != null)) {
            Context localContext = context.get();
            if(localContext != null) {
                try {
                    // The network id is sent as its decimal string, so id 3 becomes "3".
                    Arg[] content = {
                            new Arg("network", String.valueOf(profile.getNetworkId())),
                            new Arg("uid", profile.getUserId()),
                            null
                    };

                    Request req = Request.get(
                            localContext,
                            RequestURI.REMOVE_NETWORK_ACCOUNT,
                            content,
                            null, null,
                            null);


                    Response response = req.execute(((CalbeVoApplication) localContext.getApplicationContext()).getConnection());

                    error = response.getException();
                    // Any exception in the response counts as a failure; its code and message are
                    // logged before false is returned.
                    if(error != null) {
                        Log.d(TAG, "I got an error back: "+ error.getCode()+"|"+error.getMessage());
                        result = false;
                    } else {
                        result = true;
                    }

                } catch (CredentialsException e) {
                    Log.d(TAG, "CredentialsException", e);
                    // Credential failures become a 400 with the localized text, and every other
                    // exception becomes -1 with the exception's message.
                    error = new Response.SocialScopeError(
                            400,
                            localContext.getString(R.string.error_400));
                    result = false;
                } catch (Exception e) {
                    Log.d(TAG, "Exception", e);
                    
                    error = new Response.SocialScopeError(-1, e.getMessage());
                    result = false;
                }
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The callback runs before the dismissal; if it throws, the exception is logged and the
        // dialog is still dismissed.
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

    /**
     * Empty base type required by the constructor; callers override execute to react to the
     * result.
     */
    public static class SignOutCallback extends UpdateFunctionsUtilities.UpdateFunctionsCallback {
        @Override
        public void execute(Boolean success, Response.SocialScopeError error) {

        }}

}
