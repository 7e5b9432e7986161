/*
 * Rule carrying a delay from parseTimestamp. A result of -1 or any exception marks it invalid; an
 * exception leaves getDelay at 0.
 */
package com.normezo.sdk;

import java.util.Map;

final class RetryDelayRule extends BaseEvent {

    private long delay;

    RetryDelayRule(long timestamp, short ruleId, int version, Map<Short, String> params) {
        super(timestamp, ruleId, version);
        try {
            delay = parseTimestamp(timestamp, params);
            if (delay == -1L) setValid(false);
        } catch (Throwable t) {
            setValid(false, t);
        }
    }

    long getDelay() {
        return delay;
    }
}
