package com.calbevo.stubs.analytics;

import android.content.Context;
import android.util.Log;

import com.calbevo.lib.R;

/**
 * Stand-in for the analytics service the app reported to (not rebuilt here): it logs the page views
 * and events the tracked activities send, under the app's tracking id, so they run.
 */
public final class Analytics {

	private Analytics() {
	}

	public static void trackPageView(Context context, String pageURL) {
		send(context, "page " + pageURL);
	}

	public static void trackEvent(Context context, String category, String action, String event, long value) {
		send(context, "event " + category + "/" + action + "/" + event + "/" + value);
	}

	private static void send(Context context, String hit) {
		Log.d("Analytics", context.getString(R.string.ga_trackingId) + " " + hit);
	}
}
