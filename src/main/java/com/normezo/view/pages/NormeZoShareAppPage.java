/*
 * Shows a dialog that invites the user to share text through one chosen external app, styles it
 * for that app, and reports what the user chose. parseBundle reads the target package, app type
 * and optional text from the params bundle. configurePage fills the layout from the page
 * configuration for this event type, or from per-app defaults when a value is missing. onClick
 * either launches the app's intent or postpones, and onActivityResult adds a success sub-result
 * when the launched app returns RESULT_OK. The default-style helpers switch on appType, so
 * parseBundle must have set it before configurePage runs.
 */
package com.normezo.view.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.normezo.R;
import com.normezo.sdk.NormeZo;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventResult;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventSubResult;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;
import com.normezo.sdk.NormeZoConfiguration.NormeZoPageConf;
import com.normezo.sdk.NormeZoGeneralCons.NormeZoAppType;
import com.normezo.view.base.NormeZoActivity;
import com.normezo.view.util.NormeZoUtils;

final class NormeZoShareAppPage extends NormeZoRulePageBase {
	/**
	 * Passed to startActivityForResult in onClick and matched in onActivityResult, so both places
	 * must use this same value.
	 */
	private static final int SHARE_APP_REQUEST_CODE = 1;
	/**
	 * Required: parseBundle returns false when this is null or empty, and onClick uses it to look
	 * up a launch intent.
	 */
	private String appPackageToUse;
	/**
	 * Switching on a null enum throws NullPointerException, so every getDefault* helper that
	 * switches on this needs it set.
	 */
	private NormeZoAppType appType;
	/**
	 * Optional and never validated; it stays null when the key is absent and is then put into
	 * EXTRA_TEXT as null.
	 */
	private String textToShare;

	public NormeZoShareAppPage(Bundle params, NormeZoEventTypes eventType) {
		super(params, eventType);
	}

	@Override
	public boolean parseBundle() {
		// Checking continues after a failure, so several problems can be logged in one pass; any
		// missing required value makes the result false.
		boolean validData = true;

		Bundle params = getParams();
		if (params != null && !params.isEmpty()) {

			if (params.containsKey("TR_INTENT_APP_PACKAGE_NAME_PARAM")) {
				appPackageToUse = params.getString("TR_INTENT_APP_PACKAGE_NAME_PARAM");
			}

			// This also catches a missing key, because the field is then still null; an empty
			// string fails in the same way.
			if (TextUtils.isEmpty(appPackageToUse)) {
				validData = false;
				Log.e("NormeZo", "ShareAppEvent - no app package was provided");
			}

			if (params.containsKey("TR_INTENT_APP_TYPE_PARAM")) {
				int appTypeId = params.getInt("TR_INTENT_APP_TYPE_PARAM");
				// A null return means the id is unknown, which the next check treats as invalid
				// data.
				appType = NormeZoAppType.getById(appTypeId);

				if (appType == null) {
					Log.e("NormeZo", "ShareAppEvent - Unknown app type with id - " + appTypeId);
					validData = false;
				}

			} else {
				// A missing app-type key fails validation without a log line, unlike an unknown
				// id.
				validData = false;
			}

			if (params.containsKey("TR_INTENT_TEXT_TO_SHARE_PARAM")) {
				textToShare = params.getString("TR_INTENT_TEXT_TO_SHARE_PARAM");
			}
		} else {
			validData = false;
			Log.e("NormeZo", "ShareAppEvent - Please make sure that params bundle exists in the intent");
		}

		return validData;
	}

	@Override
	public void onCreate(NormeZoActivity activity, OnClickListener onClickListener) {
		// The layout must be set before the findViewById calls, and the two ids wired here are the
		// same ones onClick compares.
		activity.setContentView(R.layout.tap_reason_style2_dialog);

		activity.findViewById(R.id.normeZoOption1BtnLayout).setOnClickListener(onClickListener);
		activity.findViewById(R.id.normeZoOption2BtnLayout).setOnClickListener(onClickListener);

	}

