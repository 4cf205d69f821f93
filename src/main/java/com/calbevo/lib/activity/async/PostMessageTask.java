/*
 * Builds a status update for the given accounts and posts it to the update-status endpoint in the
 * background. The constructor wraps each account in an UpdateStatusUser, and doInBackground sets
 * the first string parameter as the message before sending a blocking POST over the application's
 * connection. There is no callback or result: doInBackground returns null on every path, and
 * exceptions from the request are caught and dropped. The context is held through a WeakReference,
 * so a destroyed screen does not stay in memory while the task runs.
 */
package com.calbevo.lib.activity.async;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.vo.NetworkAccount;
import com.calbevo.lib.vo.post.UpdateStatus;
import com.calbevo.lib.vo.post.UpdateStatusUser;
import com.calbevo.lib.web.request.Arg;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * PostMessageTask is an async task that POSTS a status update for the given accounts to
 * RequestURI using a blocking Request.
 */
public class PostMessageTask extends AsyncTask<String, Void, Void> 
{
    private UpdateStatus update = null;
    private Reference<Context> mContext;

    /**
     * A null account list leaves the update with no accounts, so doInBackground's non-empty check
     * skips the post.
     */
    public PostMessageTask(Context _context, List<NetworkAccount> _acts)
    {
    	update = new UpdateStatus();
        mContext = new WeakReference<Context>(_context);
        
        // Add the accounts
        if (_acts != null)
        {
        	for (NetworkAccount act : _acts) 
        	{
        		update.addAccount(new UpdateStatusUser(act));
        	}
        }
    }
    
    @Override
    protected Void doInBackground(String... params) 
    {
    	Context ctx = mContext.get();
    	// The application context is cast to CalbeVoApplication to reach its connection; if the
    	// context has already been collected, ss stays null and nothing is sent.
    	CalbeVoApplication ss = ctx != null ? (CalbeVoApplication) ctx.getApplicationContext() : null;
    	
        if (ss != null && params != null) 
        {
        	try 
        	{
        		// The post goes out only when the first parameter is non-empty and at least one
        		// account was added; any parameters after the first are ignored.
        		if (params.length >= 1 && !TextUtils.isEmpty(params[0]) && update != null
        				&& !update.getAccounts().isEmpty())
        		{
					update.setMessage(params[0]);
		        	Arg[] content = {
		        		new Arg("update_status", update)
		        	};
		        	
					Request req = Request.post(ctx, RequestURI.UPDATE_STATUS, content, null, null, null, null);
					req.execute(ss.getConnection());
        		}
			} catch (Exception e) {}
        }    	
        return null;
    }
}
