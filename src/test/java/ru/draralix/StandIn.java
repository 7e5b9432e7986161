/*
 * Runs the app against a local MusicServer inside Robolectric tests. start creates the server once
 * and resets it to its seed on later calls. signIn, sync and syncedService build on one another to
 * reach a signed-in player with a synced database. Callbacks write into one-slot arrays, and await
 * runs the main looper until those slots fill, because the app's replies are delivered there.
 */
package ru.draralix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import musicserver.MusicServer;

import ru.draralix.android.PlayerService;
import ru.draralix.api.RequestUtils;
import ru.draralix.api.UserUtils;
import ru.draralix.common.Constants;
import ru.draralix.common.TTDatabaseHelper;

/** Test helper: runs the stand-in server, signs in, syncs, and waits for the app's replies. */
public final class StandIn {

	private StandIn() {
	}

	/**
	 * Shared by every test in the JVM; it is null until the first start.
	 */
	static MusicServer server;

	/** What the stand-in has stored under a name. */
	public static org.json.JSONArray stored(String name) throws Exception {
		return server.stored(name);
	}

	/** Stores a value in the stand-in under a name, such as the SDK's rules. */
	public static void put(String name, Object value) throws Exception {
		server.put(name, value);
	}

	/** Starts the stand-in, or brings an already started one back to its seed, so tests don't meet. */
	public static synchronized void start() throws Exception {
		// The first call binds port 80 with the seed file; later calls keep that server and only
		// reset it.
		if (server == null) {
			server = new MusicServer(80, "stubs/server/seed.json");
		} else {
			server.reset();
		}
	}

	/** Signs the demo user in through the app's own login call and keeps its cookie. */
	public static void signIn() throws Exception {
		// start runs first, so each sign-in also returns the server's data to its seed.
		start();
		final String[] cookie = new String[1];
		UserUtils.getSharedInstance().Login("demo", "demo", new UserUtils.OnUserLogin() {
			public void userLoggedIn(String authCookie) {
				cookie[0] = authCookie;
			}

			public void userFailedToLoggedIn() {
				// A failed login stores an empty cookie, which still ends the wait and is then set
				// as the auth cookie.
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

	/** Runs a sync as the settings' forced sync does, and tells whether it finished. */
	public static boolean sync(PlayerService service, boolean force) throws Exception {
		// commit writes the flag before requestSync is called, so the sync sees this run's force
		// value.
		service.getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, 0).edit()
				.putBoolean(Constants.SHOULD_FORCE_SYNC, force).commit();
		// Slot 0 marks that the sync ended either way, and slot 1 that it finished. A stop or a
		// 20-second timeout leaves slot 1 false, so the method returns false.
		final boolean[] done = new boolean[2];
		service.requestSync(new PlayerService.SyncUpdateListener() {
			public void onSyncStarted() {
			}

			public void onSyncStopped() {
				done[0] = true;
			}

			public void onSyncFinished() {
				done[0] = done[1] = true;
			}
		});
		await(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return done[0];
			}
		});
		return done[1];
	}

	/** Signs in, starts the player service as the app does, and fills the database by a full sync. */
	public static PlayerService syncedService() throws Exception {
		// an earlier test's user goes with its offline marks, as at log out
		TTDatabaseHelper.getSharedInstance().clear();
		ru.draralix.common.TTOfflineStorage.getSharedInstance().clearOfflineSongs();
		// the service keeps itself in a static that an earlier test's instance may still hold:
		// that one stops playing, then makes way
		if (PlayerService.getSharedService() != null) {
			try {
				PlayerService.getSharedService().requestCleanState();
			} catch (RuntimeException e) {
				// its test's application is gone
			}
			// what its track still had to say is said while it is still there
			Thread.sleep(1200);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The new service takes the static before it is created, so that posts an earlier test's
		// screens still make find a service; they run as it is created. It then starts with the
		// command the app sends, which takes the static again and registers its receivers.
		org.robolectric.android.controller.ServiceController<PlayerService> controller =
				org.robolectric.Robolectric.buildService(PlayerService.class);
		// The field is found by its name, so renaming it in PlayerService makes this throw
		// NoSuchFieldException.
		java.lang.reflect.Field shared = PlayerService.class.getDeclaredField("sharedService");
		shared.setAccessible(true);
		shared.set(null, controller.get());
		controller.create();
		shared.set(null, null);
		PlayerService service = controller.startCommand(0, 1).get();
		signIn();
		// A stopped or timed-out sync fails the test here, rather than leaving the test with an
		// unfilled database.
		if (!sync(service, true)) {
			throw new AssertionError("the sync failed");
		}
		return service;
	}

	public static java.util.List<String> ids(java.util.List<? extends ru.draralix.entities.TTEntity> entities) {
		// Keeps the entities' order and any duplicates.
		java.util.List<String> ids = new java.util.ArrayList<String>();
		for (ru.draralix.entities.TTEntity entity : entities) {
			ids.add(entity.getId());
		}
		return ids;
	}

	/** Waits for the next dialog the app shows, and takes it, so the one after can be told apart. */
	public static android.app.AlertDialog dialog() throws Exception {
		await(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return org.robolectric.shadows.ShadowDialog.getLatestDialog() != null;
			}
		});
		android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// Clearing the latest dialog makes the next call wait for a newer one; a latest dialog
		// that isn't an AlertDialog fails the cast above.
		org.robolectric.shadows.ShadowDialog.reset();
		return dialog;
	}

	/** The signed-in user as the server reports it, through the app's own call. */
	public static org.json.JSONObject userInfo() throws Exception {
		final String[] info = new String[1];
		UserUtils.getSharedInstance().UserInfo(new UserUtils.OnReceiveUserInfo() {
			public void userInfoReceived(String text) {
				info[0] = text;
			}

			public void faidedToReceiveUserInfo() {
				// A failed call yields an empty object, so optString and optJSONArray then return
				// their defaults.
				info[0] = "{}";
			}
		});
		await(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return info[0] != null;
			}
		});
		return new org.json.JSONObject(info[0]);
	}

	/** Runs the main looper until the condition holds or twenty seconds pass. */
	public static boolean await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		return await(condition, 20000L);
	}

	/**
	 * The wait is counted in real sleeps: System.currentTimeMillis here is Robolectric's clock,
	 * which the code under test can move on.
	 */
	public static boolean await(java.util.concurrent.Callable<Boolean> condition, long millis) throws Exception {
		boolean met = condition.call();
		// The condition is checked before any idling, so one that already holds returns at once.
		// After that, each round idles the main looper and then sleeps 20 ms. Only the sleeps are
		// counted, so 20000 ms means at most 1000 rounds, and time spent idling adds to the real
		// wait.
		for (long waited = 0; !met && waited < millis; waited += 20) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
			met = condition.call();
		}
		// Returns the last result, which is false after a timeout; callers that ignore it carry on
		// regardless.
		return met;
	}
}
