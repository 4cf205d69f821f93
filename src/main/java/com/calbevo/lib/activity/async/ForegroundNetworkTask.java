/*
 * Base for network tasks that hold their Context weakly and can refuse to start while the device
 * has no data connection.
 */
package com.calbevo.lib.activity.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.R;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public abstract class ForegroundNetworkTask<Params, Progress, Result>
        extends AsyncTask<Params, Progress, Result> {
    protected Reference<Context> mContext     = null;

    /**
     * Set only when safeExecute declines to run; safeRan reports its inverse.
     */
    protected boolean            mFailedSafeRun = false;

    public ForegroundNetworkTask(final Context context) {
        this.mContext = new WeakReference<Context>(context);
    }
    
    /**
     * With a data connection it starts normally and returns this task. Without one, it shows a
     * long toast if the context is still alive, calls onCancelled on the calling thread, and
     * returns null. Callers must therefore check the return value or safeRan.
     */
    public final AsyncTask<Params, Progress, Result> safeExecute(Params... args) {
        if (CalbeVoApplication.isDataConnected()) {
            return super.execute(args);
        } else {
            Log.d("ForegroundNetworkTask", "DATA IS NOT CONNECTED! MAKING TOAST.");
            
            mFailedSafeRun = true;
            
            final Context context = this.mContext.get();
            
            if (context != null) {
                Toast.makeText(context, R.string.connection_error,
                        Toast.LENGTH_LONG).show();
            }
            
            // The task never starts, so this direct call lets subclasses dismiss anything they set
            // up.
            onCancelled();
            return null;
        }
    }
    
    public final boolean safeRan() {
        return !mFailedSafeRun;
    }
}
