/*
 * Declares the shared ORMLite columns of the song-copy tables; subclasses add only their table
 * name.
 */
package ru.draralix.entities;

import com.j256.ormlite.field.DatabaseField;

/**
 * A copy of a song's fields kept in a table of its own (the player queue, favourites), so the song
 * still shows when the library no longer holds it. A device file keeps its path.
 */
public abstract class StoredSong {

	/**
	 * The song's own id is the key, so each table holds a song at most once.
	 */
	@DatabaseField(id = true) public String id;
	@DatabaseField public String title;
	@DatabaseField public String artist;
	@DatabaseField public String album;
	@DatabaseField public String genre;
	@DatabaseField public Integer year;
	@DatabaseField public Integer track_number;
	@DatabaseField public String upload_date;
	@DatabaseField public String artist_id;
	@DatabaseField public String album_id;
	@DatabaseField public String album_artist;
	@DatabaseField public String genre_id;
	/**
	 * Unlike the boxed fields, duration and file_size are primitives: they are never null and read
	 * 0 when unset.
	 */
	@DatabaseField public int duration;
	@DatabaseField public long file_size;
	@DatabaseField public String cover_art_url;
	@DatabaseField public String big_cover_art_url;
	@DatabaseField public String path;

	/**
	 * The no-argument constructor that subclasses need for ORMLite to rebuild rows.
	 */
	protected StoredSong() {
	}

	/**
	 * Copies every field one by one from the song, so a field added to TTSong is not stored until
	 * it is added here too.
	 */
	protected StoredSong(TTSong song) {
		id = song.id;
		title = song.title;
		artist = song.artist;
		album = song.album;
		genre = song.genre;
		year = song.year;
		track_number = song.track_number;
		upload_date = song.upload_date;
		artist_id = song.artist_id;
		album_id = song.album_id;
		album_artist = song.album_artist;
		genre_id = song.genre_id;
		duration = song.duration;
		file_size = song.file_size;
		cover_art_url = song.cover_art_url;
		big_cover_art_url = song.big_cover_art_url;
		// path is set only for a device file; for any other song it stays null.
		if (song instanceof TTLocalSong)
			path = ((TTLocalSong) song).path;
	}
}
