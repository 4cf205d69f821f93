/*
 * Creates a mute on the server from one MuteVO behind a non-cancelable progress dialog and reports
 * the result to a CreateMuteCallback. doInBackground turns the MuteVO's set fields into POST
 * arguments, stores any failure in error and keeps the mute list the server returns. onPostExecute
 * hands success, that list and the error to the callback, then dismisses the dialog.
 */
package com.calbevo.lib.activity.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.exception.CredentialsException;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.util.updates.UpdateFunctionsUtilities;
import com.calbevo.lib.vo.MuteVO;
import com.calbevo.lib.web.request.Arg;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;
import com.calbevo.lib.web.request.Response;

import java.util.ArrayList;

public class CreateMuteTask extends ForegroundNetworkTask< 
	MuteVO, Void,  Boolean>
{
	@SuppressWarnings("unused")
	private static final boolean verbose_log = false;
	private static final String TAG = CreateMuteTask.class.getSimpleName();

	// last error reported by the server or raised by the request
	private Response.SocialScopeError error;
    /**
     * Created lazily by showProgressDialog and reused; stays null if the context was gone at
     * creation.
     */
    private ProgressDialog  mProgressDialog;
	
    /**
     * Callers override execute. mutes is null when the request failed before the list was read,
     * and success is null when the context was collected.
     */
    public static class CreateMuteCallback extends UpdateFunctionsUtilities.UpdateFunctionsCallback {
        // Override this to catch callback
    	public void execute( Boolean success, ArrayList< MuteVO> mutes, 
			Response.SocialScopeError error) {}
	};

	private CreateMuteCallback callback;
	/**
	 * The server's mute list after a successful request, read by onPostExecute.
	 */
	private ArrayList< MuteVO> mutes;
	
	public CreateMuteTask(Context _context,
		CreateMuteCallback _callback) 
	{		
		super( _context);
		callback = _callback;
	}	
	
	private ProgressDialog showProgressDialog() {
		// if activity released from memory, can't create dialog.
		if( mProgressDialog == null) {			
			Context context = mContext.get(); 
			if( context == null) return null;

			mProgressDialog = new ProgressDialog( context);
			mProgressDialog.setMessage(context.getString( R.string.mute_in_progress));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
		mProgressDialog.show();
		return mProgressDialog;
	}
	
	private void dismissProgressDialog() {
		// if activity released from memory, can't dismiss dialog.
		if( mProgressDialog != null) {
			try {
				// Dismissing a dialog whose window is gone throws IllegalArgumentException, which
				// is ignored.
				mProgressDialog.dismiss();
			} catch (IllegalArgumentException ie) {
				// ignore
			}
		}
	}
    
	@Override
	protected void onPreExecute() {
		
		// The dialog is always shown; there is no flag to suppress it.
		showProgressDialog();
	}

	@Override
	protected Boolean doInBackground( MuteVO... params) {
		if( Constant.DEBUG_MODE) Log.d( TAG, "FavoriteTask processing result.");

		Context context = mContext.get(); 
		if( context == null) return null;

		try {
			
			// Only the first MuteVO is used; a missing one throws here, and the generic handler
			// turns that into error -1 and false.
			MuteVO mute = params[ 0];
			ArrayList< Arg> args = new ArrayList< Arg> ();
            // Null or empty text fields are left out of the request rather than sent blank.
            if (!TextUtils.isEmpty(mute.title))
                args.add(new Arg("title", mute.title));

			// a negative timeout mutes forever
            if (mute.timeout < 0)
                args.add(new Arg("timeout", "Forever"));
            else
                args.add(new Arg("timeout", String.valueOf(mute.timeout)));

			if (!TextUtils.isEmpty(mute.content))
				args.add(new Arg("content", mute.content));
            if (!TextUtils.isEmpty(mute.user_id))
                args.add(new Arg("user_id", mute.user_id));
            if (!TextUtils.isEmpty(mute.source))
                args.add(new Arg("source", mute.source));
			try
			{
				// If the network type cannot be resolved, the network argument is omitted and the
				// request still goes out.
				NetworkType network = SocialScopePreferences.getInstance().
					getNetwork( mute.network_type);
				args.add( new Arg("network",
					network.getName()));
			} catch( Exception ie) {
				// ignore
			}

			Arg[] contents = new Arg[args.size()];
			args.toArray(contents);
			Request req = Request.post(
				context, RequestURI.ADD_MUTE, contents, null, null, null);
			Response response = req.execute( 
				((CalbeVoApplication)context.getApplicationContext()).getConnection());
			error = response.getException();
			
			// A server error returns false without reading the mute list, so mutes stays null for
			// the callback.
			if( (error != null)) return false;

			Object resp = response.getContent("com.calbevo.lib.web.request.KEY_MUTES");
			// The response content is cast unchecked to a MuteVO list.
			mutes = (ArrayList< MuteVO>)resp;

		} catch( CredentialsException ce) {
			error = new Response.SocialScopeError( 400, context.getString( R.string.error_400));
			return false;
		} catch( Exception ex) {
			Log.e(TAG, "Exception", ex);
			error = new Response.SocialScopeError( -1, ex.getMessage());
			return false;
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// Callback exceptions are logged so the dialog still gets dismissed.
		if( callback != null) {
			try {
				callback.execute(success, mutes, error);
			}
			catch (Exception ie) {
				Log.e(TAG, "CallbackExecute", ie);
			}
		}
		dismissProgressDialog();
	}
	
	/**
	 * A cancel dismisses the dialog without calling the callback.
	 */
	@Override
	protected void onCancelled() {
		dismissProgressDialog();
	}

}
