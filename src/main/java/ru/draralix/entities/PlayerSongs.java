/*
 * Keeps the queue's songs in their own table; the columns and the copying come from StoredSong.
 */
package ru.draralix.entities;

import com.j256.ormlite.table.DatabaseTable;

/** A song of the player's queue, kept between runs. */
@DatabaseTable(tableName = "player_songs")
public class PlayerSongs extends StoredSong {

	public PlayerSongs() {
	}

	public PlayerSongs(TTSong song) {
		super(song);
	}
}
