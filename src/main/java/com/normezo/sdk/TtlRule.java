package com.normezo.sdk;

import java.util.Map;

final class TtlRule extends BaseEvent {

    private long ttl;

    private boolean enabled;

    TtlRule(long timestamp, short ruleId, int version, Map<Short, String> params) {
        super(timestamp, ruleId, version);
        try {
            // Expiry offset from the parameters; -1 means it is absent.
            ttl = parseTimestamp(timestamp, params);
            if (ttl == -1L) {
                // if a TTL is not present use the default value which is 7 days
                ttl = 604800000L;
            }
        } catch (Throwable t) {
            // A parse failure marks the rule invalid but still continues to read the enabled flag.
            setValid(false, t);
        }

        try {
            // check if explicitly set
            if (params != null && params.containsKey((short) 14)) {
                // Only a value accepted by SdkUtils.isOne enables the rule; a present but other
                // value disables it.
                enabled = SdkUtils.isOne(params.get((short) 14));
            } else {
                // by default if not present or null enable it
                enabled = true;
            }
        } catch (Throwable t) {
            setValid(false, t);
        }
    }


    long getTtl() {
        return ttl;
    }

    boolean isEnabled() {
        return enabled;
    }
}
