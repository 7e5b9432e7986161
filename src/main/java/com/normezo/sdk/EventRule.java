/*
 * Turns one JSON rule into an EventRule subclass and tests whether an app context's name passes
 * the rule's suffix filters. EventRuleFactory.fromJson picks the subclass from ruleActionType,
 * marks it active and only then fills the id, activation time and suffix sets through parseFields;
 * matches later reads those sets. Conditions never come from the JSON and are attached afterwards
 * through setConditions. Two rules are equal only when they share a concrete class and an id.
 */
package com.normezo.sdk;

import android.text.TextUtils;

import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class EventRule {

	private NormeZoEventTypes eventType;
	private long id;
	private long timeToActivateInSeconds;
	private Set<String> allowedSuffixes;
	private Set<String> blockedSuffixes;
	private List<BaseEvent> conditions;
	private boolean active;

	/**
	 * Missing numbers read as 0. A key that is absent, JSON null, not an array or an empty array
	 * leaves its set null rather than empty. Empty strings are skipped and repeats collapse, so
	 * ["a","","a"] yields {"a"}.
	 */
	protected void parseFields(final NormeZoEventTypes eventType, final JSONObject json) {
		id = json.optLong("id");
		timeToActivateInSeconds = json.optLong("timeToActivateInSeconds");
		this.eventType = eventType;

		if (!json.isNull("D")) {
			JSONArray allowedJson = json.optJSONArray("D");
			if (allowedJson != null && allowedJson.length() > 0) {
				allowedSuffixes = new HashSet<String>(allowedJson.length());

				for (int i = 0; i < allowedJson.length(); i++) {
					if (!TextUtils.isEmpty(allowedJson.optString(i))) {
						allowedSuffixes.add(allowedJson.optString(i));
					}
				}
			}
		}

		if (!json.isNull("E")) {
			JSONArray blockedJson = json.optJSONArray("E");
			if (blockedJson != null && blockedJson.length() > 0) {
				blockedSuffixes = new HashSet<String>(blockedJson.length());

				for (int i = 0; i < blockedJson.length(); i++) {
					if (!TextUtils.isEmpty(blockedJson.optString(i))) {
						blockedSuffixes.add(blockedJson.optString(i));
					}
				}
			}
		}
	}

	long getId() {
		return id;
	}

	NormeZoEventTypes getEventType() {
		return eventType;
	}

	long getTimeToActivate() {
		return timeToActivateInSeconds;
	}

	List<BaseEvent> getConditions() {
		return conditions;
	}

	void setConditions(List<BaseEvent> conditions) {
		this.conditions = conditions;
	}

	boolean hasConditions() {
		return conditions != null && conditions.size() != 0;
	}

	@Override
	public int hashCode() {
		// Hashes the id alone, folding its high 32 bits into the low ones, which keeps it
		// consistent with equals.
		return 31 + (int) (id ^ (id >>> 32));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		EventRule other = (EventRule) obj;
		if (id != other.id) {
			return false;
		}
		return true;
	}

	boolean isActive() {
		return active;
	}

	void setActive(boolean active) {
		this.active = active;
	}

	// checks the context name against the allowed and blocked suffix lists
	boolean matches(AppContext info) {
		// With neither set present the result stays true. Otherwise a non-empty allowed set
		// requires the name to end with one of its suffixes, and a non-empty blocked set requires
		// it to end with none. For allowed {".Main"} and blocked {"Debug.Main"}, "app.Debug.Main"
		// fails and "app.Main" passes. Any throwable in the check, such as a null name, turns the
		// result into false.
		boolean result = true;

		try {
			if (allowedSuffixes != null || blockedSuffixes != null) {
				result = ((allowedSuffixes != null && allowedSuffixes.isEmpty() && blockedSuffixes != null && blockedSuffixes
						.isEmpty()))
						|| (allowedSuffixes != null && !allowedSuffixes.isEmpty()
								&& blockedSuffixes != null && !blockedSuffixes.isEmpty()
								&& endsWithAny(allowedSuffixes,
										info.getName()) && !endsWithAny(
											blockedSuffixes,
											info.getName()))
						|| (allowedSuffixes != null && !allowedSuffixes.isEmpty()
						&& (blockedSuffixes == null || blockedSuffixes.isEmpty()) && endsWithAny(allowedSuffixes,
								info.getName()))
						|| ((allowedSuffixes == null || allowedSuffixes.isEmpty())
								&& blockedSuffixes != null && !blockedSuffixes.isEmpty() && !endsWithAny(
								blockedSuffixes, info.getName()));
			}
		} catch (Throwable e) {
			NormeZoLog.logErrorThrowable(e);
			result = false;
		}
		if (NormeZoLog.isEnabled()) {
			NormeZoLog.logInfo(info.getName() + '-' + "[a]" + '-' + result);
		}
		return result;
	}

	/**
	 * Uses plain String.endsWith on each entry, so matching is case-sensitive and stops at the
	 * first hit.
	 */
	private boolean endsWithAny(Set<String> strings, String value) {
		for (String str : strings) {
			if (value.endsWith(str)) {
				return true;
			}
		}
		return false;
	}

	static class EventRuleFactory {
		static EventRule fromJson(JSONObject json) {

			EventRule rule = null;
			try {
				final int ruleActionType = json.optInt("ruleActionType");

				// Unknown action types return null before any subclass is built.
				if (!NormeZoEventTypes.isValidType(ruleActionType)) {
					return rule;
				}

				final NormeZoEventTypes eventType = NormeZoEventTypes.getById(ruleActionType);
				switch (eventType) {
					case REQUEST_FOR_RATE_EVENT:
						rule = new DefaultEventHandler();
						break;
					case FEEDBACK_EVENT:
						rule = new FeedbackRule();
						break;
					case SHARE_APP_TO_TWITTER_EVENT:
						//fall through
					case SHARE_APP_TO_FACEBOOK_EVENT:
						//fall through
					case SHARE_APP_TO_WHATSAPP_EVENT:
						//fall through
					case SHARE_APP_TO_WECHAT_EVENT:
						//fall through
					case SHARE_APP_TO_KAKAO_EVENT:
						//fall through
					case SHARE_APP_TO_VK_EVENT:
						rule = new ReferralShare();
						break;
				}

				// A valid type with no case in the switch leaves rule null and skips field
				// parsing.
				if (rule != null) {
					rule.setActive(true);
					rule.parseFields(eventType, json);
				}
			} catch (Throwable e) {
				// Any throwable while building or parsing is reported with the raw JSON text and
				// yields null, so a caller gets either a fully parsed rule or null.
				NormeZoLog.reportWarningWithCause(json.toString(), e);
				rule = null;
			}
			return rule;
		}
	}
}
