/*
 * Deletes files from the cache folder on one shared low-priority thread, so cleans queue up in the
 * order they were submitted. setListener fills the mode, sizes and listener that run() reads, so
 * it must be called first. run() picks candidate files by mode, deletes them oldest first, and
 * reports the megabytes deleted to the listener on the pool thread.
 */
package ru.draralix.common;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.draralix.entities.TTSong;

/**
 * Frees space in the cache folder in the background. Sizes are in megabytes; the listener hears
 * how much was deleted and how much was to be deleted.
 */
public class BackgroundSpaceClean implements Runnable {

	/** Cached covers: every file in the cache folder that is not a song. */
	public static final int CLEAN_OLD_COVERS = 0;
	/** The oldest cached songs not kept offline, until the cache is down to the allowed size. */
	public static final int CLEAN_LAZY = 1;
	/** Every cached song not kept offline. */
	public static final int CLEAN_HARD = 2;
	/** Every song kept offline; their offline marks go too. */
	public static final int CLEAN_OFFLINE = 3;

	private static final double MB = 1024 * 1024;
	/**
	 * One thread only, so two cleans never delete from the folder at the same time.
	 */
	private static ExecutorService threadPool = Executors.newFixedThreadPool(1, new LowPriorityThreadFactory());

	private SpaceCleanListener mListener;
	private double mUsedSize;
	private double mAllowedSize;
	private int mMode;

	public interface SpaceCleanListener {
		void onSuccess(double currentDeleteSize, double estimatedDeleteSize);

		void onError(double currentDeleteSize, double estimatedDeleteSize);
	}

	public void setListener(SpaceCleanListener listener, double usedSize, double allowedSize, int mode) {
		mListener = listener;
		mUsedSize = usedSize;
		mAllowedSize = allowedSize;
		mMode = mode;
	}

	public void runInBackgrond() {
		threadPool.submit(this);
	}

	public void run() {
		double deleted = 0;
		// Only a lazy clean aims below the whole size: 500 MB used with 300 MB allowed gives 200
		// MB. Use below the allowed size gives 0, and the loop then deletes nothing.
		double estimated = mMode == CLEAN_LAZY ? Math.max(mUsedSize - mAllowedSize, 0) : mUsedSize;
		try {
			TTOfflineStorage offlineStorage = TTOfflineStorage.getSharedInstance();
			File[] files = new File(Utils.getCachePath()).listFiles();
			List<File> candidates = new ArrayList<File>();
			if (files != null) {
				for (File file : files) {
					String name = file.getName();
					boolean song = name.endsWith(".mp3");
					// The id is the name up to the first dot, so both "123.mp3" and "123.tmp.mp3"
					// map to song 123.
					String songId = song ? name.substring(0, name.indexOf('.')) : null;
					if (!file.isFile() || name.startsWith("."))
						continue;
					// The covers mode takes every file that is not .mp3. The other modes take .mp3
					// files whose offline flag matches whether this is the offline clean. So lazy
					// and hard cleans spare offline songs, and the offline clean takes only
					// offline songs.
					if (mMode == CLEAN_OLD_COVERS ? !song
							: song && (mMode == CLEAN_OFFLINE) == offlineStorage.getIsOffline(songId))
						candidates.add(file);
				}
			}
			// Oldest first, so a lazy clean keeps what was played last.
			File[] sorted = candidates.toArray(new File[0]);
			Arrays.sort(sorted, new Comparator<File>() {
				public int compare(File a, File b) {
					return Long.valueOf(a.lastModified()).compareTo(b.lastModified());
				}
			});
			for (File file : sorted) {
				// Checked before each file, so the last deletion can overshoot: needing 200 MB
				// with files of 150 MB and 100 MB deletes both, 250 MB in all.
				if (mMode == CLEAN_LAZY && deleted >= estimated)
					break;
				double size = file.length() / MB;
				// A file that cannot be deleted adds nothing to the count and keeps its offline
				// mark.
				if (file.delete()) {
					deleted += size;
					if (mMode == CLEAN_OFFLINE) {
						TTSong song = new TTSong();
						song.id = file.getName().substring(0, file.getName().indexOf('.'));
						song.setIsOffline(false);
					}
				}
			}
			if (mListener != null)
				mListener.onSuccess(deleted, estimated);
		} catch (Exception e) {
			// The listener still hears how much was deleted before the failure.
			Utils.reportError(e, false);
			if (mListener != null)
				mListener.onError(deleted, estimated);
		}
	}
}
