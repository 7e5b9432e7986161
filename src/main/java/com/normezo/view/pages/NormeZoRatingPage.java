/*
 * Builds and runs the rate-the-app page. onCreate inflates the layout and hands the three option
 * buttons the shared click listener. configurePage, run from the base class's onResume, fills the
 * top icon, header titles and buttons from the per-event UI configuration, and falls back to
 * bundled strings, drawables and colors wherever a configured value is empty or null. onClick
 * closes the activity first and then acts on the tapped button: it opens the store listing, starts
 * feedback or records a postponement. Each outcome is reported to the SDK and, except the
 * store-missing error, to the registered listener.
 */
package com.normezo.view.pages;

import static com.normezo.sdk.NormeZo.getConf;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.normezo.R;
import com.normezo.sdk.NormeZo;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventResult;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventSubResult;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;
import com.normezo.sdk.NormeZoConfiguration.NormeZoPageConf;
import com.normezo.view.base.NormeZoActivity;
import com.normezo.view.util.NormeZoUtils;

import java.util.List;

/**
 * Package-private, so instances come from NormeZoRulePageBase.createPageByEventType for
 * REQUEST_FOR_RATE_EVENT.
 */
final class NormeZoRatingPage extends NormeZoRulePageBase {

	public NormeZoRatingPage(	Bundle params,
								NormeZoEventTypes eventType) {
		super(params, eventType);
	}

	@Override
	public void onCreate(NormeZoActivity activity,
			OnClickListener onClickListener) {
		// The content view must be set before any findViewById call here or in configurePage, or
		// the lookups find no views.
		activity.setContentView(R.layout.tap_reason_style1_dialog);
		activity.findViewById(R.id.normeZoOption1Btn).setOnClickListener(
				onClickListener);
		activity.findViewById(R.id.normeZoOption2Btn).setOnClickListener(
				onClickListener);
		activity.findViewById(R.id.normeZoOption3Btn).setOnClickListener(
				onClickListener);
	}

	@Override
	@SuppressLint("ResourceAsColor")
	protected void configurePage(NormeZoActivity activity) {
		try {
			// With no configuration for this event type the method returns early, leaving every
			// view as the inflated layout defines it.
			NormeZoPageConf ratingPageConf = NormeZo.getConf().getUiConfByEventType(this.getEventType());
			if(ratingPageConf == null){
				return;
			}
			final ImageView img = (ImageView) activity.findViewById(R.id.normeZoTopImg);
			// A configured drawable takes precedence over the bundled stars image, and GONE rather
			// than INVISIBLE lets the header take up the freed space.
			if(ratingPageConf.isShowTopIcon()){
				img.setVisibility(View.VISIBLE);
				if(ratingPageConf.getTopIconDrawable()!=null){
					img.setImageDrawable(ratingPageConf.getTopIconDrawable());
				}
				else{
					img.setImageResource(R.drawable.tap_reason_rate_stars);	
				}
			}
			else{
				img.setVisibility(View.GONE);	
			}
			// Set main title
			TextView mainTitle = (TextView) activity.findViewById(R.id.normeZoMainHeaderTxt);
			// An empty or null configured title falls back to a format string filled with the app
			// name from the global configuration; the secondary title below follows the same rule.
			if(TextUtils.isEmpty(ratingPageConf.getMainTitle())){
				mainTitle.setText(activity.getString(R.string.tap_reason_rate_dialog_main_title_text, getConf().getAppName()));
			}
			else{
				mainTitle.setText(ratingPageConf.getMainTitle());
			}
			NormeZoUtils.setTextColor(mainTitle, ratingPageConf.getMainTitleTextColor(), activity.getResources().getColor(R.color.tap_reason_white));
			// Set secondary title
			TextView secondaryTitle = (TextView) activity.findViewById(R.id.normeZoSecondaryHeaderTxt);
			if(TextUtils.isEmpty(ratingPageConf.getSecondaryTitle())){
				secondaryTitle.setText(activity.getString(R.string.tap_reason_rate_dialog_secondary_title_text, getConf().getAppName()));
			}
			else{
				secondaryTitle.setText(ratingPageConf.getSecondaryTitle());
			}
			NormeZoUtils.setTextColor(secondaryTitle, ratingPageConf.getSecondaryTitleTextColor(), activity.getResources().getColor(R.color.tap_reason_white));

			// Unlike the option buttons, the header passes 0 in the two positions where the
			// buttons pass their selected-state colors.
			NormeZoUtils.setBackgroundColor(activity.findViewById(R.id.normeZoMainMsgLayout), ratingPageConf.getHeaderBGColor(), R.color.tap_reason_green, 0, 0);

			// 	Set rating option button
			final TextView ratingBtnText = (TextView) activity.findViewById(R.id.normeZoOption1BtnTxt);
			if(TextUtils.isEmpty(ratingPageConf.getOption1BtnText())){
				ratingBtnText.setText(R.string.tap_reason_rate_dialog_rate_app);
			}
			else{
				ratingBtnText.setText(ratingPageConf.getOption1BtnText());
			}
			NormeZoUtils.setTextViewStyle(ratingBtnText, ratingPageConf.isOption1BtnTextIsBold());
			
			NormeZoUtils.setBackgroundColor(activity.findViewById(R.id.normeZoOption1Btn),
											  ratingPageConf.getOption1BtnBGColor(),
											  R.color.tap_reason_white,
											  ratingPageConf.getDefaultSelectedBackgroundColor(),
											  R.color.tap_reason_default_selected_color);
			
			NormeZoUtils.setTextColor(ratingBtnText, ratingPageConf.getOption1BtnTextColor(), activity.getResources().getColor(R.color.tap_reason_black));
			
			// Set the image for the Rating option button
			final ImageView ratingImgBtn = (ImageView) activity.findViewById(R.id.normeZoOption1BtnIcn);
			if(ratingPageConf.isOption1BtnTextShowIcon()){
				// The store icon is always the bundled drawable; the configuration only decides
				// whether it is shown.
				ratingImgBtn.setImageResource(R.drawable.tap_reason_google_play);
				ratingImgBtn.setVisibility(View.VISIBLE);
				// Copying from the current params keeps only width and height, so the centering
				// and side rules are added to a fresh rule set each time configurePage runs.
				final LayoutParams layoutParams = new RelativeLayout.LayoutParams(ratingImgBtn.getLayoutParams());
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				// Make sure the image is placed to the right place (side) even in RTL apps
				if(getConf().isRtl()){
					layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.normeZoOption1BtnTxt);
				}
				else{
					layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.normeZoOption1BtnTxt);	
				}
				ratingImgBtn.setLayoutParams(layoutParams);
			}
			else{
				ratingImgBtn.setVisibility(View.GONE);
			}

