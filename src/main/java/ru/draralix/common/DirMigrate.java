/*
 * Moves a directory under a new parent on a background thread, reporting start and finish through
 * the progress base class. A single shared instance is created lazily, and startTask ignores calls
 * while a move is running.
 */
package ru.draralix.common;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class DirMigrate extends AbstractProgressRunnable {

    private String mOldPath;

    private String mNewPath;

    private static DirMigrate sSharedInstance;

    public static DirMigrate getSharedInstance() {
        if (sSharedInstance == null) {
            sSharedInstance = new DirMigrate();
        }
        return sSharedInstance;
    }

    public void startTask(String oldPath, String newPath, AbstractProgressRunnable.ProgressListener progressListener) {
        if (!isInProgress()) {
            mOldPath = oldPath;
            mNewPath = newPath;
            setProgressListener(progressListener);
            Thread t = new Thread(this);
            t.start();
        }
    }

    @Override
    public void run() {
        startProgress();
        boolean hasError = false;
        try {
            // Places the old directory inside newPath, creating newPath when missing because the
            // flag is true. An IOException is logged and passed to finishProgress as an error.
            FileUtils.moveDirectoryToDirectory(new File(mOldPath), new File(mNewPath), true);
        } catch (IOException e) {
            Log.e("testtt", e.getMessage(), e);
            hasError = true;
        }
        finishProgress(hasError);
    }
}
