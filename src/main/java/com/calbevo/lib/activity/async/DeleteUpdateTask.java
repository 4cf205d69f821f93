/*
 * Deletes an update by id on the server, with a non-cancellable progress dialog shown while the
 * request runs. Its flow matches the other foreground tasks: a GET request on the background
 * thread, then the callback's execute on the UI thread with the result and error. On success, the
 * callback's backgroundCallback hook is also called from the background thread before the task
 * returns.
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

public class DeleteUpdateTask extends ForegroundNetworkTask<String, Void, Boolean> {

    private static final String            TAG  = DeleteUpdateTask.class.getSimpleName();

    private ProgressDialog                 mProgressDialog;
    private Response.SocialScopeError error;
    /**
     * Used on both threads: backgroundCallback runs off the UI thread, while execute runs in
     * onPostExecute.
     */
    private DeleteCallback callback;

    public DeleteUpdateTask(Context _context, DeleteCallback _callback) {
        super(_context);
        this.callback = _callback;
    }

    /**
     * Creates the dialog lazily and shows it again on later calls. Returns null if the context has
     * been collected.
     */
    private ProgressDialog showProgressDialog() {
        if (mProgressDialog == null) {
            final Context context = mContext.get();
            if (context == null) {
                return null;
            } else {
                mProgressDialog = new ProgressDialog(context);
                mProgressDialog.setMessage(context.getString(R.string.delete_in_progress));
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
            }
        }
        mProgressDialog.show();
        return mProgressDialog;
    }

    /**
     * IllegalArgumentException from dismiss, thrown when the window is already detached, is
     * ignored.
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
     * Sends params[0] as the id. Returns false on a server error, on a credentials failure (code
     * 400) or on any other exception (code -1). Returns null when the context is gone.
     */
    @Override
    protected Boolean doInBackground(String... params) {
        Boolean rv = null;
        final Context context = mContext.get();
        if (context != null) {
            try {
                final Arg[] content = {new Arg("id", params[0])};
                final Request request = Request.get(context, RequestURI.DELETE_UPDATE,
                        content,null,null,null);
                final Response response = request.execute(((CalbeVoApplication) context
                        .getApplicationContext()).getConnection());
                error = response.getException();
                if (error != null) {
                    rv = false;
                } else {
                    // Runs on the worker thread, so an override must not touch views. It is only
                    // called with true, and only when the response has no error.
                    if (callback != null) {
                        callback.backgroundCallback(true);
                    }
                    rv = true;
                }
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
        // Exceptions from the callback are caught, so the dismiss below still runs.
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
        // Also called directly by safeExecute when there is no connection, before any dialog
        // exists.
        dismissProgressDialog();
    }

    /**
     * Adds backgroundCallback, a no-op by default, for work that must happen off the UI thread
     * after a successful delete.
     */
    public static class DeleteCallback extends UpdateFunctionsUtilities.UpdateFunctionsCallback {
        public void backgroundCallback(boolean wasSuccess){}
    }
}
