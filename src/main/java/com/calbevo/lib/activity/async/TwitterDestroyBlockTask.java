/*
 * Unblocks one external contact. It reuses the parent's dialog lifecycle, callback delivery and
 * error field, and replaces only the dialog text and the target endpoint. The arguments and result
 * rules match the block task: params[0] supplies network, user and source id, and success means
 * the response had no error.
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

/**
 * Task to execute network request to unblock an external contact
 */
public class TwitterDestroyBlockTask extends TwitterCreateBlockTask {
	/**
	 * Used by the log call in doInBackground here; the inherited onPostExecute still logs under
	 * the parent's tag.
	 */
	private final static String TAG = TwitterDestroyBlockTask.class.getSimpleName();

	public TwitterDestroyBlockTask(Context _context, UpdateFunctionsUtilities.UpdateFunctionsCallback _callback) {
		super(_context, _callback);
	}

	/**
	 * Same setup as the parent but with unblock text. It must assign mProgressDialog because the
	 * inherited dismissProgressDialog closes that field.
	 */
	@Override
	protected ProgressDialog showProgressDialog() {
		if (mProgressDialog == null) {
			ProgressDialog dialog = new ProgressDialog(context.get());
			dialog.setMessage(context.get().getString(R.string.unblock_in_progress));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);

			mProgressDialog = dialog;
		}

		mProgressDialog.show();
		return mProgressDialog;
	}

	@Override
	protected Boolean doInBackground(NetworkProfile.FriendshipStatus... params) {
		Boolean b = null;
		// A lost context yields null with no error, which is passed to the callback unchanged.
		if (context == null || context.get() == null) 
			return b;
		
		if (params != null && params.length != 0) {
			try {
				//Get the contact information
				NetworkProfile.FriendshipStatus contact = params[0];
				//Execute the web request to unblock the contact
				Arg [] content = new Arg [] {
						new Arg("network", String.valueOf(contact.network)),
						new Arg("user", contact.user),
						new Arg("source", contact.source_uid)
				};
				// Same arguments as the block request, sent to the destroy-block endpoint instead.
				Request req = Request.get(context.get(), RequestURI.DESTROY_BLOCK, content, null, null, null);
				Response response = req.execute(((CalbeVoApplication) context.get().getApplicationContext())
						.getConnection());

				error = response.getException();
				b =  (error != null) ? false : true;
			}catch (CredentialsException e) {
				
				// Unlike the parent, a missing context here still sets an error, using the
				// exception's own message as the text.
				Context ctx = context.get();
				error = new Response.SocialScopeError(400,
						ctx != null ? ctx.getString(R.string.error_400) : e.getMessage());
				b = false;
			}catch (Exception e) {
				Log.d(TAG, "Exception", e);
				error = new Response.SocialScopeError(-1, e.getMessage());
				b = false;
			}
		} 
		else {
			// No contact given: code 100, and no request is made.
			error = new Response.SocialScopeError(100, 
					"Please specify a Contact and try again.");
			b = false;
		}	

		return b;
	}
}
