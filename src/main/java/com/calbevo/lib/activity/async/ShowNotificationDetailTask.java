/*
 * Fetches the detail record for a notification and passes it to a ShowDetailCallback. The
 * constructor joins the include names into one comma-separated string. doInBackground sends a GET
 * to the show-detail endpoint with the notification's cursor as "id", plus "includes" and any
 * extra parameters. The first record of the returned list becomes the result, and the error field
 * carries any failure to onPostExecute. isCancelled is checked between steps, so a cancelled task
 * returns null early, and AsyncTask then skips onPostExecute and the callback.
 */
package com.calbevo.lib.activity.async;

import android.content.Context;
import android.util.Log;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.R;
import com.calbevo.lib.exception.CredentialsException;
import com.calbevo.lib.vo.item.Notification;
import com.calbevo.lib.vo.item.UpdateRecord;
import com.calbevo.lib.web.request.Arg;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;
import com.calbevo.lib.web.request.Response;

import java.net.HttpURLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * ShowNotificationDetailTask is an async task that GETS the detail record for a given
 * notification from RequestURI using a blocking Request. Users should not
 * directly implement this class. Instead each "update function" should have a constructor that
 * takes a call-back as an argument.
 */
public class ShowNotificationDetailTask extends ForegroundNetworkTask<Notification, Void, UpdateRecord>
{
    private static final String TAG = ShowNotificationDetailTask.class.getSimpleName();
    
    private Response.SocialScopeError error;
    
    private StringBuffer includes = null;
    
    // Additional parameters to add
    private Hashtable<String, Object> additional_params = null;

    private ShowDetailTask.ShowDetailCallback callback;

    /**
     * For example, ["a","b","c"] becomes "a,b,c". An empty list still makes includes non-null, so
     * an empty "includes" argument is sent.
     */
    public ShowNotificationDetailTask(Context _context, 
            List<String> _includes, Hashtable<String, Object> _additional_params,
            ShowDetailTask.ShowDetailCallback _callback)
    {
        super(_context);
        
        callback = _callback;
        additional_params = _additional_params;
        
        // Add the included values which is sepearted by commas
        if (_includes != null)
        {
            includes = new StringBuffer();
            includes.setLength(0);
            for (int i = 0; i < _includes.size(); i++) 
            {
                if (includes.length() > 0) 
                {
                    includes.append(',');
                }
                includes.append(_includes.get(i));
            }
 
        }        
    }
    
    @Override
    protected UpdateRecord doInBackground(Notification... rec) 
    {
        Log.d(TAG, "ShowDetailCallback processing result.");
        
        Context context = mContext.get();
        if (context == null)
        {
            return null;
        }
        UpdateRecord result = null;
        try 
        {
            if (rec != null && rec.length >= 1) {
                final Notification item = rec[0];
			
                // Our arguments
                int arg_cnt = 1;
                if (includes != null) {
                    arg_cnt++;
                }
                if (additional_params != null) {
                    arg_cnt += additional_params.size();
                }
                Arg[] args = new Arg[arg_cnt];
                int pos_idx = 0;
			
                // A null first notification makes getCursor throw, which the generic handler
                // reports as error code -1.
                args[pos_idx++] = new Arg("id", item.getCursor());
                if (includes != null) {
                    args[pos_idx++] = new Arg("includes", includes.toString());
                }
			
                if (additional_params != null && !additional_params.isEmpty()) 
                {
                    // Hashtable key enumeration has no fixed order, so extra arguments may follow
                    // includes in any order.
                    Enumeration<String> e = additional_params.keys();
                    while (e.hasMoreElements()) 
                    {
                        if (isCancelled()) {
				            return null;
                        }
                        String key = e.nextElement();
                        args[pos_idx++] = new Arg(key, additional_params.get(key));
                    }
                }
			
                if (isCancelled())
                    return null;
			
                Request req = Request.get(context, RequestURI.SHOW_DETAIL, args, null, null, null);
                Response response = req.execute( ((CalbeVoApplication) context.getApplicationContext()).getConnection());
                // The error is read before the cancel check, so it is set even if the task then
                // stops.
                error = response.getException();
			
                if (isCancelled())
                    return null;
			
                final List<UpdateRecord> record = (List<UpdateRecord>) response.getContent("com.calbevo.lib.web.request.KEY_PAYLOAD");
                // Only the first record is kept; the rest are dropped, and any error suppresses
                // the result even when a payload is present.
                if (error == null && record != null && !record.isEmpty())
                {
                    if (isCancelled()) 
                        return null;
				
                    result = record.get(0);
                }
            } else {
                // A null or empty argument list becomes a 400 error with the error_400 text, and
                // no request is made.
                error = new Response.SocialScopeError(HttpURLConnection.HTTP_BAD_REQUEST, context.getString(R.string.error_400));
            }
        } catch (CredentialsException e) {
            // Credential failures are also reported as 400 with the error_400 text.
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
                // On failure, record is null and error explains why; after a cancel, this method
                // is not reached.
                callback.execute(record, error);
            } catch (Exception ie) 
            {
                Log.e(TAG, "CallbackExecute", ie);
            }
        }
    }
}
