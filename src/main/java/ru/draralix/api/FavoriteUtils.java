/*
 * Keeps an in-memory set of favorite song ids, filled from the stored favorite-song table when the
 * shared instance is first built, and answers membership checks against that set. Adding and
 * removing change only the set and send an analytics event, so lookups reflect the initial load
 * plus later calls made in this process.
 */
package ru.draralix.api;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.draralix.android.TTApplication;
import ru.draralix.common.GoogleAnalyticsUtils;
import ru.draralix.common.TTDatabaseHelper;
import ru.draralix.common.Utils;
import ru.draralix.entities.FavoriteSong;

public class FavoriteUtils {
	
	private static FavoriteUtils sharedInstance = null;
	/**
	 * Creates the instance on the first call and returns that same object afterwards, so the table
	 * is read at most once through this accessor.
	 */
	public static FavoriteUtils getSharedInstance() {
		if (sharedInstance == null)
			sharedInstance = new FavoriteUtils();
		return sharedInstance;
	}

	private Set<String> favoriteSongIds = new HashSet<String>();
	
	public FavoriteUtils() {
		try {
			List<FavoriteSong> favoriteSongs = TTDatabaseHelper.getSharedInstance().getFavoriteSongsDao().queryForAll();
			for (FavoriteSong favoriteSong : favoriteSongs)
				favoriteSongIds.add(favoriteSong.id);
		} catch (SQLException e) {
			Utils.reportError(e, false);
			e.printStackTrace();
		}
	}
	
	public void addToFavorite(String songId) {
		GoogleAnalyticsUtils.sendEvent(TTApplication.getAppContext(), "user_action", "action_with_music", "add_to_favorite_tracks", 1L);
		// The set ignores duplicates, so adding the same id twice leaves one entry, and a later
		// single remove clears it.
		favoriteSongIds.add(songId);
	}
	
	public void removeFromFavorite(String songId) {
		GoogleAnalyticsUtils.sendEvent(TTApplication.getAppContext(), "user_action", "action_with_music", "remove_from_favorite_tracks", 1L);
		favoriteSongIds.remove(songId);
	}
	
	/**
	 * Answers from the set alone with no database access, always returning TRUE or FALSE, never
	 * null.
	 */
	public Boolean getIsFavorite(String songId) {
		return favoriteSongIds.contains(songId);
	}

}
