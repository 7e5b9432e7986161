/*
 * Tracks offline songs in a synchronized set that is read lazily from the table on first use.
 * After that, add and remove change only this in-memory set. For the list screen it answers count
 * and value queries through SongsCount and SongsValues with no entity id, and EntitySongs supplies
 * the songs.
 */
package ru.draralix.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.draralix.android.TTApplication;
import ru.draralix.api.SongsUtils;
import ru.draralix.entities.OfflineSongs;
import ru.draralix.entities.TTSong;

/**
 * Knows which songs are kept on the device for offline play (the offline_songs table, read once
 * and then kept in step by addToOffline and removeFromOffline), and whether the app may use the
 * network: a connection is up and the user has not switched to offline mode. As a SongsUtils it is
 * also the list of offline songs that the older list screen opens.
 */
public class TTOfflineStorage extends SongsUtils {

	private static TTOfflineStorage sharedInstance;

	/**
	 * Held only in memory on the shared instance; it is not saved here.
	 */
	private boolean isManualOffline = false;
	private Set<String> offlineSongIds;

	public static synchronized TTOfflineStorage getSharedInstance() {
		if (sharedInstance == null)
			sharedInstance = new TTOfflineStorage();
		return sharedInstance;
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) TTApplication.getAppContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// Manual offline wins even when a connection is up.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected() && !isManualOffline;
	}

	public boolean isManualOffline() {
		return isManualOffline;
	}

	public void setIsManualOffline(boolean isManualOffline) {
		this.isManualOffline = isManualOffline;
	}

	/**
	 * A null id gives false, so the boxed result is never null.
	 */
	public Boolean getIsOffline(String songId) {
		return songId != null && getOfflineSongIds().contains(songId);
	}

	public void addToOffline(String songId) {
		// Changes the set only; the offline_songs table is not touched here.
		getOfflineSongIds().add(songId);
	}

	public void removeFromOffline(String songId) {
		getOfflineSongIds().remove(songId);
	}

	/** Forgets every offline mark; the rows went with the user's database. */
	public synchronized void clearOfflineSongs() {
		// Replaced with an empty set rather than null, so the table is not read again.
		offlineSongIds = Collections.synchronizedSet(new HashSet<String>());
	}

	@Override
	protected List<TTSong> EntitySongs(String entityId) throws SQLException {
		// entityId is unused: the result is every song whose id is in the set, ordered by title.
		return TTDatabaseHelper.getSharedInstance().getSongDao().queryBuilder().orderBy("title", true)
				.where().in("id", getSharedInstance().getOfflineSongIds().toArray()).query();
	}

	@Override
	public void Count(OnCountGet onCountGet) {
		SongsCount(null, onCountGet);
	}

	@Override
	public void Values(int start, int limit, String sort, String sortDir, CommonHandler.CommonHandlerCallback onValuesGet) {
		SongsValues(null, start, limit, sort, onValuesGet);
	}

	/**
	 * Loaded once under the lock. If the read fails, the set keeps whatever was read and is not
	 * retried.
	 */
	private synchronized Set<String> getOfflineSongIds() {
		if (offlineSongIds == null) {
			offlineSongIds = Collections.synchronizedSet(new HashSet<String>());
			try {
				for (OfflineSongs song : TTDatabaseHelper.getSharedInstance().getOfflineSongsDao().queryForAll())
					offlineSongIds.add(song.id);
			} catch (Exception e) {
				Utils.reportError(e, false);
			}
		}
		return offlineSongIds;
	}
}
