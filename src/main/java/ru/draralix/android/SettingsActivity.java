/*
 * Settings screen that loads stored preferences into labels and checkboxes. Each change is written
 * back to the same preferences file and, when PlayerService is running, pushed into it. onCreate
 * sets up the window and preferences, then initializeViews fills every row; rows that cycle
 * through values hand off to small tasks that store the new value and then relabel the row. Linked
 * accounts come from UserUtils, and a bind started here returns as a redirect intent that onResume
 * turns into a bind call. The isActivityAvailable flag guards callbacks that arrive after the
 * screen has left the foreground.
 */
package ru.draralix.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.draralix.api.RequestUtils;
import ru.draralix.api.UserUtils;
import ru.draralix.api.UserUtils.OnCreateLogin;
import ru.draralix.api.UserUtils.OnUserUnBind;
import ru.draralix.common.BackgroundSpaceCheck;
import ru.draralix.common.BackgroundSpaceCheck.SpaceCheckListener;
import ru.draralix.common.BackgroundSpaceClean;
import ru.draralix.common.ConcurrentAsyncTask;
import ru.draralix.common.Constants;
import ru.draralix.common.DbUpdater;
import ru.draralix.common.DirMigrate;
import ru.draralix.common.GcmUtils;
import ru.draralix.common.GoogleAnalyticsUtils;
import ru.draralix.common.TTOfflineStorage;
import ru.draralix.common.Utils;
import ru.draralix.customviews.DirectoryChooserFragment;

public class SettingsActivity extends TTActivity  implements DirectoryChooserFragment.OnFragmentInteractionListener 
{
	/**
	 * Opened in onCreate and read by initializeViews and its listeners; several other methods open
	 * the same named file again instead of using this field.
	 */
	private SharedPreferences mPrefs;
	/**
	 * True from onResume until onPause. Asynchronous callbacks check it before touching rows or
	 * opening dialogs, so late replies skip those steps while the screen is paused. It starts
	 * true, so callbacks that arrive before the first onResume still run.
	 */
	private boolean isActivityAvailable = true;
	/**
	 * The link flags are set when the server's account list names a service, and cleared by an
	 * unbind callback. A row's click starts a bind while its flag is false and an unbind while it
	 * is true. isMainBinded is only ever set to true in this class.
	 */
	private boolean isVkontakteBinded = false;
	private boolean isFacebookBinded = false;
	private boolean isGoogleBinded = false;
	private boolean isLastFmBinded = false;
	private boolean isMainBinded = false;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// The window format and the no-title feature are set before super.onCreate and
		// setContentView, because window features must be requested before any content is added.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout._new_settings);
		
