/*
 * Posts one status update to the server in the background while a spinner that cannot be cancelled
 * covers the screen, then reports success or a SocialScopeError to a callback. onPreExecute shows
 * the dialog. doInBackground wraps the update in a single update_status argument and sends it as a
 * POST over the application's shared connection. onPostExecute hands the outcome to the callback
 * and then dismisses the dialog. The error field is written on the worker thread and read in
 * onPostExecute, which AsyncTask runs only after doInBackground has returned.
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
import com.calbevo.lib.vo.post.UpdateStatus;
import com.calbevo.lib.web.request.Arg;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;
import com.calbevo.lib.web.request.Response;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class InReplyToUpdateTask extends AsyncTask< UpdateStatus, Void, Boolean> {

    private static final String TAG = InReplyToUpdateTask.class.getSimpleName();
    private ProgressDialog mProgressDialog;
    /**
     * Held weakly so that a running task does not keep a screen alive; doInBackground does no work
     * and returns null once the referent has been collected.
     */
    protected Reference<Context> context = null;
    private UpdateFunctionsUtilities.UpdateFunctionsCallback callback;
    /**
     * Set by doInBackground and passed to the callback; it stays null after a request that
     * succeeded.
     */
    private Response.SocialScopeError error;

    public InReplyToUpdateTask(Context _context, UpdateFunctionsUtilities.UpdateFunctionsCallback _callback) {
        context = new WeakReference<>(_context);
        callback = _callback;
    }

    /**
     * The dialog is built once and reused, so later calls only show it again.
     */
    private ProgressDialog showProgressDialog() {
        if (mProgressDialog == null) {
            ProgressDialog dialog = new ProgressDialog(context.get());
            dialog.setMessage(context.get().getString(R.string.favorite_in_progress));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            mProgressDialog = dialog;
        }

        mProgressDialog.show();
        return mProgressDialog;
    }

    /**
     * dismiss can throw IllegalArgumentException once the dialog's window is no longer attached,
     * and that case is ignored.
     */
    private void dismissProgressDialog() {
        try {
            mProgressDialog.dismiss();
        } catch (IllegalArgumentException e) {
        }
    }

    @Override
    protected void onPreExecute() {
        showProgressDialog();
    }

    @Override
    protected Boolean doInBackground(UpdateStatus... params) {
        // Stays null when the context is gone, so the callback can receive null instead of true or
        // false.
        Boolean result = null;
        if ((context != null)) {
            Context localContext = context.get();
            if (localContext != null) {
                try {
                    // Only the first update is sent and any others are ignored. Calling execute
                    // with no arguments throws here, which ends in the generic catch with code -1.
                    UpdateStatus update = params[0];
                    Arg[] content = {
                            new Arg("update_status", update)
                    };

                    Request req = Request.post(
                            localContext,
                            RequestURI.UPDATE_STATUS,
                            content,
                            null, null,
                            null,
                            null);


                    Response response = req.execute(((CalbeVoApplication) localContext.getApplicationContext()).getConnection());

                    error = response.getException();
                    // Success means only that the response carried no exception; the response code
                    // is not checked.
                    result = error != null ? false : true;

                } catch (CredentialsException e) {
                    // Credential failures become a 400 with the localized message, kept apart from
                    // the -1 code used for every other exception.
                    error = new Response.SocialScopeError(
                            400,
                            localContext.getString(R.string.error_400));
                    result = false;
                } catch (Exception e) {
                    Log.e(TAG, "Exception", e);

                    error = new Response.SocialScopeError(-1, e.getMessage());
                    result = false;
                }
            }
        }


        return result;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A callback that throws is logged and does not stop the dismissal below; the callback
        // runs while the spinner is still showing.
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
        // A cancelled task skips onPostExecute, so the callback is never told; only the dialog is
        // cleared.
        dismissProgressDialog();
    }
}