			// 	Set needs improvement button
			final View needsImprovementBtnLayout = activity.findViewById(R.id.normeZoOption2Btn);
			final View needsImprovementBtnSeparator = activity.findViewById(R.id.normeZoOption2BtnSeparator);
			// The separator is shown and hidden together with the second button so no lone divider
			// remains when the button is off.
			if(ratingPageConf.isShowOption2Btn()){
				needsImprovementBtnLayout.setVisibility(View.VISIBLE);
				needsImprovementBtnSeparator.setVisibility(View.VISIBLE);
				final TextView needsImprovementBtnText = (TextView) activity.findViewById(R.id.normeZoOption2BtnTxt);
				if(TextUtils.isEmpty(ratingPageConf.getOption2BtnText())){
					needsImprovementBtnText.setText(R.string.tap_reason_rate_dialog_needs_improvement);
				}
				else{
					needsImprovementBtnText.setText(ratingPageConf.getOption2BtnText());
				}
				NormeZoUtils.setTextViewStyle(needsImprovementBtnText, ratingPageConf.isOption2BtnTextIsBold());
				
				NormeZoUtils.setBackgroundColor(needsImprovementBtnLayout,
												  ratingPageConf.getOption2BtnBGColor(),
												  R.color.tap_reason_white,
												  ratingPageConf.getDefaultSelectedBackgroundColor(),
												  R.color.tap_reason_default_selected_color);
				
				NormeZoUtils.setTextColor(needsImprovementBtnText, ratingPageConf.getOption2BtnTextColor(), activity.getResources().getColor(R.color.tap_reason_black));
			}
			else{
				needsImprovementBtnLayout.setVisibility(View.GONE);
				needsImprovementBtnSeparator.setVisibility(View.GONE);
			}

