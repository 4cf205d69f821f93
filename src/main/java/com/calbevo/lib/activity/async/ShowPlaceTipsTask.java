/*
 * Fetches the tips for one place and passes the first returned record to a ShowDetailCallback.
 * doInBackground sends a GET to the place-tips endpoint with the first string parameter as the
 * only "id" argument. It stores any response error in the error field, which onPostExecute hands
 * to the callback together with the record. isCancelled is checked before and after the request,
 * so a cancelled task returns null and AsyncTask skips the callback.
 */
package com.calbevo.lib.activity.async;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.R;
import com.calbevo.lib.exception.CredentialsException;
import com.calbevo.lib.vo.item.UpdateRecord;
import com.calbevo.lib.web.request.Arg;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;
import com.calbevo.lib.web.request.Response;

import java.net.HttpURLConnection;
import java.util.List;

/**
 * ShowPlaceTipsTask is an async task that GETS the tips for a given place
 * from RequestURI using a blocking Request. Users should not
 * directly implement this class. Instead each "update function" should have a constructor that
 * takes a call-back as an argument.
 */
public class ShowPlaceTipsTask extends ForegroundNetworkTask<String, Void, UpdateRecord>
{
    private static final String TAG = ShowPlaceTipsTask.class.getSimpleName();
    
    private Response.SocialScopeError error;
    
    private ShowDetailTask.ShowDetailCallback callback;

    public ShowPlaceTipsTask(Context _context, ShowDetailTask.ShowDetailCallback _callback)
    {
        super(_context);
        
        callback = _callback;
    }
    
    @Override
    protected UpdateRecord doInBackground(String... params) 
    {
        Context context = mContext.get();
        if (context == null)
        {
            return null;
        }
        
        UpdateRecord result = null;
        String place_id = null;
        
        try 
        {
            // With no place parameter, the task ends with a null record and a 400 error that
            // carries the error_400 text.
            if (params == null || params.length < 1) {
                error = new Response.SocialScopeError(HttpURLConnection.HTTP_BAD_REQUEST, context.getString(R.string.error_400));
                return null;
            }
            place_id = params[0];
            
            if (TextUtils.isEmpty(place_id)) {
            }
			
            // Our arguments
            Arg[] args = new Arg[1];
            int pos_idx = 0;
            
            // The array has exactly one slot, holding the place id as passed in.
            args[pos_idx++] = new Arg("id", place_id);

            if (isCancelled())
                return null;
            
            Request req = Request.get(context, RequestURI.SHOW_PLACE_TIPS, args, null, null, null);
            Response response = req.execute( ((CalbeVoApplication) context.getApplicationContext()).getConnection());
            // The error is captured before the cancel check, but a cancelled task never delivers
            // it.
            error = response.getException();
            
            if (isCancelled())
                return null;
            
            final List<UpdateRecord> record = (List<UpdateRecord>) response.getContent("com.calbevo.lib.web.request.KEY_PAYLOAD");
            
            // Only the first record of the payload is used; an error or an empty or missing list
            // leaves the result null.
            if (error == null && record != null && !record.isEmpty())
            {
                if (isCancelled()) {
                    return null;
                }
                result = record.get(0);
            }
        } catch (CredentialsException e) {
            // Credential failures map to 400 with the error_400 text, and other exceptions to code
            // -1 with the exception message.
            error = new Response.SocialScopeError(HttpURLConnection.HTTP_BAD_REQUEST, context.getString(R.string.error_400));
        } catch (Exception e) {
            Log.d(TAG, "Exception", e);
            error = new Response.SocialScopeError(-1, e.getMessage());
        }
        
        return result;
    }

    @Override
    protected void onPostExecute(UpdateRecord record) {
        if (callback != null) 
        {
            try 
            {
                // A callback exception is caught and logged, so it does not escape onPostExecute.
                callback.execute(record, error);
            } catch (Exception ie) 
            {
                Log.e(TAG, "CallbackExecute", ie);
            }
        }
    }
}
