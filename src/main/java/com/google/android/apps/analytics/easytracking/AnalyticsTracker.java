package com.google.android.apps.analytics.easytracking;

/**
 * Minimal tracker contract covering page views and events with a numeric value.
 */
public interface AnalyticsTracker {

	/**
	 * Sends a page view
	 */
	public void trackPageView(final String pageURL);

	/**
	 * Sends an event
	 */
	public void trackEvent(final String category, final String action, final String event, final long value);
}
