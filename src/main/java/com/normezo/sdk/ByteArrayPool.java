/*
 * Recycles byte arrays within a total byte budget. take returns the smallest pooled array at least
 * the requested size, or allocates one. release files each array in two lists kept in step under
 * the object's lock: one by arrival for eviction, one sorted by length for lookup.
 */
package com.normezo.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class ByteArrayPool implements Comparator<byte[]> {

	private List<byte[]> insertionOrder = new LinkedList<byte[]>();
	private List<byte[]> sizeSorted = new ArrayList<byte[]>(64);
	private int totalSize = 0;
	private final int maxSize;

	public ByteArrayPool(final int maxSize) {
		this.maxSize = maxSize;
	}

	public synchronized byte[] take(final int minSize) {
		for (int i = 0; i < sizeSorted.size(); ++i) {
			byte[] tmp = sizeSorted.get(i);
			// The list is sorted ascending, so the first fit is the smallest: a request for 300
			// from lengths 100, 256, 512 and 1024 returns the 512 array.
			if (tmp.length >= minSize) {
				totalSize -= tmp.length;
				sizeSorted.remove(i);
				insertionOrder.remove(tmp);
				return tmp;
			}
		}
		return new byte[minSize];
	}

	public synchronized void release(final byte[] array) {
		if (array != null && array.length <= maxSize) {
			insertionOrder.add(array);

			int pos = Collections.binarySearch(sizeSorted, array, this);
			if (pos < 0) {
				// binarySearch returns minus the insertion point minus one when no equal length
				// exists, so -3 becomes index 2.
				pos = -pos - 1;
			}

			sizeSorted.add(pos, array);
			totalSize += array.length;

			evict();
		}
	}

	// drops the oldest buffers until the pool fits its size limit
	private synchronized void evict() {
		while (totalSize > maxSize) {
			byte[] tmp = insertionOrder.remove(0);
			sizeSorted.remove(tmp);
			totalSize -= tmp.length;
		}
	}

	@Override
	public int compare(byte[] lhs, byte[] rhs) {
		return compareSize(lhs, rhs);
	}

	public int compareSize(byte[] lhs, byte[] rhs) {
		return lhs.length - rhs.length;
	}
}
