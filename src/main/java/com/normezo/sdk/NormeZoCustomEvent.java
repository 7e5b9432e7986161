/*
 * Defines two enums used for custom events: event types, three of which are each linked to one
 * NormeZoEventTypes value, and a five-level result scale keyed by integer id.
 */
package com.normezo.sdk;

public class NormeZoCustomEvent {

	public enum NormeZoCustomEventType {
		REPORT_INTERNAL_RATE_EVENT(NormeZoAdvancedListener.NormeZoEventTypes.REQUEST_FOR_RATE_EVENT), SHARE_APP_TO_FACEBOOK(NormeZoAdvancedListener.NormeZoEventTypes.SHARE_APP_TO_FACEBOOK_EVENT), SHARE_APP_TO_TWITTER(NormeZoAdvancedListener.NormeZoEventTypes.SHARE_APP_TO_TWITTER_EVENT), NEGATIVE_USER_SESSION, POSITIVE_FEEDBACK, NEGATIVE_FEEDBACK;

		/**
		 * Left null for types built with the no-argument constructor, such as
		 * NEGATIVE_USER_SESSION, so callers of getPreventsEventType get null for those types.
		 */
		private NormeZoAdvancedListener.NormeZoEventTypes[] preventsEventType;

		NormeZoCustomEventType() {
		}

		/**
		 * Chains to the no-argument constructor and then stores the varargs array. Each of the
		 * first three constants passes exactly one event type here.
		 */
		NormeZoCustomEventType(NormeZoAdvancedListener.NormeZoEventTypes... preventsEventType) {
			this();
			this.preventsEventType = preventsEventType;
		}

		NormeZoAdvancedListener.NormeZoEventTypes[] getPreventsEventType() {
			return preventsEventType;
		}
	}

	public enum NormeZoCustomEventResult {
		POSITIVE(1), VERY_POSITIVE(2), NEUTRAL(3), NEGATIVE(4), VERY_NEGATIVE(5);

		private int id;

		NormeZoCustomEventResult(int id) {
			this.id = id;
		}

		int getId() {
			return id;
		}

		/**
		 * Maps ids 1, 2, 4 and 5 to their constants. Id 3 and any unknown id, such as 0 or 9, fall
		 * through to the NEUTRAL default.
		 */
		static NormeZoCustomEventResult getById(int id) {
			NormeZoCustomEventResult eventResult = NEUTRAL;
			if (POSITIVE.getId() == id) {
				eventResult = NormeZoCustomEventResult.POSITIVE;
			} else if (VERY_POSITIVE.getId() == id) {
				eventResult = NormeZoCustomEventResult.VERY_POSITIVE;
			} else if (NEGATIVE.getId() == id) {
				eventResult = NormeZoCustomEventResult.NEGATIVE;
			} else if (VERY_NEGATIVE.getId() == id) {
				eventResult = NormeZoCustomEventResult.VERY_NEGATIVE;
			}
			return eventResult;
		}
	}
}
