/*
 * Rule carrying an interval from parseTimestamp. A result of -1 or any exception marks it invalid;
 * an exception leaves getInterval at 0.
 */
package com.normezo.sdk;

import java.util.Map;

final class SyncIntervalRule extends BaseEvent {

    private long interval;

    SyncIntervalRule(long timestamp, short ruleId, int version, Map<Short, String> params) {
        super(timestamp, ruleId, version);
        try {
            interval = parseTimestamp(timestamp, params);
            if (interval == -1L) setValid(false);
        } catch (Throwable t) {
            setValid(false, t);
        }
    }

    long getInterval() {
        return interval;
    }
}
