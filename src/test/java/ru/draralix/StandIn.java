package ru.draralix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import musicserver.MusicServer;

/** Test helper: starts the stand-in server once per JVM, and waits for the app's replies. */
public final class StandIn {

	private StandIn() {
	}

	public static synchronized void start() throws Exception {
		if (System.getProperty("musicserver.started") == null) {
			new MusicServer(80, "stubs/server/seed.json");
			System.setProperty("musicserver.started", "true");
		}
	}

	/** Runs the main looper until the condition holds or ten seconds pass. */
	public static boolean await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000L;
		while (!condition.call() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return condition.call();
	}
}