	@SuppressLint("ResourceAsColor")
	@Override
	protected void configurePage(NormeZoActivity activity) {
		// pageConf may be null; each section below then uses the defaults derived from appType.
		NormeZoPageConf pageConf = NormeZo.getConf().getUiConfByEventType(getEventType());

		// Setting top icon
		ImageView img = (ImageView) activity.findViewById(R.id.normeZoTopImg);
		int defaultTopIconResourceId = getDefaultTopIconByAppType();
		// With no configuration the default icon is shown and visibility is left as the layout has
		// it; a configuration can hide the icon entirely.
		if(pageConf == null){
			img.setImageResource(defaultTopIconResourceId);
		} else if (pageConf.isShowTopIcon()) {
			img.setVisibility(View.VISIBLE);
			if (pageConf.getTopIconDrawable() == null) {
				img.setImageResource(defaultTopIconResourceId);
			} else {
				img.setImageDrawable(pageConf.getTopIconDrawable());
			}
		} else {
			img.setVisibility(View.GONE);
		}

		// Setting main text
		TextView mainTitle = (TextView) activity.findViewById(R.id.normeZoMainHeaderTxt);
		int defaultMainTitle = getDefaultMainTitle();
		if(pageConf == null){
			mainTitle.setText(defaultMainTitle);
		} else {
			NormeZoUtils.setTextColor(mainTitle, pageConf.getMainTitleTextColor(), activity.getResources().getColor(R.color.tap_reason_white));
			if (TextUtils.isEmpty(pageConf.getMainTitle())) {
				mainTitle.setText(defaultMainTitle);
			} else {
				mainTitle.setText(pageConf.getMainTitle());
			}
		}

		// Setting secondary text
		TextView secondaryTitle = (TextView) activity.findViewById(R.id.normeZoSecondaryHeaderTxt);
		int secondaryTitleText = getDefaultSecondaryTitle();
		if(pageConf == null){
			// The default secondary title is a format string that receives the app name from the
			// global configuration.
			secondaryTitle.setText(activity.getString(secondaryTitleText, NormeZo.getConf().getAppName()));
		} else {
			NormeZoUtils.setTextColor(secondaryTitle, pageConf.getSecondaryTitleTextColor(), activity.getResources().getColor(R.color.tap_reason_style2_default_text_color));
			if (TextUtils.isEmpty(pageConf.getSecondaryTitle())) {
				secondaryTitle.setText(activity.getString(secondaryTitleText, NormeZo.getConf().getAppName()));
			} else {
				secondaryTitle.setText(pageConf.getSecondaryTitle());
			}
		}

		// Setting Header colors
		View mainMsgLayout = activity.findViewById(R.id.normeZoMainHeaderLayout);
		ImageView zigZagsImg =  (ImageView) activity.findViewById(R.id.normeZoHeaderSeparaterImg);
		int defaultHeaderColorResourceId = getDefaultHeaderColor();
		if(pageConf == null){
			mainMsgLayout.setBackgroundResource(defaultHeaderColorResourceId);
		} else {
			NormeZoUtils.setBackgroundColor(mainMsgLayout, pageConf.getHeaderBGColor(), defaultHeaderColorResourceId);
		}
		
		// Tinting the header separator with the header color
		if (pageConf == null || pageConf.getHeaderBGColor() == 0) {
			NormeZoUtils.changeDrawableColor(zigZagsImg.getDrawable(), activity.getResources().getColor(defaultHeaderColorResourceId));
		} else {
			NormeZoUtils.changeDrawableColor(zigZagsImg.getDrawable(), pageConf.getHeaderBGColor());
		}

		// Setting body background color
		int defaultBodyColorResource = getDefaultBackgroundColor();
		// Resolved once and reused below as the share-button text colour, the separator's stroke
		// and the separator text colour, so all three match the body.
		int bodyBGColor = activity.getResources().getColor(defaultBodyColorResource);
		if (pageConf != null && pageConf.getBodyBGColor() != 0) {
			bodyBGColor = pageConf.getBodyBGColor();
		}
		View bodyLayout = activity.findViewById(R.id.normeZoBodyLayout);
		if(pageConf == null){
			bodyLayout.setBackgroundResource(defaultBodyColorResource);
		} else {
			NormeZoUtils.setBackgroundColor(bodyLayout, pageConf.getBodyBGColor(), defaultBodyColorResource);
		}

		// Setting 1st option button - Share app
		TextView shareAppBtn = (TextView) activity.findViewById(R.id.normeZoOption1BtnTxt);
		ImageView shareBtnImg = (ImageView) activity.findViewById(R.id.normeZoOption1BtnIcn);
		View shareAppBtnLayout = activity.findViewById(R.id.normeZoOption1BtnLayout);
		int defaultOption1Text = getDefaultOption1Text();
		
		if(pageConf == null){
			shareAppBtn.setText(defaultOption1Text);
			// Without configuration the share button takes the app's header colour as its
			// background.
			NormeZoUtils.setBackgroundColor(shareAppBtnLayout, 0, defaultHeaderColorResourceId, 0, R.color.tap_reason_style2_selection_color, R.color.tap_reason_style2_border_color);
			shareBtnImg.setImageResource(R.drawable.tap_reason_23);
			NormeZoUtils.setTextColor(shareAppBtn, 0, activity.getResources().getColor(defaultBodyColorResource));
		} else {
			// Setting text
			if (TextUtils.isEmpty(pageConf.getOption1BtnText())) {
				shareAppBtn.setText(defaultOption1Text);
			} else {
				shareAppBtn.setText(pageConf.getOption1BtnText());
			}
			NormeZoUtils.setTextViewStyle(shareAppBtn, pageConf.isOption1BtnTextIsBold());
			
			// Setting background parameters
			NormeZoUtils.setBackgroundColor(shareAppBtnLayout, pageConf.getOption1BtnBGColor(), defaultHeaderColorResourceId, pageConf.getDefaultSelectedBackgroundColor(), R.color.tap_reason_style2_selection_color, R.color.tap_reason_style2_border_color);
			
			// Setting text parameters
			NormeZoUtils.setTextColor(shareAppBtn, pageConf.getOption1BtnTextColor(), bodyBGColor);
					
			// Setting icon
			if (pageConf.getOption1BtnDrawable() == null) {
				shareBtnImg.setImageResource(R.drawable.tap_reason_23);
			} else {
				shareBtnImg.setImageDrawable(pageConf.getOption1BtnDrawable());
			}
		}

		// Setting 2nd option button - Remind me later
		TextView remindLaterBtn = (TextView) activity.findViewById(R.id.normeZoOption2BtnTxt);
		ImageView remindLaterImg = (ImageView) activity.findViewById(R.id.normeZoOption2BtnIcn);
		int defaultOption2Text = getDefaultOption2Text();
		if(pageConf == null){
			remindLaterImg.setImageResource(R.drawable.tap_reason_29);
			remindLaterBtn.setText(defaultOption2Text);
			// The second button keeps a transparent background in both branches; only the
			// selected-state colour differs when a configuration exists.
			NormeZoUtils.setBackgroundColor(activity.findViewById(R.id.normeZoOption2BtnLayout), 0, android.R.color.transparent, 0, R.color.tap_reason_style2_selection_color, R.color.tap_reason_style2_border_color);
		} else {
			NormeZoUtils.setBackgroundColor(activity.findViewById(R.id.normeZoOption2BtnLayout), 0, android.R.color.transparent, pageConf.getDefaultSelectedBackgroundColor(), R.color.tap_reason_style2_selection_color, R.color.tap_reason_style2_border_color);
			if (TextUtils.isEmpty(pageConf.getOption2BtnText())) {
				remindLaterBtn.setText(defaultOption2Text);
			} else {
				remindLaterBtn.setText(pageConf.getOption2BtnText());
			}
			NormeZoUtils.setTextViewStyle(remindLaterBtn, pageConf.isOption2BtnTextIsBold());
			NormeZoUtils.setTextColor(remindLaterBtn, pageConf.getOption2BtnTextColor(), activity.getResources().getColor(R.color.tap_reason_style2_default_text_color) );
			if (pageConf.getOption2BtnDrawable() == null) {
				remindLaterImg.setImageResource(R.drawable.tap_reason_29);
			} else {
				remindLaterImg.setImageDrawable(pageConf.getOption2BtnDrawable());
			}
		}

		// Setting options separator
		int optionsSeparatorBackgroundColor = activity.getResources().getColor(defaultHeaderColorResourceId);
		int optionsSeparatorStrokeColor = bodyBGColor;
		if (pageConf != null && pageConf.getOption1BtnBGColor() != 0) {
			optionsSeparatorBackgroundColor = pageConf.getOption1BtnBGColor();
		}
		NormeZoUtils.createRoundOptionSeparator(activity.findViewById(R.id.normeZoOptionsSeparatorLayout), optionsSeparatorBackgroundColor, optionsSeparatorStrokeColor);

		TextView optionsSeparatorTxt = (TextView) activity.findViewById(R.id.normeZoOptionsSeparatorTxt);
		if (pageConf == null || TextUtils.isEmpty(pageConf.getOptionsSeparatorText())) {
			optionsSeparatorTxt.setText(R.string.tap_reason_options_separator_text);
		} else {
			optionsSeparatorTxt.setText(pageConf.getOptionsSeparatorText());
		}
		NormeZoUtils.setTextColor(optionsSeparatorTxt, 0, bodyBGColor);
	}

