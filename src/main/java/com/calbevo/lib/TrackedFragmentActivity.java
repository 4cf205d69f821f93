/*
 * The tracker methods pass this activity and their arguments straight to the Analytics stub.
 * DebugLog writes to the debug log only while Constant.DEBUG_MODE is on.
 */
package com.calbevo.lib;

import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.calbevo.stubs.analytics.Analytics;
import com.google.android.apps.analytics.easytracking.AnalyticsTracker;

/**
 * A FragmentActivity that reports its page view to the analytics tracker when it starts.
 */
public class TrackedFragmentActivity extends FragmentActivity implements AnalyticsTracker {

	@Override
	protected void onStart() {
		super.onStart();
		// getClass() is the running subclass, so each screen is reported under its own canonical
		// name.
		if (getResources().getBoolean(R.bool.ga_autoActivityTracking))
			trackPageView(getClass().getCanonicalName());
	}

	public void trackPageView(final String pageURL) {
		Analytics.trackPageView(this, pageURL);
	}

	public void trackEvent(final String category, final String action, final String event, final long value) {
		Analytics.trackEvent(this, category, action, event, value);
	}

	public void DebugLog(String tag, String message) {
		if (Constant.DEBUG_MODE)
			Log.d(tag, message);
	}
}
