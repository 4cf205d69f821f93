/*
 * Reposts an update to the network it came from, on behalf of a given user, with a blocking
 * progress dialog shown meanwhile. The update record is set at construction. The background step
 * reads the network and cursor from that record, takes the user from the first argument, and posts
 * a repost request. Success requires both no error and a CREATED status; the result and the stored
 * error go to the callback on the UI thread before the dialog is dismissed.
 */
package com.calbevo.lib.activity.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.R;
import com.calbevo.lib.exception.CredentialsException;
import com.calbevo.lib.util.updates.UpdateFunctionsUtilities;
import com.calbevo.lib.vo.item.SourceApplication;
import com.calbevo.lib.vo.item.UpdateRecord;
import com.calbevo.lib.web.request.Arg;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;
import com.calbevo.lib.web.request.Response;

public class ForwardUpdateTask extends ForegroundNetworkTask<String, Void, Boolean> {

    private static final String TAG = ForwardUpdateTask.class.getSimpleName();

    private ProgressDialog mProgressDialog;
    private Response.SocialScopeError error;
    /**
     * The update to repost. Only its first source application's network and its cursor are read.
     */
    private UpdateRecord record = null;
    private UpdateFunctionsUtilities.UpdateFunctionsCallback callback;

    public ForwardUpdateTask(Context _context, UpdateRecord _record, UpdateFunctionsUtilities.UpdateFunctionsCallback _callback) {
        super(_context);
        this.callback = _callback;
        this.record = _record;
    }

    /**
     * Creates the dialog once with the forward message. Returns null if the context is gone.
     */
    private ProgressDialog showProgressDialog() {
        if (mProgressDialog == null) {
            final Context context = mContext.get();
            if (context == null) {
                return null;
            } else {
                mProgressDialog = new ProgressDialog(context);
                mProgressDialog.setMessage(context.getString(R.string.forward_in_progress));
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
            }
        }
        mProgressDialog.show();
        return mProgressDialog;
    }

    /**
     * IllegalArgumentException from dismiss, thrown for a detached window, is ignored.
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
     * A credentials failure yields error 400 and other exceptions yield -1 with their message. If
     * the context is gone, the method returns null without a request.
     */
    @Override
    protected Boolean doInBackground(String... params) {
        Boolean rv = null;
        final Context context = mContext.get();
        if (context != null) {
            try {
                final String user = params[0];
                // Only the first entry of the record's source application list is used; its
                // network id is sent as a decimal string.
                final Arg[] content = {new Arg("network", String.valueOf(((SourceApplication) record.getSourceApplication().get(0)).getNetwork())),
                        new Arg("id", record.getCursor()),
                        new Arg("user", user)};
                final Request request = Request.post(context, RequestURI.REPOST, content,null,null,null,null);
                final Response response = request.execute(((CalbeVoApplication) context
                        .getApplicationContext()).getConnection());
                error = response.getException();
                // A response with no error but a code other than CREATED still counts as failure,
                // with error left null.
                rv = (error == null && response.getCode() == Response.CREATED) ? true : false;
            } catch (CredentialsException ce) {
                error = new Response.SocialScopeError(400, context.getString(R.string.error_400));
                rv = false;
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
                error = new Response.SocialScopeError(-1, e.getMessage());
                rv = false;
            }
        }
        return rv;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Callback exceptions are logged so the dismiss below always runs.
        if (callback != null) {
            try {
                callback.execute(success, error);
            } catch(Exception ie) {
                Log.e(TAG, "CallbackExecute", ie);
            }
        }
        dismissProgressDialog();
    }
    
    @Override
    protected void onCancelled() {
        // Also reached from safeExecute when there is no connection, before any dialog exists.
        dismissProgressDialog();
    }
}
