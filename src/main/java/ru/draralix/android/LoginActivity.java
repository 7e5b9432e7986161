/*
 * Start screen for signing in. On creation it updates launch bookkeeping in shared preferences,
 * writes a .nomedia marker into the cache folder, and either enters the app at once when an auth
 * cookie is stored or shows the welcome slideshow; buttons open login or registration screens or
 * start a Facebook, VK or Google request through UserUtils. onResume reads any redirect URI from
 * the current intent and, by the UserUtils binding and registering flags, forwards it to settings
 * or exchanges its code for a cookie, after which the callbacks request user info and a failure
 * shows a message chosen by enterMode.
 */
package ru.draralix.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;

import ru.draralix.api.RequestUtils;
import ru.draralix.api.UserUtils;
import ru.draralix.common.ConcurrentAsyncTask;
import ru.draralix.common.Constants;
import ru.draralix.common.EqualizerSettings;
import ru.draralix.common.GoogleAnalyticsUtils;
import ru.draralix.common.TTDatabaseHelper;
import ru.draralix.common.TTOfflineStorage;
import ru.draralix.common.Utils;

public class LoginActivity extends TTStartActivity {

	/**
	 * True only between onResume and onPause; callbacks that arrive while the screen is hidden
	 * show no error dialog.
	 */
	boolean isActivityAvailable = false;

	private final int MODE_REGISTER = 0;
	private final int MODE_LOGIN = 1;
	/**
	 * Set by the login or register callback just before user info is requested, so a later failure
	 * picks the matching error message.
	 */
	private int enterMode = MODE_LOGIN;
	/**
	 * Last registration error text, appended to the registration failure message.
	 */
	private String errorText;

