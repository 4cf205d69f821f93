/*
 * Ends a friendship with a contact, reusing the fields and callback type inherited from
 * CreateFriendShipTask. It has the same dialog and AsyncTask sequence as the create task but sends
 * a different request and shows a different message. The background step takes a FriendshipStatus
 * and builds the request from its network, user and source fields. The status it returns, or null
 * on failure, goes to the callback together with the stored error.
 */
package com.calbevo.lib.activity.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.R;
import com.calbevo.lib.exception.CredentialsException;
import com.calbevo.lib.vo.user.NetworkProfile;
import com.calbevo.lib.web.request.Arg;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;
import com.calbevo.lib.web.request.Response;

public class DestroyFriendShipTask extends CreateFriendShipTask {

    private static final String            TAG  = DestroyFriendShipTask.class.getSimpleName();

    
    public DestroyFriendShipTask(Context _context,  
            CreateFriendShipTask.FriendshipCallback _callback) {
        super(_context,_callback);
    }

    /**
     * Acts on the inherited mProgressDialog, creating it once with the destroy message. Returns
     * null when the context is gone.
     */
    private ProgressDialog showProgressDialog() {
        if (mProgressDialog == null) {
            final Context context = mContext.get();
            if (context == null) {
                return null;
            } else {
                mProgressDialog = new ProgressDialog(context);
                mProgressDialog.setMessage(context.getString(R.string.destroy_friend_in_progress));
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
            }
        }
        mProgressDialog.show();
        return mProgressDialog;
    }

    /**
     * Dismiss may throw IllegalArgumentException if the window is detached; that is ignored.
     */
    private void dismissProgressDialog() {
        try {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        } catch (IllegalArgumentException iae) {

        }
    }

    @Override
    protected void onPreExecute() {
        showProgressDialog();
    }

    /**
     * Returns null in three cases: the context is gone, no argument is passed, or any error
     * occurs. An empty or null argument list sets error code 100.
     */
    @Override
    protected NetworkProfile.FriendshipStatus doInBackground(NetworkProfile.FriendshipStatus... params) {
        NetworkProfile.FriendshipStatus rv = null;
        final Context context = mContext.get();
        if (context == null) {
            //Do nothing
        } else if (params != null && params.length != 0) {
            try {
                NetworkProfile.FriendshipStatus contact = params[0];
                // The network is sent as its decimal string; user and source_uid are sent as they
                // are.
                final Arg[] content = {new Arg("network", String.valueOf(contact.network)),
                        new Arg("user", contact.user), new Arg("source", contact.source_uid)};
                final Request request = Request.get(context, RequestURI.DESTROY_FRIENDSHIP, content,null, null, null);
                final Response response = request.execute(((CalbeVoApplication) context.getApplicationContext()).getConnection());
                error = response.getException();
                // The parsed friendship status from the response is the default result.
                rv = (NetworkProfile.FriendshipStatus) response.getContent("com.calbevo.lib.web.request.friendship");
                // On a CREATED response with no error, the caller's own contact object is returned
                // instead, changed in place: display becomes null and status 0.
                if (error == null && response.getCode() == Response.CREATED) {
                    rv = contact;
                    rv.display = null;
                    rv.status = 0;
                }
                // Any error clears the result, even if content was parsed.
                if (error != null) {
                    rv = null;
                }
            } catch (CredentialsException ce) {
                error = new Response.SocialScopeError(400, context.getString(R.string.error_400));
                rv = null;
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
                error = new Response.SocialScopeError(-1, e.getMessage());
                rv = null;
            }
        } else {
            error = new Response.SocialScopeError(100, "Please specify a Contact and try again.");
            rv = null;
        }
        return rv;
    }

    @Override
    protected void onPostExecute(NetworkProfile.FriendshipStatus friendship) {
        // The callback gets the status or null along with the error, and its exceptions are logged
        // so the dialog still closes.
        if (callback != null) {
            try {
                callback.execute(friendship, error);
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
