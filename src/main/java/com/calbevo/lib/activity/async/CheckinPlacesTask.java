/*
 * Looks up check-in places near a location by sending its latitude, longitude and an optional
 * search query to the server's check-in places request. doInBackground stores the returned list in
 * the places field and returns only the error. onPostExecute then hands both to the callback on
 * the main thread. places stays null whenever the request fails or is not sent.
 */
package com.calbevo.lib.activity.async;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.exception.CredentialsException;
import com.calbevo.lib.vo.item.ext.GeoExtension;
import com.calbevo.lib.web.request.Arg;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;
import com.calbevo.lib.web.request.Response;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Task used to look up check-in places near a location. 
 * 
 */
public class CheckinPlacesTask extends AsyncTask<Location, Void, Response.SocialScopeError>
{
    //**************************************** Interface Definitions ********************************************
	//Callback that receives the places found or the error.
	public interface CheckInPlacesCallback
	{
		/**
		 * places is null on failure or when nothing was sent; error is null when the request
		 * succeeded.
		 */
		public void execute(List<GeoExtension.Place> places, Response.SocialScopeError error);
	}
	
	//**************************************** Constants ********************************************
	private final String TAG = CheckinPlacesTask.class.getSimpleName();
	private final static boolean verbose_log = false;
	
	
	//**************************************** Member Variables ********************************************
	private List<GeoExtension.Place> places = null;
	/**
	 * A null or empty query means only lat and long are sent.
	 */
	private String query = null;
	
	private Reference<Context> context = null;
	private CheckInPlacesCallback callback = null;
	
	public CheckinPlacesTask(Context context, CheckInPlacesCallback _callback)
	{
		this(context, null, _callback);
	}

    public CheckinPlacesTask(Context context, String _query, CheckInPlacesCallback _callback)
	{
   		this.callback = _callback;
        this.context = new WeakReference<Context>(context);
        this.query = _query;
	}

	@Override
	protected Response.SocialScopeError doInBackground(Location... locs)
	{
		Response.SocialScopeError error = null;

		// Only the first location is used; with none, the callback gets error code 1.
		if (locs == null || locs.length == 0)
		{
			//No location was passed in.
			error = new Response.SocialScopeError(1, "Location could not determine gps coordinates.");
			return error;
		}

		Location loc = locs[0];

		// A missing or collected context returns a null error, so the callback then sees null
		// places and no error.
		if (this.context == null)
			return error;

		Context cxt = this.context.get();
		if (cxt == null)
			return error;

		try
		{
			if(Constant.DEBUG_MODE)
			{
				Log.d(TAG, "CheckinPlacesTask1 long:"+loc.getLongitude() +"|lat:"+loc.getLatitude());
			}
			
			// Two arguments for lat and long, plus one for a non-empty query; e.g. the query
			// "cafe" gives three.
			int count = 0;
			if (!TextUtils.isEmpty(this.query))
				count++;
			count += 2;
			final Arg[] content = new Arg[count];
			int attach_count = 0;
			content[attach_count++] = new Arg("lat",String.valueOf(loc.getLatitude()));
			content[attach_count++] = new Arg("long",String.valueOf(loc.getLongitude()));
			if (!TextUtils.isEmpty(this.query))
				content[attach_count++] = new Arg("query",this.query);

			// Returning here skips the network call; a cancelled AsyncTask runs onCancelled
			// instead of onPostExecute, so the callback is not called.
			if ((this.isCancelled()) || (this.context == null))
				return error;

			Request req = Request.get(cxt.getApplicationContext(),
									  RequestURI.CHECKIN_PLACES,
									  content,
									  null,
									  null,
									  null);


			// Requires the application object to be an CalbeVoApplication.
			Response res = req.execute(((CalbeVoApplication)cxt.getApplicationContext()).getConnection());

			//Returns null if there were no errors, returns an error otherwise
			error = res.getException();
			// Content is read only on success, so an error leaves places null.
			if (error == null)
			{
				//No error, we able to successfully do whatever we just did
				places = (List<GeoExtension.Place>)res.getContent("com.calbevo.lib.web.request.KEY_PLACES");
			}
		}
		catch (CredentialsException ce)
		{
			Log.e(TAG, "CredentialsException: ", ce);
			// Credential failures map to code 400 with the app's error_400 text.
			error = new Response.SocialScopeError(400, cxt.getString(R.string.error_400));
		}
		catch (Exception e)
		{
			Log.e(TAG, "Exception: ", e);
			// Any other exception maps to code -1 with its message.
			error = new Response.SocialScopeError(-1, e.getMessage());
		}
		finally
		{
			// Runs on every path, including success.
			Log.e(TAG, "doInBackground - finally");
		}

		return error;
	}
	
	@Override
	protected void onPostExecute(Response.SocialScopeError error)
	{
		if (Constant.DEBUG_MODE)
		{
			Log.d(TAG, "I have the following places: " + (places == null ? "null" : places.size()));
		}
		if (error != null)
		{
			if (Constant.DEBUG_MODE)
			{
				Log.d(TAG, "I have an error: " + error.getMessage());
			}
		}

		if (this.callback != null)
		{
			this.callback.execute(places, error);
		}
	}
}
