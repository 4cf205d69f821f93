package com.google.android.apps.analytics.easytracking;

import android.app.Activity;

import com.calbevo.lib.R;
import com.calbevo.stubs.analytics.Analytics;

/**
 * An Activity that reports its page view to the analytics tracker when it starts.
 */
public class TrackedActivity extends Activity implements AnalyticsTracker {

	@Override
	protected void onStart() {
		super.onStart();
		if (getResources().getBoolean(R.bool.ga_autoActivityTracking))
			trackPageView(getClass().getCanonicalName());
	}

	public void trackPageView(final String pageURL) {
		Analytics.trackPageView(this, pageURL);
	}

	public void trackEvent(final String category, final String action, final String event, final long value) {
		Analytics.trackEvent(this, category, action, event, value);
	}
}
