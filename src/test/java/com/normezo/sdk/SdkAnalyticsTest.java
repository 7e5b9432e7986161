/*
 * Robolectric tests of the SDK as the app starts it. Each test opens LoginActivity, the app's
 * registered screen, and checks what the SDK does in response. The checks cover stored tap data
 * and its upload, a prompt raised by a rule placed in StandIn under "sdk_rules" and the choice
 * kept in the SDK database, the share link built for a chosen app, and an install referrer passed
 * on. SDK statics are reset through startTheSdkAfresh before each run, because an earlier test may
 * have left them pointing at another application.
 */
package com.normezo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.normezo.R;
import com.normezo.view.base.NormeZoActivity;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import ru.draralix.StandIn;
import ru.draralix.android.LoginActivity;
import ru.draralix.common.Constants;

/**
 * The SDK, started by the app: it records the touches on a registered screen and uploads them, and
 * shows the prompts that the rules server's rules trigger.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkAnalyticsTest {

	/**
	 * Counts the rows of a table in the SDK database; the cursor is closed even when reading
	 * fails.
	 */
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
		// Both statics are reset before init, so init starts from a new manager and no database
		// instance left over from an earlier application.
		java.lang.reflect.Field manager = NormeZoManager.class.getDeclaredField("ref");
		manager.setAccessible(true);
		manager.set(null, new NormeZoManager());
		java.lang.reflect.Field database = DatabaseManager.class.getDeclaredField("instance");
		database.setAccessible(true);
		database.set(null, null);
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		// Uses the app's own id, key and name, as the app's start does.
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
		// A down and an up at (40, 300), 50 ms apart, form a single tap on the screen.
		login.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 300, 0));
		login.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 40, 300, 0));
		// a single tap is told once the time for a second one has passed
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		// Both SDK tables TR13 and TR2 must gain rows; the condition is handed to StandIn.await,
		// whose result must be true.
		assertTrue(StandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				return rows("TR13") > 0 && rows("TR2") > 0;
			}
		}));

		// leaving the screen ends the session; its report goes to the collector 15 s later, with the
		// touches, the tap and the page visit
		shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED));
		// The network is set as connected Wi-Fi before the screen is left, so the upload that
		// follows has a network.
		screen.pause().stop();
		// The wait is raised to 40000 ms, because the report leaves 15 s after the session ends.
		assertTrue(StandIn.await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				org.json.JSONArray posts = StandIn.stored("collected");
				java.util.Set<String> sent = new java.util.HashSet<String>();
				for (int i = 0; i < posts.length(); i++) {
					// Keys are gathered across all posts, because the three parts may arrive in
					// separate uploads.
					for (java.util.Iterator<String> keys = posts.getJSONObject(i).getJSONObject("Data").keys(); keys.hasNext();) {
						sent.add(keys.next());
					}
				}
				return sent.containsAll(java.util.Arrays.asList("TouchEvents", "TapEvents", "Pages"));
			}
		}, 40000L));
	}

	/** Waits for the SDK to keep the prompt's choice for the event type as POSITIVE. */
	private static boolean keptPositive(final NormeZoAdvancedListener.NormeZoEventTypes eventType) throws Exception {
		return StandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				// Reads column d of TR3 for the event type's id; it is true only when such a row
				// exists and holds POSITIVE's id.
				Cursor cursor = DatabaseManager.getInstance().getDatabase()
						.rawQuery("SELECT d FROM TR3 WHERE a = ?", new String[] { String.valueOf(eventType.getId()) });
				try {
					return cursor.moveToFirst()
							&& cursor.getLong(0) == NormeZoAdvancedListener.NormeZoEventResult.POSITIVE.getId();
				} finally {
					cursor.close();
				}
			}
		});
	}

	/**
	 * Stores one rule on the rules server, whose only step (any weekday) passes on the first
	 * screen, starts the SDK, opens a registered screen, and opens the prompt the rule starts.
	 */
	private static NormeZoActivity prompted(JSONObject rule) throws Exception {
		StandIn.start();
		// The rule gets id 7, no activation delay, and the single step described above.
		rule.put("id", 7).put("timeToActivateInSeconds", 0).put("steps", new JSONArray().put(new JSONObject()
				.put("id", 70).put("stepType", 16).put("stepLevel", 1)
				.put("params", new JSONArray().put(new JSONObject().put("paramType", 12).put("value", "[]")))));
		StandIn.put("sdk_rules", new JSONObject().put("token", 2).put("rules", new JSONArray().put(rule)));
		startTheSdkAfresh();
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// A one-slot array lets the anonymous Callable store the intent it finds.
		final Intent[] prompt = new Intent[1];
		assertTrue(StandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				// Started activities are drained in order until the first NormeZoActivity; other
				// activities are skipped and dropped.
				for (Intent started; prompt[0] == null && (started = shadowOf(login).getNextStartedActivity()) != null;) {
					if (NormeZoActivity.class.getName().equals(started.getComponent().getClassName())) {
						prompt[0] = started;
					}
				}
				return prompt[0] != null;
			}
		}));
		// The prompt is built from the exact intent the SDK started, so it shows the rule's
		// action.
		return Robolectric.buildActivity(NormeZoActivity.class, prompt[0]).setup().get();
	}

	private static ResolveInfo app(String packageName) {
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = packageName;
		// The activity name is the package plus ".Main"; the resolver only needs some name to
		// point to.
		app.activityInfo.name = packageName + ".Main";
		return app;
	}

	@Test
	public void aRuleFromTheRulesServerShowsTheRatingPromptAndItsChoiceIsKept() throws Exception {
		StandIn.start();
		NormeZoActivity page = prompted(new JSONObject().put("ruleActionType",
				NormeZoAdvancedListener.NormeZoEventTypes.REQUEST_FOR_RATE_EVENT.getId()));
		String app = page.getString(ru.draralix.android.R.string.app_name);
		// The header must be the rate title formatted with the app's name.
		assertEquals(page.getString(R.string.tap_reason_rate_dialog_main_title_text, app),
				((TextView) page.findViewById(R.id.normeZoMainHeaderTxt)).getText().toString());
		// a store to rate the app in
		Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + page.getPackageName()));
		// Registers an app for the market intent, so the rate choice finds a store to open.
		shadowOf(page.getPackageManager()).addResolveInfoForIntent(store, app("store.example"));
		page.findViewById(R.id.normeZoOption1Btn).performClick();

		// The rate choice must close the prompt, open the market page for this package, and keep
		// POSITIVE.
		assertTrue(page.isFinishing());
		assertEquals(store.getData(), shadowOf(page).getNextStartedActivity().getData());
		assertTrue(keptPositive(NormeZoAdvancedListener.NormeZoEventTypes.REQUEST_FOR_RATE_EVENT));
	}

	@Test
	public void aFeedbackRuleShowsTheFeedbackPromptAndAProblemReportOpensAMail() throws Exception {
		final NormeZoActivity page = prompted(new JSONObject().put("ruleActionType",
				NormeZoAdvancedListener.NormeZoEventTypes.FEEDBACK_EVENT.getId()));
		String app = page.getString(ru.draralix.android.R.string.app_name);
		assertEquals(page.getString(R.string.tap_reason_feedback_dialog_main_title_text, app),
				((TextView) page.findViewById(R.id.normeZoMainHeaderTxt)).getText().toString());
		// Option 2 is the problem report in the feedback prompt.
		page.findViewById(R.id.normeZoOption2Btn).performClick();

		// The started intent wraps the mail intent in EXTRA_INTENT, so the subject is read from
		// the inner intent.
		Intent mail = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(page.getString(R.string.tap_reason_feedback_send_email_negative_feedback, app),
				mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// Even the problem-report choice is kept as POSITIVE for the feedback event.
		assertTrue(keptPositive(NormeZoAdvancedListener.NormeZoEventTypes.FEEDBACK_EVENT));
	}

	@Test
	public void aShareRuleOffersTheReferralLinkToAnInstalledAppAndSharingIsKept() throws Exception {
		// the network's app is installed and takes shared text
		android.content.pm.PackageManager packages = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager();
		android.content.pm.PackageInfo twitter = new android.content.pm.PackageInfo();
		twitter.packageName = "com.twitter.android";
		twitter.applicationInfo = new android.content.pm.ApplicationInfo();
		twitter.applicationInfo.packageName = twitter.packageName;
		// The package is installed and also resolves ACTION_SEND for text/plain, so the SDK can
		// find and target it.
		shadowOf(packages).installPackage(twitter);
		shadowOf(packages).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), app(twitter.packageName));

		NormeZoAdvancedListener.NormeZoEventTypes type = NormeZoAdvancedListener.NormeZoEventTypes.SHARE_APP_TO_TWITTER_EVENT;
		// "A" names the target app type and "C" is the share text, in which [url] is replaced by
		// the link.
		NormeZoActivity page = prompted(new JSONObject().put("ruleActionType", type.getId())
				.put("A", NormeZoGeneralCons.NormeZoAppType.TWITTER.getId()).put("C", "Listen with me: [url]"));
		page.findViewById(R.id.normeZoOption1BtnLayout).performClick();

		Intent shared = shadowOf(page).getNextStartedActivity();
		// The share goes straight to the installed package, not through a chooser.
		assertEquals(twitter.packageName, shared.getPackage());
		// the shortener's link stands for the referral link with its token
		String text = shared.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("Listen with me: http://bit.ly/"));
		JSONObject link = StandIn.stored("short_links").getJSONObject(0);
		// The first stored short link's code must follow the template text, then a space.
		assertTrue(text, text.startsWith("Listen with me: http://bit.ly/" + link.getString("code") + " "));
		// the referral link carries its token encoded, so the token read back from it is the SDK's own
		String token = Uri.parse(link.getString("url")).getQueryParameter("token");
		// The token must appear URL-encoded in the referral link, as the first query parameter.
		assertTrue(link.getString("url"), link.getString("url").startsWith(
				"http://r.referral-links.example/?token=" + java.net.URLEncoder.encode(token, "UTF-8") + "&"));
		// The decrypted token starts with the SDK's user id and a ";".
		assertTrue(SdkUtils.decrypt(token).startsWith(NormeZoManager.getInstance().getUserId() + ";"));
		assertTrue(text, text.endsWith(" @ShareLinkSdk"));
		assertTrue(keptPositive(type));
	}

	/** Another install-referrer receiver of the app, as a campaign tracker would be. */
	public static class CampaignReceiver extends android.content.BroadcastReceiver {
		/**
		 * Static, so the test can read the value after the SDK's receiver has called this
		 * receiver.
		 */
		static String referrer;

		@Override
		public void onReceive(Context context, Intent intent) {
			referrer = intent.getStringExtra("referrer");
		}
	}

	@Test
	public void theInstallReferrerReachesTheAppsOtherReceivers() {
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		Intent install = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=friend");
		ResolveInfo campaign = app(app.getPackageName());
		campaign.activityInfo.name = CampaignReceiver.class.getName();
		// Registers CampaignReceiver in the app's own package for the install-referrer action.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(install.getAction()), campaign);

		// The SDK's receiver gets the broadcast directly; the referrer must reach CampaignReceiver
		// unchanged.
		new NormeZoMultipleInstallReferrerBroadcastReceiver().onReceive(app, install);
		assertEquals("utm_source=friend", CampaignReceiver.referrer);
	}
}
