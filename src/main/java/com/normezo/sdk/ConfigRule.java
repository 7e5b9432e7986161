/*
 * Rule whose payload is an AppContext resolved by parsePath from the parameters and context. It is
 * marked invalid when that yields null or throws, and getConfig then returns null.
 */
package com.normezo.sdk;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

final class ConfigRule extends BaseEvent {

    private AppContext config;

    ConfigRule(long timestamp, short ruleId, int version, Map<Short, String> params, final WeakReference<Context> contextRef) {
        super(timestamp, ruleId, version);
        try {
            config = parsePath(params, contextRef);
            if (config == null) setValid(false);
        } catch (Throwable t) {
            setValid(false, t);
        }
    }

    AppContext getConfig() {
        return config;
    }
}
