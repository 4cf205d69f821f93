/*
 * Sync-adapter service that, on each sync, requests the contacts endpoint through the
 * application's connection and records failures in the SyncResult stats. onBind lazily creates one
 * SyncAdapterImpl, held in a static field, and returns its binder. The framework then calls
 * onPerformSync on the adapter's own thread, which delegates to the static performSync. The
 * response is only checked for an error, which is logged.
 */
package com.calbevo.lib.services;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.exception.CredentialsException;
import com.calbevo.lib.web.request.Arg;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;
import com.calbevo.lib.web.request.Response;

public class ContactsService extends Service {

	private static final String TAG = ContactsService.class.getSimpleName();
	/**
	 * Created on first bind with that service instance as its context, then reused by every later
	 * bind in the process.
	 */
	private static SyncAdapterImpl sSyncAdapter = null;
	private static ContentResolver mContentResolver = null;

	@Override
	public IBinder onBind(Intent intent) {
		IBinder ret = null;
		ret = getSyncAdapter().getSyncAdapterBinder();
		return ret;
	}

	private SyncAdapterImpl getSyncAdapter() {
		if (sSyncAdapter == null)
			sSyncAdapter = new SyncAdapterImpl(this);
		return sSyncAdapter;
	}

	private static class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
		private Context mContext;

		public SyncAdapterImpl(Context context) {
			// Passing true asks the framework to auto-initialize the adapter for new accounts.
			super(context, true);
			mContext = context;
		}

		@Override
		public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
			try {
				// A cancelled sync is swallowed and ends without touching the stats.
				ContactsService.performSync(mContext, account, extras, authority, provider, syncResult);
			} catch (OperationCanceledException e) {
			}
		}
	}

	private static void performSync(Context context, Account account, Bundle extras, String authority, ContentProviderClient provider,
			SyncResult syncResult) throws OperationCanceledException {

		mContentResolver = context.getContentResolver();

		Log.i(TAG, "performSync: " + account.toString());

		try {
			// Get Connection object from CalbeVo context
			final CalbeVoApplication application = (CalbeVoApplication) context.getApplicationContext();

			// Only the first of five slots is filled, and the other four stay null.
			Arg[] content = new Arg[5];
			content[0] = new Arg("client", "Android");

			Request req = Request.get(context, RequestURI.CONTACTS, content, null, null, null);
			
			// Runs synchronously on the sync thread, so the sync lasts as long as the request.
			Response response = req.execute(application.getConnection());

			Response.SocialScopeError error = 
				response.getException();
			
			// A server error is only logged and leaves the stats unchanged, so the sync is not
			// reported as failed.
			if (error != null) {

				Log.d(TAG, "error: " + error.getCode() + "|" + error.getMessage());
			}

		} catch (CredentialsException ce) {
			new Response.SocialScopeError(400, "CredentialsException");
			Log.e(TAG, "performSync: CredentialsException", ce);
			// Counting an auth exception lets the sync manager see that the account's credentials
			// failed.
			syncResult.stats.numAuthExceptions++;

		} catch (Exception ex) {

			new Response.SocialScopeError(-1, ex.getMessage());
			Log.e(TAG, "performSync failed", ex);
			// Any other failure, including a failed cast of the application context, is counted as
			// an I/O error.
			syncResult.stats.numIoExceptions++;
		}
	}
}
