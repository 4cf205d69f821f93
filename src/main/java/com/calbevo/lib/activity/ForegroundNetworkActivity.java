package com.calbevo.lib.activity;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.R;
import com.google.android.apps.analytics.easytracking.TrackedActivity;

/**
 * Base class for interface elements that require network access.
 *
 */
public abstract class ForegroundNetworkActivity extends TrackedActivity {

	/**
	 * Sub-classes should always call this instead of <em>onCreate</em>.
	 *
	 * Call this first in any sub-class onCreate implementation and exit
	 * immediately when it returns <b>false</b>.
	 *
	 * @param savedInstance the saved instance state passed to onCreate
	 * @return <b>false</b> when no data connection is available and the activity is finishing
	 */
	protected boolean safeOnCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		if (!CalbeVoApplication.isDataConnected()) {
			Log.d("ForegroundNetworkActivity", "DATA IS NOT CONNECTED! MAKING TOAST.");
			Toast.makeText(this, R.string.connection_error, Toast.LENGTH_LONG).show();
			finish();
			return false;
		}
		else {
			return true;
		}

	}

}
