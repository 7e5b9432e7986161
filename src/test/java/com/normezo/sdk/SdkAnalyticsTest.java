package com.normezo.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import ru.draralix.StandIn;
import ru.draralix.android.LoginActivity;
import ru.draralix.common.Constants;

/** The SDK, started by the app, records the touches on a registered screen and uploads them. */
@RunWith(RobolectricTestRunner.class)
public class SdkAnalyticsTest {

	private static int rows(String table) {
		Cursor cursor = DatabaseManager.getInstance().getDatabase().rawQuery("SELECT count(*) FROM " + table, null);
		try {
			cursor.moveToFirst();
			return cursor.getInt(0);
		} finally {
			cursor.close();
		}
	}

	/**
	 * The SDK keeps itself and its database in statics, which an earlier test's application may
	 * have started: it is started again here as the app's start does, for this test's application.
	 */
	private static void startTheSdkAfresh() throws Exception {
		java.lang.reflect.Field manager = NormeZoManager.class.getDeclaredField("ref");
		manager.setAccessible(true);
		manager.set(null, new NormeZoManager());
		java.lang.reflect.Field database = DatabaseManager.class.getDeclaredField("instance");
		database.setAccessible(true);
		database.set(null, null);
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		NormeZo.init(Constants.NORMEZO_APP_ID, Constants.NORMEZO_APP_KEY, new java.lang.ref.WeakReference<Context>(app),
				app.getString(ru.draralix.android.R.string.app_name));
	}

	@Test
	public void tapsOnARegisteredScreenAreStored() throws Exception {
		StandIn.start();
		startTheSdkAfresh();
		ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity login = screen.get();
		long now = SystemClock.uptimeMillis();
		login.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 300, 0));
		login.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 40, 300, 0));
		assertTrue(StandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				return rows("TR13") > 0;
			}
		}));

		// leaving the screen ends the session; its report goes to the collector 15 s later
		shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED));
		screen.pause().stop();
		assertTrue(StandIn.await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				org.json.JSONArray posts = StandIn.stored("collected");
				for (int i = 0; i < posts.length(); i++) {
					if (posts.getJSONObject(i).getJSONObject("Data").has("TouchEvents")) {
						return true;
					}
				}
				return false;
			}
		}, 40000L));
	}
}
