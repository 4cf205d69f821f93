/*
 * Deletes rows from the generic-items content provider on a background thread, using the first
 * string passed to execute as the selection. Without a parameter the selection is null and is
 * handed to the provider as it is. Any exception is only logged, and nothing is reported to the
 * caller.
 */
package com.calbevo.lib.activity.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.calbevo.lib.store.DataStoreDefinition;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class ManageDatabaseTask extends AsyncTask< String, Void, Void > {

    private static final String TAG = ManageDatabaseTask.class.getSimpleName();
    /**
     * Weak so that a pending delete does not hold the screen alive; if the context has been
     * collected, no delete happens.
     */
    private Reference<Context> context = null;

    public ManageDatabaseTask(Context _context) {
        context = new WeakReference<>(_context);
    }

    @Override
    protected Void doInBackground(String... params) {

        if ((context != null)) {
            Context localContext = context.get();
            if(localContext != null) {
                String where = null;
                // Extra params beyond the first are ignored, and no selection arguments are ever
                // passed.
                if(params != null && params.length > 0) {
                    where = params[0];
                }

                try {
                    Log.d(TAG, "managegeneric delete where: "+where);
                    localContext.getContentResolver().delete(
                            DataStoreDefinition.GenericItems.CONTENT_URI,
                            where,
                            null);
                } catch(Exception e) {
                    Log.d(TAG, "Exception", e);
                }
            }
        }

        return null;

    }
}
