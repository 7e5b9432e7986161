/*
 * Checks the login screen in its two starting states, which the auth cookie stored in the
 * RequestUtils singleton decides. With an empty cookie, the screen shows the sign-in buttons and
 * opens the welcome slideshow. With a set cookie, it goes straight to the all-songs list. A third
 * test sends a silent crash report through ACRA and polls the log for the app's crash-report line.
 */
package ru.draralix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.concurrent.Callable;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import ru.draralix.StandIn;
import ru.draralix.api.RequestUtils;
import ru.draralix.api.SongsUtils;
import ru.draralix.common.Constants;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void showsTheSignInChoicesAndTheWelcomeSlides() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof TTApplication);
		// The cookie is held by a singleton, so each test sets it before building the activity. An
		// empty cookie means no one is signed in.
		RequestUtils.getInstance().setAuthCookie("");
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

		for (int id : new int[] { R.id.btnLogin, R.id.btnRegisterLogin, R.id.btnFacebookLogin, R.id.btnVk,
				R.id.btnGoogleLogin }) {
			assertTrue(activity.findViewById(id).isShown());
		}
		// The slideshow intent is popped first, so the intent started by the login click is the
		// next one in the queue.
		assertEquals(SlideshowActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		activity.findViewById(R.id.btnLogin).performClick();
		assertEquals(LoginCommonActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The screen registers itself as TTApplication.mainActivity.
		assertSame(activity, TTApplication.mainActivity);
	}

	@Test
	public void aStoredAuthCookieEntersTheApp() {
		RequestUtils.getInstance().setAuthCookie("tentracksauth=\"abc\"; Path=/");

		// Only create runs here: a set cookie sends the screen onward during creation.
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).create().get();

		// The app is entered, and the welcome slides don't open over it.
		Intent entered = shadowOf(activity).getNextStartedActivity();
		assertEquals(EntityListActivity.class.getName(), entered.getComponent().getClassName());
		assertEquals(SongsUtils.class.getCanonicalName(), entered.getStringExtra(Constants.SP_ENTITY_NAME));
		assertTrue(entered.hasExtra(Constants.SP_SHOULD_OPEN_MENU));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aCrashReportReachesTheAppsErrorLog() throws Exception {
		ACRA.getErrorReporter().handleSilentException(new IllegalStateException("a test crash"));
		assertTrue(StandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
					// Matching both the prefix and the exception's message ties the log line to
					// this report and not to some other crash report.
					if (item.msg.startsWith("crash report:") && item.msg.contains("a test crash")) {
						return true;
					}
				}
				return false;
			}
		}));
	}
}
