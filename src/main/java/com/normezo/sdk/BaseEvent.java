package com.normezo.sdk;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Represent one event retrieved from the configuration
 * 
 */
abstract class BaseEvent {

	/**
	 * The type and code come from the constructor and never change.
	 */
	private short type;
	private int code;
	private long timestamp;
    private boolean valid;

    // +----------------------------------------------------------------------+
	// | Main Constructor |
	// +----------------------------------------------------------------------+
    protected BaseEvent(long phoneTimestamp, short type, int code) {
		this.type = type;
		this.code = code;
		this.timestamp = phoneTimestamp;
        // subclasses set this to false if parsing fails.
        this.valid = true;
	}

	/**
	 * Checks if this event was parsed successfully.
	 * 
	 * @return <code>true</code> if it is ok to use this event
	 */
	boolean isValid() {
		return valid;
	}

	/**
	 * Sets the current event's validity
	 * 
	 * @param valid1
	 *            <code>true</code> if it is ok to use this event
	 */
	protected void setValid(boolean valid1) {
		setValid(valid1, null);
	}

	/**
	 * Sets the current event's validity, and if it is invalid, logs the provided cause or a new one
	 * 
	 * @param valid1
	 *            <code>true</code> if it is ok to use this event
	 * @param t
	 *            optional exception to report as to why this event is invalid
	 */
	protected void setValid(boolean valid1, Throwable t) {
		if (valid1 == false) {
			if (t == null) {
				// A new Throwable is logged so the stack trace still shows where validity was
				// lost.
				NormeZoLog.logErrorThrowable(new Throwable());
			} else {
				NormeZoLog.logErrorThrowable(t);
			}
		}
		valid = valid1;
	}

	/**
	 * Provides the event type
	 * 
	 * @return the event type
	 */
	short getType() {
		return type;
	}

	/**
	 * Provides the exact event code
	 * 
	 * @return the event code
	 */
	int getCode() {
		return code;
	}

	/**
	 * Returns the parsed time stamp. Mainly checks that either key 2 or key 3 is available to calculate this value from
	 * 
	 * @param phoneTimestamp
	 *            - the timestamp reported at time of event by the phone
	 * @param dataMap
	 *            - the event extra data map as a Map.class
	 * 
	 * @return the time stamp for this event in milliseconds, or -1 if 0 or no time stamp was parsed
	 */
	protected long parseTimestamp(long phoneTimestamp, Map<Short, String> dataMap) {
		long rcode = -1;
		if (dataMap != null && !dataMap.isEmpty()) {
			if (dataMap.get((short) 2) != null) {
				// Key 2 wins over key 3 when both are present; a value that is not a number throws
				// to the caller.
				final long timeInMinutes = Long.valueOf(dataMap.get((short) 2));
				rcode = SdkUtils.minutesToMillis(timeInMinutes);
			} else if (dataMap.get((short) 3) != null) {
				final long timeInSeconds = Long.valueOf(dataMap.get((short) 3));
				rcode = SdkUtils.secondsToMillis(timeInSeconds);
			}
			// A zero time is logged together with the phone timestamp and treated the same as no
			// time.
			if (rcode == 0) {
				NormeZoLog.reportWarningWithCause(String.valueOf(phoneTimestamp), new Throwable());
				rcode = -1;
			}
		}
		return rcode;
	}

	/**
	 * Parses from the data map the common {@link AppContext} that should concide with the current Activity
	 * 
	 * @param dataMap
	 *            -the data Map object
	 * @param contextRef
	 *            -the context on which the package name can be derived
	 * @return A {@link AppContext} instance representing the current Activity path or <code>null</code>
	 */
	protected AppContext parsePath(Map<Short, String> dataMap, WeakReference<Context> contextRef) {
		AppContext rcode = null;
		try {
			final String eventPathStr = dataMap.get((short) 1);
			String eventPathRelative = null;
			if (eventPathStr != null) {
				final String packageName = contextRef.get().getPackageName();
				// The package prefix is removed only when the path begins with it, for example
				// "com.app.Main" becomes ".Main" for package "com.app".
				if (packageName == null || packageName.length() <= 0 || !eventPathStr.startsWith(packageName)) {
					// Not under the package name, keep the path as is
					eventPathRelative = eventPathStr;
				} else {
					eventPathRelative = eventPathStr.substring(packageName.length());
				}
				rcode = new AppContext(eventPathRelative);
			}
		} catch (Throwable t) {
			NormeZoLog.logErrorThrowable(t);
		}
		return rcode;
	}

	/**
	 * @return the timestamp
	 */
	long getTimestamp() {
		return timestamp;
	}
}