	/**
	 * Maps the app type to a body background colour resource; types without a case keep white.
	 */
	private int getDefaultBackgroundColor() {
		int color = R.color.tap_reason_white;

		switch (appType) {

		case FACEBOOK:
			color = R.color.tap_reason_facebook_bg;
			break;
		case TWITTER:
			color = R.color.tap_reason_twitter_bg;
			break;
		case WHATSAPP:
			color = R.color.tap_reason_whatsapp_bg;
			break;
		case VK:
			color = R.color.tap_reason_vk_bg;
			break;
		case WECHAT:
			color = R.color.tap_reason_wechat_bg;
			break;
		case KAKAO:
			color = R.color.tap_reason_kakao_bg;
			break;
		default:
			break;
		}
		return color;
	}

	/**
	 * Maps the app type to a header colour resource; types without a case keep white.
	 */
	private int getDefaultHeaderColor() {
		int color = R.color.tap_reason_white;

		switch (appType) {
		case TWITTER:
			color = R.color.tap_reason_twitter_title;
			break;
		case FACEBOOK:
			color = R.color.tap_reason_facebook_title;
			break;
		case WHATSAPP:
			color = R.color.tap_reason_whatsapp_title;
			break;
		case KAKAO:
			color = R.color.tap_reason_kakao_title;
			break;
		case VK:
			color = R.color.tap_reason_vk_title;
			break;
		case WECHAT:
			color = R.color.tap_reason_wechat_title;
			break;
		default:
			break;
		}
		return color;
	}