		// Preferences must be loaded before both initialize calls, since initializeViews reads
		// them straight away.
		mPrefs = getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		
		initializeMainViews();
		initializeViews();
	}
	
	@Override
	protected void onToggleOfflineMode()
	{
		// Mirrors TTOfflineStorage's manual flag into this screen when offline mode is toggled
		// elsewhere. If the state actually changes, setChecked fires the listener installed in
		// initializeViews, which stores the same value and reruns onResume. If the state is
		// unchanged, no listener call happens.
		boolean manualOffline = TTOfflineStorage.getSharedInstance().isManualOffline();
		final CheckBox cbOffline = (CheckBox) findViewById(R.id.cbOffline);
		cbOffline.setChecked(manualOffline);
		final TextView textOffline = (TextView) findViewById(R.id.textOfflineSettings);
		textOffline.setText(TTApplication.R().getString(manualOffline? R.string.ui__settings__enabled : R.string.ui__settings__disabled));
	}
	
	@Override
	protected void showMenuFragment()
	{
		// Only layouts that contain menuContainer have a menu; in other layouts the method does
		// nothing and the shown flag keeps its value.
		if(findViewById(R.id.menuContainer) != null)
		{
			try
			{
				// The shown flag decides the direction. When false, a new MenuFragment is added
				// under the tag menuFragment; when true, the remove branch looks that tag up to
				// find the fragment added earlier.
				if (!isMenuFragmentShown)
				{
					MenuFragment menuFragment = new MenuFragment();
					
					Bundle bundle = new Bundle();
				    bundle.putString("settings", "settings");
				    menuFragment.setArguments(bundle);
				    
					// commitAllowingStateLoss lets the transaction go through after the activity
					// state has been saved instead of throwing, at the cost of the menu possibly
					// not being restored.
					getSupportFragmentManager()
						.beginTransaction()
						.add(R.id.menuContainer, menuFragment, "menuFragment")
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
						.commitAllowingStateLoss();
				} else
				{
					Fragment fragment = getSupportFragmentManager().findFragmentByTag("menuFragment");
					if (fragment != null)
					{
						getSupportFragmentManager()
							.beginTransaction()
							.remove(fragment)
							.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
							.commitAllowingStateLoss();
					}
				}
			} catch(Exception e)
			{
				e.printStackTrace();
			}
			// The flag flips after either branch, even when the try block threw, so the next call
			// always takes the other branch.
			isMenuFragmentShown = !isMenuFragmentShown;
		}
	}
	
	/**
	 * Flips the stored cover download mode between the any-connection and fast-connection
	 * constants. The background step reads the current value, stores the other constant, commits
	 * it and hands it to the running service. onPostExecute then relabels the row from the
	 * downloadCovers field that step left set. Example: a stored fast-connection value becomes
	 * any-connection. Any value other than any-connection, including one equal to neither
	 * constant, also becomes any-connection.
	 */
	private void toggleDownloadCoversMode()
	{
		(new ConcurrentAsyncTask<Void, Void, Void>()
		{
			// Carries the new mode from doInBackground to onPostExecute; only doInBackground
			// assigns it.
			int downloadCovers;
			
			protected Void doInBackground(Void ... v)
			{
				SharedPreferences mPrefs = getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, MODE_PRIVATE); 
				
				SharedPreferences.Editor ed = mPrefs.edit();
				
				// The any-connection default applies when nothing is stored, so the first toggle
				// in that case stores fast-connection.
				downloadCovers = mPrefs.getInt(Constants.SP_COVERS_DOWNLOAD_MODE, Constants.SP_COVERS_DOWNLOAD_AT_ANY_CONNECTION);
				if(downloadCovers == Constants.SP_COVERS_DOWNLOAD_AT_ANY_CONNECTION)
					downloadCovers = Constants.SP_COVERS_DOWNLOAD_AT_FAST_CONNECTION;
				else 
					downloadCovers = Constants.SP_COVERS_DOWNLOAD_AT_ANY_CONNECTION;
				
				// If the service is not running, only the preference changes.
				PlayerService playerService = PlayerService.getSharedService();
				
				if(playerService != null)
					playerService.coversDownloadMode = downloadCovers;
				
				ed.putInt(Constants.SP_COVERS_DOWNLOAD_MODE, downloadCovers);
				
				// commit writes synchronously and returns only once the value is stored.
				ed.commit();
				
				return null;
			}
			
			protected void onPostExecute(Void v)
			{
				TextView textDownloadCovers = (TextView) findViewById(R.id.textDownloadCovers);
				
				if(downloadCovers == Constants.SP_COVERS_DOWNLOAD_AT_ANY_CONNECTION)
					textDownloadCovers.setText(TTApplication.R().getString(R.string.ui__settings__load_big_covers_any));
				else
					textDownloadCovers.setText(TTApplication.R().getString(R.string.ui__settings__load_big_covers_fast));
			}
		}).run();
	}
	
	/**
	 * Cycles the shake action from 0 to 1 to 2 and back to 0, then stores it. Entering 1 turns the
	 * service's shake listener on and entering 0 turns it off; going from 1 to 2 only changes the
	 * mode. onPostExecute relabels textAtShake and enables the sensitivity row only for modes 1
	 * and 2. A stored value outside 0 to 2 matches no case and is written back unchanged.
	 */
	private void toggleShakeMode()
	{
		(new ConcurrentAsyncTask<Void, Void, Void>()
		{
			int shakeMode; 
				
			protected Void doInBackground(Void ... v)
			{
				SharedPreferences mPrefs = getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, MODE_PRIVATE);
				SharedPreferences.Editor ed = mPrefs.edit();
				PlayerService playerService = PlayerService.getSharedService();
				
				// The SP_SHAKE_NEXT default applies only when nothing is stored; initializeViews
				// already writes a default the first time the screen opens.
				shakeMode = mPrefs.getInt(Constants.SP_SHAKE_MODE, Constants.SP_SHAKE_NEXT);
				
				// 0 - do nothing, 1 - next track, 2 - toggle pause
				switch (shakeMode)
				{
					case 0:
						shakeMode = 1;
						if(playerService != null)
						{	
							playerService.turnOnShakeEventListener();
							playerService.setShakeMode(shakeMode);
						}
						break;
						
					case 1:
						shakeMode = 2;
						if(playerService != null)
							playerService.setShakeMode(shakeMode);
						break;
					
					case 2:
						shakeMode = 0;
						if(playerService != null)
						{
							playerService.turnOffShakeEventListener();
							playerService.setShakeMode(shakeMode);
						}
						break;
				}
				ed.putInt(Constants.SP_SHAKE_MODE, shakeMode);
				ed.commit();
				
				return null;
			}
			
			protected void onPostExecute(Void v)
			{
				TextView textAtShake = (TextView) findViewById(R.id.textAtShake);
				
				switch (shakeMode)
				{
					case 0:
						textAtShake.setText(TTApplication.R().getString(R.string.ui__settings__at_shake_do_nothing));
						break;
					case 1:
						textAtShake.setText(TTApplication.R().getString(R.string.ui__settings__at_shake_next));
						break;
					case 2:
						textAtShake.setText(TTApplication.R().getString(R.string.ui__settings__at_shake_toggle_pause));
						break;
				}
				
				LinearLayout btnShakeSensor = (LinearLayout) findViewById(R.id.btnShakeSensor);
				TextView textShakeSensor = (TextView) findViewById(R.id.textShakeSensor);
				
				// Sensitivity only matters while a shake does something. In mode 0 the sensitivity
				// row is disabled, made unclickable and drawn in the offline text colour.
				if (shakeMode != 1 && shakeMode != 2)
				{
					btnShakeSensor.setEnabled(false);
					btnShakeSensor.setClickable(false);
					textShakeSensor.setTextColor(Constants.LV_TEXT1_COLOR_OFFLINE);
				} else
				{
					btnShakeSensor.setEnabled(true);
					btnShakeSensor.setClickable(true);
					textShakeSensor.setTextColor(Constants.LV_TEXT1_COLOR_NORMAL);
				}
			}
		}).run();
	}
	
	/**
	 * Steps the stored sensitivity down by ten with a wrap at the bottom, stores it, and passes it
	 * to the running service. Example: a stored 30 becomes 20, and a stored 10 wraps to 50.
	 * onPostExecute then relabels the row from the shakeSensitivity field.
	 */
	private void toggleShakeSensitivity()
	{
		(new ConcurrentAsyncTask<Void, Void, Void>()
		{
			int shakeSensitivity;
				
			protected Void doInBackground(Void ... v)
			{
				SharedPreferences mPrefs = getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, MODE_PRIVATE);
				SharedPreferences.Editor ed = mPrefs.edit();
				PlayerService playerService = PlayerService.getSharedService();
				
				shakeSensitivity = mPrefs.getInt(Constants.SP_SHAKE_SENSITIVITY, Constants.SP_SHAKE_SENS_MEDIUM);
				
				// Cycles 50 -> 40 -> 30 -> 20 -> 10 -> 50
				if (shakeSensitivity == 10)
					shakeSensitivity = 50;
				else 
					shakeSensitivity -= 10;
				
				if(playerService != null)
					playerService.setShakeSensitivity(shakeSensitivity);
						
				ed.putInt(Constants.SP_SHAKE_SENSITIVITY, shakeSensitivity);
				ed.commit();
				
				return null;
			}
			
			protected void onPostExecute(Void v)
			{
				TextView textShakeSensitivity = (TextView) findViewById(R.id.textShakeSensitivity);
				
				// Lower numbers map to the higher-sensitivity labels: 10 is very high and 50 is
				// very low. A value off this grid leaves the previous text on screen.
				switch (shakeSensitivity)
				{
					case 10:
						textShakeSensitivity.setText(TTApplication.R().getString(R.string.ui__settings__shake_very_high_sensitivity));
						break;
					
					case 20:
						textShakeSensitivity.setText(TTApplication.R().getString(R.string.ui__settings__shake_high_sensitivity));
						break;
					
					case 30:
						textShakeSensitivity.setText(TTApplication.R().getString(R.string.ui__settings__shake_medium_sensitivity));
						break;
					
					case 40:
						textShakeSensitivity.setText(TTApplication.R().getString(R.string.ui__settings__shake_low_sensitivity));
						break;
					
					case 50:
						textShakeSensitivity.setText(TTApplication.R().getString(R.string.ui__settings__shake_very_low_sensitivity));
						break;
				}
			}
		}).run();
	}
	

	/**
	 * Builds every row in one pass. Each row reads its preference, writing a default on first use,
	 * shows it, and gets a listener that writes changes back. All these listeners share the single
	 * Editor ed, so each commit writes whatever puts are pending on it. The storage rows are built
	 * only when external storage exists. The cloud and account rows are filled later from server
	 * replies.
	 */
	private void initializeViews()
	{
		final SharedPreferences.Editor ed = mPrefs.edit();
		
		ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
		// Any touch on the scroll area closes an open menu. Returning false lets the ScrollView
		// still scroll on the same gesture.
		scrollView.setOnTouchListener(new OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				if(isMenuFragmentShown)
				{
					dismissMenuFragment();
				}
				return false;
			}
		});
		
		LinearLayout btnOffline = (LinearLayout) findViewById(R.id.btnOfflineSettings);
		// Tapping the row only shows an explanation dialog; the checkbox does the actual toggling.
		btnOffline.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
        		showAlertOfflineMode();
			}
		});
		// The row starts from the stored manualOffline preference, while onToggleOfflineMode reads
		// TTOfflineStorage. The listener below writes both, which keeps them matched.
		final boolean manualOffline = mPrefs.getBoolean("manualOffline", false);
		final TextView textOffline = (TextView) findViewById(R.id.textOfflineSettings);
		textOffline.setText(TTApplication.R().getString(manualOffline? R.string.ui__settings__enabled : R.string.ui__settings__disabled));
		final CheckBox cbOffline = (CheckBox) findViewById(R.id.cbOffline);
		cbOffline.setChecked(manualOffline);
		// A check change updates the label, stores the flag and tells TTOfflineStorage. It then
		// reruns onResume, including the superclass's resume handling, so that handling runs with
		// the new offline state.
		cbOffline.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				GoogleAnalyticsUtils.sendEvent(SettingsActivity.this, "ui_action", "button_press", "settings_offline_checkbox", 1L);
				textOffline.setText(TTApplication.R().getString(isChecked? R.string.ui__settings__enabled : R.string.ui__settings__disabled));
				ed.putBoolean("manualOffline", isChecked);
				ed.commit();
				TTOfflineStorage.getSharedInstance().setIsManualOffline(isChecked);
				
				onResume();
			}
		});
		
		// Get actual shake sensitivity from preferences and set it up
		final TextView textShakeSensitivity = (TextView) findViewById(R.id.textShakeSensitivity);
		
		// -1 marks an unset value. The medium default is then stored, so later toggles start from
		// it.
		int shakeSensitivity = mPrefs.getInt(Constants.SP_SHAKE_SENSITIVITY, -1);
		
		if(shakeSensitivity == -1)
		{
			shakeSensitivity = Constants.SP_SHAKE_SENS_MEDIUM;
			ed.putInt(Constants.SP_SHAKE_SENSITIVITY, shakeSensitivity);
			ed.commit();
		}
			
		switch (shakeSensitivity)
		{
			case 10:
				textShakeSensitivity.setText(TTApplication.R().getString(R.string.ui__settings__shake_very_high_sensitivity));
				break;
			
			case 20:
				textShakeSensitivity.setText(TTApplication.R().getString(R.string.ui__settings__shake_high_sensitivity));
				break;
			
			case 30:
				textShakeSensitivity.setText(TTApplication.R().getString(R.string.ui__settings__shake_medium_sensitivity));
				break;
			
			case 40:
				textShakeSensitivity.setText(TTApplication.R().getString(R.string.ui__settings__shake_low_sensitivity));
				break;
			
			case 50:
				textShakeSensitivity.setText(TTApplication.R().getString(R.string.ui__settings__shake_very_low_sensitivity));
				break;
		}
		
		// Change shake sensitivity after click
		LinearLayout btnShakeSensor = (LinearLayout) findViewById(R.id.btnShakeSensor);
		btnShakeSensor.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				toggleShakeSensitivity();
			}
		});
		
		// Get actual SharedPref value for At Shake Mode, show it
		final TextView textAtShake = (TextView) findViewById(R.id.textAtShake);
		// Same first-use pattern as sensitivity: -1 means unset, and SP_SHAKE_NEXT is stored as
		// the default.
		int shakeMode = mPrefs.getInt(Constants.SP_SHAKE_MODE, -1); 
		
		if (shakeMode == -1)
		{
			shakeMode = Constants.SP_SHAKE_NEXT;
			ed.putInt(Constants.SP_SHAKE_MODE, shakeMode);
			ed.commit();
		}
		
		switch (shakeMode)
		{
			case 0:
				textAtShake.setText(TTApplication.R().getString(R.string.ui__settings__at_shake_do_nothing));
				break;
			case 1:
				textAtShake.setText(TTApplication.R().getString(R.string.ui__settings__at_shake_next));
				break;
			case 2:
				textAtShake.setText(TTApplication.R().getString(R.string.ui__settings__at_shake_toggle_pause));
				break;
		}
		
		final TextView textShakeSensor = (TextView) findViewById(R.id.textShakeSensor);
		// Applies at startup the same rule as toggleShakeMode's post step. A disabled, unclickable
		// row does not deliver the click listener set above.
		if (shakeMode != 1 && shakeMode != 2)
		{
			btnShakeSensor.setEnabled(false);
			btnShakeSensor.setClickable(false);
			textShakeSensor.setTextColor(Constants.LV_TEXT1_COLOR_OFFLINE);
		} else
		{
			btnShakeSensor.setEnabled(true);
			btnShakeSensor.setClickable(true);
			textShakeSensor.setTextColor(Constants.LV_TEXT1_COLOR_NORMAL);
		}
		
		// Change shake mode after click
		LinearLayout btnAtShake = (LinearLayout) findViewById(R.id.btnAtShake);
		btnAtShake.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				toggleShakeMode();
			}
		});
				
		// Get actual SharedPref value for Download Covers Mode, show it
		final TextView textDownloadCovers = (TextView) findViewById(R.id.textDownloadCovers);
		// Unlike the shake rows, this row uses 0 as the unset marker, so a stored 0 is replaced by
		// the any-connection default and saved.
		int downloadCovers = mPrefs.getInt(Constants.SP_COVERS_DOWNLOAD_MODE, 0); 
		
		if (downloadCovers == 0)
		{
			downloadCovers = Constants.SP_COVERS_DOWNLOAD_AT_ANY_CONNECTION;
			ed.putInt(Constants.SP_COVERS_DOWNLOAD_MODE, downloadCovers);
			ed.commit();
		}
		
		if(downloadCovers == Constants.SP_COVERS_DOWNLOAD_AT_ANY_CONNECTION)
			textDownloadCovers.setText(TTApplication.R().getString(R.string.ui__settings__load_big_covers_any));
		else
			textDownloadCovers.setText(TTApplication.R().getString(R.string.ui__settings__load_big_covers_fast));
			
		// Setup button for change Download Covers Mode
		LinearLayout btnDownloadCovers = (LinearLayout) findViewById(R.id.btnDownloadCovers);
		btnDownloadCovers.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				toggleDownloadCoversMode();
			}
		});
		
		LinearLayout btnAutostart = (LinearLayout) findViewById(R.id.btnAutostart);
		btnAutostart.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
        		showAlertAutostart();
			}
		});
		// Play on headset plug-in defaults to off. As with offline mode, tapping the row explains
		// the setting and the checkbox toggles it.
		final boolean shouldPlayOnHeadsetPlug = mPrefs.getBoolean(Constants.SP_SHOULD_PLAY_ON_HEADSET_PLUG, false);
		final TextView textAutostart = (TextView) findViewById(R.id.textAutostart);
		textAutostart.setText(TTApplication.R().getString(shouldPlayOnHeadsetPlug? R.string.ui__settings__enabled : R.string.ui__settings__disabled));
		final CheckBox cbAutostart = (CheckBox) findViewById(R.id.cbAutostart);
		cbAutostart.setChecked(shouldPlayOnHeadsetPlug);
		cbAutostart.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				textAutostart.setText(TTApplication.R().getString(isChecked? R.string.ui__settings__enabled : R.string.ui__settings__disabled));
				ed.putBoolean(Constants.SP_SHOULD_PLAY_ON_HEADSET_PLUG, isChecked);
				ed.commit();
				PlayerService playerService = PlayerService.getSharedService();
				if(playerService != null)
					playerService.setShouldPlayOnHeadsetPlug(isChecked);
			}
		});
		
		// Notifications default to on and use the plural enabled and disabled labels.
		final boolean notificationsEnabled = mPrefs.getBoolean(Constants.SP_NOTIFICATIONS_ENABLED, true);
		final TextView textNotifications = (TextView) findViewById(R.id.textNotifications);
		textNotifications.setText(TTApplication.R().getString(notificationsEnabled? R.string.ui__settings__enabled_many : R.string.ui__settings__disabled_many));
		final CheckBox cbNotifications = (CheckBox) findViewById(R.id.cbNotifications);
		cbNotifications.setChecked(notificationsEnabled);
		cbNotifications.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				textNotifications.setText(TTApplication.R().getString(isChecked? R.string.ui__settings__enabled_many : R.string.ui__settings__disabled_many));
				ed.putBoolean(Constants.SP_NOTIFICATIONS_ENABLED, isChecked);
				ed.commit();
				PlayerService playerService = PlayerService.getSharedService();
				if(playerService != null)
					playerService.setNotificationsEnabled(isChecked);
			}
		});
		// Shows the current main path with the app sub-path appended; refreshPathField runs again
		// after a new directory is saved.
		refreshPathField();
		findViewById(R.id.btnPath).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// A new directory cannot be chosen while a migration is running. The chooser opens
				// at the current main path and reports back through onSelectDirectory or
				// onCancelChooser.
				if(!DirMigrate.getSharedInstance().isInProgress())
				{
					final DirectoryChooserFragment dirDialog = DirectoryChooserFragment.newInstance(Utils.getMainPath());
					dirDialog.show(getSupportFragmentManager(), null);
				} else
				{
					Utils.showToast(SettingsActivity.this, R.string.j__toast__dir_migrate_in_progress);
				}
			}
		});
		
		findViewById(R.id.btnSync).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// fullSync always runs first. A sync request is then sent only when the service
				// exists and is not already syncing, so a tap during a running sync sends no
				// second request.
				DbUpdater.fullSync();
				PlayerService playerService = PlayerService.getSharedService();
				if(playerService != null && !playerService.isSyncronizing)
				{
					playerService.requestSync(null);
				}
			}
		});
	
		
		LinearLayout btnLogout = (LinearLayout) findViewById(R.id.btnLogout);
		btnLogout.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				GoogleAnalyticsUtils.sendEvent(SettingsActivity.this, "ui_action", "button_press", "settings_logout_button", 1L);
        		showAlertLogout();
			}
		});
		
		LinearLayout btnFeedback = (LinearLayout) findViewById(R.id.btnFeedback);
		btnFeedback.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				GoogleAnalyticsUtils.sendEvent(SettingsActivity.this, "ui_action", "button_press", "settings_feedback_button", 1L);
				// The subject names the device brand, model and release. It is URL-encoded so
				// spaces and symbols survive inside the mailto URI, and ACTION_SENDTO with that
				// URI offers only apps that handle mailto.
				String uriText =
				    "mailto:" +  Constants.FEEDBACK_EMAIL +
				    "?subject=" + URLEncoder.encode("feedback_android_" + Build.BRAND+"_" + Build.MODEL+"_" + Build.VERSION.RELEASE);

				Uri uri = Uri.parse(uriText);

				Intent send = new Intent(Intent.ACTION_SENDTO);
				send.setData(uri);
				startActivity(Intent.createChooser(send, TTApplication.R().getString(R.string.ui__settings__send_feedback)));
			}
		});
		
		LinearLayout btnFacebookPage = (LinearLayout) findViewById(R.id.btnFacebookPage);
		btnFacebookPage.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				GoogleAnalyticsUtils.sendEvent(SettingsActivity.this, "ui_action", "button_press", "settings_facebook_button", 1L);

				// The social page rows go through Utils.sendIntentToBrowser, while the rate row
				// below calls startActivity directly.
				Uri  uri = Uri.parse(Constants.PAGE_FACEBOOK);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				Utils.sendIntentToBrowser(SettingsActivity.this, intent);
			}
		});
		
		LinearLayout btnTwitterPage = (LinearLayout) findViewById(R.id.btnTwitterPage);
		btnTwitterPage.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				GoogleAnalyticsUtils.sendEvent(SettingsActivity.this, "ui_action", "button_press", "settings_twitter_button", 1L);

				Uri  uri = Uri.parse(Constants.PAGE_TWITTER);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				Utils.sendIntentToBrowser(SettingsActivity.this, intent);
			}
		});
		
		LinearLayout btnVkPage = (LinearLayout) findViewById(R.id.btnVkPage);
		btnVkPage.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				GoogleAnalyticsUtils.sendEvent(SettingsActivity.this, "ui_action", "button_press", "settings_vk_button", 1L);
				Uri  uri = Uri.parse(Constants.PAGE_VK);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				Utils.sendIntentToBrowser(SettingsActivity.this, intent);
			}
		});
		
		
		LinearLayout btnRateUs = (LinearLayout) findViewById(R.id.btnRateUs);
		btnRateUs.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				GoogleAnalyticsUtils.sendEvent(SettingsActivity.this, "ui_action", "button_press", "settings_rate_us", 1L);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(Constants.URL_RECALL));
				startActivity(intent);
			}
		});
			
		// The storage rows below get values and listeners only when the external storage directory
		// exists. Otherwise their texts and clean buttons keep their layout defaults.
		File sdCard = Environment.getExternalStorageDirectory();
		if(sdCard.exists())
		{
			StatFs stat = new StatFs(sdCard.getAbsolutePath());
			// The block counts are cast to double before multiplying because their int product can
			// exceed int range. For example, 2,000,000 blocks of 4096 bytes is 8,192,000,000
			// bytes, past 2,147,483,647. Available blocks give the space open to applications; the
			// block count gives the whole volume.
			double freeSpace = ((double) stat.getAvailableBlocks() * (double) stat.getBlockSize());
			double allSpace = ((double) stat.getBlockCount() * (double) stat.getBlockSize());
			final DecimalFormat twoDecimalForm = new DecimalFormat("#.##");
			
			// Dividing by 1024 cubed turns bytes into binary gigabytes, and #.## keeps at most two
			// decimals with no trailing zeros. For example, 5,368,709,120 bytes shows as 5 and
			// 1,610,612,736 bytes shows as 1.5.
			final String freeSp = twoDecimalForm.format(freeSpace / 1.073741824E09);
			final String totalSpace = twoDecimalForm.format(allSpace / 1.073741824E09);
			final String gbSuffix = TTApplication.R().getString(R.string.j__android__SettingsActivity__space_gb_space);
			final String fromPreposition = TTApplication.R().getString(R.string.j__android__SettingsActivity__from_preposition);
			// The free and total figures are joined with the localized suffix and preposition
			// strings. For example, free 5 and total 32 give 5, suffix, preposition, 32, suffix.
			final String free = freeSp + gbSuffix + fromPreposition + totalSpace + gbSuffix; 
			final TextView textFreeSpaceDevice = (TextView) findViewById(R.id.textFreeSpaceDevice);
			textFreeSpaceDevice.setText(free);
			
			// The last cache size saved in preferences, or 0 if none was saved, is shown first. It
			// is divided by 1024 before the gigabyte suffix, the same as the background check's
			// value.
			double actualCacheSize = mPrefs.getFloat(Constants.ACTUAL_CACHE_FOLDER_SIZE_IN_MBS, 0.0f);
			final TextView textOccupiedSpace = (TextView) findViewById(R.id.textOccupiedSpace);
			SpaceCheckListener spaceListener = new SpaceCheckListener()
			{
				// This listener sets the text directly, unlike the offline listener below, which
				// posts through runOnUiThread. It does nothing while the screen is paused.
				public void onSuccess(double usedSpace, double totalSpace)
				{
					if(isActivityAvailable)
					{
						String usedCacheStr = twoDecimalForm.format(usedSpace / 1024.0);
						String occupiedSpace = usedCacheStr + gbSuffix;
						textOccupiedSpace.setText(occupiedSpace);
					}
				}
			};
			// The first check, created with true, feeds the cache row. The second, created with
			// false, feeds the offline row further down.
			BackgroundSpaceCheck bsc = new BackgroundSpaceCheck(true, spaceListener);
			bsc.runInBackgrond();
			
			// The cached figure is shown until the check reports. For example, a stored 2560 shows
			// as 2.5.
			String usedCacheStr = twoDecimalForm.format(actualCacheSize / 1024.0);
			String occupiedSpace = usedCacheStr + gbSuffix;
			textOccupiedSpace.setText(occupiedSpace);
			
			final ProgressBar progressCleanCache = (ProgressBar) findViewById(R.id.progressCleanCache);
			final LinearLayout btnCleanCache = (LinearLayout) findViewById(R.id.btnCleanCache);
			btnCleanCache.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					GoogleAnalyticsUtils.sendEvent(SettingsActivity.this, "ui_action", "button_press", "settings_clean_cache_button", 1L);
					PlayerService playerService = PlayerService.getSharedService();
					if(playerService != null)
					{
						// The button is made unclickable and a spinner shown while the clean runs;
						// the Handler reply restores both. Nothing happens when PlayerService is
						// not running.
						btnCleanCache.setClickable(false);
						progressCleanCache.setVisibility(View.VISIBLE);
						double hCacheSize = mPrefs.getFloat(Constants.ACTUAL_CACHE_FOLDER_SIZE_IN_MBS, 0.0f);
						// A hard clean is requested with the current cache size and 0.0. The
						// handler ignores the message content: it rereads the cache size from
						// preferences and measures free device space again. It reuses the total
						// from the first read, because a clean does not change the volume size.
						playerService.requestSpaceClean(hCacheSize, 0.0, BackgroundSpaceClean.CLEAN_HARD, new Handler()
						{
							public void handleMessage(Message msg)
							{
								double hCacheSize = mPrefs.getFloat(Constants.ACTUAL_CACHE_FOLDER_SIZE_IN_MBS, 0.0f);
								
								String hUsedCacheStr = twoDecimalForm.format(hCacheSize / 1024.0);
								String hCachestr = hUsedCacheStr + gbSuffix;
						
								textOccupiedSpace.setText(hCachestr);
								
								StatFs newStat = new StatFs(sdCard.getAbsolutePath());
								
								double newFreeSpace = ((double) newStat.getAvailableBlocks() * (double) newStat.getBlockSize());
								
								String newFreeSp = twoDecimalForm.format(newFreeSpace / 1.073741824E09);
								
								textFreeSpaceDevice.setText(newFreeSp + gbSuffix + fromPreposition + totalSpace + gbSuffix);
								
								// The labels above are updated even while the screen is paused.
								// Only the reset of the button and spinner waits on
								// isActivityAvailable.
								if(isActivityAvailable)
								{
									btnCleanCache.setClickable(true);
									progressCleanCache.setVisibility(View.GONE);
								}
							}
						});
					}
				}
			});
			
			final TextView textOccupiedSpaceOffline = (TextView) findViewById(R.id.textOccupiedOffline);
			SpaceCheckListener offlineSpaceListener = new SpaceCheckListener()
			{
				public void onSuccess(double usedSpace, double totalSpace)
				{
					if(isActivityAvailable)
					{
						String usedCacheStr = twoDecimalForm.format(usedSpace / 1024.0);
						final String occupiedSpace = usedCacheStr + gbSuffix;
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								textOccupiedSpaceOffline.setText(occupiedSpace);
							}
						});
						
					}
				}
			};
			// The offline check's listener updates its label through runOnUiThread.
			BackgroundSpaceCheck bsc2 = new BackgroundSpaceCheck(false, offlineSpaceListener);
			bsc2.runInBackgrond();
			
			final ProgressBar progressCleanOffline = (ProgressBar) findViewById(R.id.progressCleanOffline);
			final LinearLayout btnCleanOffline = (LinearLayout) findViewById(R.id.btnCleanOffline);
			btnCleanOffline.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					GoogleAnalyticsUtils.sendEvent(SettingsActivity.this, "ui_action", "button_press", "settings_clean_offline_songs_button", 1L);
					PlayerService playerService = PlayerService.getSharedService();
					if(playerService != null)
					{
						btnCleanOffline.setClickable(false);
						progressCleanOffline.setVisibility(View.VISIBLE);
						double hCacheSize = mPrefs.getFloat(Constants.ACTUAL_CACHE_FOLDER_SIZE_IN_MBS, 0.0f);
						// The offline clean uses CLEAN_OFFLINE. On reply, the offline figure is
						// set to 0 without a new check, and free device space is measured again.
						// Unlike the cache handler, every update here is skipped while the screen
						// is paused, which leaves the button unclickable.
						playerService.requestSpaceClean(hCacheSize, 0.0, BackgroundSpaceClean.CLEAN_OFFLINE, new Handler()
						{
							public void handleMessage(Message msg)
							{
								if(isActivityAvailable)
								{
									String hCachestr = "0" + gbSuffix;
							
									textOccupiedSpaceOffline.setText(hCachestr);
									
									StatFs newStat = new StatFs(sdCard.getAbsolutePath());
									
									double newFreeSpace = ((double) newStat.getAvailableBlocks() * (double) newStat.getBlockSize());
									
									String newFreeSp = twoDecimalForm.format(newFreeSpace / 1.073741824E09);
									
									textFreeSpaceDevice.setText(newFreeSp + gbSuffix + fromPreposition + totalSpace + gbSuffix);
									
									btnCleanOffline.setClickable(true);
									progressCleanOffline.setVisibility(View.GONE);
								}
							}
						});
					}
				}
			});
		}
		
		
		final TextView textFreeSpaceCloud = (TextView) findViewById(R.id.textFreeSpaceCloud);
		// The cloud space text last saved by onReceiveUserInfo is shown first, with a leading
		// space, or nothing if none was saved. The UserInfo request then refreshes the text and
		// saves it again.
		String freeSpaceInCloud = mPrefs.getString(Constants.USER_FREE_SPACE_IN_CLOUD, "");
		textFreeSpaceCloud.setText(" " + freeSpaceInCloud);
		// onReceiveUserInfo is an instance field initialized before onCreate runs, so it is
		// already set here even though it is declared further down.
		UserUtils.getSharedInstance().UserInfo(onReceiveUserInfo);
		
		// The account rows are filled from server replies. getAccounts runs again after every
		// successful bind.
		getAccounts();
		
		final ImageView selector = (ImageView) findViewById(R.id.selectorSettings);
		if (selector != null) {
			selector.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Shows the main path from Utils with the app sub-path appended. It is called at startup and
	 * after a new directory has been saved.
	 */
	private void refreshPathField() 
	{
		final String mainPath = Utils.getMainPath();
		((TextView) findViewById(R.id.textPath)).setText(mainPath + Constants.DRARALIX_SUB_PATH);
	}
	
	/**
	 * Fills one linked-account row. It shows account_id from obj and replaces the row's listener
	 * with one that binds while the flag for type is false and unbinds by server id while it is
	 * true. The getAccounts call sites pass type 0 for the VK row, 1 for Facebook and 2 for
	 * Google. An unbind restores the bind prompt and clears the flag. If account_id or id is
	 * missing, the error is reported and the earlier listener stays.
	 */
	private void infiltrateAccount (JSONObject obj, LinearLayout btn, TextView text, final int type)
	{
		try
		{
			text.setText(obj.getString("account_id"));
			final String id = obj.getString("id");
			final OnUserUnBind onUserUnBind = new OnUserUnBind()
			{
				public void userAccountUnBinded()
				{
					text.setText(TTApplication.R().getString(R.string.ui__settings__bind_account));
					switch (type)
					{
						case 0:
							isVkontakteBinded = false;
							break;
						case 1:
							isFacebookBinded = false;
							break;
						case 2:
							isGoogleBinded = false;
							break;
					}
				}
				// An unbind failure shows an error only in the foreground. The flag stays set, so
				// another tap retries the unbind.
				public void userFailedToUnBind (String error)
				{
					if (isActivityAvailable)
						showTextAlertDialog(TTApplication.R().getString(R.string.j__dialog__error), TTApplication.R().getString(R.string.j__dialog__settings__alert_unable_to_unbind_account) + " " + error, null, false);
				}
			};
			btn.setOnClickListener(new OnClickListener()
			{
				public void onClick(View arg0)
				{
					switch (type)
					{
						case 0:
							if (!isVkontakteBinded)
							{
								// isBinding is set before each bind request and cleared by
								// onUserBind's two callbacks.
								UserUtils.getSharedInstance().isBinding = true;
								UserUtils.getSharedInstance().RequestVk(SettingsActivity.this);
							} else
								UserUtils.getSharedInstance().UnBindVk(id, onUserUnBind);
							break;
						case 1:
							if(!isFacebookBinded)
							{
								UserUtils.getSharedInstance().isBinding = true;
								UserUtils.getSharedInstance().RequestFacebook(SettingsActivity.this);
							} else
								UserUtils.getSharedInstance().UnBindFacebook(id, onUserUnBind);
							break;
						case 2:
							if(!isGoogleBinded)
							{
								UserUtils.getSharedInstance().isBinding = true;
								UserUtils.getSharedInstance().RequestGoogle(SettingsActivity.this);
							} else
								UserUtils.getSharedInstance().UnBindGoogle(id, onUserUnBind);
							break;
					}
				}
			});
		} catch (JSONException e)
		{
			Utils.reportError(e, false);
			e.printStackTrace();
		}
	}
	
	/**
	 * Wires every account row with a bind-only listener, then asks the server for the linked
	 * accounts and for user info. As replies arrive, bound rows get their account name and a
	 * listener that can also unbind. Running it again, as userAccountBinded does, reinstalls the
	 * bind-only listeners and refetches, so the rows settle on the server's current list.
	 */
	private void getAccounts ()
	{
		final TextView textVkontakte = (TextView) findViewById(R.id.textVkontakte);
		final LinearLayout btnVkontakte = (LinearLayout) findViewById(R.id.btnVkontakte);
		btnVkontakte.setOnClickListener(new OnClickListener()
		{
			public void onClick(View arg0)
			{
				if (!isVkontakteBinded)
				{
					UserUtils.getSharedInstance().isBinding = true;
					UserUtils.getSharedInstance().RequestVk(SettingsActivity.this);
				}
			}
		});
		final TextView textFacebook = (TextView) findViewById(R.id.textFacebook);
		final LinearLayout btnFacebook = (LinearLayout) findViewById(R.id.btnFacebook);
		btnFacebook.setOnClickListener(new OnClickListener()
		{
			public void onClick(View arg0)
			{
				if (!isFacebookBinded)
				{
					UserUtils.getSharedInstance().isBinding = true;
					UserUtils.getSharedInstance().RequestFacebook(SettingsActivity.this);
				}
			}
		});
		final TextView textGoogle = (TextView) findViewById(R.id.textGoogle);
		final LinearLayout btnGoogle = (LinearLayout) findViewById(R.id.btnGoogle);
		btnGoogle.setOnClickListener(new OnClickListener()
		{
			public void onClick(View arg0)
			{
				if (!isGoogleBinded)
				{
					UserUtils.getSharedInstance().isBinding = true;
					UserUtils.getSharedInstance().RequestGoogle(SettingsActivity.this);
				}
			}
		});
		final TextView textLastFm = (TextView) findViewById(R.id.textLastFm);
		final LinearLayout btnLastFm = (LinearLayout) findViewById(R.id.btnLastFm);
		btnLastFm.setOnClickListener(new OnClickListener()
		{
			public void onClick(View arg0)
			{
				if (!isLastFmBinded)
				{
					UserUtils.getSharedInstance().isBinding = true;
					UserUtils.getSharedInstance().RequestLastFm(SettingsActivity.this);
				}
			}
		});
		final TextView textMainAccount = (TextView) findViewById(R.id.textMainAccount);
		final LinearLayout btnMainAccount = (LinearLayout) findViewById(R.id.btnMainAccount);
		// The main account can only be created here, never removed: once isMainBinded is true, a
		// tap does nothing.
		btnMainAccount.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				if (!isMainBinded)
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(SettingsActivity.this);
					alert.setTitle(TTApplication.R().getString(R.string.j__dialog__settings__create_account));
					
					// The dialog body is built in code as a vertical column: login label, login
					// field, password label and masked password field.
					LinearLayout container = new LinearLayout(SettingsActivity.this);
					container.setOrientation(LinearLayout.VERTICAL);
					final EditText newLogin = new EditText(SettingsActivity.this);
					final EditText newPass = new EditText(SettingsActivity.this);
					newPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					TextView tvOld = new TextView(SettingsActivity.this);
					tvOld.setText(TTApplication.R().getString(R.string.ui__common__login));
					TextView tvNew = new TextView(SettingsActivity.this);
					tvNew.setText(TTApplication.R().getString(R.string.ui__common__password));
					container.addView(tvOld);
					container.addView(newLogin);
					container.addView(tvNew);
					container.addView(newPass);

					alert.setView(container);

					alert.setPositiveButton(TTApplication.R().getString(R.string.j__dialog__save), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// The login and password are sent as typed, even if empty. On success
							// the main account is marked bound and the entered login is shown. On
							// failure the server's error is shown while the screen is in the
							// foreground.
							UserUtils.getSharedInstance().CreateLogin(newLogin.getText().toString(), newPass.getText().toString(), new OnCreateLogin()
							{
								public void loginCreateFailed(String error)
								{
									if(isActivityAvailable){
										showTextAlertDialog(TTApplication.R().getString(R.string.j__dialog__error), TTApplication.R().getString(R.string.j__dialog__settings__alert_unable_to_create_login) + " " + error, null, false);
									}
								}
								
								public void loginCreate()
								{
									isMainBinded = true;
									textMainAccount.setText(newLogin.getText().toString());
								}
								
							});
						}
					});

					alert.setNegativeButton(TTApplication.R().getString(R.string.j__dialog__cancel), null);

					alert.show();
				}
			}
		});
		// A reply with what 2 carries a JSON array string in obj, one entry per linked account.
		// Each entry is dispatched by account_type, case-insensitively. A reply with what 1 goes
		// to the default Handler. Entries without account_type, or with another type, are skipped.
		UserUtils.getSharedInstance().UserAccountInfo(new Handler()
		{
			public void handleMessage(Message msg)
			{
				if (msg.what == 2)
					try
					{
						JSONArray array = new JSONArray((String) msg.obj);
						for (int i = 0; i < array.length(); i++)
						{
							// Each element is read as a string and parsed again. This works
							// whether the array holds JSON objects or strings containing them,
							// since getString returns an object's text form.
							JSONObject obj = new JSONObject(array.getString(i));
							if (obj.has("account_type"))
							{
								String accountType = obj.getString("account_type");
								if (accountType.equalsIgnoreCase("vkontakte"))
								{
									isVkontakteBinded = true;
									infiltrateAccount(obj, btnVkontakte, textVkontakte, 0);
								} else if (accountType.equalsIgnoreCase("facebook"))
								{
									isFacebookBinded = true;
									infiltrateAccount(obj, btnFacebook, textFacebook, 1);
								} else if (accountType.equalsIgnoreCase("google"))
								{
									infiltrateAccount(obj, btnGoogle, textGoogle, 2);
									isGoogleBinded = true;
								}  else if (accountType.equalsIgnoreCase("login")) {
									// The login account only shows its id. Its row keeps the
									// create-login listener, which now does nothing.
									isMainBinded = true;
									textMainAccount.setText(obj.getString("account_id"));
								}
							}

						}
					} catch (JSONException e)
					{
						Utils.reportError(e, false);
						e.printStackTrace();
					}
				else if (msg.what == 1)
					super.handleMessage(msg);
			}
		});
		// A second request reads the Last.fm link. A value that is neither empty nor the text null
		// counts as linked; the text null is checked because org.json's getString returns it for a
		// JSON null.
		UserUtils.getSharedInstance().UserInfo(new Handler()
		{
			public void handleMessage(Message msg)
			{
				if (msg.what == 2)
					try
					{
						JSONObject jsonObject = new JSONObject((String) msg.obj);
						if (jsonObject.has("lastfm_account_id"))
						{
							String lastfmId = jsonObject.getString("lastfm_account_id");
							if (!lastfmId.equals("null") && !lastfmId.equals(""))
							{
								isLastFmBinded = true;
								textLastFm.setText(lastfmId);
								final SharedPreferences mPrefs = getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, MODE_PRIVATE);
								final SharedPreferences.Editor ed = mPrefs.edit();
								// Each time a linked account is reported, scrobbling is turned on
								// both in preferences and in the running service. An unbind turns
								// both off and restores the scrobbling prompt.
								ed.putBoolean(Constants.SP_SCROBBLING_ENABLED, true);
								ed.commit();
								if(PlayerService.getSharedService() != null)
									PlayerService.getSharedService().setIsScrobblingEnabled(true);
								
								final OnUserUnBind onUserLfUnBind = new OnUserUnBind()
								{
									public void userAccountUnBinded()
									{
										isLastFmBinded = false;
										textLastFm.setText(TTApplication.R().getString(R.string.ui__settings__enable_scrobbling));
										ed.putBoolean(Constants.SP_SCROBBLING_ENABLED, false);
										ed.commit();
										if(PlayerService.getSharedService() != null)
											PlayerService.getSharedService().setIsScrobblingEnabled(false);
									}
									public void userFailedToUnBind (String error)
									{
										if (isActivityAvailable)
											showTextAlertDialog(TTApplication.R().getString(R.string.j__dialog__error), TTApplication.R().getString(R.string.j__dialog__settings__alert_unable_to_unbind_account) + " " + error, null, false);
									}
								};
								// Replaces the bind-only listener from above with one that unbinds
								// while linked and binds again after an unbind.
								btnLastFm.setOnClickListener(new OnClickListener()
								{
									public void onClick(View v)
									{
										if(!isLastFmBinded){
											UserUtils.getSharedInstance().isBinding = true;
											UserUtils.getSharedInstance().RequestLastFm(SettingsActivity.this);
										} else
										{
											UserUtils.getSharedInstance().UnBindLastFm(onUserLfUnBind);
										}
									}
								});
							}
						}
					} catch (JSONException e)
					{
						Utils.reportError(e, false);
						e.printStackTrace();
					}
				else if (msg.what == 1)
					super.handleMessage(msg);
			}
		});
	}
	
	/**
	 * Closes the chooser, then normalizes and saves the chosen path. A path ending in the app
	 * sub-path is trimmed to its parent, so the stored main path never ends with it; picking the
	 * main path plus the sub-path stores just the main path. An empty path, or one equal to the
	 * current main path, changes nothing. Migration receives the new base path and the old path
	 * with the sub-path appended. It starts only when PlayerService is running, but the preference
	 * is saved either way.
	 */
	public void onSelectDirectory(DirectoryChooserFragment chooserFragment, String path) 
	{
		if(chooserFragment != null)
			chooserFragment.dismissAllowingStateLoss();
		
		if(!TextUtils.isEmpty(path))
		{
			if(path.endsWith(Constants.DRARALIX_SUB_PATH))
				path = path.substring(0, path.length() - Constants.DRARALIX_SUB_PATH.length()); 
			
			String oldPath = Utils.getMainPath();
			if(!oldPath.equals(path))
			{
				mPrefs.edit().putString(Constants.SP_MAIN_PATH, path).commit();
				refreshPathField();
				oldPath = oldPath + Constants.DRARALIX_SUB_PATH;
				
				PlayerService playerService = PlayerService.getSharedService();
				if(playerService != null)
				{
					playerService.startDirMigrate(path, oldPath);
				}
			}
		}
	}
	
	/**
	 * Cancelling only closes the chooser; the stored path stays as it was.
	 */
	public void onCancelChooser(DirectoryChooserFragment chooserFragment) 
	{
		chooserFragment.dismissAllowingStateLoss();
	}

	/**
	 * Shows cloud storage as free of limit in binary gigabytes, or the unlimited text when
	 * files_size_limit is -1, and saves that text for the next opening. Example: a limit of
	 * 10,737,418,240 and usage of 2,147,483,648 leave 8,589,934,592 free, shown as 8 and 10. A
	 * reply lacking either field changes nothing, and parse errors are reported.
	 */
	private UserUtils.OnReceiveUserInfo onReceiveUserInfo = new UserUtils.OnReceiveUserInfo() 
	{
		public void userInfoReceived(String response) 
		{
			try 
			{
				JSONObject jsonObject = new JSONObject(response);
				if(jsonObject.has("files_size") && jsonObject.has("files_size_limit"))
				{
					long filesSize = jsonObject.getLong("files_size");
					long filesSizeLimit = jsonObject.getLong("files_size_limit");
					
					final TextView textFreeSpaceCloud = (TextView) findViewById(R.id.textFreeSpaceCloud);
					String freeSpaceInCloud;
					if(filesSizeLimit != -1)
					{
						// The long subtraction is exact; dividing by the double constant below
						// makes the division floating-point.
						long freeSpace = filesSizeLimit - filesSize;
						
						final DecimalFormat twoDecimalForm = new DecimalFormat("#.##");
						
						String freeSp = twoDecimalForm.format(freeSpace / 1.073741824E09);
						String totalSp = twoDecimalForm.format(filesSizeLimit / 1.073741824E09);
						final String gbSuffix = TTApplication.R().getString(R.string.j__android__SettingsActivity__space_gb_space);
						final String fromPreposition = TTApplication.R().getString(R.string.j__android__SettingsActivity__from_preposition);
						freeSpaceInCloud = freeSp + gbSuffix + fromPreposition + totalSp + gbSuffix;  
						textFreeSpaceCloud.setText(freeSpaceInCloud);
					} else {
						freeSpaceInCloud = TTApplication.R().getString(R.string.ui__settings__unlimited);
						textFreeSpaceCloud.setText(TTApplication.R().getString(R.string.ui__settings__unlimited));
					}
					
					saveSimplePropertyToSharedPrefs(Constants.USER_FREE_SPACE_IN_CLOUD, freeSpaceInCloud, 3);
				}
			} catch (Exception e) {
				Utils.reportError(e, false);
				e.printStackTrace();
			}
		}
		
		// A failed request leaves the saved cloud text on screen.
		public void faidedToReceiveUserInfo() {}
	};
	
	/**
	 * Receives the results of the bind calls made in onResume. Both outcomes clear isBinding.
	 * Success refreshes every account row through getAccounts; failure shows the error only while
	 * the screen is in the foreground.
	 */
	UserUtils.OnUserBind onUserBind = new UserUtils.OnUserBind()
	{
		public void userFailedToBind(String error)
		{
			UserUtils.getSharedInstance().isBinding = false;
			if(isActivityAvailable){
				showTextAlertDialog(TTApplication.R().getString(R.string.j__dialog__error), TTApplication.R().getString(R.string.j__dialog__settings__alert_unable_to_bind_account) + " " + error, null, false);
			}
		}
		
		public void userAccountBinded()
		{
			UserUtils.getSharedInstance().isBinding = false;
			getAccounts();
		}
	};
	
	/**
	 * The autostart and offline dialogs only inform the user. They pass no positive listener and
	 * false, unlike logout.
	 */
	private void showAlertAutostart()
	{
		String title = TTApplication.R().getString(R.string.j__dialog__settings__alert_autostart_title);
		String text = TTApplication.R().getString(R.string.j__dialog__settings__alert_autostart);
		
		showTextAlertDialog(title, text, null, false);
	}
	
	private void showAlertOfflineMode()
	{
		String title = TTApplication.R().getString(R.string.j__dialog__settings__alert_offline_mode_title);
		String text = TTApplication.R().getString(R.string.j__dialog__settings__alert_offline_mode);
		
		showTextAlertDialog(title, text, null, false);
	}
	
	private void showAlertLogout()
	{
		String title = TTApplication.R().getString(R.string.j__dialog__settings__alert_logout_title);
		String text = TTApplication.R().getString(R.string.j__dialog__settings__alert_logout);
		
		// Confirming logout picks a path by push registration. With no stored registration id, the
		// user is logged out directly. Otherwise the device must be online to unregister first;
		// when offline, the user is asked to retry later and stays logged in.
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog,int whichButton)
			{
				final String regId = GcmUtils.getRegistrationId(TTApplication.getAppContext());
				if(regId.equals(""))
				{
					doSimpleLogout();
				} else
				{
					
					TTOfflineStorage offlineStorage = TTOfflineStorage.getSharedInstance();
					if(offlineStorage.isNetworkAvailable())
					{
						doGcmLogout(regId, null);
					} else
					{
						String text = TTApplication.R().getString(R.string.j__dialog__alert_no_internet_connection_try_again_later);
						showTextAlertDialog(null, text, null, false);
					}
				}
			}
		};
		
		showTextAlertDialog(title, text, positiveListener, true);	
	}
	
	/**
	 * When the service is running, clears its error songs and state. It then logs out, blanks the
	 * auth cookie and opens LoginActivity. FLAG_ACTIVITY_CLEAR_TOP closes the activities above an
	 * existing LoginActivity in the task instead of stacking a new one.
	 */
	private void doSimpleLogout()
	{
		if(PlayerService.getSharedService() != null)
		{
			PlayerService.getSharedService().cleanErrorSongs();
			PlayerService.getSharedService().requestCleanState();
		}
		
		UserUtils.getSharedInstance().Logout();
		RequestUtils.getInstance().setAuthCookie("");
		
		Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
	}
	
	/**
	 * Unregisters from push messaging in the background. Only when that succeeds is the stored id
	 * deleted and the server asked to drop regId, with handler passed through. onPostExecute logs
	 * out in every case, so a failed unregister still signs the user out but keeps the local id.
	 */
	private void doGcmLogout(final String regId, final Handler handler)
	{
		(new ConcurrentAsyncTask<Void, Void, Void>()
		{
			boolean allIsOk = true;
			
			protected Void doInBackground(Void ... v)
			{
				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(SettingsActivity.this); 
				try
				{
					// unregister is a blocking network call, which is why it runs in
					// doInBackground.
					gcm.unregister();
				} catch (IOException e)
				{
					Utils.reportError(e, false);
					e.printStackTrace();
					allIsOk = false;
				}
				
				if(allIsOk)
				{
					GcmUtils.deleteRegistrationId(TTApplication.getAppContext());
					UserUtils.getSharedInstance().GCM_deleteRegId(regId, handler);
				}
				
				return null;
			}
			
			protected void onPostExecute(Void v)
			{
				doSimpleLogout();
			}
		}).run();
	}
	
	/**
	 * Restores isActivityAvailable and handles a redirect carried in the intent data. oauth_srv
	 * picks the service, and code goes to that service's bind call, whose result reaches
	 * onUserBind. An unknown service name is ignored. This also runs when the offline checkbox
	 * calls it directly.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		isActivityAvailable = true;
		Uri uri = getIntent().getData();
		// a redirect is handled once, not again each time the screen comes back
		getIntent().setData(null);
		if(uri != null)
		{
			String oauth_srv = uri.getQueryParameter("oauth_srv");
			String code = uri.getQueryParameter("code");
			if(oauth_srv.equalsIgnoreCase("facebook"))
			{
				UserUtils.getSharedInstance().BindFacebook(code, onUserBind);
				
			} else if(oauth_srv.equalsIgnoreCase("vkontakte"))
			{
				UserUtils.getSharedInstance().BindVk(code, onUserBind);
				
			} else if(oauth_srv.equalsIgnoreCase("google"))
			{
				UserUtils.getSharedInstance().BindGoogle(code, onUserBind);
				
			} else if(oauth_srv.equalsIgnoreCase("lastfm"))
			{
				UserUtils.getSharedInstance().BindLastFm(code, onUserBind);
				
			} 
		}
	}
	
	@Override
	protected void onPause()
	{
		// The flag is cleared before super.onPause, so callbacks see the paused state from the
		// start of the pause.
		isActivityAvailable = false;
		super.onPause();
	}
	
	@Override
	public void onStop()
	{
		// Analytics activity tracking starts in onStart and stops here, covering the period the
		// screen is visible.
		EasyTracker.getInstance(this).activityStop(this);
		super.onStop();
	}
	
	@Override
	public void onStart()
	{
		EasyTracker.getInstance(this).activityStart(this);
		super.onStart();
	}
}