			//	Set remind later button
			final View remindLaterBtnLayout = activity.findViewById(R.id.normeZoOption3Btn);
			// The third button has no separator of its own to toggle.
			if(ratingPageConf.isShowOption3Btn()){
				remindLaterBtnLayout.setVisibility(View.VISIBLE);
				final TextView remindLaterBtnText = (TextView) activity.findViewById(R.id.normeZoOption3BtnTxt);
				if(TextUtils.isEmpty(ratingPageConf.getOption3BtnText())){
					remindLaterBtnText.setText(R.string.tap_reason_rate_dialog_remind_later_option);
				}
				else{
					remindLaterBtnText.setText(ratingPageConf.getOption3BtnText());
				}
				NormeZoUtils.setTextViewStyle(remindLaterBtnText, ratingPageConf.isOption3BtnTextIsBold());
				NormeZoUtils.setTextColor(remindLaterBtnText, ratingPageConf.getOption3BtnTextColor(), activity.getResources().getColor(R.color.tap_reason_black));
				
				NormeZoUtils.setBackgroundColor(remindLaterBtnLayout,
												  ratingPageConf.getOption3BtnBGColor(),
												  R.color.tap_reason_white,
												  ratingPageConf.getDefaultSelectedBackgroundColor(),
												  R.color.tap_reason_default_selected_color);
			}
			else{
				remindLaterBtnLayout.setVisibility(View.GONE);
			}
		} catch (Exception exception) {
			// Any failure part way through is only logged, so views configured before the failing
			// step keep their new values and later ones keep their previous state.
			Log.e("NormeZo", "Error parsing rating page configuration", exception);
		}
	}

	@Override
	public void onClick(NormeZoActivity activity, View v) {
		// finish() runs before dispatch, yet the activity still works as a Context below for
		// getString, getPackageManager and startActivity.
		activity.finish();
		int viewId = v.getId();
		if (viewId == R.id.normeZoOption1Btn) {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(getConf().getGooglePlayIntentUri(activity)));
			// Resolving the intent first ensures the positive result is reported and the intent
			// launched only when some installed app can open the store URI.
			List<ResolveInfo> appStores = activity.getPackageManager().queryIntentActivities(intent, 0);
			if (appStores != null && !appStores.isEmpty()) {
				notifyEventResult(NormeZoEventTypes.REQUEST_FOR_RATE_EVENT,
						NormeZoEventResult.POSITIVE);
				NormeZo.reportEventResult(NormeZoEventTypes.REQUEST_FOR_RATE_EVENT,
						NormeZoEventResult.POSITIVE);
				activity.startActivity(intent);
			}
			else {
				// This error path reports to the SDK only; the listener receives no result.
				NormeZo.reportEventResult(NormeZoEventTypes.REQUEST_FOR_RATE_EVENT,
						NormeZoEventResult.ERROR,
						NormeZoEventSubResult.ERROR_OPENING_APPSTORE);
			}
		} 
		else if (viewId == R.id.normeZoOption2Btn) {
			notifyEventResult(NormeZoEventTypes.REQUEST_FOR_RATE_EVENT,
					NormeZoEventResult.FEEDBACK);
			NormeZo.reportEventResult(NormeZoEventTypes.REQUEST_FOR_RATE_EVENT,
					NormeZoEventResult.FEEDBACK);
			// A listener that returns true from onNormeZoUserFeedback takes over feedback handling
			// and suppresses the default email chooser; with no listener the chooser is always
			// shown.
			boolean userOverrideDefaultAction = false;
			try{
				if(getConf().getOnEventResultListener() != null){
					userOverrideDefaultAction = getConf().getOnEventResultListener().onNormeZoUserFeedback(NormeZoEventTypes.REQUEST_FOR_RATE_EVENT);
				}
				if(userOverrideDefaultAction == false){
					String title = activity.getString(R.string.tap_reason_feedback_send_email_general_feedback, getConf().getAppName());
					final Intent mailIntent = NormeZoUtils.generateEmailIntent(title);
					activity.startActivity(Intent.createChooser(mailIntent, activity.getString(R.string.tap_reason_feedback_send_mail_using_app)));
				}	
			}
			catch(Throwable tr){
				Log.e("NormeZo", "Error while trying to get feedback from user", tr);
			}
		} 
		else if (viewId == R.id.normeZoOption3Btn) {
			NormeZo.reportEventResult(NormeZoEventTypes.REQUEST_FOR_RATE_EVENT,
					NormeZoEventResult.POSTPONED);
			notifyEventResult(NormeZoEventTypes.REQUEST_FOR_RATE_EVENT,
					NormeZoEventResult.POSTPONED);
		}
	}

	@Override
	public boolean parseBundle() {
		// The rating page reads nothing from its bundle, so parsing always succeeds.
		return true;
	}
}
