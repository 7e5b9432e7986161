/*
 * Rule holding the long parsed from parameter 4. A missing or non-numeric value makes Long.valueOf
 * throw, which marks the rule invalid and leaves the value at 0.
 */
package com.normezo.sdk;

import java.util.Map;

final class LongValueRule extends BaseEvent {

    private long value;

    LongValueRule(long timestamp, short ruleId, int version, Map<Short, String> params) {
        super(timestamp, ruleId, version);
        try {
            value = Long.valueOf(params.get((short) 4));
        } catch (Throwable t) {
            setValid(false, t);
        }
    }

    long getValue() {
        return value;
    }
}
