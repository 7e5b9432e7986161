/*
 * Measures, on a single shared low-priority thread, how many megabytes the cache directory uses
 * and how large external storage is, then passes both to the listener. With isCache true it sums
 * every file except songs marked offline in TTOfflineStorage. With isCache false it sums only the
 * offline mp3s, so the two modes split cache usage between offline songs and everything else.
 */
package ru.draralix.common;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileFilter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundSpaceCheck implements Runnable {

    private static ExecutorService threadPool = Executors.newFixedThreadPool(1, new LowPriorityThreadFactory());
    private SpaceCheckListener mListener;
    private boolean mCache;

    public BackgroundSpaceCheck(boolean isCache, SpaceCheckListener listener) {
        mCache = isCache;
        mListener = listener;
    }

    public void run() {
        try {
            double usedS = getUsedSpace();
            double totalS = getTotalSpace();
            if (mListener != null) {
                mListener.onSuccess(usedS, totalS);
            }
        } catch (Exception e) {
            Utils.reportError(e, false);
            e.printStackTrace();
        }
    }

    private double getTotalSpace() {
        double res;
        File sdCard = Environment.getExternalStorageDirectory();
        if (sdCard.exists()) {
            StatFs stat = new StatFs(sdCard.getAbsolutePath());
            // Block count times block size gives bytes, and dividing by 1024*1024 gives megabytes.
            // For example, 1,000,000 blocks of 4096 bytes is 3906.25. Missing storage reports 0.
            res = ((double) stat.getBlockCount() * stat.getBlockSize()) / (1024 * 1024);
        } else {
            res = 0;
        }
        return res;
    }

    private double getUsedSpace() {
        double res;
        File cacheDir = new File(Utils.getCachePath());
        File[] fileList = null;
        if (mCache) {
            fileList = cacheDir.listFiles();
        } else {
            fileList = cacheDir.listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    return pathname.getAbsolutePath().endsWith(".mp3");
                }
            });
        }
        res = 0;
        if (fileList != null) {
            TTOfflineStorage offlineStorage = TTOfflineStorage.getSharedInstance();
            for (File file : fileList) {
                if (file.isFile()) {
                    boolean needCount = false;
                    try {
                        String fileName = file.getName();
                        // In cache mode a name without .mp3 is counted outright. Otherwise the
                        // name is cut at its last .mp3, so 42.tmp.mp3 becomes the id 42.tmp.
                        if (!mCache || fileName.lastIndexOf(".mp3") >= 0) {
                            String songId = fileName.substring(0, fileName.lastIndexOf(".mp3"));
                            if (songId != null) {
                                // The file counts when its offline flag differs from the mode. Any
                                // exception during this lookup is reported, and the file is
                                // skipped.
                                needCount = mCache == !offlineStorage.getIsOffline(songId).booleanValue();
                            } else {
                                if (mCache) {
                                    needCount = true;
                                }
                            }
                        } else {
                            needCount = true;
                        }
                        if (needCount) {
                            res += file.length();
                        }
                    } catch (Exception e) {
                        Utils.reportError(e, false);
                        e.printStackTrace();
                        continue;
                    }
                }
            }
        }
        // Bytes become megabytes the same way as the total, so 5,242,880 bytes gives 5.0.
        if (res != 0) {
            res = res / (1024 * 1024);
        }
        return res;
    }

    public void runInBackgrond() {
        threadPool.submit(this);
    }

    public interface SpaceCheckListener {
        public void onSuccess(double used, double total);
    }
}
