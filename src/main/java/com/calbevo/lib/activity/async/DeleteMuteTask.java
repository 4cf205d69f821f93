/*
 * Removes a mute on the server in the background and reports the outcome to a callback, with a
 * blocking progress dialog shown meanwhile. In onPreExecute the dialog appears. doInBackground
 * then posts the mute's id and stores any server error in the error field. onPostExecute passes
 * the boolean result and that error to the callback, then dismisses the dialog.
 */
package com.calbevo.lib.activity.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.R;
import com.calbevo.lib.exception.CredentialsException;
import com.calbevo.lib.util.updates.UpdateFunctionsUtilities;
import com.calbevo.lib.vo.MuteVO;
import com.calbevo.lib.web.request.Arg;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;
import com.calbevo.lib.web.request.Response;

public class DeleteMuteTask extends ForegroundNetworkTask<MuteVO, Void, Boolean> {

    private static final String            TAG  = DeleteMuteTask.class.getSimpleName();

    private ProgressDialog                 mProgressDialog;
    /**
     * Set on the background thread and read in onPostExecute; null after a successful request.
     */
    private Response.SocialScopeError error;
    private UpdateFunctionsUtilities.UpdateFunctionsCallback callback;

    public DeleteMuteTask(Context _context, UpdateFunctionsUtilities.UpdateFunctionsCallback _callback) {
        super(_context);
        this.callback = _callback;
    }

    /**
     * Builds the dialog once and reuses it. Returns null without showing anything if the weakly
     * held context is gone. Back and outside touches cannot cancel it.
     */
    private ProgressDialog showProgressDialog() {
        if (mProgressDialog == null) {
            final Context context = mContext.get();
            if (context == null) {
                return null;
            } else {
                mProgressDialog = new ProgressDialog(context);
                mProgressDialog.setMessage(context.getString(R.string.unmute_in_progress));
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
            }
        }
        mProgressDialog.show();
        return mProgressDialog;
    }

    /**
     * Swallows IllegalArgumentException, which dismiss can throw once the dialog's window is
     * detached.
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
     * Credentials failures map to error 400, and other exceptions map to -1 with their message. If
     * the context is gone, nothing is sent and null is returned, so the callback can receive null
     * rather than false.
     */
    @Override
    protected Boolean doInBackground(MuteVO... params) {
        Boolean rv = null;
        final Context context = mContext.get();
        if (context != null) {
            try {
                // Only the first argument is read; its id field becomes the single id parameter.
                final Arg[] content = {new Arg("id", params[0].id)};
                final Request request = Request.post(context, RequestURI.REMOVE_MUTE, content,null,null,null);
                final Response response = request.execute(((CalbeVoApplication) context
                        .getApplicationContext()).getConnection());
                error = response.getException();
                rv = (error == null) ? true : false;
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
        // Callback exceptions are logged, not rethrown, so the dialog is still dismissed.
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
     * Empty execute for callers that need no reaction to the result.
     */
    public static class DeleteMuteCallback extends UpdateFunctionsUtilities.UpdateFunctionsCallback {
        @Override
        public void execute(Boolean success, Response.SocialScopeError error) {
        }
    }
}
