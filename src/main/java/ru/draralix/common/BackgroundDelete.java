/*
 * Empties the cache directory and then notifies an optional listener. runInBackgrond queues the
 * instance on a single low-priority thread shared by all instances, so deletions run one after
 * another.
 */
package ru.draralix.common;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundDelete implements Runnable {

    private static ExecutorService threadPool = Executors.newFixedThreadPool(1, new LowPriorityThreadFactory());
    private DeleteListener listener;

    public void setListener(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            deleteAllFiles();
            // Per-file failures are caught inside deleteAllFiles, so the listener still hears
            // onSuccess after a partial deletion.
            if (listener != null) {
                listener.onSuccess();
            }
        } catch (Exception e) {
            Utils.reportError(e, false);
            e.printStackTrace();
            if (listener != null) {
                listener.onSuccess();
            }
        }
    }

    private void deleteAllFiles() {
        File cacheDir = new File(Utils.getCachePath());
        File[] allFiles = cacheDir.listFiles();
        // listFiles returns null for a missing or unreadable directory, which is treated as
        // nothing to delete. Only direct children are targeted, and File.delete fails on a
        // non-empty subdirectory.
        if (allFiles != null) {
            for (File file : allFiles) {
                if (file != null) {
                    try {
                        file.delete();
                    } catch (Exception e) {
                        Utils.reportError(e, false);
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void runInBackgrond() {
        threadPool.submit(this);
    }

    public interface DeleteListener {
        void onSuccess();
    }
}
