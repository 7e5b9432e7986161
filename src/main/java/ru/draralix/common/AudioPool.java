/*
 * Keeps one lazily created, process-wide executor with two threads from HighPriorityThreadFactory.
 * At most two submitted audio tasks run at once, and the rest wait in its queue.
 */
package ru.draralix.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AudioPool {
    private static AudioPool sharedInstance = null;
    private ExecutorService pool;

    static public AudioPool getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new AudioPool();
        }
        return sharedInstance;
    }

    private AudioPool() {
        pool = Executors.newFixedThreadPool(2, new HighPriorityThreadFactory());
    }

    public void submit(Runnable audioRunnable) {
        pool.submit(audioRunnable);
    }
}
