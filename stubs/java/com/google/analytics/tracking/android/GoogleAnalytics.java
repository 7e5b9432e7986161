// Stand-in for Google Analytics (an outside analytics service): one local tracker.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;
	private final Tracker defaultTracker = new Tracker();

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	public Tracker getDefaultTracker() {
		return defaultTracker;
	}
}
