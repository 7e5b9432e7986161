/*
 * Runs on its own thread, started by start(). run() either reports an existing file at once or
 * makes up to three download attempts, each resuming from what the temporary file already holds.
 * Sizes and state are kept in volatile fields that the download thread writes and any thread
 * reads. The listener is called on every state change and after every chunk written, usually from
 * the download thread.
 */
package ru.draralix.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.draralix.api.RequestUtils;
import ru.draralix.entities.TTLocalSong;
import ru.draralix.entities.TTSong;

/**
 * A song's audio file in the cache folder (<id>.mp3), downloaded in the background when it is not
 * there yet: into <id>.tmp.mp3, resumed with a Range request after a break, and renamed when
 * complete. A device file needs no download. The listener hears of every change.
 */
public class TTAudioFileStream implements Runnable {

	public enum DownloadState {
		Initial, Downloading, Downloaded, TemporaryError, Error;

		/** TemporaryError ends the stream too: the download may succeed when tried again later. */
		public boolean isTerminated() {
			return this == Downloaded || this == TemporaryError || this == Error;
		}
	}

	public interface AudioFileStreamChangeListener {
		void onStateChange(TTAudioFileStream audioFileStream);
	}

	/** A consistent snapshot of the stream, filled by fillAudioStreamState. */
	public static class AudioFileStreamState {
		public long totalSize;
		public long downloadedSize;
		public DownloadState downloadState;
	}

	private static final int ATTEMPTS = 3;

	private final TTSong song;
	private final File file;
	private final File tmpFile;
	/**
	 * volatile, so getters on other threads see the download thread's latest writes without
	 * locking.
	 */
	private volatile DownloadState state = DownloadState.Initial;
	private volatile long totalSize;
	private volatile long downloadedSize;
	private volatile boolean stopRequested;
	private AudioFileStreamChangeListener listener;

	public TTAudioFileStream(TTSong song) {
		this.song = song;
		// A device song is its own final file: file and tmpFile are the same path, and it is never
		// downloaded.
		if (song instanceof TTLocalSong) {
			file = new File(((TTLocalSong) song).path);
			tmpFile = file;
		} else {
			file = new File(Utils.getCachePath(), song.id + ".mp3");
			tmpFile = new File(Utils.getCachePath(), song.id + ".tmp.mp3");
		}
	}

	public void start() {
		new Thread(this, "download " + song.id).start();
	}

	public synchronized void setChangeListener(AudioFileStreamChangeListener listener) {
		this.listener = listener;
	}

	public String getSongId() {
		return song.id;
	}

	public String getSongTitle() {
		return song.title;
	}

	public DownloadState getState() {
		return state;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public long getDownloadedSize() {
		return downloadedSize;
	}

	/** The complete file, once the state is Downloaded. */
	public File getFile() {
		return file;
	}

	/**
	 * Stops the download; a stopped stream ends in Error, so its owner hears that it is done with
	 * even when the file had already arrived. That news goes out on a thread of its own, as all the
	 * stream's news does: the owner may hold its locks while it asks for the stop.
	 */
	public void requestStop() {
		stopRequested = true;
		if (state == DownloadState.Downloaded) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					setState(DownloadState.Error);
				}
			}, "stop " + song.id).start();
		}
	}

	public synchronized void fillAudioStreamState(AudioFileStreamState s) {
		s.totalSize = totalSize;
		s.downloadedSize = downloadedSize;
		s.downloadState = state;
	}

	@Override
	public void run() {
		// Checked first, so a song already cached, or a device file, is reported as Downloaded
		// without any request.
		if (file.exists()) {
			synchronized (this) {
				totalSize = downloadedSize = file.length();
			}
			setState(DownloadState.Downloaded);
			return;
		}
		// A missing device file cannot be fetched, so it fails at once, without retries.
		if (song instanceof TTLocalSong) {
			setState(DownloadState.Error);
			return;
		}
		for (int attempt = 0; attempt < ATTEMPTS && !stopRequested; attempt++) {
			try {
				download();
				// A stopped download leaves a partial temporary file, which must not be renamed to
				// the final name.
				if (stopRequested)
					break;
				// renameTo reports failure by returning false, so the failure is turned into an
				// IOException and uses up one attempt, like a network error.
				if (!tmpFile.renameTo(file))
					throw new IOException("Could not rename " + tmpFile);
				setState(DownloadState.Downloaded);
				return;
			} catch (IOException e) {
				Utils.reportError(e, false);
			}
		}
		// After three failed attempts the temporary file is kept, so a later stream for the same
		// song resumes from it.
		setState(stopRequested ? DownloadState.Error : DownloadState.TemporaryError);
	}

	private void download() throws IOException {
		tmpFile.getParentFile().mkdirs();
		// 0 when no temporary file exists, so the first attempt asks for the whole file.
		long from = tmpFile.length();
		URL url = new URL(song.getDownloadUrl());
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setInstanceFollowRedirects(true);
			connection.setRequestProperty("Cookie", RequestUtils.getInstance().getAuthCookie());
			if (from > 0)
				connection.setRequestProperty("Range", "bytes=" + from + "-");
			int code = connection.getResponseCode();
			// 416 answers a range that starts at or beyond the end of the file. The temporary file
			// is then taken as complete and the method returns normally, so run() renames it.
			if (code == 416 && from > 0) {
				// The part already holds the whole file.
				synchronized (this) {
					totalSize = downloadedSize = from;
				}
				return;
			}
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL)
				throw new IOException("HTTP " + code + " for " + url);
			// 200 means the server ignored the range and is sending the whole file, so the
			// temporary file is overwritten from 0; 206 appends. Example: 300,000 bytes on disk
			// and a 206 with length 700,000 give downloadedSize 300,000 and totalSize 1,000,000.
			boolean append = code == HttpURLConnection.HTTP_PARTIAL;
			long length = connection.getContentLength();
			synchronized (this) {
				downloadedSize = append ? from : 0;
				totalSize = length < 0 ? 0 : downloadedSize + length;
			}
			setState(DownloadState.Downloading);
			InputStream in = connection.getInputStream();
			FileOutputStream out = new FileOutputStream(tmpFile, append);
			try {
				byte[] buffer = new byte[16 * 1024];
				// The stop flag is checked before each read of up to 16 KB, so a stop takes effect
				// within one chunk.
				for (int n; !stopRequested && (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
					synchronized (this) {
						downloadedSize += n;
					}
					notifyListener();
				}
			} finally {
				out.close();
				in.close();
			}
			// When the length was unknown (-1), totalSize stayed 0. After a full read it becomes
			// the byte count, so the Downloaded notice shows equal sizes.
			if (!stopRequested && totalSize == 0)
				totalSize = downloadedSize;
		} finally {
			connection.disconnect();
		}
	}

	private void setState(DownloadState newState) {
		state = newState;
		notifyListener();
	}

	private void notifyListener() {
		AudioFileStreamChangeListener l;
		// The listener is copied under the lock but called outside it, so a slow callback does not
		// keep other threads out of setChangeListener and fillAudioStreamState.
		synchronized (this) {
			l = listener;
		}
		if (l != null)
			l.onStateChange(this);
	}
}
