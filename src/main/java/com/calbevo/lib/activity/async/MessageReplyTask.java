/*
 * Posts a comment or a private reply on an item and reports the result to a callback. The input is
 * checked first: an empty message, a missing cursor or a missing source user produce a 400 error
 * and no request. Valid input is also handed to AutoCompleteManageTask. The spinner is posted to
 * the UI thread through a Handler created in onPreExecute, and the comment is sent as a GET to the
 * add-comment endpoint. Success needs both no exception and a CREATED response code; onPostExecute
 * dismisses the dialog before calling the callback.
 */
package com.calbevo.lib.activity.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.enumerations.ContentType;
import com.calbevo.lib.exception.CredentialsException;
import com.calbevo.lib.util.updates.UpdateFunctionsUtilities;
import com.calbevo.lib.vo.AutoCompleteObject;
import com.calbevo.lib.vo.item.SourceApplication;
import com.calbevo.lib.vo.item.UpdateRecord;
import com.calbevo.lib.web.request.Arg;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;
import com.calbevo.lib.web.request.Response;

public class MessageReplyTask extends ForegroundNetworkTask<String, Void, Boolean> {

	private static final String TAG = MessageReplyTask.class.getSimpleName();
    private static final boolean verbose_log = false;


	private ProgressDialog mProgressDialog;
	private UpdateFunctionsUtilities.UpdateFunctionsCallback callback;
    private Response.SocialScopeError error;
	/**
	 * Supplies the uid sent as the from argument; a null value or an empty uid stops the request.
	 */
	private SourceApplication from = null;
	/**
	 * Identifies the item being replied to and is sent as the id argument.
	 */
	private String cursor = null;
	/**
	 * Type name that decides whether the dialog shows the private or the public progress text.
	 */
	private String content_type = null;
	private Handler handler = null;

    /**
     * Takes the cursor, the content type and the first source application from the record, so the
     * record must hold at least one source application.
     */
    public MessageReplyTask(Context _context, UpdateRecord _record, UpdateFunctionsUtilities.UpdateFunctionsCallback _callback) {
        this(  _context,
                _record.getCursor(),
                (SourceApplication) _record.getSourceApplication().get(0),
                _record.getContentType(),
                _callback);
        if (Constant.DEBUG_MODE) {
            Log.d(TAG, "Constructor1 was called");
        }

	}

    public MessageReplyTask(Context _context, String _cursor,
                                    SourceApplication _from, String _type,
                                    UpdateFunctionsUtilities.UpdateFunctionsCallback _callback) {

        super(_context);
        callback = _callback;
        cursor = _cursor;
        from = _from;
        content_type = _type;
        if (Constant.DEBUG_MODE) {
            Log.d(TAG, "Constructor2 Cursor: " + cursor + "|From: " + from+"|type"+content_type);
        }

    }

	/**
	 * Returns null without a dialog when the context is gone. Items whose type resolves to
	 * type_private get the private-comment text, and every other type gets the public one.
	 */
	private ProgressDialog showProgressDialog() {
		if (mProgressDialog == null) {
			Context context = mContext.get();
			if(context == null) {
				return null;
			}
			
	        ProgressDialog dialog = new ProgressDialog(context);
	        if(ContentType.fromTypeName(content_type) == ContentType.type_private) {
	            dialog.setMessage(context.getString(R.string.private_comment_in_progress));        	
	        } else {
	            dialog.setMessage(context.getString(R.string.public_comment_in_progress));
	        }

	        dialog.setIndeterminate(true);
	        dialog.setCancelable(false);
	        dialog.setCanceledOnTouchOutside(false);

	        mProgressDialog = dialog;
		}

		mProgressDialog.show();
		return mProgressDialog;
	}

	private void dismissProgressDialog() {
		if(mProgressDialog != null) {
			try {
				mProgressDialog.dismiss();
			} catch(IllegalArgumentException e) {}
		}
	}

    @Override
    protected void onPreExecute() {
        // onPreExecute runs on the UI thread, so the Handler binds to that thread's looper and the
        // post in doInBackground shows the dialog there.
        handler = new Handler();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        Boolean result = null;
        Context context = mContext.get();
        if (context != null) {
            // Cleared so that the checks below alone decide whether a request is made.
            error = null;

            try {
                String message = params[0];

                // Only the first failing check sets the error; for example, an empty message with
                // a missing cursor reports only the message error.
                if (TextUtils.isEmpty(message)) {
                    error = new Response.SocialScopeError(400,"Please enter comment in text box!");
                } else if (TextUtils.isEmpty(cursor)) {
                    error = new Response.SocialScopeError(400,"Missing cursor. Please try again later!");
                } else if ((from == null) || TextUtils.isEmpty(from.getUid())) {
                    error = new Response.SocialScopeError(400,"Missing source user. Please try again later!");
                }

                if(error != null) {
                    result = false;
                } else {
                    // Started before the request and not awaited; its outcome does not affect this
                    // task's result.
                    new AutoCompleteManageTask(context, message).execute(new AutoCompleteObject[0]);

                    Arg[] content = {
                            new Arg("id", cursor),
                            new Arg("message", message),
                            new Arg("from", from.getUid())
                    };

                    // the dialog has to be shown on the UI thread
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showProgressDialog();
                        }
                    });

                    // The dialog post does not wait, so this request can start before the spinner
                    // is visible.
                    Request req = Request.get(
                            context,
                            RequestURI.ADD_COMMENT,
                            content,
                            null, null,
                            null);

                    Response response = req.execute(((CalbeVoApplication) context.getApplicationContext()).getConnection());

                    error = response.getException();
                    // A response without an exception still counts as a failure unless its code
                    // equals Response.CREATED.
                    result = (error != null || response.getCode() != Response.CREATED)
                            ? false
                            : true;

                }
            } catch (CredentialsException e) {
                error = new Response.SocialScopeError(
                        400,
                        context.getString(R.string.error_400));
                result = false;
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);

                error = new Response.SocialScopeError(-1, e.getMessage());
                result = false;
            }
        }

        return result;
    }

	@Override
	protected void onPostExecute(Boolean success) {
		if (error != null && Constant.DEBUG_MODE) {
			Log.d(TAG, "error " + error);
		}
		// Dismissed before the callback runs, so the callback sees the screen without the spinner.
		dismissProgressDialog();
		
		if (callback != null) {
			try {
				callback.execute(success, error);
			} catch (Exception ie) {
				Log.e(TAG, "CallbackExecute", ie);
			}
		}
	}

	@Override
	protected void onCancelled() {
		dismissProgressDialog();
	}

}
