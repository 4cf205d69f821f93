package com.calbevo.lib.activity.async;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.calbevo.lib.util.SSAmazonS3;
import com.calbevo.lib.vo.post.UpdateStatus;
import com.calbevo.lib.web.request.Response;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

/**
 * Uploads one photo in the background and hands the result and any error to the callback on the UI
 * thread. The first parameter must be a String path or url, or a Uri.
 */
public class PhotoS3UploadTask extends AsyncTask<Object, Void, UpdateStatus.UploadPhoto>
{
    private static final String TAG = PhotoS3UploadTask.class.getSimpleName();
    
    protected Reference<Context> context = null;
    private PhotoS3UploadCallback callback = null;
    
    private Response.SocialScopeError error;

    public PhotoS3UploadTask(Context _context, PhotoS3UploadCallback _callback) 
    {
        // Held weakly so a pending upload does not keep the Activity alive. doInBackground gives
        // up with null once the context has been collected.
        context = new WeakReference<Context>(_context);
        callback = _callback;
    }

    @Override
    protected UpdateStatus.UploadPhoto doInBackground(Object... params) 
    {
        if(context == null || context.get() == null)
        {
            return null;
        }
        // When the context is gone, the task returns before error is set, so the callback then
        // receives null for both arguments.
        Context localContext = context.get();
        if(localContext == null)
        {
            return null;
        }
        // Stays null on every failure path, so the callback sees either a photo or an error, never
        // both.
        UpdateStatus.UploadPhoto uploaded_photo = null;
        try {
            if(params == null || params.length == 0)
            {
                error = new Response.SocialScopeError(HttpURLConnection.HTTP_BAD_REQUEST, "Photo url was not specified.");
            }else if(params[0] instanceof String)
            {
                String photo_url = (String) params[0];
                if (TextUtils.isEmpty(photo_url)) 
                {
                    error = new Response.SocialScopeError(HttpURLConnection.HTTP_BAD_REQUEST, "Photo url was not specified.");
                }else{                    
                    uploaded_photo = SSAmazonS3.getInstance().uploadPhoto(localContext, photo_url);
                }
            }else if(params[0] instanceof Uri)
            {
                Uri imageUri = (Uri) params[0];
                if (imageUri == null) 
                {
                    error = new Response.SocialScopeError(HttpURLConnection.HTTP_BAD_REQUEST, "Photo url was not specified.");
                }else{             
                    // A Uri is passed on in its string form, so both parameter types reach the
                    // same upload call.
                    uploaded_photo = SSAmazonS3.getInstance().uploadPhoto(localContext, imageUri.toString());
                }
            }else{
                error = new Response.SocialScopeError(HttpURLConnection.HTTP_BAD_REQUEST, "Parameter type not support. Please send feedback to support team!");
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception", e);
            uploaded_photo = null;
            
            // Code -1 marks a local exception rather than an HTTP status. The message is the
            // exception's own and may be null.
            error = new Response.SocialScopeError(-1, e.getMessage());
        }
        return uploaded_photo;
    }

    @Override
    protected void onPostExecute(UpdateStatus.UploadPhoto filename) {
        if (callback != null) 
        {
            try 
            {
                // Runs on the UI thread. An exception from the callback is logged rather than
                // passed on.
                callback.execute(filename, error);
            } catch (Exception ie) 
            {
                Log.e(TAG, "CallbackExecute", ie);
            }
        }
    }

    /**
     * Overridable class to response actions taken after the upload task
     * finishes. Any override used for UI must be careful
     * to check if the Activity that spawned the Task has been destroyed (eg
     * via rotation change) before accessing the UI.
     */
    public static class PhotoS3UploadCallback {
        /**
         * Called at the conclusion of the task's doInBackground()
         * @param  _filename                uploaded photo returned from
         *                                  a S3 put.  Null if failed.
         * @param  _error                   SocialScopeError - null if state of doInBackground
         *                                  was regular and populated if internal
         *                                  state is bad or an exception has occurred.
         */
        public void execute(UpdateStatus.UploadPhoto _filename, Response.SocialScopeError _error){}
    }
}
