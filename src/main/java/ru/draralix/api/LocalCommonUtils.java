/*
 * Shared helpers for the local MediaStore classes: reading typed columns by name and turning an
 * audio-media cursor into a list of TTLocalSong objects with prefixed ids and durations in
 * seconds.
 */
package ru.draralix.api;

import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.draralix.entities.TTLocalSong;
import ru.draralix.entities.TTSong;

public class LocalCommonUtils {

	protected String getStringFromColumn(Cursor c, String columnName) {
		// getColumnIndexOrThrow throws IllegalArgumentException when the column is missing from
		// the projection, so every column read here must be requested by the caller's query.
		int index = c.getColumnIndexOrThrow(columnName);
		String value = c.getString(index);
		// Both a null and an empty string come back as null, so callers test only for null.
		if (TextUtils.isEmpty(value))
			value = null;
		return value;
	}
	protected int getIntegerFromColumn(Cursor c, String columnName) {
		int index = c.getColumnIndexOrThrow(columnName);
		int value = c.getInt(index);
		return value;
	}

	/**
	 * Returns the text after the last '/'; with no slash, lastIndexOf gives -1 and the whole name
	 * is returned, and "/sdcard/a.mp3" gives "a.mp3".
	 */
	protected String getFileBasename(String filename) {
		return filename.substring(filename.lastIndexOf('/')+1);
	}

	protected List<TTSong> convertCursorToListOfTTLocalSong(Cursor cursor) {
	   	ArrayList<TTSong> result = new ArrayList<TTSong>();
	   	// Reads every row from the first onward and leaves the cursor past its last row.
	   	cursor.moveToFirst();
	   	while (!cursor.isAfterLast()) {
	   		TTLocalSong song = new TTLocalSong();
	   		song.title = getStringFromColumn(cursor, MediaStore.Audio.Media.TITLE);
	   		song.artist = getStringFromColumn(cursor, MediaStore.Audio.Media.ARTIST);
	   		// The projection has no separate album-artist column, so the track artist is reused.
	   		song.album_artist = song.artist;
	   		song.album = getStringFromColumn(cursor, MediaStore.Audio.Media.ALBUM);
	   		song.album_id = getStringFromColumn(cursor, MediaStore.Audio.Media.ALBUM_ID);
	   		// The MediaStore id gets a "local:" prefix, so row id 42 becomes "local:42".
	   		song.id = "local:" + getStringFromColumn(cursor, MediaStore.Audio.Media._ID);
	   		song.path = getStringFromColumn(cursor, MediaStore.Audio.Media.DATA);
	   		song.track_number = getIntegerFromColumn(cursor, MediaStore.Audio.Media.TRACK);
	   		try {
	   			// Duration is read as text in milliseconds and divided by 1000 with integer
	   			// division, so 215900 becomes 215 seconds; a null or non-numeric value throws
	   			// NumberFormatException and yields 0.
	   			String duration_str = getStringFromColumn(cursor, MediaStore.Audio.Media.DURATION);
		   		song.duration = Integer.parseInt(duration_str) / 1000;
		   	} catch (NumberFormatException e) {
		   		song.duration = 0;
		   	}
	   		result.add(song);
	   		cursor.moveToNext();
	   	}
	   	return result;
	}

}