	/**
	 * Reads the manual-offline flag into TTOfflineStorage and queues several preference writes,
	 * which all reach storage together in the single commit at the end.
	 */
	private void setUpSomeSettingsFromAndToSharedPreferences() {
		SharedPreferences mPrefs = getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (mPrefs != null) {
			SharedPreferences.Editor ed = mPrefs.edit();

			boolean manualOffline = mPrefs.getBoolean(Constants.SP_MANUAL_OFFLINE, false);
			TTOfflineStorage.getSharedInstance().setIsManualOffline(manualOffline);

			ed.putBoolean(Constants.APP_SHOULD_START_SPACE_CHECK, true);

			long curTime = System.currentTimeMillis();

			long appFirstLaunchTime = mPrefs.getLong(Constants.APP_FIRST_LAUNCH_TIME, curTime);
			// A missing counter reads as 0 and is stored incremented, so the first launch stores
			// 1.
			long appLaunchesCount = mPrefs.getLong(Constants.APP_LAUNCHES_COUNT, 0);

			boolean appIsBeggarWindowShown = true;
			if ((curTime - appFirstLaunchTime > 1000 * 60 * 60 * 48) && (appLaunchesCount > 2)) {
				if (!appIsBeggarWindowShown) {
					ed.putBoolean(Constants.APP_SHOULD_SHOW_BEGGAR_WINDOW, true);
				}
			}
			ed.putLong(Constants.APP_LAUNCHES_COUNT, ++appLaunchesCount);

			// The default curTime comes back only when no first-launch time was stored, so the
			// time is written once and kept on later launches.
			if (appFirstLaunchTime == curTime) {
				ed.putLong(Constants.APP_FIRST_LAUNCH_TIME, curTime);
			}

			int versionNumber;
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				versionNumber = pInfo.versionCode;
				// A missing stored code reads as 0, so a fresh install also counts as a new
				// version and requests a forced sync; if package info can't be read this step is
				// skipped but the other edits are still committed.
				int lastInstalledVersionCode = mPrefs.getInt(Constants.LAST_INSTALLED_VERSION_CODE, 0);
				if (lastInstalledVersionCode != versionNumber) {
					// first launch of this version of the application
					ed.putInt(Constants.LAST_INSTALLED_VERSION_CODE, versionNumber);
					ed.putBoolean(Constants.SHOULD_FORCE_SYNC, true);

				}
			} catch (PackageManager.NameNotFoundException e) {
			}

			ed.commit();
		}
	}

	private void showWelcomeSlides() {
		Intent intent = new Intent(this, SlideshowActivity.class);
		startActivity(intent);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Window format and the no-title feature are set before super.onCreate and setContentView,
		// since a window feature must be requested before content is added.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout._new_login);

		setUpSomeSettingsFromAndToSharedPreferences();
		writeNoMediaToCacheFolder();

		String authCookie = RequestUtils.getInstance().getAuthCookie();
		// A stored auth cookie means an existing session: the app is entered immediately. The
		// rest of setup below still runs afterwards.
		if (!authCookie.equals("")) {

			// The equalizer singleton is obtained only on API level 14 and up, before the app is
			// entered.
			if (android.os.Build.VERSION.SDK_INT >= 14) {
				EqualizerSettings.getSharedInstance();
			}

			enterApp(true);
		} else if (savedInstanceState == null) {
			showWelcomeSlides();
		}

		LinearLayout btnLogin = (LinearLayout) findViewById(R.id.btnLogin);
		// The login and register buttons log to Google Analytics and Flurry before opening their
		// screens; the social buttons log to Google Analytics only and start their request through
		// UserUtils.
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				GoogleAnalyticsUtils.sendEvent(LoginActivity.this, "ui_action", "button_press", "login_common_button",
						1L);

				FlurryAgent.logEvent(getString(R.string.flurry_login));

				Intent intent = new Intent(LoginActivity.this, LoginCommonActivity.class);
				startActivity(intent);
			}
		});

		LinearLayout btnRegister = (LinearLayout) findViewById(R.id.btnRegisterLogin);
		btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GoogleAnalyticsUtils.sendEvent(LoginActivity.this, "ui_action", "button_press",
						"login_register_button", 1L);

				FlurryAgent.logEvent(getString(R.string.flurry_registration));

				Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
				startActivity(intent);
			}
		});

		RelativeLayout btnFb = (RelativeLayout) findViewById(R.id.btnFacebookLogin);
		btnFb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GoogleAnalyticsUtils.sendEvent(LoginActivity.this, "ui_action", "button_press",
						"login_facebook_button", 1L);
				UserUtils.getSharedInstance().RequestFacebook(LoginActivity.this);
			}
		});

		RelativeLayout btnVk = (RelativeLayout) findViewById(R.id.btnVk);
		btnVk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GoogleAnalyticsUtils.sendEvent(LoginActivity.this, "ui_action", "button_press", "login_vk_button", 1L);
				UserUtils.getSharedInstance().RequestVk(LoginActivity.this);
			}
		});

		RelativeLayout btnGp = (RelativeLayout) findViewById(R.id.btnGoogleLogin);
		btnGp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GoogleAnalyticsUtils.sendEvent(LoginActivity.this, "ui_action", "button_press", "login_google_button",
						1L);
				UserUtils.getSharedInstance().RequestGoogle(LoginActivity.this);
			}
		});

		TTDatabaseHelper helper = TTDatabaseHelper.getSharedInstance();
		PlayerService service = PlayerService.getSharedService();
		// The player service is started only when no shared instance exists yet.
		if (service == null) {
			startService(new Intent(this, PlayerService.class));
		}

		Display display = getWindowManager().getDefaultDisplay();
		int height = display.getHeight();

		// On displays under 480 px tall the scrollbar stays visible and the logo margins shrink to
		// 15 px top and bottom.
		if (height < 480) {
			ScrollView scrollView = (ScrollView) findViewById(R.id.scrollview);
			scrollView.setScrollbarFadingEnabled(false);

			ImageView logoImage = (ImageView) findViewById(R.id.imgLogo);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) logoImage.getLayoutParams();
			params.setMargins(0, 15, 0, 15);
			logoImage.setLayoutParams(params);
		}

		TTApplication.mainActivity = this;

	}

	/**
	 * Runs as a ConcurrentAsyncTask: creates the cache folder if needed, then an empty .nomedia
	 * file named by appending to the cache path string, and asks for a media rescan; errors are
	 * reported and printed, not thrown.
	 */
	private void writeNoMediaToCacheFolder() {
		/*
		 * write an empty .nomedia file into the cache folder
		 */
		new ConcurrentAsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String localPath = Utils.getCachePath();
				File cacheFolder = new File(localPath);
				if (!cacheFolder.exists()) {
					cacheFolder.mkdirs();
				}

				if (cacheFolder.exists()) {
					File file = new File(localPath + ".nomedia");
					if (!file.exists()) {
						try {
							file.createNewFile();

							// Below API 19 a media-mounted broadcast for the whole external
							// storage triggers the rescan; from 19 on only the cache path is
							// scanned through MediaScannerConnection.
							if (android.os.Build.VERSION.SDK_INT < 19) {
								LoginActivity.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
										.parse("file://" + Environment.getExternalStorageDirectory())));

							} else {
								MediaScannerConnection.scanFile(LoginActivity.this, new String[] { localPath }, null,
										new MediaScannerConnection.OnScanCompletedListener() {
											@Override
											public void onScanCompleted(String path, Uri uri) {

											}
										});
							}
						} catch (Exception exp) {
							Utils.reportError(exp, false);
							exp.printStackTrace();
						}

					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

			}
		}.run();
	}

	@Override
	protected void handleErrorInReceivingUserInfo() {
		// Clearing the cookie means a later onResume without a redirect won't enter the app; the
		// message is shown only while the screen is visible, and after a registration it includes
		// the last stored errorText.
		RequestUtils.getInstance().setAuthCookie("");
		if (isActivityAvailable) {
			if (enterMode == MODE_LOGIN) {
				showErrorAlert(TTApplication.R().getString(R.string.j__dialog__error),
						TTApplication.R().getString(R.string.j__dialog__login__alert_unable_to_authenticate));
			} else {
				showErrorAlert(TTApplication.R().getString(R.string.j__dialog__error),
						TTApplication.R().getString(R.string.j__dialog__login__alert_unable_to_register) + " "
								+ errorText);
			}
		}
	}

	UserUtils.OnUserLogin onUserLogin = new UserUtils.OnUserLogin() {
		@Override
		public void userLoggedIn(String authCookie) {
			enterMode = MODE_LOGIN;
			// The cookie is stored before user info is requested through onReceiveUserInfo.
			RequestUtils.getInstance().setAuthCookie(authCookie);
			UserUtils.getSharedInstance().UserInfo(onReceiveUserInfo);
		}

		@Override
		public void userFailedToLoggedIn() {
			if (!isFinishing() && isActivityAvailable) {
				showErrorAlert(TTApplication.R().getString(R.string.j__dialog__error),
						TTApplication.R().getString(R.string.j__dialog__login__alert_unable_to_authenticate));
			}
		}
	};

	UserUtils.OnUserRegister onUserRegister = new UserUtils.OnUserRegister() {
		@Override
		public void userRegister(String authCookie) {
			enterMode = MODE_REGISTER;
			RequestUtils.getInstance().setAuthCookie(authCookie);
			UserUtils.getSharedInstance().UserInfo(onReceiveUserInfo);
		}

		@Override
		public void userFailedToRegister(String errorText) {
			// The error text is stored even when the screen is hidden, so a later message can
			// still use it.
			LoginActivity.this.errorText = errorText;
			if (!isFinishing() && isActivityAvailable) {
				showErrorAlert(TTApplication.R().getString(R.string.j__dialog__error),
						TTApplication.R().getString(R.string.j__dialog__login__alert_unable_to_register) + " "
								+ errorText);
			}
		}
	};

	/** The screen is single-task: a redirect that comes while it runs is read by the onResume that follows. */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		isActivityAvailable = true;

		// The redirect data is cleared from the intent before it is handled, so a further resume
		// does not process the same URI again.
		Uri uri = this.getIntent().getData();

		if (uri != null) {
			this.getIntent().setData(null);
			// While an account is being bound, the URI is passed on to SettingsActivity with
			// CLEAR_TOP and the flag is reset.
			if (UserUtils.getSharedInstance().isBinding) {
				Intent intent = new Intent(this, SettingsActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setData(uri);
				startActivity(intent);

				UserUtils.getSharedInstance().isBinding = false;
			} else if (UserUtils.getSharedInstance().isRegistering) {

				// The oauth_srv query parameter picks the service, compared ignoring case; a
				// missing or unknown service starts nothing, though the registering flag is still
				// reset.
				String oauth_srv = uri.getQueryParameter("oauth_srv");
				String code = uri.getQueryParameter("code");

				if (oauth_srv != null) {
					if (oauth_srv.equalsIgnoreCase("facebook")) {
						UserUtils.getSharedInstance().RegisterViaFacebook(code, onUserRegister);
					} else if (oauth_srv.equalsIgnoreCase("vkontakte")) {
						UserUtils.getSharedInstance().RegisterViaVk(code, onUserRegister);
					} else if (oauth_srv.equalsIgnoreCase("google")) {
						UserUtils.getSharedInstance().RegisterViaGoogle(code, onUserRegister);
					}
				}

				UserUtils.getSharedInstance().isRegistering = false;
			} else {
				// Same dispatch as registration, but the code goes to the login calls, whose
				// results reach onUserLogin.
				String oauth_srv = uri.getQueryParameter("oauth_srv");
				String code = uri.getQueryParameter("code");

				if (oauth_srv != null) {
					if (oauth_srv.equalsIgnoreCase("facebook")) {
						UserUtils.getSharedInstance().LoginViaFacebook(code, onUserLogin);
					} else if (oauth_srv.equalsIgnoreCase("vkontakte")) {
						UserUtils.getSharedInstance().LoginViaVk(code, onUserLogin);
					} else if (oauth_srv.equalsIgnoreCase("google")) {
						UserUtils.getSharedInstance().LoginViaGoogle(code, onUserLogin);
					}
				}
			}
		} else {
			// Without a redirect, a stored cookie enters the app on each resume, passing false
			// where onCreate passes true.
			String cookie = RequestUtils.getInstance().getAuthCookie();
			if (!cookie.equals("")) {

				if (android.os.Build.VERSION.SDK_INT >= 14) {
					EqualizerSettings.getSharedInstance();
				}

				enterApp(false);
			}
		}

		// Screen statistics and the first-launch check are sent, and Play Services checked, on
		// every resume before super.onResume.
		String resolution = getDisplayDimensions();

		GoogleAnalyticsUtils.sendEvent(this, "user_stats", "screen_resolution_and_density", resolution, 1L);

		checkAndSendStatsIfItIsFirstLaunch();

		checkPlayServices();

		super.onResume();
	}

	@Override
	protected void onPause() {
		// Cleared before super.onPause so callbacks arriving afterwards show no dialogs.
		isActivityAvailable = false;
		super.onPause();
	}

	@Override
	public void onStop() {
		// Analytics activity tracking is stopped here and started in onStart, so the two calls
		// pair up over the visible lifetime.
		EasyTracker.getInstance(this).activityStop(this);
		super.onStop();
	}

	@Override
	public void onStart() {
		EasyTracker.getInstance(this).activityStart(this);
		super.onStart();
	}

	private String getDisplayDimensions() {
		// Determine the resolution
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int height = metrics.heightPixels;
		int width = metrics.widthPixels;
		// Dimensions are ordered larger first so orientation doesn't change the string; for
		// example 720 by 1280 portrait at 320 dpi gives "1280 x 720 atDPI: 320".
		if (height > width) {
			int temp = height;
			height = width;
			width = temp;
		}
		String resolution = Integer.toString(width) + " x " + Integer.toString(height) + " atDPI: "
				+ Integer.toString(metrics.densityDpi);
		return resolution;
	}

	private void checkAndSendStatsIfItIsFirstLaunch() {
		SharedPreferences mPrefs = getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (mPrefs != null) {
			SharedPreferences.Editor ed = mPrefs.edit();
			// A missing flag reads as true; once the event is sent the flag is stored false, so
			// the event goes out only once per preferences store.
			boolean appUserFirstTimeLaunchedApplication = mPrefs.getBoolean(
					Constants.APP_USER_FIRST_TIME_LAUNCHED_APPLICATION, true);

			if (appUserFirstTimeLaunchedApplication) {
				GoogleAnalyticsUtils.sendEvent(this, "user_stats", "user_behavior", "first_app_launch", 1L);

				ed.putBoolean(Constants.APP_USER_FIRST_TIME_LAUNCHED_APPLICATION, false);
				ed.commit();

			}
		}
	}
}
