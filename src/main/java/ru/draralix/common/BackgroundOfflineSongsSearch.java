/*
 * Marks stored songs as offline when a finished mp3 for them sits in the cache directory. The scan
 * runs on a single shared low-priority thread. Cached files are named by song id, so stripping the
 * extension gives the key to match against the songs loaded from TTDatabaseHelper. The listener is
 * told once the flags are set.
 */
package ru.draralix.common;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.draralix.entities.TTSong;

public class BackgroundOfflineSongsSearch implements Runnable {

    private static ExecutorService threadPool = Executors.newFixedThreadPool(1, new LowPriorityThreadFactory());
    private OfflineSongsSearchListener listener;


    public void setCompleteListener(OfflineSongsSearchListener listener) {
        this.listener = listener;
    }

    public void run() {
        File cacheDir = new File(Utils.getCachePath());
        File[] fileList = cacheDir.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                // Names ending in .tmp.mp3 are excluded, so 42.tmp.mp3 is never matched as a song
                // with id 42.tmp.
                return pathname.getAbsolutePath().endsWith(".mp3") && !pathname.getAbsolutePath().endsWith(".tmp.mp3");
            }
        });
        // When there are no qualifying files, the listener is not called at all.
        if (fileList != null && fileList.length > 0) {
            TTDatabaseHelper sharedInstance = TTDatabaseHelper.getSharedInstance();
            try {
                List<TTSong> entities = sharedInstance.getSongs(null);
                Map<String, TTSong> songsById = new HashMap<String, TTSong>();
                for (TTSong song : entities) {
                    songsById.put(song.id, song);
                }
                for (File file : fileList) {
                    String fileName = file.getName();
                    // For 42.mp3 this yields the id 42. Files whose id matches no stored song are
                    // skipped.
                    String songId = fileName.substring(0, fileName.lastIndexOf(".mp3"));
                    if (songsById.containsKey(songId)) {
                        songsById.get(songId).setIsOffline(true);
                    }
                }
                if (listener != null) {
                    listener.OnFinish();
                }
            } catch (Exception e) {
                Utils.reportError(e, false);
                e.printStackTrace();
            }
        }
    }

    public void runInBackgrond() {
        threadPool.submit(this);
    }

    public interface OfflineSongsSearchListener {
        void OnFinish();
    }

}
