/*
 * Reads artists and their songs from the device MediaStore through the caller's Activity, mapping
 * rows to TTLocalArtist or, through LocalCommonUtils, to TTLocalSong. Song queries keep only .mp3
 * paths outside the cache sub-path. Each method returns a new list, empty when the provider gives
 * no cursor or no rows.
 */
package ru.draralix.api;

import android.app.Activity;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;

import ru.draralix.common.Constants;
import ru.draralix.entities.TTEntity;
import ru.draralix.entities.TTLocalArtist;
import ru.draralix.entities.TTSong;

public class LocalArtistUtils extends LocalCommonUtils {

	private static LocalArtistUtils sharedInstance = null;
	public static LocalArtistUtils getSharedInstance() {
		if (sharedInstance == null)
			sharedInstance = new LocalArtistUtils();
		return sharedInstance;
	}

	

	
	/**
	 * artistId is written straight into the SQL text as ARTIST_ID = <id>, so it must be a numeric
	 * MediaStore artist id; the .mp3 and cache filters are the same as for albums.
	 */
	public ArrayList<TTSong> getSongsForArtist(Activity mActivity, String artistId) {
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
		    MediaStore.Audio.Media.ARTIST_ID + " = " + artistId + " AND " +
		    MediaStore.Audio.Media.DATA + " LIKE \"%.mp3\" AND " +
		    MediaStore.Audio.Media.DATA + " NOT LIKE \"%" + Constants.CACHE_SUB_PATH + "%\"",
		    null,
		    null);
	   	
	   	// Converts rows only when some exist, because the converter repositions the cursor to its
	   	// first row.
	   	if (cursor != null && cursor.getCount() != 0)
		   	result.addAll(convertCursorToListOfTTLocalSong(cursor));
	   	return result;
	}
	
	/**
	 * Matches the artist name only, with one bound pattern; "beat" becomes "%beat%".
	 */
	public ArrayList<TTEntity> search(Activity mActivity, String searchString) {
		ArrayList<TTEntity> result = new ArrayList<TTEntity>();
		
	   	Cursor cursor = mActivity.managedQuery(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, new String[] {
        		MediaStore.Audio.Artists._ID,
        		MediaStore.Audio.Artists.ARTIST,
        		MediaStore.Audio.Artists.NUMBER_OF_TRACKS},
		    MediaStore.Audio.Artists.ARTIST + " LIKE ?",
		    new String[] {"%" + searchString + "%"},
		    null);
	   	
	   	if (cursor != null && cursor.getCount() != 0) {
	   		cursor.moveToFirst();
	   		// Each row becomes a TTLocalArtist whose title holds the artist name and whose
	   		// songs_count holds NUMBER_OF_TRACKS.
	   		while (!cursor.isAfterLast()) {
	   			TTLocalArtist artist = new TTLocalArtist();
	   			artist.id = getStringFromColumn(cursor, MediaStore.Audio.Artists._ID);
	   			artist.title = getStringFromColumn(cursor, MediaStore.Audio.Artists.ARTIST);
	   			artist.songs_count = getIntegerFromColumn(cursor, MediaStore.Audio.Artists.NUMBER_OF_TRACKS);
	   			result.add(artist);
	   			cursor.moveToNext();
	   		}
	   	}
	   	return result;
	}
	
	
	
	/**
	 * Same mapping as search with no selection, so every artist on external storage is listed.
	 */
	public ArrayList<TTEntity> getAllArtists(Activity mActivity) {
		ArrayList<TTEntity> result = new ArrayList<TTEntity>();
		
	   	Cursor cursor = mActivity.managedQuery(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, new String[] {
        		MediaStore.Audio.Artists._ID,
        		MediaStore.Audio.Artists.ARTIST,
        		MediaStore.Audio.Artists.NUMBER_OF_TRACKS},
		    null,
		    null,
		    null);
	   	
	   	if (cursor != null && cursor.getCount() != 0) {
	   		cursor.moveToFirst();
	   		while (!cursor.isAfterLast()) {
	   			TTLocalArtist artist = new TTLocalArtist();
	   			artist.id = getStringFromColumn(cursor, MediaStore.Audio.Artists._ID);
	   			artist.title = getStringFromColumn(cursor, MediaStore.Audio.Artists.ARTIST);
	   			artist.songs_count = getIntegerFromColumn(cursor, MediaStore.Audio.Artists.NUMBER_OF_TRACKS);
	   			result.add(artist);
	   			cursor.moveToNext();
	   		}
	   	}
	   	return result;
	}
	
	

}
