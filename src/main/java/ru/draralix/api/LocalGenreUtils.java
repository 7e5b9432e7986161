/*
 * Lists and searches MediaStore genres, lists one genre's songs through that genre's members URI,
 * and finds a file's genre name by querying each genre's members in turn. makeGenreUri builds the
 * members URI for both the song list and the file lookup. Results are new lists, or null from
 * getGenreForFile when no genre matches.
 */
package ru.draralix.api;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;

import ru.draralix.common.Constants;
import ru.draralix.entities.TTEntity;
import ru.draralix.entities.TTLocalGenre;
import ru.draralix.entities.TTSong;

public class LocalGenreUtils extends LocalCommonUtils {

	private static LocalGenreUtils sharedInstance = null;
	public static LocalGenreUtils getSharedInstance() {
		if (sharedInstance == null)
			sharedInstance = new LocalGenreUtils();
		return sharedInstance;
	}
	
	

	/**
	 * Queries the members table of a single genre rather than filtering all media by genre, and
	 * keeps only .mp3 paths outside the cache sub-path.
	 */
	public ArrayList<TTSong> getSongsForGenre(Activity mActivity, String genreId) {
		ArrayList<TTSong> result = new ArrayList<TTSong>();
		
	   	Cursor cursor = mActivity.managedQuery(makeGenreUri(genreId), new String[] {
        		MediaStore.Audio.Media._ID,
        		MediaStore.Audio.Media.TITLE,
        		MediaStore.Audio.Media.ARTIST,
        		MediaStore.Audio.Media.ALBUM,
        		MediaStore.Audio.Media.ALBUM_ID,
        		MediaStore.Audio.Media.DATA,
        		MediaStore.Audio.Media.TRACK,
        		MediaStore.Audio.Media.DURATION},
	    		MediaStore.Audio.Media.DATA + " LIKE \"%.mp3\" AND " +
	    		MediaStore.Audio.Media.DATA + " NOT LIKE \"%" + Constants.CACHE_SUB_PATH + "%\"",
		    null,
		    null);
	   	
	   	if (cursor != null && cursor.getCount() != 0)
		   	result.addAll(convertCursorToListOfTTLocalSong(cursor));
	   	return result;
	}
	/**
	 * Returns every genre as a TTLocalGenre holding only an id and a name; empty names become
	 * null.
	 */
	public ArrayList<TTEntity> getAllGenres(Activity mActivity) {
		ArrayList<TTEntity> result = new ArrayList<TTEntity>();
		
	   	Cursor cursor = mActivity.managedQuery(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, new String[] {
        		MediaStore.Audio.Genres._ID,
        		MediaStore.Audio.Genres.NAME},
		    null,
		    null,
		    null);
	   	
	   	if (cursor != null && cursor.getCount() != 0) {
	   		cursor.moveToFirst();
	   		while (!cursor.isAfterLast()) {
	   			TTLocalGenre genre = new TTLocalGenre();
	   			genre.id = getStringFromColumn(cursor, MediaStore.Audio.Genres._ID);
	   			genre.title = getStringFromColumn(cursor, MediaStore.Audio.Genres.NAME);
	   			result.add(genre);
	   			cursor.moveToNext();
	   		}
	   	}
	   	return result;
	}
	/**
	 * Matches the genre name with one bound pattern; "rock" becomes "%rock%".
	 */
	public ArrayList<TTEntity> search(Activity mActivity, String searchString) {
		ArrayList<TTEntity> result = new ArrayList<TTEntity>();
		
	   	Cursor cursor = mActivity.managedQuery(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, new String[] {
        		MediaStore.Audio.Genres._ID,
        		MediaStore.Audio.Genres.NAME},
		    MediaStore.Audio.Genres.NAME + " LIKE ?",
		    new String[] {"%" + searchString + "%"},
		    null);
	   	
	   	if (cursor != null && cursor.getCount() != 0) {
	   		cursor.moveToFirst();
	   		while (!cursor.isAfterLast()) {
	   			TTLocalGenre genre = new TTLocalGenre();
	   			genre.id = getStringFromColumn(cursor, MediaStore.Audio.Genres._ID);
	   			genre.title = getStringFromColumn(cursor, MediaStore.Audio.Genres.NAME);
	   			result.add(genre);
	   			cursor.moveToNext();
	   		}
	   	}
	   	return result;
	}
	
	
	/**
	 * For example, genreId "7" gives "<genres external URI>/7/members".
	 */
	private Uri makeGenreUri(String genreId) {
		String CONTENTDIR = "members";
		return Uri.parse(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI + "/" + genreId + "/" + CONTENTDIR);
	}


	
	/**
	 * Works in two passes: it first loads every genre id and name into a map, then runs one query
	 * per genre for a members row whose DATA matches fileName and returns the name of the first
	 * match. Map order is not defined, so if a file belongs to several genres the returned name is
	 * not fixed; with no match or no cursor it returns null.
	 */
	public String getGenreForFile(Activity mActivity, String fileName) {
		
	   	HashMap<String, String> genreIdMap = new HashMap<String, String>();
	   	Cursor genresCursor = mActivity.managedQuery(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, new String[] {
        		MediaStore.Audio.Genres._ID,
        		MediaStore.Audio.Genres.NAME},
		    null,
		    null,
		    null);
	   	
	   	if (genresCursor != null) {
	   		genresCursor.moveToFirst();
	   		while (!genresCursor.isAfterLast()) {
	   			// Columns are read by position, 0 being _ID and 1 NAME as listed in the
	   			// projection, so reordering the projection changes what lands in the map.
	   			genreIdMap.put(genresCursor.getString(0), genresCursor.getString(1));
	   			genresCursor.moveToNext();
	   		}
		   	
		   	for (String genreId : genreIdMap.keySet()) {
		   		try {
			   		// fileName sits inside quotes in a LIKE with no wildcards added, so it must
			   		// equal the whole stored path unless it contains % or _ itself.
			   		Cursor c = mActivity.managedQuery(makeGenreUri(genreId), new String[] {MediaStore.Audio.Media.DATA}, MediaStore.Audio.Media.DATA + " LIKE \"" + fileName +"\"", null, null);

			   		if (c != null && c.getCount() != 0)
			   			return genreIdMap.get(genreId);
		   		} catch (SQLiteException e) {
		   			// some file paths make the query fail; skip this genre
		   		}
		   	}
	   	}
	   	
	   	return null;
	}


}
