/*
 * ORMLite table that links a folder_id to a song_id, one row per pair, with the row id generated
 * on insert.
 */
package ru.draralix.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** A song in a folder of a music source. */
@DatabaseTable(tableName = "folder_songs")
public class FolderSongs {

	@DatabaseField(generatedId = true) public Integer id;
	@DatabaseField public String folder_id;
	@DatabaseField public String song_id;
}
