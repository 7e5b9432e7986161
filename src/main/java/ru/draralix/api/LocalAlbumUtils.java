/*
 * Reads albums and their songs from the device MediaStore through the caller's Activity, mapping
 * each cursor row to a TTLocalAlbum or, through LocalCommonUtils, to a TTLocalSong. Song queries
 * keep only paths ending in .mp3 and drop any path that contains the cache sub-path. Each method
 * returns a new list, which is empty rather than null when the provider returns no cursor or no
 * rows.
 */
package ru.draralix.api;

import android.app.Activity;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;

import ru.draralix.common.Constants;
import ru.draralix.entities.TTEntity;
import ru.draralix.entities.TTLocalAlbum;
import ru.draralix.entities.TTSong;

public class LocalAlbumUtils extends LocalCommonUtils {

	private static LocalAlbumUtils sharedInstance = null;
	public static LocalAlbumUtils getSharedInstance() {
		if (sharedInstance == null)
			sharedInstance = new LocalAlbumUtils();
		return sharedInstance;
	}
	
	

	
	
	/**
	 * albumId is written straight into the SQL text, so it must be a numeric MediaStore album id;
	 * for example, "12" gives ALBUM_ID = 12 AND DATA LIKE "%.mp3" AND DATA NOT LIKE "%<cache
	 * sub-path>%".
	 */
	public ArrayList<TTSong> getSongsForAlbum(Activity mActivity, String albumId) {
		ArrayList<TTSong> result = new ArrayList<TTSong>();
		
	   	Cursor cursor = mActivity.managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
        		MediaStore.Audio.Media._ID,
        		MediaStore.Audio.Media.TITLE,
        		MediaStore.Audio.Media.ARTIST,
        		MediaStore.Audio.Media.ALBUM,
        		MediaStore.Audio.Media.ALBUM_ID,
        		MediaStore.Audio.Media.DATA,
        		MediaStore.Audio.Media.TRACK,
        		MediaStore.Audio.Media.DURATION},
		    MediaStore.Audio.Media.ALBUM_ID + " = " + albumId + " AND " +
		    MediaStore.Audio.Media.DATA + " LIKE \"%.mp3\" AND " +
		    MediaStore.Audio.Media.DATA + " NOT LIKE \"%" + Constants.CACHE_SUB_PATH + "%\"",
		    null,
		    null);
	   	
	   	// The converter moves to the first row itself, so it runs only when the cursor holds rows.
	   	if (cursor != null && cursor.getCount() != 0)
		   	result.addAll(convertCursorToListOfTTLocalSong(cursor));
	   	return result;
	}
	
	/**
	 * Matches searchString anywhere in the album title or the artist; both placeholders get the
	 * same pattern, so "love" becomes "%love%". sortOrder is null, so the provider chooses the
	 * order.
	 */
	public ArrayList<TTEntity> search(Activity mActivity, String searchString) {
		ArrayList<TTEntity> result = new ArrayList<TTEntity>();
		
	   	Cursor cursor = mActivity.managedQuery(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[] {
        		MediaStore.Audio.Albums._ID,
        		MediaStore.Audio.Albums.ALBUM,
        		MediaStore.Audio.Albums.ARTIST,
        		MediaStore.Audio.Albums.NUMBER_OF_SONGS},
		    MediaStore.Audio.Albums.ALBUM + " LIKE ? OR " +
		    MediaStore.Audio.Albums.ARTIST + " LIKE ?",
		    new String[] {"%" + searchString + "%", "%" + searchString + "%"},
		    null);
	   	
	   	if (cursor != null && cursor.getCount() != 0) {
	   		// Walks from the first row until past the last and builds one TTLocalAlbum per row;
	   		// empty text columns become null through getStringFromColumn.
	   		cursor.moveToFirst();
	   		while (!cursor.isAfterLast()) {
	   			TTLocalAlbum album = new TTLocalAlbum();
	   			album.id = getStringFromColumn(cursor, MediaStore.Audio.Albums._ID);
	   			album.title = getStringFromColumn(cursor, MediaStore.Audio.Albums.ALBUM);
	   			album.artist = getStringFromColumn(cursor, MediaStore.Audio.Albums.ARTIST);
	   			album.songs_count = getIntegerFromColumn(cursor, MediaStore.Audio.Albums.NUMBER_OF_SONGS);
	   			result.add(album);
	   			cursor.moveToNext();
	   		}
	   	}
	   	return result;
	}

	
	
	
	/**
	 * Uses the same row mapping as search but with no selection, so every album on external
	 * storage is returned.
	 */
	public ArrayList<TTEntity> getAllAlbums(Activity mActivity) {
		ArrayList<TTEntity> result = new ArrayList<TTEntity>();
		
	   	Cursor cursor = mActivity.managedQuery(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[] {
        		MediaStore.Audio.Albums._ID,
        		MediaStore.Audio.Albums.ALBUM,
        		MediaStore.Audio.Albums.ARTIST,
        		MediaStore.Audio.Albums.NUMBER_OF_SONGS},
		    null,
		    null,
		    null);
	   	
	   	if (cursor != null && cursor.getCount() != 0) {
	   		cursor.moveToFirst();
	   		while (!cursor.isAfterLast()) {
	   			TTLocalAlbum album = new TTLocalAlbum();
	   			album.id = getStringFromColumn(cursor, MediaStore.Audio.Albums._ID);
	   			album.title = getStringFromColumn(cursor, MediaStore.Audio.Albums.ALBUM);
	   			album.artist = getStringFromColumn(cursor, MediaStore.Audio.Albums.ARTIST);
	   			album.songs_count = getIntegerFromColumn(cursor, MediaStore.Audio.Albums.NUMBER_OF_SONGS);
	   			result.add(album);
	   			cursor.moveToNext();
	   		}
	   	}
	   	return result;
	}
	

}
