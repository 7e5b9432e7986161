/*
 * A feedback dialog page with three option buttons: the first two lead to an email chooser, and
 * the third postpones. onCreate inflates the layout and attaches the given click listener to all
 * three buttons. configurePage adjusts texts, colors, the top icon and button visibility from the
 * page configuration for this page's event type, falling back to string, drawable and color
 * resources. onClick closes the activity and reports the chosen result through NormeZo and the
 * base class. configurePage depends on the views provided by the layout set in onCreate.
 */
package com.normezo.view.pages;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.normezo.R;
import com.normezo.sdk.NormeZo;
import com.normezo.sdk.NormeZoAdvancedListener;
import com.normezo.sdk.NormeZoConfiguration;
import com.normezo.sdk.NormeZoCustomEvent;
import com.normezo.view.base.NormeZoActivity;
import com.normezo.view.util.NormeZoUtils;

final class NormeZoFeedbackPage extends NormeZoRulePageBase {

    public NormeZoFeedbackPage(Bundle intentBundle, NormeZoAdvancedListener.NormeZoEventTypes eventType) {
        super(intentBundle, eventType);
    }

    @Override
    public void onCreate(NormeZoActivity activity, View.OnClickListener onClickListener) {
        // The views looked up here and in configurePage come from this layout, so it must be set
        // before any findViewById call.
        activity.setContentView(R.layout.tap_reason_style1_dialog);

        activity.findViewById(R.id.normeZoOption1Btn).setOnClickListener(onClickListener);
        activity.findViewById(R.id.normeZoOption2Btn).setOnClickListener(onClickListener);
        activity.findViewById(R.id.normeZoOption3Btn).setOnClickListener(onClickListener);
    }

