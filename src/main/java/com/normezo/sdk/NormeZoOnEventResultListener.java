package com.normezo.sdk;

import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventResult;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;

/**
 * Objects that implement this listener are notified with the results of NormeZo events and are asked whether user feedback may be shown.
 * 
 */
public interface NormeZoOnEventResultListener {

	/**
	 * The callback function is called with the relevant NormeZo event and one of the possible targeting/behaviour results for that event.
	 * 
	 * @param eventType
	 *            An {@link NormeZoEventTypes} enums.
	 * @param eventResult
	 *            The result for the event.
	 */
	public void onNormeZoEventResult(NormeZoEventTypes eventType, NormeZoEventResult eventResult);

	/**
	 * Asks whether this is a good time to show user feedback.
	 * 
	 * @param eventType An {@link NormeZoEventTypes} enums.
	 * @return if the app is ready to show a feedback from user.
	 */
	public boolean onNormeZoUserFeedback(NormeZoEventTypes eventType);

}
