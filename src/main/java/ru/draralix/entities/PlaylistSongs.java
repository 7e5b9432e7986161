/*
 * ORMLite table with one row per song placed in a playlist. Its id is generated, so the same song
 * can sit at several playlist_position values.
 */
package ru.draralix.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** A song's place in a playlist. */
@DatabaseTable(tableName = "playlist_songs")
public class PlaylistSongs {

	@DatabaseField(generatedId = true) public Integer id;
	@DatabaseField public String playlist_id;
	@DatabaseField public String song_id;
	@DatabaseField public Integer playlist_position;
}
