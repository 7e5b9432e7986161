package ru.draralix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import musicserver.MusicServer;

import ru.draralix.api.RequestUtils;
import ru.draralix.api.UserUtils;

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

	/** Signs the demo user in through the app's own login call and keeps its cookie. */
	public static void signIn() throws Exception {
		start();
		final String[] cookie = new String[1];
		UserUtils.getSharedInstance().Login("demo", "demo", new UserUtils.OnUserLogin() {
			public void userLoggedIn(String authCookie) {
				cookie[0] = authCookie;
			}

			public void userFailedToLoggedIn() {
				cookie[0] = "";
			}
		});
		await(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return cookie[0] != null;
			}
		});
		RequestUtils.getInstance().setAuthCookie(cookie[0]);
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
