/*
 * Sends one analytics event through the default tracker and does nothing if either the
 * GoogleAnalytics instance or its tracker is null.
 */
package ru.draralix.common;

import android.content.Context;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class GoogleAnalyticsUtils {
	public static void sendEvent (Context context, String category, String action, String label, long value) {
		GoogleAnalytics ana = GoogleAnalytics.getInstance(context);
		if (ana != null) {
			Tracker tracker = ana.getDefaultTracker();
			if (tracker != null) {
				tracker.send(MapBuilder.createEvent(category, action, label, value).build());
			}
		}
			
	}
}
