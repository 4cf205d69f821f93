/*
 * Fetches the list of users who liked an update, with a non-cancellable progress dialog shown
 * meanwhile. It extends AsyncTask directly and keeps its own weak context reference, so it has no
 * connection check before starting. The background step sends the update id and, when there is no
 * error, stores the returned user list. The UI step passes that list, not a success flag, to the
 * callback together with any error.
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
import com.calbevo.lib.vo.user.UpdateUser;
import com.calbevo.lib.web.request.Arg;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;
import com.calbevo.lib.web.request.Response;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.List;

public class GetLikesTask extends AsyncTask<String, Void, Boolean> {

    private static final String            TAG  = GetLikesTask.class.getSimpleName();

    private ProgressDialog                 mProgressDialog;
    /**
     * Weak, so a running task does not keep an activity alive. The background step checks it
     * before any request is sent.
     */
    private Reference<Context>             context = null;
    private Response.SocialScopeError error;
    /**
     * Filled only when a response has no error; it stays null on every failure, so callbacks must
     * handle a null list.
     */
    private List<UpdateUser> users = null;
    private GetLikesCallback callback;

    public GetLikesTask(Context _context, GetLikesCallback _callback) {
        super();
        context = new WeakReference<Context>(_context);
        callback = _callback;
    }

    /**
     * Creates the dialog once from the current context and reuses it afterwards.
     */
    private ProgressDialog showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(context.get());
            mProgressDialog.setMessage(context.get().getString(R.string.get_likes_progress));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
        }
        mProgressDialog.show();
        return mProgressDialog;
    }

    /**
     * IllegalArgumentException from dismiss, raised when the window is detached, is swallowed.
     */
    private void dismissProgressDialog() {
        try {
            mProgressDialog.dismiss();
        } catch (IllegalArgumentException iae) {

        }
    }

    @Override
    protected void onPreExecute() {
        showProgressDialog();
    }

    /**
     * Sends params[0] as the id. The boolean result is not passed to the callback; the outcome
     * shows through users and error instead. A credentials failure maps to 400, other exceptions
     * to -1, and a collected context to null.
     */
    @Override
    protected Boolean doInBackground(String... params) {
        Boolean rv = null;
        if (context != null) {
            final Context localContext = context.get();
            if (localContext != null) {
                try {
                    final Arg[] content = { new Arg("id", params[0])};
                    final Request request = Request.get(localContext, RequestURI.LIKES, content,null,null,null);
                    final Response response = request.execute(((CalbeVoApplication) localContext
                            .getApplicationContext()).getConnection());

                    error = response.getException();
                    if(error != null)
                    {
                        rv = false;
                    }
                    else
                    {
                        // The payload under this key is cast unchecked to a list of UpdateUser.
                        users = (List<UpdateUser>) response.getContent("com.calbevo.lib.web.request.KEY_PAYLOAD");
                        rv = true;
                    }
                } catch (CredentialsException ce) {
                    error = new Response.SocialScopeError(400, localContext.getString(R.string.error_400));
                    rv = false;
                } catch (Exception e) {
                    Log.e(TAG, "Exception", e);
                    error = new Response.SocialScopeError(-1, e.getMessage());
                    rv = false;
                }
            }
        }
        return rv;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The callback receives the user list (null on failure) and the error, with its exceptions
        // logged so the dialog still closes.
        if (callback != null) {
            try {
                callback.execute(users, error);
            } catch(Exception ie) {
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
     * Declares a list-based execute that does nothing by default; onPostExecute calls this
     * overload.
     */
    public static class GetLikesCallback extends UpdateFunctionsUtilities.UpdateFunctionsCallback {
        public void execute(List<UpdateUser> results, Response.SocialScopeError error) {
        }
    }
}
