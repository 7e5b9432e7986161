/*
 * Keeps a song's copied fields in the favourites table; the columns and the copying come from
 * StoredSong.
 */
package ru.draralix.entities;

import com.j256.ormlite.table.DatabaseTable;

/** A song the user marked as a favourite. */
@DatabaseTable(tableName = "favorite_songs")
public class FavoriteSong extends StoredSong {

	/**
	 * The no-argument constructor lets ORMLite build rows it reads back.
	 */
	public FavoriteSong() {
	}

	public FavoriteSong(TTSong song) {
		super(song);
	}
}
