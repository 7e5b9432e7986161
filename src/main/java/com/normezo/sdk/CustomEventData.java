package com.normezo.sdk;

import android.text.TextUtils;

import com.normezo.sdk.NormeZoCustomEvent.NormeZoCustomEventResult;

import java.util.Map;

/**
 * Represent the user defined and triggered event
 * 
 */
final class CustomEventData extends BaseEvent {

	private boolean enabled;
	private NormeZoCustomEventResult customResult;
	private String label;

	@Deprecated
	CustomEventData(long phoneTimestamp, short eventType, int eventCode, Map<Short, String> dataMap, boolean enabled) {
		super(phoneTimestamp, eventType, eventCode);
		try {
			this.enabled = enabled;
			// This constructor takes enabled from the caller and needs key 5; a missing or
			// non-numeric value makes the event invalid.
			customResult = NormeZoCustomEventResult.getById(Integer.valueOf(dataMap.get((short) 5)));
			label = null;
			// Implicitly valid
		} catch (Throwable t) {
			setValid(false, t);
		}
	}

	CustomEventData(long phoneTimestamp, short eventType, int eventCode, Map<Short, String> dataMap) {
		super(phoneTimestamp, eventType, eventCode);
		try {
			// Key 14 is required to give the enabled flag.
			if (!dataMap.containsKey((short) 14)) {
				setValid(false);
			} else {
				enabled = SdkUtils.isOne(dataMap.get((short) 14));
				if (dataMap.containsKey((short) 5)) {
					customResult = NormeZoCustomEventResult.getById(Integer.valueOf(dataMap.get((short) 5)));
				} else {
					// Key 5 is optional here, so the result may be null.
					customResult = null;
				}
				label = dataMap.get((short) 13);
				// A label is required; without one the event is invalid but its other fields stay
				// set.
				if (TextUtils.isEmpty(label)) {
					setValid(false);
				}
			}
		} catch (Throwable t) {
			setValid(false, t);
		}
	}

	/**
	 * 
	 * @return <code>true</code> if the event is enabled
	 */
	boolean isEnabled() {
		return enabled;
	}

	/**
	 * May return <code>null</code> if no result was set on the event
	 * 
	 * @return the result value for the event
	 */
	NormeZoCustomEventResult getCustomResult() {
		return customResult;
	}

	/**
	 * 
	 * @return the event label
	 */
	String getLabel() {
		return label;
	}
}
