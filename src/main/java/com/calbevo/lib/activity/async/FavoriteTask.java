/*
 * Marks an item as a favorite on the server. The progress dialog is optional, chosen at
 * construction. The background step builds a GET request from two or three string arguments and a
 * stored open-graph preference. It records any server error, and the UI step reports success and
 * that error to the callback, but only while the context is still alive.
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

public class FavoriteTask extends ForegroundNetworkTask<String, Void, Boolean> {

    private static final String TAG = FavoriteTask.class.getSimpleName();

    private ProgressDialog mProgressDialog;
    private Response.SocialScopeError error;
    /**
     * Chosen at construction, default true. When false, onPreExecute never creates a dialog, so
     * dismissProgressDialog finds it null and does nothing.
     */
    private boolean enable_spinner = true;
    private UpdateFunctionsUtilities.UpdateFunctionsCallback callback;

    /**
     * Same as the three-argument constructor with the spinner on.
     */
    public FavoriteTask(Context _context, UpdateFunctionsUtilities.UpdateFunctionsCallback _callback) {
        this(_context, _callback, true);
    }

    public FavoriteTask(Context _context, UpdateFunctionsUtilities.UpdateFunctionsCallback _callback, boolean _enableSpinner) {
        super(_context);
        this.callback = _callback;
        enable_spinner = _enableSpinner;
    }

    /**
     * Builds the dialog on first use with the favorite message. Returns null when the context has
     * been collected.
     */
    private ProgressDialog showProgressDialog() {
        if (mProgressDialog == null) {
            Context context = mContext.get();
            if (context == null) {
                return null;
            } else {
                mProgressDialog = new ProgressDialog(context);
                mProgressDialog.setMessage(context.getString(R.string.favorite_in_progress));
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
            }
        }
        mProgressDialog.show();
        return mProgressDialog;
    }

    /**
     * IllegalArgumentException from dismiss, raised when the window is detached, is swallowed.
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
        if (enable_spinner) {
            showProgressDialog();
        }
    }

    /**
     * Returns true only when the response has no error. A credentials failure maps to 400, other
     * exceptions to -1, and a collected context to null with no request sent.
     */
    @Override
    protected Boolean doInBackground(String... params) {
        Boolean rv = null;
        Context context = mContext.get();
        if (context != null) {
            try {
                Arg[] content = null;
                // Exactly three arguments mean id, object link and preview. Any other count is
                // read as id and link, so at least two are expected.
                if (params.length == 3) {
                    // og_a is the stored like preference as "true" or "false", defaulting to true
                    // when it is unset.
                    content = new Arg[]{new Arg("id", params[0]), new Arg("og_a", Boolean.toString(SocialScopePreferences.getInstance().getBoolean("com.socialscope.post.opengraph.like", true))), new Arg("object_link", params[1]), new Arg("object_preview", params[2])};
                } else {
                    content = new Arg[]{new Arg("id", params[0]), new Arg("og_a", Boolean.toString(SocialScopePreferences.getInstance().getBoolean("com.socialscope.post.opengraph.like", true))), new Arg("object_link", params[1])};
                }
                Request request = Request.get(context, RequestURI.CREATE_FAVORITE, content, null, null, null);
                final Response response = request.execute(((CalbeVoApplication) context.getApplicationContext()).getConnection());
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
        // Unlike the sibling tasks, the callback is skipped once the context has been collected,
        // but the dialog is still dismissed.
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
     * Empty execute for callers that ignore the result.
     */
    public static class FavoriteCallback extends UpdateFunctionsUtilities.UpdateFunctionsCallback {
        @Override
        public void execute(Boolean success, Response.SocialScopeError error) {
        }
    }
}
