/*
 * Serves as an abstract base activity that finishes itself when the application broadcasts its
 * logged-out action, and helps set up the window title. A receiver is created and registered in
 * onStart and unregistered in onStop, so it listens only while the activity is started.
 * customHeader requests the custom title feature, which Android needs before content is set;
 * setupCustomHeader later applies the titlebar layout only if that request succeeded.
 */
package com.calbevo.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import com.google.android.apps.analytics.easytracking.TrackedActivity;

public abstract class SocialScopeActivity extends TrackedActivity {
	
	public static final String TAG = SocialScopeActivity.class.getSimpleName();

	protected	boolean customTitleSupported = false;
	private UserStatusBroadcastReceiver broadcast_reciever = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	
		
	@Override
	public void onStart() {
		super.onStart();
		
		// A fresh receiver is registered on every start and paired with the unregister in onStop.
		broadcast_reciever = new UserStatusBroadcastReceiver();
		broadcast_reciever.register();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	protected void customHeader () {
		customHeader(HeaderFunction.custom, null);
	}
	
	protected void customHeader (HeaderFunction func) {
		customHeader(func, null);
	}
	
	protected void customHeader (HeaderFunction func, String header) {
		if (func == HeaderFunction.custom) {
			// requestWindowFeature must be called before setContentView. Its result is stored so
			// that setupCustomHeader does nothing when the custom title is unsupported.
			customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		} else if (func == HeaderFunction.title && !TextUtils.isEmpty(header)) {
			setTitle(header);
		}
	}
	
	public void setupCustomHeader (HeaderFunction func) {
		if (customTitleSupported && func != null) {
			switch (func) {
				case custom: {
					getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
					break;
				}
				case no_title: {
					getWindow().setFeatureInt(Window.FEATURE_NO_TITLE, R.layout.titlebar);
					break;
				}				
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (broadcast_reciever != null) {
			try {
				// Unregistering a receiver that is not registered throws; the exception is
				// swallowed so onStop always completes.
				broadcast_reciever.unregister();
			} catch (Exception ignore) {}
		}
	}
	
	@Override
	public void onLowMemory () {
	}
	
	protected class UserStatusBroadcastReceiver extends BroadcastReceiver {
	
		// finishes the activity once the user has logged out
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (CalbeVoApplication.INTENT_ACTION_LOGGED_OUT.equals(action)) {
				finish();
			}
		}

		public void unregister () {
			unregisterReceiver(this);
		}
		
		public void register () {			
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(CalbeVoApplication.INTENT_ACTION_LOGGED_OUT);
			registerReceiver(this, intentFilter);
		}
	}
	
	/**
	 * A separate enum from CustomHeaderImpl.HeaderFunction, with no post value; none leaves the
	 * window untouched.
	 */
	protected static enum HeaderFunction {none, custom, title, no_title}		
}
