package com.calbevo.stubs.analytics;

import java.util.ArrayList;
import java.util.List;

import android.util.Log;

/**
 * Stand-in for the analytics service the app reported to (not rebuilt here): it keeps the page views
 * and events in memory and logs them, so the tracked activities run.
 */
public final class Analytics {

	private static final List<String> sent = new ArrayList<String>();

	private Analytics() {
	}

	public static synchronized void send(String trackingId, String hit) {
		sent.add(hit);
		Log.d("Analytics", trackingId + " " + hit);
	}

	public static synchronized List<String> sent() {
		return new ArrayList<String>(sent);
	}
}
