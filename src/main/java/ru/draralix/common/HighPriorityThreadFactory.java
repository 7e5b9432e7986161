/*
 * Each call creates a plain new thread at MAX_PRIORITY; starting it is up to the caller.
 */
package ru.draralix.common;

import java.util.concurrent.ThreadFactory;

/** Makes threads for work the user waits on, such as playback downloads. */
public class HighPriorityThreadFactory implements ThreadFactory {
	public Thread newThread(Runnable r) {
		Thread thread = new Thread(r);
		thread.setPriority(Thread.MAX_PRIORITY);
		return thread;
	}
}
