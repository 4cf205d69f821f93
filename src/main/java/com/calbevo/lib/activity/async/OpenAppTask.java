/*
 * Tells the server that the app was opened, as a GET on a background thread whose result is not
 * used. The request is sent only when the context is still reachable, the application reports a
 * data connection and the shared connection has credentials. Any failure is only logged, and
 * nothing is reported back.
 */
package com.calbevo.lib.activity.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class OpenAppTask extends AsyncTask< Void, Void, Void > {

    private static final String TAG = OpenAppTask.class.getSimpleName();
    private Reference<Context> context = null;

    public OpenAppTask(Context _context) {
        context = new WeakReference<Context>(_context);

    }

    @Override
    protected Void doInBackground(Void... params) {

        if ((context != null) && (context.get() != null)) {
            CalbeVoApplication app = (CalbeVoApplication) context.get().getApplicationContext();
            if (app != null && CalbeVoApplication.isDataConnected()) {
                try {
                    if (app.getConnection().hasCredentials()) {
                        Request req = Request.get(
                                context.get(),
                                RequestURI.APP_OPEN,
                                null,
                                null, null,
                                null);

                        // The response is discarded; the call is made only for its effect on the
                        // server.
                        req.execute(app.getConnection());
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Exception", e);
                }
            }
        }

        return null;

    }
}
