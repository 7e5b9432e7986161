// Stand-in for the Flurry analytics SDK (an outside analytics service): it records the calls
// locally and sends nothing.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class FlurryAgent {

	/** Events logged since the process started, oldest first. */
	public static final List<String> events = new ArrayList<String>();
	private static int openSessions;

	public static synchronized void onStartSession(Context context, String apiKey) {
		openSessions++;
	}

	public static synchronized void onEndSession(Context context) {
		if (openSessions > 0)
			openSessions--;
	}

	public static synchronized void logEvent(String eventId) {
		events.add(eventId);
	}

	public static synchronized int getOpenSessions() {
		return openSessions;
	}
}
