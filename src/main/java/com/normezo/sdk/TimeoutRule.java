/*
 * Rule carrying a timeout from parseTimestamp. A result of -1 or any exception marks it invalid;
 * an exception leaves getTimeout at 0.
 */
package com.normezo.sdk;

import java.util.Map;

final class TimeoutRule extends BaseEvent {

    private long timeout;

    TimeoutRule(long timestamp, short ruleId, int version, Map<Short, String> params) {
        super(timestamp, ruleId, version);
        try {
            timeout = parseTimestamp(timestamp, params);
            if (timeout == -1L) setValid(false);
        } catch (Throwable t) {
            setValid(false, t);
        }
    }

    long getTimeout() {
        return timeout;
    }
}
