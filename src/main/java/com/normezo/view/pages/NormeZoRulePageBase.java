/*
 * Base for the SDK's event pages: it holds the bundle and event type each page was built with,
 * maps an event type to its concrete page, and supplies shared hooks. onResume re-runs the
 * subclass's configurePage, so views wired in onCreate get the current configuration on every
 * resume. Results go to two places: NormeZo.reportEventResult and the optional listener through
 * notifyEventResult.
 */
package com.normezo.view.pages;

import static com.normezo.sdk.NormeZo.getConf;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;

import com.normezo.sdk.NormeZo;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventResult;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;
import com.normezo.view.base.NormeZoActivity;

public abstract class NormeZoRulePageBase {
	private Bundle params;
	private NormeZoEventTypes eventType;

	protected NormeZoRulePageBase(Bundle params, NormeZoEventTypes eventType) {
		this.params = params;
		this.eventType = eventType;
	}

	public abstract boolean parseBundle();

	public abstract void onCreate(	NormeZoActivity activity,
								OnClickListener onClickListener);

	public abstract void onClick(NormeZoActivity activity,
								View v);

	/**
	 * An event type not named in the switch leaves page null, so callers must handle a null
	 * return.
	 */
	public static NormeZoRulePageBase createPageByEventType(NormeZoEventTypes eventType, Bundle params) {
		NormeZoRulePageBase page = null;
		switch (eventType) {
		case FEEDBACK_EVENT:
			page = new NormeZoFeedbackPage(params, eventType);
			break;

		case REQUEST_FOR_RATE_EVENT:
			page = new NormeZoRatingPage(params, eventType);
			break;
			
		case SHARE_APP_TO_TWITTER_EVENT:
		case SHARE_APP_TO_FACEBOOK_EVENT:
		case SHARE_APP_TO_WHATSAPP_EVENT:
		case SHARE_APP_TO_WECHAT_EVENT:
		case SHARE_APP_TO_KAKAO_EVENT:
		case SHARE_APP_TO_VK_EVENT:
			page = new NormeZoShareAppPage(params, eventType);
			break;
		}
		return page;
	}

	/**
	 * Listener failures are caught and logged here instead of propagating into click or key
	 * handling.
	 */
	protected void notifyEventResult(NormeZoEventTypes eventType,
			NormeZoEventResult eventResult) {
		try {
			if(getConf().getOnEventResultListener() != null){
				getConf().getOnEventResultListener().onNormeZoEventResult(eventType, eventResult);	
			}
		} catch (Throwable tr) {
			Log.e("NormeZo", "Error notifying about event result", tr);
		}
	}

	protected Bundle getParams() {
		return params;
	}

	protected NormeZoEventTypes getEventType() {
		return eventType;
	}

	/**
	 * The default does nothing; pages that start activities for a result override it.
	 */
	public void onActivityResult(	NormeZoActivity activity,
									int requestCode,
									int resultCode,
									Intent data) {
		// Override if needed
	}

	public void onResume(NormeZoActivity activity){
		configurePage(activity);
	}

	@SuppressLint("ResourceAsColor")
	protected abstract void configurePage(NormeZoActivity activity);

	/**
	 * Only the back key is acted on; it reports the dismissal to both the SDK and the listener,
	 * and since the method returns nothing it does not itself consume the key.
	 */
	public void onKeyDown(	NormeZoActivity activity,
							int keyCode,
							KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			NormeZo.reportEventResult(eventType, NormeZoEventResult.DISMISSED_BY_BACK_BUTTON);
			notifyEventResult(eventType, NormeZoEventResult.DISMISSED_BY_BACK_BUTTON);
		}
	}
}
