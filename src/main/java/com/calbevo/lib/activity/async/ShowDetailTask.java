package com.calbevo.lib.activity.async;

import android.content.Context;
import android.util.Log;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.R;
import com.calbevo.lib.exception.CredentialsException;
import com.calbevo.lib.util.updates.UpdateFunctionsUtilities;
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
 * Fetches one UpdateRecord by its cursor id, with optional includes and extra query arguments. The
 * result and error go to the callback.
 */
public class ShowDetailTask extends ForegroundNetworkTask<UpdateRecord, Void, UpdateRecord>
{
    private static final String TAG = ShowDetailTask.class.getSimpleName();
    
    private Response.SocialScopeError error;
    
    private StringBuffer includes = null;
    
	
	// Additional parameters to add
	private Hashtable<String, Object> additional_params = null;

    private ShowDetailCallback callback;
    
    public static class ShowDetailCallback extends UpdateFunctionsUtilities.UpdateFunctionsCallback {
        /**
         * Called at the conclusion of the task's doInBackground()
         * @param  _record[in]                the record associated with the method passed to Task's constructor.
         *                           null if an error was encountered during processing.
         * @param  _error[in]                SocialScopeError - null if state of doInBackground
         *                           was regular and populated if internal
         *                           state is bad or an exception has occurred.
         */
        public void execute(UpdateRecord _record, Response.SocialScopeError _error){}
    }

    /**
     * ShowDetailTask is an async task that GETS the prerequisite data for a given lookup method "show" to
     * RequestURI using a blocking Request.  Users should not directly implement this class.  Instead
     * each "update function" should have a constructor that takes a call-back as an argument.
     */    
    public ShowDetailTask(Context _context, 
    		List<String> _includes, Hashtable<String, Object> _additional_params, ShowDetailCallback _callback)
    {
        super(_context);
        
        callback = _callback;
		additional_params = _additional_params;
        
        // Add the included values which is sepearted by commas
        if (_includes != null)
        {
            // Joins the includes with commas, so ["user", "place"] gives "user,place". An empty
            // list still produces an includes argument, with an empty value.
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
    protected UpdateRecord doInBackground(UpdateRecord... rec) 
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
        	// Only the first record is used. An empty array throws here, and the error is reported
        	// as -1.
        	final UpdateRecord item = rec[0];
        	// Our arguments
        	int arg_cnt = 1;
        	if (includes != null)
        		arg_cnt++;
        	if (additional_params != null) 
        		arg_cnt += additional_params.size();
		
        	Arg[] args = new Arg[arg_cnt];
		
        	int pos_idx = 0;

        	args[pos_idx++] = new Arg("id", item.getCursor());
        	if (includes != null) 
        		args[pos_idx++] = new Arg("includes", includes.toString());
		
        	if (additional_params != null && !additional_params.isEmpty()) 
        	{
        		Enumeration<String> e = additional_params.keys();
        		while (e.hasMoreElements()) {
        			// Returning null after cancel sends control to onCancelled, so the callback is
        			// not called.
        			if (isCancelled())
        				return null;
        			String key = e.nextElement();
        			args[pos_idx++] = new Arg(key, additional_params.get(key));
        		}
        	}
        	
			// Checked before the blocking request and again after it, so a cancelled task never
			// reads the payload.
			if (isCancelled())
				return null;
		
	        Request req = Request.get(context, RequestURI.SHOW_DETAIL, args, null, null, null);
	        Response response = req.execute( ((CalbeVoApplication) context.getApplicationContext()).getConnection());
	        // The server error is kept even when a payload came back. A result is taken only when
	        // there is no error.
	        error = response.getException();
			
	        if (isCancelled())
				return null;
			
	        final List<UpdateRecord> record = (List<UpdateRecord>) response.getContent("com.calbevo.lib.web.request.KEY_PAYLOAD");
	        if (error == null && record != null && !record.isEmpty())
	        {
				if (isCancelled()) 
					return null;
				
				// Only the first record of the payload list is returned.
				result = record.get(0);
	        }
        } catch (CredentialsException e) {
            // Credential failures are reported as a 400 with the localized message.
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
                // When the context was gone, the callback receives a null record with a null
                // error.
                callback.execute(record, error);
            } catch (Exception ie) 
            {
                Log.e(TAG, "CallbackExecute", ie);
            }
        }
    }
}
