// Stand-in for Google Analytics' Tracker (an outside analytics service): keeps the sent hits
// in memory and sends nothing.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {

	public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	public synchronized void send(Map<String, String> hit) {
		hits.add(hit);
	}
}