	/**
	 * This and the next three helpers return fixed string resources that do not vary with appType.
	 */
	private int getDefaultMainTitle() {
		int defaultMainTitle = R.string.tap_reason_share_app_main_title_text;

		return defaultMainTitle;
	}

	private int getDefaultSecondaryTitle() {
		int text = R.string.tap_reason_share_app_secondary_title_text;

		return text;
	}

	private int getDefaultOption1Text() {
		int text = R.string.tap_reason_share_app_option_btn;

		return text;
	}

	private int getDefaultOption2Text() {
		int text = R.string.tap_reason_share_app_remind_later_option_btn;

		return text;
	}

	/**
	 * Maps the app type to a default top icon; types without a case keep the generic drawable.
	 */
	private int getDefaultTopIconByAppType() {
		int defaultTopIconResourceId = R.drawable.tap_reason_10;

		switch (appType) {

		case TWITTER:
			defaultTopIconResourceId = R.drawable.tap_reason_19;
			break;
		case FACEBOOK:
			defaultTopIconResourceId = R.drawable.tap_reason_facebook_6;
			break;
		case WHATSAPP:
			defaultTopIconResourceId = R.drawable.tap_reason_whatsapp_3;
			break;
		case VK:
			defaultTopIconResourceId = R.drawable.tap_reason_vk_3;
			break;
		case WECHAT:
			defaultTopIconResourceId = R.drawable.tap_reason_wechat_2;
			break;
		case KAKAO:
			defaultTopIconResourceId = R.drawable.tap_reason_kakao_2;
			break;
		default:
			break;
		}

		return defaultTopIconResourceId;
	}

	@Override
	public void onClick(NormeZoActivity activity, View v) {

		int id = v.getId();
		if (id == R.id.normeZoOption1BtnLayout) {
			// A null intent means no launchable entry was found for the package, so an error is
			// reported and the dialog closes without notifyEventResult.
			Intent intent = NormeZoUtils.findIntentForPackage(activity.getPackageManager(), appPackageToUse);
			if (intent == null) {
				NormeZo.reportEventResult(getEventType(), NormeZoEventResult.ERROR, NormeZoEventSubResult.ERROR_APP_PACKAGE_DOESNT_EXIST);
				activity.finish();
			} else {
				intent.putExtra(Intent.EXTRA_TEXT, textToShare);
				// POSITIVE is reported on the tap, before the shared app runs; the dialog is not
				// finished so onActivityResult can still receive the result.
				NormeZo.reportEventResult(getEventType(), NormeZoEventResult.POSITIVE);
				notifyEventResult(getEventType(), NormeZoEventResult.POSITIVE);
				activity.startActivityForResult(intent, SHARE_APP_REQUEST_CODE);
			}

		} else if (id == R.id.normeZoOption2BtnLayout) {
			// Remind-later is reported as POSTPONED both globally and through notifyEventResult,
			// then the dialog closes.
			NormeZo.reportEventResult(getEventType(), NormeZoEventResult.POSTPONED);
			notifyEventResult(getEventType(), NormeZoEventResult.POSTPONED);
			activity.finish();
		}
	}

	@Override
	public void onActivityResult(NormeZoActivity activity, int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case SHARE_APP_REQUEST_CODE:

			// Only RESULT_OK adds a report, a second POSITIVE carrying the triggered-action
			// sub-result; other result codes add nothing to the one already sent in onClick.
			if (resultCode == Activity.RESULT_OK) {
				NormeZo.reportEventResult(getEventType(), NormeZoEventResult.POSITIVE,
						NormeZoEventSubResult.TRIGGERED_ACTION_RESULT_OK);
			}

			break;

		default:
			break;
		}

	}

}
