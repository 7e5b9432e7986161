/*
 * Tracks one target object through a weak reference, together with an active flag, a timestamp, a
 * key and an optional alternate key, and captures the target's class as an AppContext at
 * construction. Records are equal and hash by key alone, so two records for different targets with
 * the same key collide in sets and maps. matchesAltKey links a record to another whose key equals
 * its alternate key.
 */
package com.normezo.sdk;

import android.text.TextUtils;

import java.lang.ref.WeakReference;

final class LifecycleRecord<T> {

	private WeakReference<T> target;

	private boolean active;

	private long timestamp;

	private String key;

	private String altKey;

	private AppContext info;

	LifecycleRecord(T target, boolean active, long timestamp, String key) {
		this(target, active, timestamp, key, null);
	}

	LifecycleRecord(T target, boolean active, long timestamp, String key, String altKey) {
		this.target = new WeakReference<T>(target);
		this.active = active;
		this.timestamp = timestamp;
		this.key = key;
		this.altKey = altKey;
		// Reads target.getClass(), so a null target throws here.
		info = new AppContext(target.getClass());
	}

	T getTarget() {
		// Returns null once the target has been garbage-collected.
		return target == null ? null : target.get();
	}

	boolean isActive() {
		return active;
	}

	long getTimestamp() {
		return timestamp;
	}

	public String getKey() {
		return key;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LifecycleRecord other = (LifecycleRecord) obj;
		if (key == null) {
			if (other.key != null)
				return false;
		} else if (!key.equals(other.key))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return getKey();
	}

	boolean matchesAltKey(LifecycleRecord<?> other) {
		return !TextUtils.isEmpty(altKey) && other != null && altKey.equals(other.getKey());
	}

	public AppContext getInfo() {
		return info;
	}
}