    @Override
    @SuppressLint("ResourceAsColor")
    protected void configurePage(NormeZoActivity activity) {
        try {
            // A null configuration leaves the layout exactly as inflated. Any exception while
            // applying it is logged, and the remaining settings are skipped.
            NormeZoConfiguration.NormeZoPageConf pageConf = NormeZo.getConf().getUiConfByEventType(getEventType());
            if (pageConf != null) {
                //Read top icon
                ImageView img = (ImageView) activity.findViewById(R.id.normeZoTopImg);
                // A configured drawable takes precedence over the bundled feedback icon. Hiding
                // uses GONE, so the icon takes no space.
                if (pageConf.isShowTopIcon()) {
                    img.setVisibility(View.VISIBLE);
                    if (pageConf.getTopIconDrawable() != null) {
                        img.setImageDrawable(pageConf.getTopIconDrawable());
                    } else {
                        img.setImageResource(R.drawable.tap_reason_feedback_4);
                    }
                } else {
                    img.setVisibility(View.GONE);
                }

                //Main title
                TextView mainTitle = (TextView) activity.findViewById(R.id.normeZoMainHeaderTxt);
                // A null or empty configured title falls back to a string resource formatted with
                // the app name from the configuration.
                if (TextUtils.isEmpty(pageConf.getMainTitle())) {
                    mainTitle.setText(activity.getString(R.string.tap_reason_feedback_dialog_main_title_text, NormeZo.getConf().getAppName()));
                } else {
                    mainTitle.setText(pageConf.getMainTitle());
                }
                // Passes the configured text color together with white from resources as the
                // fallback.
                NormeZoUtils.setTextColor(mainTitle, pageConf.getMainTitleTextColor(), activity.getResources().getColor(R.color.tap_reason_white));

                //Secondary title
                TextView secondaryTitle = (TextView) activity.findViewById(R.id.normeZoSecondaryHeaderTxt);
                if (TextUtils.isEmpty(pageConf.getSecondaryTitle())) {
                    secondaryTitle.setText(activity.getString(R.string.tap_reason_feedback_dialog_secondary_title_text, NormeZo.getConf().getAppName()));
                } else {
                    secondaryTitle.setText(pageConf.getSecondaryTitle());
                }
                NormeZoUtils.setTextColor(secondaryTitle, pageConf.getSecondaryTitleTextColor(), activity.getResources().getColor(R.color.tap_reason_white));

                //Background color
                NormeZoUtils.setBackgroundColor(activity.findViewById(R.id.normeZoMainMsgLayout), pageConf.getHeaderBGColor(), R.color.tap_reason_green, 0, 0);

                //Option1 button
                TextView option1BtnText = (TextView) activity.findViewById(R.id.normeZoOption1BtnTxt);
                if (TextUtils.isEmpty(pageConf.getOption1BtnText())) {
                    option1BtnText.setText(R.string.tap_reason_feedback_dialog_leave_feedback);
                } else {
                    option1BtnText.setText(pageConf.getOption1BtnText());
                }

                NormeZoUtils.setTextViewStyle(option1BtnText, pageConf.isOption1BtnTextIsBold());

                //Background color
                NormeZoUtils.setBackgroundColor(activity.findViewById(R.id.normeZoOption1Btn),
                        pageConf.getOption1BtnBGColor(),
                        R.color.tap_reason_white,
                        pageConf.getDefaultSelectedBackgroundColor(),
                        R.color.tap_reason_default_selected_color);

                NormeZoUtils.setTextColor(option1BtnText, pageConf.getOption1BtnTextColor(), activity.getResources().getColor(R.color.tap_reason_black));

                // The option 1 icon is always hidden on this page.
                activity.findViewById(R.id.normeZoOption1BtnIcn).setVisibility(View.GONE);

                //Option2 button
                final View negativeFeedbackBtn = activity.findViewById(R.id.normeZoOption2Btn);
                final View negativeFeedbackBtnSeparator = activity.findViewById(R.id.normeZoOption2BtnSeparator);

                // Option 2 and its separator are shown or hidden together, so no lone divider
                // remains when the button is off.
                if (pageConf.isShowOption2Btn()) {
                    negativeFeedbackBtn.setVisibility(View.VISIBLE);
                    negativeFeedbackBtnSeparator.setVisibility(View.VISIBLE);
                    TextView text = (TextView) activity.findViewById(R.id.normeZoOption2BtnTxt);
                    if (TextUtils.isEmpty(pageConf.getOption2BtnText())) {
                        text.setText(R.string.tap_reason_feedback_dialog_leave_negative_feedback);
                    } else {
                        text.setText(pageConf.getOption2BtnText());
                    }
                    NormeZoUtils.setTextViewStyle(text, pageConf.isOption2BtnTextIsBold());

                    //Background color
                    NormeZoUtils.setBackgroundColor(negativeFeedbackBtn, pageConf.getOption2BtnBGColor(), R.color.tap_reason_white, pageConf.getOption2BtnBGColor(), R.color.tap_reason_default_selected_color);

                    NormeZoUtils.setTextColor(text, pageConf.getOption2BtnTextColor(), activity.getResources().getColor(R.color.tap_reason_black));
                } else {
                    negativeFeedbackBtn.setVisibility(View.GONE);
                    negativeFeedbackBtnSeparator.setVisibility(View.GONE);
                }

                //Option3 button
                final View remindLaterBtnLayout = activity.findViewById(R.id.normeZoOption3Btn);
                // When hidden, option 3's whole layout is removed with GONE. Its text and colors
                // are set only when it is shown.
                if (pageConf.isShowOption3Btn()) {
                    remindLaterBtnLayout.setVisibility(View.VISIBLE);

                    TextView text = (TextView) activity.findViewById(R.id.normeZoOption3BtnTxt);
                    if (TextUtils.isEmpty(pageConf.getOption3BtnText())) {
                        text.setText(R.string.tap_reason_feedback_dialog_remind_later_option);
                    } else {
                        text.setText(pageConf.getOption3BtnText());
                    }
                    NormeZoUtils.setTextViewStyle(text, pageConf.isOption3BtnTextIsBold());
                    NormeZoUtils.setTextColor(text, pageConf.getOption3BtnTextColor(), activity.getResources().getColor(R.color.tap_reason_black));

                    //Background color
                    NormeZoUtils.setBackgroundColor(remindLaterBtnLayout, pageConf.getOption3BtnBGColor(), R.color.tap_reason_white, pageConf.getDefaultSelectedBackgroundColor(), R.color.tap_reason_default_selected_color);
                } else {
                    remindLaterBtnLayout.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            Log.e("NormeZo", "Error parsing rating page configuration", e);
        }
    }

    @Override
    public void onClick(NormeZoActivity activity, View v) {
        // The activity is finished first for every clicked view. Ids other than the three options
        // trigger nothing else.
        activity.finish();

        final int viewId = v.getId();
        if (viewId == R.id.normeZoOption1Btn ||
                viewId == R.id.normeZoOption2Btn) {
            try {
                // Both option 1 and option 2 count as a POSITIVE result. The sub-result and custom
                // event type then tell general feedback (option 1) apart from negative feedback
                // (option 2).
                notifyEventResult(NormeZoAdvancedListener.NormeZoEventTypes.FEEDBACK_EVENT, NormeZoAdvancedListener.NormeZoEventResult.POSITIVE);

                if (viewId == R.id.normeZoOption1Btn) {
                    NormeZo.reportEventResult(NormeZoAdvancedListener.NormeZoEventTypes.FEEDBACK_EVENT,
                            NormeZoAdvancedListener.NormeZoEventResult.POSITIVE,
                            NormeZoAdvancedListener.NormeZoEventSubResult.POSITIVE);

                    NormeZo.reportCustomEvent(NormeZoCustomEvent.NormeZoCustomEventType.POSITIVE_FEEDBACK, activity);
                } else if (viewId == R.id.normeZoOption2Btn) {
                    NormeZo.reportEventResult(NormeZoAdvancedListener.NormeZoEventTypes.FEEDBACK_EVENT,
                            NormeZoAdvancedListener.NormeZoEventResult.POSITIVE,
                            NormeZoAdvancedListener.NormeZoEventSubResult.NEGATIVE);

                    NormeZo.reportCustomEvent(NormeZoCustomEvent.NormeZoCustomEventType.NEGATIVE_FEEDBACK, activity);
                }

                // The configured listener's return value decides whether the built-in email step
                // runs: true skips it, while no listener or false opens the chooser.
                boolean userOverrideDefaultAction = false;
                if (NormeZo.getConf().getOnEventResultListener() != null) {
                    userOverrideDefaultAction = NormeZo.getConf().getOnEventResultListener().onNormeZoUserFeedback(NormeZoAdvancedListener.NormeZoEventTypes.FEEDBACK_EVENT);
                }

                if (!userOverrideDefaultAction) {
                    String title = null;
                    // title would stay null only if viewId matched neither option, which the
                    // enclosing condition rules out.
                    if (viewId == R.id.normeZoOption1Btn) {
                        title = activity.getString(R.string.tap_reason_feedback_send_email_general_feedback, NormeZo.getConf().getAppName());
                    } else if (viewId == R.id.normeZoOption2Btn) {
                        title = activity.getString(R.string.tap_reason_feedback_send_email_negative_feedback, NormeZo.getConf().getAppName());
                    }

                    Intent email = NormeZoUtils.generateEmailIntent(title);
                    // Any failure while reporting, calling the listener or starting the chooser is
                    // caught and logged, so the click handler does not throw from this branch.
                    activity.startActivity(Intent.createChooser(email, activity.getString(R.string.tap_reason_feedback_send_mail_using_app)));
                }
            } catch (Throwable tr) {
                Log.e("NormeZo", "Error while trying to get feedback from user", tr);
            }
        } else if (viewId == R.id.normeZoOption3Btn) {
            // Option 3 reports POSTPONED both to NormeZo and through the base class's
            // notifyEventResult, with no email step.
            NormeZo.reportEventResult(NormeZoAdvancedListener.NormeZoEventTypes.FEEDBACK_EVENT, NormeZoAdvancedListener.NormeZoEventResult.POSTPONED);
            notifyEventResult(NormeZoAdvancedListener.NormeZoEventTypes.FEEDBACK_EVENT, NormeZoAdvancedListener.NormeZoEventResult.POSTPONED);
        }
    }

    /**
     * This method reads nothing from the bundle and returns true unconditionally.
     */
    @Override
    public boolean parseBundle() {
        return true;
    }
}
