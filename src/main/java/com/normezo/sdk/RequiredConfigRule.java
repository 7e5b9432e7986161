/*
 * Rule whose validity depends on a TTL and, when required is true, on a config resolved by
 * parsePath.
 */
package com.normezo.sdk;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Rule holding a TTL, a config path and a flag that is set when the flagged parameter is "1".
 */
final class RequiredConfigRule extends BaseEvent {

    private boolean flagged;

    private AppContext config;

    private boolean required;

    private long ttl;

    RequiredConfigRule(long timestamp, short ruleId, int version, Map<Short, String> params, final WeakReference<Context> contextRef, boolean _required) {

        super(timestamp, ruleId, version);

        try {
            // Assigned first, so isRequired reflects the argument even when the parsing below
            // throws.
            required = _required;

            ttl = parseTimestamp(timestamp, params);

            // An invalid TTL does not stop parsing; config and the flag are still read.
            if (ttl == -1L) {
                setValid(false);
            }

            config = parsePath(params, contextRef);

            if (config == null && required) {
                setValid(false);
            }

            flagged = false;

            String s = params.get((short) 9);

            // Only the exact text 1 under key 9 sets the flag; any other value or a missing key
            // leaves it false.
            if (s != null && s != "" && s.equals("1")) flagged = true;


        } catch (Throwable t) {
            setValid(false, t);
        }

    }

    /**
     * @return the required
     */
    boolean isRequired() {
        return required;
    }

    /**
     * @return the ttl
     */
    long getTtl() {
        return ttl;
    }

    AppContext getConfig() {
        return config;
    }

    boolean isFlagged() {
        return flagged;
    }
}
