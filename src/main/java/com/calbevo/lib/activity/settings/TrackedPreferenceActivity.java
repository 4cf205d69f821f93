package com.calbevo.lib.activity.settings;

import android.preference.PreferenceActivity;

import com.calbevo.lib.R;
import com.calbevo.stubs.analytics.Analytics;

/**
 * A PreferenceActivity that reports its page view to the analytics tracker when it starts.
 */
public class TrackedPreferenceActivity extends PreferenceActivity {

	@Override
	protected void onStart() {
		super.onStart();
		if (getResources().getBoolean(R.bool.ga_autoActivityTracking))
			Analytics.trackPageView(this, getClass().getCanonicalName());
	}
}
