/*
 * ORMLite table keyed by id, one row per song marked for offline play.
 */
package ru.draralix.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** Marks a song kept on the device for offline play. */
@DatabaseTable(tableName = "offline_songs")
public class OfflineSongs {

	@DatabaseField(id = true) public String id;
	@DatabaseField public String song_id;

	public OfflineSongs() {
	}

	public OfflineSongs(TTSong song) {
		// id and song_id both take the song's id, so a song can be marked only once, because id is
		// the key.
		id = song.id;
		song_id = song.id;
	}
}
