/*
 * Rule carrying an expiry from parseTimestamp. A result of -1 or any exception marks it invalid;
 * an exception leaves getExpiry at 0.
 */
package com.normezo.sdk;

import java.util.Map;

final class ExpiryRule extends BaseEvent {

    private long expiry;

    ExpiryRule(long timestamp, short ruleId, int version, Map<Short, String> params) {
        super(timestamp, ruleId, version);
        try {
            expiry = parseTimestamp(timestamp, params);
            if (expiry == -1l) setValid(false);
        } catch (Throwable t) {
            setValid(false, t);
        }
    }

    long getExpiry() {
        return expiry;
    }
}
