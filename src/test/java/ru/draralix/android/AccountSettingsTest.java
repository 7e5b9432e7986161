/*
 * Tests the account features end to end against the local MusicServer. Each test signs in as demo
 * and drives SettingsActivity or LoginActivity through clicks and dialogs. It then checks both the
 * screen and what the server reports through the app's own UserUtils calls. Waits go through
 * StandIn.await, so a check that never holds fails after about twenty seconds rather than hanging.
 * The server returns to its seed before every test, so tests can change the password, accounts or
 * push ids without affecting one another.
 */
package ru.draralix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.draralix.StandIn;
import ru.draralix.api.RequestUtils;
import ru.draralix.api.UserUtils;
import ru.draralix.common.Constants;
import ru.draralix.common.GcmUtils;

/** The account jobs that the settings screen and the start join: info, accounts, login, GCM, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

	@Before
	public void setUp() throws Exception {
		// signIn resets the server and installs demo's cookie, so every test starts from the same
		// seed.
		StandIn.signIn();
	}

	private static boolean shows(final SettingsActivity settings, final int id, final String text) throws Exception {
		// Polls until the view's text contains the given text and returns false after the timeout,
		// so assertTrue reports the miss. The view under id must be a TextView.
		return StandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) settings.findViewById(id)).getText().toString().contains(text);
			}
		});
	}



	@Test
	public void settingsShowTheUsersSpaceAndAccounts() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertTrue(shows(settings, R.id.textMainAccount, "demo"));
		// such as "1.84 GB of 1.86 GB"
		assertTrue(shows(settings, R.id.textFreeSpaceCloud, " GB of "));
	}

	@Test
	public void aSocialAccountGetsALoginAndATakenOneIsRefused() throws Exception {
		final String[] cookie = new String[1];
		UserUtils.getSharedInstance().RegisterViaGoogle("gl-99", new UserUtils.OnUserRegister() {
			public void userRegister(String authCookie) {
				cookie[0] = authCookie;
			}

			// Nothing is set on failure, so a refused registration leaves the cookie null and the
			// wait runs its full length.
			public void userFailedToRegister(String code) {
			}
		});
		StandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				return cookie[0] != null;
			}
		});
		RequestUtils.getInstance().setAuthCookie(cookie[0]);

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertTrue(shows(settings, R.id.textGoogle, "gl-99"));
		// demo comes first and is refused as a login that already exists; glen then succeeds and
		// becomes the main account.
		String[] logins = { "demo", "glen" };
		for (String login : logins) {
			// The reset makes StandIn.dialog wait for the dialog this click opens, not an earlier
			// one.
			ShadowDialog.reset();
			settings.findViewById(R.id.btnMainAccount).performClick();
			AlertDialog ask = StandIn.dialog();
			// The dialog's custom view is a LinearLayout whose children 1 and 3 are taken as the
			// login and password fields; moving them breaks these casts.
			LinearLayout fields = (LinearLayout) ((FrameLayout) ask.findViewById(android.R.id.custom)).getChildAt(0);
			((EditText) fields.getChildAt(1)).setText(login);
			((EditText) fields.getChildAt(3)).setText("pw");
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			if (login.equals("demo")) {
				// The refusal comes as a second dialog whose custom frame holds the message as its
				// first child; endsWith allows for text ahead of the server's message.
				TextView message = (TextView) ((FrameLayout) StandIn.dialog().findViewById(android.R.id.custom)).getChildAt(0);
				assertTrue(message.getText().toString()
						.endsWith(settings.getString(R.string.j__api__UserUtils__specified_login_already_exists)));
			}
		}
		assertTrue(shows(settings, R.id.textMainAccount, "glen"));
	}

	@Test
	public void theStartRegistersForPushAndLogOutUnregisters() throws Exception {
		Robolectric.buildActivity(LoginActivity.class).setup();
		assertTrue(StandIn.await(new Callable<Boolean>() {
			// Polls the server until the user has a gcm_reg_ids array at all.
			public Boolean call() throws Exception {
				return StandIn.userInfo().optJSONArray("gcm_reg_ids") != null;
			}
		}));
		// the start registers its id from onCreate and again from onResume: the server keeps it once
		Thread.sleep(1000);
		// There is exactly one id after both registrations, and it matches the one kept on the
		// device.
		assertEquals(1, StandIn.userInfo().getJSONArray("gcm_reg_ids").length());
		String regId = StandIn.userInfo().getJSONArray("gcm_reg_ids").getString(0);
		assertEquals(regId, GcmUtils.getRegistrationId(RuntimeHolder.app()));

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ShadowDialog.reset();
		settings.findViewById(R.id.btnLogout).performClick();
		StandIn.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// peekNextStartedActivity looks without consuming, so each round of the poll can ask again
		// until LoginActivity has been started.
		assertTrue(StandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				Intent next = shadowOf(settings).peekNextStartedActivity();
				return next != null && next.getComponent().getClassName().equals(LoginActivity.class.getName());
			}
		}));
		assertEquals("", GcmUtils.getRegistrationId(RuntimeHolder.app()));
		assertEquals("", RequestUtils.getInstance().getAuthCookie());
		// Unregistering reaches the server later than the local clears, so the first stored user's
		// id list is polled until it is empty.
		assertTrue(StandIn.await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return StandIn.stored("users").getJSONObject(0).getJSONArray("gcm_reg_ids").length() == 0;
			}
		}));
	}

	/** A social site's redirect to the settings binds that account; a tap on it unbinds it. */
	@Test
	public void aRedirectBindsAnAccountAndATapUnbindsIt() throws Exception {
		// The URI carries the service name and the code that the activity binds. The controller is
		// kept so the screen's pause and resume can be replayed later.
		Intent redirect = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("draralix://oauth?oauth_srv=facebook&code=fb-77"));
		org.robolectric.android.controller.ActivityController<SettingsActivity> redirected =
				Robolectric.buildActivity(SettingsActivity.class, redirect).setup();
		assertTrue(StandIn.await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return userAccounts().contains("fb-77");
			}
		}));

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertTrue(shows(settings, R.id.textFacebook, "fb-77"));
		settings.findViewById(R.id.btnFacebook).performClick();
		// After the unbind, the button's text goes back to the offer to bind.
		assertTrue(shows(settings, R.id.textFacebook, settings.getString(R.string.ui__settings__bind_account)));
		assertTrue(!userAccounts().contains("fb-77"));
		// the screen the redirect opened comes back without binding the used code again
		redirected.pause().resume();
		// Here a true result is the failure: the 1500 ms wait must pass without the code being
		// bound again.
		assertTrue(!StandIn.await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return userAccounts().contains("fb-77");
			}
		}, 1500));
	}

	/** Last.fm's redirect binds scrobbling and turns it on; a tap unbinds it and turns it off. */
	@Test
	public void aLastFmRedirectTurnsScrobblingOnAndATapTurnsItOff() throws Exception {
		Intent redirect = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("draralix://oauth?oauth_srv=lastfm&code=lf-5"));
		Robolectric.buildActivity(SettingsActivity.class, redirect).setup();
		assertTrue(StandIn.await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return "lf-5".equals(StandIn.userInfo().optString("lastfm_account_id"));
			}
		}));

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertTrue(shows(settings, R.id.textLastFm, "lf-5"));
		android.content.SharedPreferences prefs = settings.getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, 0);
		// Each pref is read with the opposite default, so a missing key also fails the check.
		assertTrue(prefs.getBoolean(Constants.SP_SCROBBLING_ENABLED, false));
		settings.findViewById(R.id.btnLastFm).performClick();
		assertTrue(shows(settings, R.id.textLastFm, settings.getString(R.string.ui__settings__enable_scrobbling)));
		assertTrue(!prefs.getBoolean(Constants.SP_SCROBBLING_ENABLED, true));
		// org.json's optString gives the text null for a JSON null, so this shows the server has
		// cleared the account.
		assertEquals("null", StandIn.userInfo().optString("lastfm_account_id"));
	}

	private static String userAccounts() throws Exception {
		final String[] accounts = new String[1];
		// The Handler runs on the main looper that await idles. Message what 2 carries the
		// accounts text, and any other what ends the wait with an empty string.
		UserUtils.getSharedInstance().UserAccountInfo(new android.os.Handler() {
			public void handleMessage(android.os.Message msg) {
				accounts[0] = msg.what == 2 ? (String) msg.obj : "";
			}
		});
		StandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				return accounts[0] != null;
			}
		});
		return accounts[0];
	}

	/** The offline switch and notifications are kept; the sync button brings in a server change. */
	@Test
	public void eachSettingsOptionAndTheSyncButton() throws Exception {
		PlayerService service = StandIn.syncedService();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((android.widget.CheckBox) settings.findViewById(R.id.cbOffline)).setChecked(true);
		// setChecked calls the checkbox's listener at once, so offline mode can be asserted right
		// away.
		assertTrue(ru.draralix.common.TTOfflineStorage.getSharedInstance().isManualOffline());
		assertEquals(settings.getString(R.string.ui__settings__enabled),
				((TextView) settings.findViewById(R.id.textOfflineSettings)).getText().toString());
		((android.widget.CheckBox) settings.findViewById(R.id.cbOffline)).setChecked(false);
		((android.widget.CheckBox) settings.findViewById(R.id.cbNotifications)).setChecked(false);
		final android.content.SharedPreferences prefs = settings.getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, 0);
		assertTrue(!prefs.getBoolean(Constants.SP_NOTIFICATIONS_ENABLED, true));
		((android.widget.CheckBox) settings.findViewById(R.id.cbAutostart)).setChecked(true);
		assertTrue(prefs.getBoolean(Constants.SP_SHOULD_PLAY_ON_HEADSET_PLUG, false));
		// a shake next turns into a shake pause; covers load only on a fast connection
		settings.findViewById(R.id.btnAtShake).performClick();
		settings.findViewById(R.id.btnDownloadCovers).performClick();
		final PlayerService player = service;
		// The shake mode is read from prefs, but the covers mode is read from the service's field,
		// which the click must also update.
		assertTrue(StandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				return prefs.getInt(Constants.SP_SHAKE_MODE, 0) == Constants.SP_SHAKE_PAUSE_TOGGLE
						&& player.coversDownloadMode == Constants.SP_COVERS_DOWNLOAD_AT_FAST_CONNECTION;
			}
		}));
		// opened again, the screen keeps the fast connection's covers
		assertEquals(settings.getString(R.string.ui__settings__load_big_covers_fast), ((TextView) Robolectric
				.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.textDownloadCovers)).getText().toString());

		final String[] created = new String[1];
		ru.draralix.api.PlaylistUtils.getSharedInstance().PlaylistCreate("From the web", new ru.draralix.api.PlaylistUtils.OnPlaylistCreate() {
			public void playlistCreated(String name, String id) {
				// Drops the returned id's first and last character before it is compared with the
				// database's ids.
				created[0] = id.substring(1, id.length() - 1);
			}

			public void failedToCreatePlaylist() {
			}
		});
		StandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				return created[0] != null;
			}
		});
		// The playlist was made on the server after the sync, so only this button's sync can bring
		// it into the local database.
		settings.findViewById(R.id.btnSync).performClick();
		assertTrue(StandIn.await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				try {
					return ru.draralix.common.TTDatabaseHelper.getSharedInstance().getPlaylistDao().idExists(created[0]);
				} catch (IllegalStateException swapping) {
					// the sync puts its new database in place, and the old one is closed meanwhile
					return false;
				}
			}
		}));
	}

	/** No screen offers it, but UserUtils keeps the call: the server checks the old password. */
	@Test
	public void changePasswordChecksTheOldOne() throws Exception {
		final String[] outcome = new String[2];
		// The wrong old password goes first, while demo's password is still demo, and the second
		// pair then succeeds. The reset in setUp undoes the change for later tests.
		for (final String[] pair : new String[][] { { "nope", "new1" }, { "demo", "new1" } }) {
			// The outcome slot is 0 for the wrong pair and 1 for the right one.
			final int i = pair[0].equals("demo") ? 1 : 0;
			UserUtils.getSharedInstance().ChangePassword(pair[0], pair[1], new UserUtils.OnPasswordChange() {
				public void passwordChangeFailed(String error) {
					outcome[i] = error;
				}

				public void passwordChanged() {
					outcome[i] = "changed";
				}
			});
			StandIn.await(new Callable<Boolean>() {
				public Boolean call() {
					return outcome[i] != null;
				}
			});
		}
		assertEquals(RuntimeHolder.app().getString(R.string.j__api__UserUtils__incorrect_old_password), outcome[0]);
		assertEquals("changed", outcome[1]);
	}

	private static final class RuntimeHolder {
		/**
		 * The application of the test that is running, looked up again on each call.
		 */
		static android.content.Context app() {
			return org.robolectric.RuntimeEnvironment.getApplication();
		}
	}
}
