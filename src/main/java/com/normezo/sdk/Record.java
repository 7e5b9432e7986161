package com.normezo.sdk;

/**
 * Read-only view of a stored record keyed by getKey.
 */
interface Record<T> {
	String getKey();

	T getPayload();

	byte getRecordType();

	long getFirstSeen();

	long getLifetime();

	long getLastSeen();
}
