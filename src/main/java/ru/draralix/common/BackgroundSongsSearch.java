/*
 * Counts, for each directory on the path of an mp3 in the device media store outside the app
 * cache, how many such files lie beneath it. One lazily created shared instance scans on a single
 * low-priority thread and fills a directory-to-count map. Callers query the map with
 * isContainingDirectory and getSongsCountForDirectory, and use isSearching and isCompleted to tell
 * whether the counts are ready.
 */
package ru.draralix.common;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.draralix.android.TTApplication;

public class BackgroundSongsSearch implements Runnable {

    private static BackgroundSongsSearch sharedInstance = null;
    private static ExecutorService threadPool = Executors.newFixedThreadPool(1, new LowPriorityThreadFactory());

    private boolean isCompleted = false;
    private boolean isSearching = false;
    private HashMap<String, Integer> containingDirectories = new HashMap<String, Integer>();

    public static BackgroundSongsSearch getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new BackgroundSongsSearch();
        }
        return sharedInstance;
    }

    private BackgroundSongsSearch() {
    }

    @Override
    public void run() {
        isSearching = true;
        try {
            ContentResolver cr = TTApplication.getAppContext().getContentResolver();
            String[] projection = new String[]{
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.DATA,
            };
            // Rows whose path contains Constants.CACHE_SUB_PATH are filtered out by the query, so
            // the app's cached files are not counted.
            String where = MediaStore.Audio.Media.DATA + " NOT LIKE \"%" + Constants.CACHE_SUB_PATH + "%\"";
            Cursor c = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    projection, where, null, null);
            String fileName;
            int count;
            if (c != null) {
                // On an empty cursor, moveToFirst leaves it after the last row, so the loop body
                // never runs.
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    fileName = c.getString(1);
                    // The extension test ignores case, so Song.MP3 counts too.
                    if (isMp3File(fileName)) {
                        // Each file adds one to every ancestor directory. For example,
                        // /sdcard/Music/a.mp3 adds one to the empty string, to /sdcard and to
                        // /sdcard/Music.
                        ArrayList<String> prePaths = getPrePathsForPath(fileName);
                        for (String path : prePaths) {
                            if (containingDirectories.containsKey(path)) {
                                count = containingDirectories.get(path).intValue();
                                containingDirectories.remove(path);
                                containingDirectories.put(path, count + 1);
                            } else {
                                containingDirectories.put(path, 1);
                            }
                        }
                    }
                    c.moveToNext();
                }
                c.close();
            }
            // isCompleted is set only when the scan ends without an exception, while isSearching
            // is cleared either way.
            isCompleted = true;
        } catch (Exception e) {
            Utils.reportError(e, false);
            e.printStackTrace();
        }
        isSearching = false;
    }

    /**
     * Returns each prefix up to but not including a slash. Keys therefore carry no trailing
     * separator, and lookups must use that form.
     */
    private ArrayList<String> getPrePathsForPath(String path) {
        ArrayList<String> prePaths = new ArrayList<String>();
        int pathLength = path.length();
        char ch;
        for (int i = 0; i < pathLength; i++) {
            ch = path.charAt(i);
            if (ch == '/') {
                prePaths.add(path.substring(0, i));
            }
        }
        return prePaths;
    }

    private boolean isMp3File(String filePath) {
        return filePath.toLowerCase().endsWith(".mp3");
    }


    public boolean isCompleted() {
        return isCompleted;
    }

    public boolean isSearching() {
        return isSearching;
    }

    public boolean isContainingDirectory(String directoryName) {
        return containingDirectories.containsKey(directoryName);
    }

    public int getSongsCountForDirectory(String directoryName) {
        // A null or unknown directory name gives 0.
        return containingDirectories != null && directoryName != null && containingDirectories.containsKey(directoryName) ? containingDirectories.get(directoryName) : 0;
    }

    public void runInBackgrond() {
        threadPool.submit(this);
    }

}
