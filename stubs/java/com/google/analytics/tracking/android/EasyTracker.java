// Stand-in for Google Analytics' EasyTracker (an outside analytics service): records locally,
// sends nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker extends Tracker {

	private static EasyTracker instance;

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null)
			instance = new EasyTracker();
		return instance;
	}

	public void activityStart(Activity activity) {
		send(MapBuilder.createAppView().set("screen", activity.getClass().getName()).build());
	}

	public void activityStop(Activity activity) {
	}
}
