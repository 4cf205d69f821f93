/*
 * Fetches the detail record for one photo by id and passes it, or null together with an error, to
 * a ShowDetailTask.ShowDetailCallback. The constructor joins the requested include names into one
 * comma-separated string. doInBackground builds the arguments from the id, that string and any
 * additional parameters, sends a GET to the photo-detail endpoint and takes the first UpdateRecord
 * in the response payload. Cancellation is checked before the request, after it and again when the
 * result is chosen, and each check yields null. No dialog is shown.
 */
package com.calbevo.lib.activity.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.R;
import com.calbevo.lib.exception.CredentialsException;
import com.calbevo.lib.vo.item.UpdateRecord;
import com.calbevo.lib.web.request.Arg;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;
import com.calbevo.lib.web.request.Response;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class PhotoDetailTask extends AsyncTask<String, Void, UpdateRecord> {
	
	private static final String TAG = PhotoDetailTask.class.getSimpleName();
	
    private ShowDetailTask.ShowDetailCallback  callback;
    protected Reference<Context> context = null;
    /**
     * Comma-joined include names, or null when no list was given, in which case no includes
     * argument is sent.
     */
    private StringBuffer includes = null;
    private Response.SocialScopeError error;
    /**
     * Each entry becomes its own request argument, named by its key.
     */
    private Hashtable<String, Object> additional_params = null;
    
    public PhotoDetailTask(Context _context, List<String> _includes,
                            Hashtable<String, Object> _additional_params,
    		                    ShowDetailTask.ShowDetailCallback _callback) {
        context = new WeakReference<Context>(_context);
        callback =_callback;
        additional_params = _additional_params;
        // For example, [comments, likes] becomes "comments,likes". An empty list gives an empty
        // string, which is still sent as includes.
        if(_includes != null) {
            includes = new StringBuffer();
            includes.setLength(0);
            for(int i=0; i<_includes.size(); i++) {
                if(includes.length() > 0) {
                    includes.append(',');
                }
                includes.append(_includes.get(i));
            }
        }
    }   
    
    @Override
    protected UpdateRecord doInBackground(String... params) {


        UpdateRecord result = null;

        Log.d(TAG, "ShowDetailCallback processing result.");
        if ( (context != null) || (context.get() != null)) {
            Context localContext = context.get();
            if(localContext != null) {
                try {

                    if((params != null) && (params.length >= 1)) {
                        String id = params[0];

                        // One slot for id, one more when includes is set, and one per extra
                        // parameter; includes with two extras gives 4 slots, filled in that order.
                        int arg_cnt = (includes == null) ? 1 : 2;
                        arg_cnt = arg_cnt + (additional_params == null ? 0 : additional_params.size());

                        Arg[] content = new Arg[arg_cnt];

                        int slot = 0;
                        content[slot++] = new Arg("id", id);
                        if (includes != null) {
                            content[slot++] = new Arg("includes", includes.toString());
                        }
                        if (additional_params != null && !additional_params.isEmpty()) {
                            // Hashtable enumeration order is unspecified, so the extras can follow
                            // id and includes in any order.
                            Enumeration<String> e = additional_params.keys();
                            while (e.hasMoreElements()) {
                                String key = e.nextElement();
                                content[slot++] = new Arg(key, additional_params.get(key));
                            }
                        }

                        if(isCancelled()) {
                            result = null;

                        } else {
                            Request req = Request.get(
                                    localContext,
                                    RequestURI.PHOTO_DETAIL,
                                    content,
                                    null, null,
                                    null);

                            Response response = req.execute(((CalbeVoApplication) localContext.getApplicationContext()).getConnection());

                            error = response.getException();

                            if (isCancelled()) {
                                result = null;

                            } else {
                                // The payload is read under a fixed key and cast unchecked to a
                                // list of UpdateRecord; only its first element is used.
                                List<UpdateRecord> update = (List) response.getContent("com.calbevo.lib.web.request.KEY_PAYLOAD");
                                // A record is returned only when there is no error and the list is
                                // not empty; otherwise the result is null and error may also be
                                // null.
                                if ((error == null) && (update != null) && !update.isEmpty()) {
                                    result = isCancelled() ? null : update.get(0);
                                } else {
                                    result = null;
                                }
                            }
                        }
                    } else {
                        // A missing id is reported the same way as a credential failure, as a 400
                        // with the localized error text.
                        error = new Response.SocialScopeError(400, localContext.getString(R.string.error_400));
                        result = null;
                    }
                    
                } catch (CredentialsException e) {
                    error = new Response.SocialScopeError(400, localContext.getString(R.string.error_400));
                    result = null;
                } catch (Exception e) {
                    Log.d(TAG, "Exception", e);
                    error = new Response.SocialScopeError(-1, e.getMessage());
                    result = null;
                }    
            }
            
        }
    
        return result;
    }
    
    @Override
    protected void onPostExecute(UpdateRecord result) {
        // Also called with a null record, so callers must check both arguments; a cancelled task
        // never reaches this method.
        if (callback != null) {
            try {
                callback.execute(result, error);
            } catch (Exception ie) {
                Log.e(TAG, "CallbackExecute", ie);
            }
        }
    }

}
