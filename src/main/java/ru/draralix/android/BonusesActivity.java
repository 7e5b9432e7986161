/*
 * Screen offering two bonuses, each behind a button that first logs an analytics event and then
 * opens a dialog. The increase-space path asks for confirmation, then checks network access and
 * the phone's telephony state before opening SmsActivity or showing an error dialog. The
 * promo-code path shows a dialog with a single-line text field. onStart and onStop report the
 * activity's visibility to the analytics tracker. All user-facing strings come from the
 * application's resources via TTApplication.R().
 */
package ru.draralix.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.method.SingleLineTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.analytics.tracking.android.EasyTracker;

import ru.draralix.common.GoogleAnalyticsUtils;
import ru.draralix.common.TTOfflineStorage;

public class BonusesActivity extends TTActivity {
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The pixel format and no-title feature are set before super.onCreate and setContentView
		// because requestWindowFeature must run before any content is added.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout._new_bonuses);
		initializeMainViews();
		
		// The layout must declare these ids as LinearLayouts, or the casts throw
		// ClassCastException.
		LinearLayout btnIncreaseSpaceInCloud = (LinearLayout) findViewById(R.id.btnIncreaseSpaceInCloud);
		btnIncreaseSpaceInCloud.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GoogleAnalyticsUtils.sendEvent(BonusesActivity.this, "ui_action", "button_press", "bonus_increase_space_in_cloud_button", 1L);
				showIncreaseSpaceAlert();
			}
		});
		
		LinearLayout btnPromoCode = (LinearLayout) findViewById(R.id.btnPromoCode);
		btnPromoCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GoogleAnalyticsUtils.sendEvent(BonusesActivity.this, "ui_action", "button_press", "bonus_promo_code_button", 1L);
				showPromoCodeAlert();
			}
		});
	}    

	private void showPromoCodeAlert() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(TTApplication.R().getString(R.string.j__android__BonusesActivity__enter_promo_code));

		// setLines(1) together with SingleLineTransformationMethod keeps the field to one visible
		// line and displays any newline as a space.
		final EditText input = new EditText(this);
		input.setLines(1);
		input.setTransformationMethod(new SingleLineTransformationMethod());
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		// With a null listener the cancel button only dismisses the dialog.
		alert.setNegativeButton(TTApplication.R().getString(R.string.j__android__TrackInfoActivity__cancel), null);
		alert.show();
	}


	private void showIncreaseSpaceAlert(){
		String title = TTApplication.R().getString(R.string.j__android__BonusesActivity__increase_space);
		String text = TTApplication.R().getString(R.string.j__android__BonusesActivity__increase_space_text);
		// The network and SIM checks run only after the user confirms with the dialog's positive
		// button.
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				checkOfflineAndSimCardAvailibility();
			}
		}; 
		showTextAlertDialog(title, text, positiveListener, true);
	}

	private void showSimCardAlert(){
		String title = TTApplication.R().getString(R.string.j__dialog__error);
		String text = TTApplication.R().getString(R.string.j__android__BonusesActivity__sim_card_alert_text);
		showTextAlertDialog(title, text, null, false);
	}
	
	private void checkOfflineAndSimCardAvailibility() {
		// When offline, only the offline alert is shown and telephony is never queried.
		if(!TTOfflineStorage.getSharedInstance().isNetworkAvailable()){
			showAlertNotAvailableInOffline();
		} else {
			TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			int phoneType = telMgr.getPhoneType();
			// CDMA phones go straight to SMS without a SIM check, and GSM phones need
			// SIM_STATE_READY. Any other type, such as PHONE_TYPE_NONE on a device without
			// telephony, gets the SIM error.
			switch (phoneType) {
			case TelephonyManager.PHONE_TYPE_CDMA:
				goToSmsActivity();
				break;
			case TelephonyManager.PHONE_TYPE_GSM:
				if (telMgr.getSimState()==TelephonyManager.SIM_STATE_READY) 
					goToSmsActivity();
				else 
					showSimCardAlert();
				break;
			default:
				showSimCardAlert();
				break;
			}
		}
	}

	private void goToSmsActivity(){
		Intent intent = new Intent(this, SmsActivity.class);
		startActivity(intent);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Tracking starts after super.onStart and stops in onStop, so the analytics session spans
		// exactly the visible period.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

}
