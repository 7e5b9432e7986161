/*
 * Rule holding a start, an end and a kind parsed from parameters 7, 8 and 6, plus a TTL from
 * parseTimestamp. A missing or non-numeric parameter throws and marks it invalid, as does a TTL of
 * -1 or a kind of 0.
 */
package com.normezo.sdk;

import java.util.Map;

final class RangeRule extends BaseEvent {

    private long start;

    private long end;

    private byte kind;

    private long ttl;

    RangeRule(long timestamp, short ruleId, int version, Map<Short, String> params) {
        super(timestamp, ruleId, version);
        try {
            start = Long.valueOf(params.get((short) 7));
            end = Long.valueOf(params.get((short) 8));
            kind = Byte.valueOf(params.get((short) 6));
            ttl = parseTimestamp(timestamp, params);
            if (ttl == -1L || kind == 0) setValid(false);
        } catch (Throwable t) {
            setValid(false, t);
        }
    }


    long getStart() {
        return start;
    }

    long getEnd() {
        return end;
    }

    byte getKind() {
        return kind;
    }

    long getTtl() {
        return ttl;
    }
}
