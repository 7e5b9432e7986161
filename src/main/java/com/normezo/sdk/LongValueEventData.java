package com.normezo.sdk;

import java.util.Map;

/**
 * Event holding a single long value parsed from the data map.
 */
final class LongValueEventData extends BaseEvent {

    private long value;

    LongValueEventData(long phoneTimestamp, short type, int code, Map<Short, String> dataMap) {
        super(phoneTimestamp, type, code);
        try {
            value = parseTimestamp(phoneTimestamp, dataMap);
            // -1 is the marker used by parseTimestamp for a missing or zero time, so such events
            // are invalid.
            if (value == -1) {
                setValid(false);
            }
        } catch (Throwable t) {
            setValid(false, t);
        }
    }

    /**
     *
     * @return the long value of the event
     */
    long getValue() {
        return value;
    }
}
