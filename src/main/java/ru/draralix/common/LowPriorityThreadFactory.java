/*
 * Each call creates a plain new thread at MIN_PRIORITY; starting it is up to the caller.
 */
package ru.draralix.common;

import java.util.concurrent.ThreadFactory;

/** Makes background threads that give way to the UI. */
public class LowPriorityThreadFactory implements ThreadFactory {
	public Thread newThread(Runnable r) {
		Thread thread = new Thread(r);
		thread.setPriority(Thread.MIN_PRIORITY);
		return thread;
	}
}
