/*
 * Exercises registration, login, password recovery, sign-in through social redirects and reading a
 * long reply, all through the sign-in activities. setUp starts StandIn and clears the auth cookie
 * before each test, so any cookie a test sees came from its own requests. Success is judged by the
 * screen starting EntityListActivity, and refusals by the text of the latest AlertDialog. Both are
 * read from Robolectric shadows, through StandIn.await.
 */
package ru.draralix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.draralix.StandIn;
import ru.draralix.android.EntityListActivity;
import ru.draralix.android.LoginActivity;
import ru.draralix.android.LoginCommonActivity;
import ru.draralix.android.R;
import ru.draralix.android.RegisterActivity;

/** The account jobs, through the sign-in screens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		RequestUtils.getInstance().setAuthCookie("");
	}

	private static boolean entered(final Activity activity) throws Exception {
		// The intent is only peeked, so it stays queued. The result is true only once the next
		// started activity is EntityListActivity.
		return StandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				Intent next = shadowOf(activity).peekNextStartedActivity();
				return next != null && next.getComponent().getClassName().equals(EntityListActivity.class.getName());
			}
		});
	}

	private static AlertDialog alert() throws Exception {
		// The wait's result is not checked here; the latest dialog is returned whatever it is.
		StandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null;
			}
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String message(AlertDialog dialog) {
		// android.R.id.message is the standard message TextView inside an AlertDialog.
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void registerEntersTheAppAndABadEmailSendsNothing() throws Exception {
		RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(activity, R.id.editLogin, "newcomer");
		type(activity, R.id.editEmail, "not-an-email");
		type(activity, R.id.editPassword, "secret1");
		activity.findViewById(R.id.btnRegister).performClick();
		assertEquals(activity.getString(R.string.ui__register__data_incorrect),
				((TextView) activity.findViewById(R.id.textDataIncorrect)).getText().toString());
		// The cookie is still the empty one from setUp, showing that the bad email stopped the
		// request before it was sent.
		assertEquals("", RequestUtils.getInstance().getAuthCookie());

		type(activity, R.id.editEmail, "newcomer@mail.org");
		activity.findViewById(R.id.btnRegister).performClick();
		assertTrue(entered(activity));
		// The cookie's name part, "tentracksauth=", shows that the server's cookie was stored.
		assertTrue(RequestUtils.getInstance().getAuthCookie().startsWith("tentracksauth="));
	}

	@Test
	public void loginEntersTheAppAndAWrongPasswordIsRefused() throws Exception {
		ActivityController<LoginCommonActivity> screen = Robolectric.buildActivity(LoginCommonActivity.class).setup();
		final LoginCommonActivity activity = screen.get();
		type(activity, R.id.editLogin, "demo");
		type(activity, R.id.editPassword, "wrong");
		activity.findViewById(R.id.btnLoginCommon).performClick();
		assertEquals(activity.getString(R.string.j__dialog__login_common__alert_unable_to_authenticate),
				message(alert()));
		assertNull(shadowOf(activity).peekNextStartedActivity());

		// refused while the user is away: back on the screen, the spinner is gone and the button works
		activity.findViewById(R.id.btnLoginCommon).performClick();
		// Pausing right after the click makes the refusal arrive while the screen is away. The
		// wait then checks that the spinner is hidden even so.
		screen.pause();
		assertTrue(StandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				return activity.findViewById(R.id.progress).getVisibility() == View.GONE;
			}
		}));
		screen.resume();
		assertTrue(activity.findViewById(R.id.btnLoginCommon).isClickable());

		type(activity, R.id.editPassword, "demo");
		activity.findViewById(R.id.btnLoginCommon).performClick();
		assertTrue(entered(activity));
	}

	@Test
	public void recoverPasswordSendsTheRequestAndTheServerRefusesAnUnknownEmail() throws Exception {
		LoginCommonActivity activity = Robolectric.buildActivity(LoginCommonActivity.class).setup().get();
		// The first email is unknown and gets the failure text with the server's reason joined by
		// a space; the second gets the request-sent text.
		String[] emails = { "nobody@mail.example", "demo@music-service.example" };
		String[] expected = {
				activity.getString(R.string.j__dialog__login_common__alert_unable_to_recover_password) + " "
						+ activity.getString(R.string.j__api__UserUtils__no_user_exists),
				activity.getString(R.string.j__dialog__login_common__alert_reset_password_request_was_sent) };
		for (int i = 0; i < emails.length; i++) {
			activity.findViewById(R.id.btnRecoverPassword).performClick();
			AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
			// The email field is the first child of the LinearLayout inside the dialog's custom
			// FrameLayout.
			EditText email = (EditText) ((LinearLayout) ((FrameLayout) ask.findViewById(android.R.id.custom))
					.getChildAt(0)).getChildAt(0);
			email.setText(emails[i]);
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Resetting drops the ask dialog as the latest one, so alert() waits for the reply
			// dialog instead of returning it.
			ShadowDialog.reset();
			assertEquals(expected[i], message(alert()));
		}
	}

	/**
	 * The sites' redirects, as the browser hands them on: Android finds the screen for the first,
	 * which registers; the later ones reach that screen while it still runs: another account
	 * registers, then the first logs in.
	 */
	@Test
	public void socialRedirectsRegisterThenLogIn() throws Exception {
		// The third redirect repeats the first account's code with registering off, so that
		// account now logs in.
		String[] redirects = { "vkontakte&code=vk-4711", "google&code=gl-4711", "vkontakte&code=vk-4711" };
		boolean[] registering = { true, true, false };
		org.robolectric.android.controller.ActivityController<LoginActivity> login = null;
		for (int i = 0; i < redirects.length; i++) {
			Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse("draralix://oauth?oauth_srv=" + redirects[i]))
					.addCategory(Intent.CATEGORY_BROWSABLE);
			android.content.pm.ActivityInfo found = RuntimeEnvironment.getApplication().getPackageManager()
					.resolveActivity(redirect, 0).activityInfo;
			assertEquals(LoginActivity.class.getName(), found.name);
			redirect.setClassName(found.packageName, found.name);
			// Each step sets whether the redirect registers or logs in.
			UserUtils.getSharedInstance().isRegistering = registering[i];
			RequestUtils.getInstance().setAuthCookie("");
			if (login == null) {
				login = Robolectric.buildActivity(LoginActivity.class, redirect).setup();
			} else {
				// Clearing earlier started intents makes entered() judge only this redirect.
				shadowOf(login.get()).clearNextStartedActivities();
				// Pause, newIntent, resume hands the redirect to the already running screen, as
				// for an activity that stays on top.
				login.pause().newIntent(redirect).resume();
			}
			assertTrue(redirects[i], entered(login.get()));
		}
		assertTrue(RequestUtils.getInstance().getAuthCookie().startsWith("tentracksauth="));
	}

	/** A long reply in Cyrillic arrives in pieces, and a letter may straddle two of them. */
	@Test
	public void aLongCyrillicReplyIsReadWhole() throws Exception {
		StringBuilder name = new StringBuilder();
		// The 16-character piece is appended 3750 times, giving exactly 60000 characters. In UTF-8
		// its 14 Cyrillic letters take two bytes each, so each piece is 30 bytes, 112500 in all.
		while (name.length() < 60000) {
			name.append("Пётр Чайковский ");
		}
		StandIn.signIn();
		org.json.JSONArray users = StandIn.stored("users");
		// The long name is stored on the first user, and userInfo must then return it unchanged.
		users.getJSONObject(0).put("name", name.toString());
		StandIn.put("users", users);
		assertEquals(name.toString(), StandIn.userInfo().getString("name"));
	}
}
