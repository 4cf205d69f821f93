/*
 * Hands the account framework an authenticator whose one working action is adding an account, and
 * that action only points the framework at the sign-in screen. onBind builds a single
 * Authenticator on the first bind and returns its binder to every later bind, so all callers in
 * the process reach the same object.
 */
package com.calbevo.lib.services;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.calbevo.lib.activity.LoginOptionsActivity;

/**
 * Bound service that hands the account framework the authenticator of the app's account type
 * (xml/authenticator), the account type the contact sync adapter of {@link ContactsService} runs
 * for. Adding an account opens the app's sign-in screen; the app keeps no tokens here.
 */
public class AuthenticatorService extends Service {

	/**
	 * Static, so the one authenticator outlives each service instance and is shared by every bind
	 * in the process.
	 */
	private static Authenticator sAuthenticator = null;

	@Override
	public IBinder onBind(Intent intent) {
		if (sAuthenticator == null)
			sAuthenticator = new Authenticator(getApplicationContext());
		return sAuthenticator.getIBinder();
	}

	private static class Authenticator extends AbstractAccountAuthenticator {
		private Context mContext;

		public Authenticator(Context context) {
			super(context);
			mContext = context;
		}

		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
				String[] requiredFeatures, Bundle options) {
			Intent intent = new Intent(mContext, LoginOptionsActivity.class);
			Bundle result = new Bundle();
			// With KEY_INTENT in the result, the account manager starts this activity for the
			// caller rather than taking an account from the bundle.
			result.putParcelable(AccountManager.KEY_INTENT, intent);
			return result;
		}

		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
			return null;
		}

		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
				Bundle options) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getAuthTokenLabel(String authTokenType) {
			return null;
		}

		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
				Bundle options) {
			return null;
		}

		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
			Bundle result = new Bundle();
			// Always answers false, whatever features the caller asks about and whichever account
			// it names.
			result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
			return result;
		}
	}
}
