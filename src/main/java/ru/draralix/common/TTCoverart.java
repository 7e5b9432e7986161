/*
 * Serves album covers through getCover, which picks a source by mode and URL. Non-local covers
 * with no URL go to LastFmUtils. Otherwise it looks up the shared LRU memory cache by a key built
 * from mode, album id and size, and on a miss queues a load on a two-thread pool. The remote
 * loader checks the cache folder before downloading and writes each downloaded cover there as PNG,
 * while the local loader reads MediaStore album art. Each loaded bitmap goes into the memory cache
 * and is sent to the handler with what = 0.
 */
package ru.draralix.common;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.draralix.android.TTApplication;

/**
 * Album covers: from memory at once, else loaded in the background (the cover's URL, Last.fm when
 * there is none, or MediaStore for the device's own albums) and posted to the caller's handler as
 * a BitmapWithId. Downloaded covers are kept in the cache folder too.
 */
public class TTCoverart {

	public static final int COVER_NO_BACKING = 0;
	public static final int COVER_LOCAL_NO_BACKING = 1;

	private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

	private static TTCoverart sharedInstance;

	/**
	 * The budget is 8 MiB counted in bitmap bytes. A 500x500 ARGB cover uses 1,000,000 bytes,
	 * about an eighth of it.
	 */
	private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	/**
	 * At most two loads run at once; any further ones queue.
	 */
	private final ExecutorService pool = Executors.newFixedThreadPool(2, new LowPriorityThreadFactory());

	public static synchronized TTCoverart getSharedInstance() {
		if (sharedInstance == null)
			sharedInstance = new TTCoverart();
		return sharedInstance;
	}

	/** A cover that was recycled under a view or by the lock screen counts as not cached, so it is loaded again. */
	public Bitmap getBitmapFromCache(String cacheId) {
		// A null id counts as a miss.
		Bitmap cached = cacheId == null ? null : memoryCache.get(cacheId);
		if (cached != null && cached.isRecycled()) {
			memoryCache.remove(cacheId);
			return null;
		}
		return cached;
	}

	public void putLastFmBitmapToCache(Bitmap bitmap, String cacheId) {
		if (bitmap != null && cacheId != null)
			memoryCache.put(cacheId, bitmap);
	}

	/**
	 * Returns the cover when memory holds it. Else, with a handler, loads it in the background and
	 * posts it there; nothing is posted when no cover is found.
	 */
	public Bitmap getCover(final String albumId, final String album, final String artist, final String url,
			final Handler handler, final int mode, final boolean big) {
		if (mode != COVER_LOCAL_NO_BACKING && TextUtils.isEmpty(url))
			return LastFmUtils.getCover(artist, album, albumId, handler, big);
		// Example: album 42, big, remote gives "cover_42_big"; local and small gives "local_42".
		// The same key also names the file in the cache folder.
		final String cacheId = (mode == COVER_LOCAL_NO_BACKING ? "local_" : "cover_") + albumId + (big ? "_big" : "");
		Bitmap cached = getBitmapFromCache(cacheId);
		// Without a handler only memory is checked and no load starts.
		if (cached != null || handler == null)
			return cached;
		pool.submit(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = mode == COVER_LOCAL_NO_BACKING ? loadLocal(albumId) : loadRemote(url, cacheId);
				if (bitmap != null) {
					putLastFmBitmapToCache(bitmap, cacheId);
					BitmapWithId data = new BitmapWithId();
					data.id = albumId;
					data.bitmap = bitmap;
					// The message's obj is a BitmapWithId, which carries the album id alongside
					// the bitmap.
					handler.sendMessage(Message.obtain(handler, 0, data));
				}
			}
		});
		return null;
	}

	private Bitmap loadLocal(String albumId) {
		try {
			// The album id must parse as a number. A non-numeric id, or an album with no art, ends
			// in the catch and returns null.
			Uri uri = ContentUris.withAppendedId(ALBUM_ART_URI, Long.parseLong(albumId));
			InputStream in = TTApplication.getAppContext().getContentResolver().openInputStream(uri);
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	private Bitmap loadRemote(String url, String cacheId) {
		File cacheFile = new File(Utils.getCachePath(), cacheId);
		// The disk copy is tried first; a file that no longer decodes falls through to a fresh
		// download.
		if (cacheFile.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
			if (bitmap != null)
				return bitmap;
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				Bitmap bitmap = BitmapFactory.decodeStream(connection.getInputStream());
				if (bitmap != null) {
					// The file is written only after the download decodes, so a bad response
					// leaves no file. PNG is lossless, so the quality value 90 has no effect.
					cacheFile.getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream(cacheFile);
					bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
					out.close();
				}
				return bitmap;
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			// Failures are reported and give null, so nothing is posted.
			Utils.reportError(e, false);
			return null;
		}
	}
}
