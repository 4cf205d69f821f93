/*
 * Sends a store name, purchase token and product id to the server's add-subscription request off
 * the main thread, then reports the outcome on the main thread. A static flag guarded by a shared
 * lock lets only one of these tasks, across all instances, talk to the server at a time. Every
 * path that sets the flag clears it again before returning. doInBackground stores any server or
 * exception error in a field that onPostExecute reads. A true result calls the callback, while any
 * false result, including a skipped duplicate run, saves the token and product id to preferences
 * instead of calling back.
 */
package com.calbevo.lib.activity.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.R;
import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.exception.CredentialsException;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.util.updates.UpdateFunctionsUtilities;
import com.calbevo.lib.vo.user.UserProfile;
import com.calbevo.lib.web.request.Arg;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;
import com.calbevo.lib.web.request.Response;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.List;

public class AddSubscriptionTask extends AsyncTask<Void, Void, Boolean>
{
	private static final String TAG = AddSubscriptionTask.class.getSimpleName();
	private static final boolean verbose_logging = true;
	private static final Object processing_lock = new Object();
	/**
	 * Shared by every instance, read and written only inside processing_lock, and true while a
	 * request is in flight.
	 */
	private static Boolean processing = false;
	/**
	 * Held weakly so the task does not keep the caller's context alive; get() returns null once it
	 * is collected, which makes doInBackground return false.
	 */
	private Reference<Context> context = null;
	private UpdateFunctionsUtilities.UpdateFunctionsCallback callback = null;
	/**
	 * Written on the background thread and read by onPostExecute after the task finishes; stays
	 * null on success.
	 */
	private Response.SocialScopeError error = null;
	private String token = null;
	private String store = null;
	private String productId = null;

	/**
	 * A callback whose profile-taking execute overload does nothing, for callers that want no
	 * reaction to a sync.
	 */
	public static class SyncProfileCallbak extends UpdateFunctionsUtilities.UpdateFunctionsCallback
	{
		public void execute(Boolean payload, UserProfile profile, List<NetworkType> network_list, Response.SocialScopeError error) {}
	}

	public AddSubscriptionTask(Context _context, UpdateFunctionsUtilities.UpdateFunctionsCallback _callback, String store, String token, String productId)
	{
		this.context = new WeakReference<Context>(_context);
		this.callback = _callback;
		this.token = token;
		this.store = store;
		this.productId = productId;
	}

	/**
	 * Reads the shared flag under the lock, so callers can check whether any instance is
	 * mid-request before starting another.
	 */
	public static synchronized boolean isProcessing()
	{
		synchronized(processing_lock)
		{
			return processing;
		}
	}
	
	@Override
	protected Boolean doInBackground(Void... params)
	{
		Boolean result = false;
		
		//If there is no context, just return.
		if ((this.context == null) || (this.context.get() == null))
			return result;
		
		// Requires the application object to be an CalbeVoApplication.
		CalbeVoApplication app = (CalbeVoApplication)this.context.get().getApplicationContext();
		if (app == null)
		{
			return result;
		}

		//The processing flag must be released on every return.
		try
		{
			synchronized(processing_lock)
			{
				// A second task started while one runs returns false here without touching the
				// flag, so the running task keeps ownership of it.
				if (processing == true)
				{
					Log.d(TAG, "ALREADY PROCESSING"); //If we are already processing, we will not start a new processing activity.
					return false;
				}
				processing = true;
			}

			// Checked after the flag is taken, so this path has to clear the flag itself before
			// returning.
			if (!app.getConnection().hasCredentials())
			{
				if (verbose_logging)
					Log.d(TAG, "NO CREDENTIALS");

				//We failed because we didnt have any credentials, 
				//but we release the processing flag so that a later attempt can run.
				synchronized(processing_lock)
				{
					processing = false;
				}
				return false;
			}

			final Arg[] content = new Arg[]
  	    		{
					new Arg("store", this.store),
					new Arg("token", this.token),
					new Arg("product_id", this.productId)
  	    		};

  	    	Request req = Request.get(this.context.get(),
  	    							   RequestURI.ADD_SUBSCRIPTION,
  	    							   content,
  	    							   null,
  	    							   null,
  	    							   null);

  	    	// May throw CredentialsException, which is handled below as a 400 error.
  	    	Response res = req.execute(app.getConnection());
  	    	error = res.getException();
  	    	
  	    	if (error != null)
  	    	{
  	    		Log.d(TAG, "ADDSUBSCRIPTION ERROR: " + error);
				synchronized(processing_lock)
				{
					processing = false;
				}
  	    		return false;
  	    	}
  	    	
  	    	synchronized(processing_lock)
  	    	{
  	    		processing = false;
  	    	}
  	    	result = true;
		}
		catch (CredentialsException ce)
		{
			synchronized(processing_lock)
			{
				processing = false;
			}
			// The context may have been collected by now; without it no message can be loaded and
			// error is left unset.
			Context cxt = this.context.get();
			Log.d(TAG, "ADDSUBSCRIPTION Credentials Exception: " + ce.getMessage(), ce);
			if (cxt != null)
				error = new Response.SocialScopeError(400, cxt.getString(R.string.error_400));
			return false;
		}
		catch (Exception e)
		{
			synchronized(processing_lock)
			{
				processing = false;
			}
			Log.d(TAG, "ADDSUBSCRIPTION Exception: " + e.getMessage(), e);
			error = new Response.SocialScopeError(-1, e.getMessage());
			return false;
		}

		return result;
	}
	
	@Override
	protected void onPostExecute(Boolean result)
	{		
		// result is also false for early exits such as a missing context, so those also record the
		// token and product.
		if (result)
		{
			if (this.callback != null)
				this.callback.execute(result, error);
		}
		else
		{
		    //If it failed for any reason, we record the token and product.
			SocialScopePreferences.getInstance().setString("PREFERENCE_PRO_SUBSCRIPTION_FAILURE_TOKEN", this.token);
			// Overwrites any earlier failure record, so only the latest failed token and product
			// are kept.
			SocialScopePreferences.getInstance().setString("PREFERENCE_PRO_SUBSCRIPTION_FAILURE_PRODUCT", this.productId);
		}
	}
}
