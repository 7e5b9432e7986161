/*
 * Answers media queries from an in-memory SQLite database that onCreate seeds, so the app reads a
 * fixed set of songs. install registers the provider under the media authority, and Robolectric's
 * create runs onCreate before any query or insert reaches db. Inserted files land in audio, and
 * the albums and artists views count them at once.
 */
package ru.draralix;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

/**
 * Test stand-in for the device's MediaStore (a device, not rebuilt): an SQLite store of audio
 * files whose tables answer the audio, album, artist and genre URIs with MediaStore's columns.
 * Holds two songs by "Local Band" on the album "Garage Tapes", genre "Indie", and takes new files.
 */
public class DeviceMedia extends ContentProvider {

	private SQLiteDatabase db;

	public static void install() {
		ProviderInfo info = new ProviderInfo();
		info.authority = "media";
		Robolectric.buildContentProvider(DeviceMedia.class).create(info);
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, artist_id INTEGER,"
				+ " album TEXT, album_id INTEGER, _data TEXT, track INTEGER, duration INTEGER, is_music INTEGER,"
				+ " genre_id INTEGER)");
		db.execSQL("INSERT INTO audio VALUES (1, 'Demo One', 'Local Band', 7, 'Garage Tapes', 5,"
				+ " '/sdcard/Music/demo1.mp3', 1, 61000, 1, 3)");
		db.execSQL("INSERT INTO audio VALUES (2, 'Demo Two', 'Local Band', 7, 'Garage Tapes', 5,"
				+ " '/sdcard/Music/demo2.mp3', 2, 72000, 1, 3)");
		// For the seed, albums yields one row, _id 5 with 2 songs, and artists one row, _id 7 with
		// 2 tracks on 1 album.
		db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, artist, count(*) AS numsongs,"
				+ " count(*) AS number_of_songs FROM audio GROUP BY album_id");
		db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, count(*) AS number_of_tracks,"
				+ " count(DISTINCT album_id) AS number_of_albums FROM audio GROUP BY artist_id");
		db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT)");
		db.execSQL("INSERT INTO genres VALUES (3, 'Indie')");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		String path = uri.getPath();
		// A members URI such as .../audio/genres/3/members takes the genre from its second-to-last
		// segment, puts genre_id = 3 ahead of any caller's selection, and then reads audio.
		if (path.matches(".*/audio/genres/\\d+/members")) {
			String genre = uri.getPathSegments().get(uri.getPathSegments().size() - 2);
			selection = "genre_id = " + genre + (selection == null ? "" : " AND (" + selection + ")");
			path = "/audio/media";
		}
		// Any path without these endings, such as .../audio/media, reads audio.
		String table = path.endsWith("/audio/albums") ? "albums" : path.endsWith("/audio/artists") ? "artists"
				: path.endsWith("/audio/genres") ? "genres" : "audio";
		return db.query(table, projection, selection, args, null, null, sort);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/** A new file, such as a ringtone, is kept with the columns the store has. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues kept = new ContentValues();
		// Other columns are dropped, so _id is SQLite's next row id (3 after the seed) and the
		// album, artist and genre ids stay null.
		for (String column : new String[] { "title", "artist", "_data", "duration", "is_music" }) {
			if (values.containsKey(column)) {
				kept.put(column, values.getAsString(column));
			}
		}
		// If SQLite refuses the row, insert returns -1, and that becomes the URI's id.
		return android.content.ContentUris.withAppendedId(uri, db.insert("audio", null, kept));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
