/*
 * Sends a create-friendship request for one FriendshipStatus off the UI thread, optionally behind
 * a non-cancelable progress dialog, and reports the outcome to a FriendshipCallback. onPreExecute
 * shows the dialog, and doInBackground performs the request and records any failure in error.
 * onPostExecute passes the result and that error to the callback before dismissing the dialog; a
 * cancel only dismisses it.
 */
package com.calbevo.lib.activity.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.R;
import com.calbevo.lib.exception.CredentialsException;
import com.calbevo.lib.util.updates.UpdateFunctionsUtilities;
import com.calbevo.lib.vo.user.NetworkProfile;
import com.calbevo.lib.web.request.Arg;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;
import com.calbevo.lib.web.request.Response;

public class CreateFriendShipTask extends ForegroundNetworkTask< 
NetworkProfile.FriendshipStatus, Void,  NetworkProfile.FriendshipStatus> {
	private static final String TAG = CreateFriendShipTask.class.getSimpleName();

	// last error reported by the server or raised by the request
	protected Response.SocialScopeError error;
	/**
	 * Created lazily on the first show and reused afterwards.
	 */
	protected ProgressDialog  mProgressDialog;
	private boolean enable_spinner = true;
	
	/**
	 * Callers subclass this and override execute; the friendship it receives is null whenever
	 * error is set.
	 */
	public static class FriendshipCallback extends UpdateFunctionsUtilities.UpdateFunctionsCallback {
        // Override this to catch callback
    	public void execute( NetworkProfile.FriendshipStatus friendship, Response.SocialScopeError error) {}
	};

	protected FriendshipCallback callback;
	
	public CreateFriendShipTask(Context act, FriendshipCallback _callback) {		
		this( act, _callback, true);
	}

	public CreateFriendShipTask(Context act, FriendshipCallback _callback, boolean _spinner) {		
		super( act);
		callback = _callback;
		enable_spinner = _spinner;
	}
	
	/**
	 * Returns null without showing anything when the context has been collected.
	 */
	private ProgressDialog showProgressDialog() {
		// if activity released from memory, can't create dialog.
		if( mProgressDialog == null) {			
			Context context = mContext.get(); 
			if( context == null) return null;

			mProgressDialog = new ProgressDialog( context);
			mProgressDialog.setMessage(context.getString( R.string.create_friend_in_progress));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
		mProgressDialog.show();
		return mProgressDialog;
	}

	private void dismissProgressDialog() {
		// if activity released from memory, can't dismiss dialog.
		try {
			// dismiss can throw IllegalArgumentException once the dialog's window is no longer
			// attached; that is ignored.
			if( mProgressDialog != null) mProgressDialog.dismiss();
		} catch (IllegalArgumentException ie) {
			// ignore
		}
	}

	@Override
	protected void onPreExecute() {
		if( enable_spinner) 
			showProgressDialog(); 		
	}

	@Override
	protected NetworkProfile.FriendshipStatus doInBackground(
		NetworkProfile.FriendshipStatus... params )
	{
		Context context = mContext.get(); 
		if( context == null) return null;

		NetworkProfile.FriendshipStatus toRet = null;

		// Without a FriendshipStatus argument the task fails with code 100 before any request is
		// made.
		if( params == null || params.length == 0) {
			error = new Response.SocialScopeError( 
				100, "Please specify a Contact and try again.");
			return null;
		}

		try {
			NetworkProfile.FriendshipStatus friendship = params[ 0];
			Arg[] content = new Arg[]{
				new Arg("network",String.valueOf(friendship.network)),
				new Arg("user", friendship.user),
				new Arg("source", friendship.source_uid)
			};

			Request req = Request.get(
				context, RequestURI.CREATE_FRIENDSHIP, content, null, null, null);
			Response response = req.execute( 
				((CalbeVoApplication)context.getApplicationContext()).getConnection());
			error = response.getException();

			// Normally the result is the friendship object from the response; a CREATED reply
			// instead reuses the submitted object, changed in place.
			toRet = (NetworkProfile.FriendshipStatus)
				response.getContent("com.calbevo.lib.web.request.friendship");
			if( error == null && response.getCode() == Response.CREATED)  {
				// request created: friendship is now pending
				toRet = friendship;
				toRet.display = null;
				toRet.status = 1;
			}
		} catch( CredentialsException ce) {
			error = new Response.SocialScopeError( 400, context.getString( R.string.error_400));
		} catch( Exception ex) {
			Log.e(TAG, "Exception", ex);
			error = new Response.SocialScopeError( -1, ex.getMessage());
		}
		// Any recorded error, including one from the exception handlers, forces a null result.
		if( error != null) toRet = null;
		return toRet;
	}

	@Override
	protected void onPostExecute(NetworkProfile.FriendshipStatus friendship)
	{
		// Callback exceptions are logged rather than rethrown, so the dialog is still dismissed.
		if( callback != null) {
			try {
				callback.execute(friendship, error);
			}
			catch (Exception ie) {
				Log.e(TAG, "CallbackExecute", ie);
			}
		}
		dismissProgressDialog();
	}

	/**
	 * The callback is not invoked on cancellation.
	 */
	@Override
	protected void onCancelled() {
		dismissProgressDialog();
	}

}
