/*
 * Sends a like for an item to the server as a GET on a background thread, optionally behind a
 * blocking spinner, and reports success or an error to a callback. The arguments sent depend on
 * how many strings are passed to execute. Every variant adds an og_a flag read from the shared
 * preferences, which defaults to true. The context comes through mContext from
 * ForegroundNetworkTask; if it has been collected, no request is made and the callback is not
 * invoked. LikeCallback is an empty callback for callers that ignore the result.
 */
package com.calbevo.lib.activity.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.R;
import com.calbevo.lib.exception.CredentialsException;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.util.updates.UpdateFunctionsUtilities;
import com.calbevo.lib.web.request.Arg;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;
import com.calbevo.lib.web.request.Response;

public class LikeTask extends ForegroundNetworkTask<String, Void, Boolean> {

    private static final String TAG = LikeTask.class.getSimpleName();
    private ProgressDialog mProgressDialog;
    private UpdateFunctionsUtilities.UpdateFunctionsCallback callback;
    private Response.SocialScopeError error;
    /**
     * When false, onPreExecute shows no dialog; dismissProgressDialog tolerates the null dialog
     * that results.
     */
    private boolean enable_spinner = true;

    public LikeTask(Context context, UpdateFunctionsUtilities.UpdateFunctionsCallback _callback) {
        this(context, _callback, true);
    }

    public LikeTask(Context _context, UpdateFunctionsUtilities.UpdateFunctionsCallback _callback, boolean _spinner) {
        super(_context);
        callback = _callback;
        enable_spinner = _spinner;
    }

    /**
     * Returns null without building a dialog when the context is gone; a dialog built earlier is
     * reused.
     */
    private ProgressDialog showProgressDialog() {
        if (mProgressDialog == null) {
            Context context = mContext.get();
            if(context == null) {
                return null;
            }

            ProgressDialog dialog = new ProgressDialog(context);
            dialog.setMessage(context.getString(R.string.like_in_progress));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            mProgressDialog = dialog;
        }

        mProgressDialog.show();
        return mProgressDialog;
    }

    private void dismissProgressDialog() {
        try {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
        }
    }

    @Override
    protected void onPreExecute() {
        if(enable_spinner) {
            showProgressDialog();
        }
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Null when the context was collected before the work started; the callback is then
        // skipped in onPostExecute.
        Boolean result = null;
        Context context = mContext.get();
        if ((context != null)) {
            try {
                Arg[] content;
                // Four params are read as id, source, network and type, which gives five arguments
                // once og_a is added.
                if (params.length == 4) {
                    content = new Arg[] {
                            new Arg("id", params[0]),
                            new Arg("source", params[1]),
                            new Arg("network", params[2]),
                            new Arg("type", params[3]),
                            new Arg("og_a",
                                    Boolean.toString(SocialScopePreferences.getInstance().getBoolean("com.socialscope.post.opengraph.like", true))) };
                } else if (params.length == 3) {
                    // Three params are read as id, object link and object preview.
                    content = new Arg[] {
                            new Arg("id", params[0]),
                            new Arg("og_a",
                                    Boolean.toString(SocialScopePreferences.getInstance().getBoolean("com.socialscope.post.opengraph.like", true))),
                            new Arg("object_link", params[1]),
                            new Arg("object_preview", params[2]) };
                } else {
                    // Any other count is read as id plus object link. With a single param,
                    // params[1] throws and the generic catch reports code -1.
                    content = new Arg[] {
                            new Arg("id", params[0]),
                            new Arg("og_a",
                                    Boolean.toString(SocialScopePreferences.getInstance().getBoolean("com.socialscope.post.opengraph.like", true))),
                            new Arg("object_link", params[1]) };
                }
                // Uses the shared application connection; unlike the update task, this request is
                // a GET.
                Request req = Request.get(
                        context,
                        RequestURI.LIKE,
                        content,
                        null, null,
                        null);

                Response response = req.execute(((CalbeVoApplication) context.getApplicationContext()).getConnection());

                error = response.getException();
                // Success is the absence of an exception in the response; the response code is not
                // checked.
                result = error != null ? false : true;

            } catch (CredentialsException e) {
                // Credential failures become a 400 with the localized text, and all other
                // exceptions become -1 with the exception's message.
                error = new Response.SocialScopeError(
                        400,
                        context.getString(R.string.error_400));
                result = false;
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);

                error = new Response.SocialScopeError(-1, e.getMessage());
                result = false;
            }
        }


        return result;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The callback runs only while the context is still reachable, but the dialog is dismissed
        // in every case.
        if (callback != null && mContext != null && mContext.get() != null) {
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
     * Empty callback: execute ignores both the result and the error.
     */
    public static class LikeCallback extends UpdateFunctionsUtilities.UpdateFunctionsCallback {
        @Override
        public void execute(Boolean success, Response.SocialScopeError error) {

        }}

}
