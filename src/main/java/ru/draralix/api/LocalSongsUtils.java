/*
 * Browses local music both as a folder tree and as flat lists. getSongsForPath stores the path it
 * receives as currentPath, lists the visible subfolders that BackgroundSongsSearch reports as
 * holding songs, then appends from MediaStore the .mp3 files lying directly in that folder, adding
 * a separator between the two groups when both exist. currentPath, which starts at the external
 * storage root, is the only state kept between calls.
 */
package ru.draralix.api;

import android.app.Activity;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import ru.draralix.common.BackgroundSongsSearch;
import ru.draralix.common.Constants;
import ru.draralix.entities.TTEntity;
import ru.draralix.entities.TTLocalFolder;
import ru.draralix.entities.TTSeparator;
import ru.draralix.entities.TTSong;

public class LocalSongsUtils extends LocalCommonUtils {

	private static LocalSongsUtils sharedInstance = null;
	public static LocalSongsUtils getSharedInstance() {
		if (sharedInstance == null)
			sharedInstance = new LocalSongsUtils();
		return sharedInstance;
	}
	

	
	public LocalSongsUtils() {
		currentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	
	/**
	 * Field initializers run before the constructor body, so this "" default is replaced at once
	 * by the storage root path.
	 */
	private String currentPath = "";
	private final Comparator<File> fileComparator = new Comparator<File>() {
        @Override
        public int compare(File file1, File file2) {
                // Compares names without case, so "beta" sorts before "Gamma".
                return file1.getName().compareToIgnoreCase(file2.getName());
        }
    };
    
   public String getCurrentPath() {
	   // Returns "" in place of null, so callers never receive null.
	   return currentPath != null ? currentPath : "";
   }
   public ArrayList<TTEntity> getSongsForPath(Activity mActivity, String entityPath) {
	   // currentPath is updated before listing, even when the path turns out to be unreadable.
	   currentPath = entityPath;
	   File path = new File(entityPath);
	   // listFiles returns null when the path is not a readable directory, and the code below
	   // handles that; the filter keeps only non-hidden directories that the background search
	   // reports as containing songs.
	   File[] files = path.listFiles(new FileFilter() {
		   BackgroundSongsSearch search = BackgroundSongsSearch.getSharedInstance();
           @Override 
           public boolean accept(File file) {
        	   return file.isDirectory() && !file.isHidden() && search.isContainingDirectory(file.getAbsolutePath());
           }
	   });
	   
	   ArrayList<TTEntity> result = new ArrayList<TTEntity>();
	   
	   if (files != null && files.length > 0) {
		   Arrays.sort(files, fileComparator);
		   for (File file : files) {
			   TTLocalFolder directory = new TTLocalFolder();
			   directory.visibleName = file.getName();
			   directory.path = file.getAbsolutePath();
			   result.add(directory);
		   }
	   }
	   
	   // Keeps files exactly one level below entityPath: LIKE "<path>/%.mp3" matches both
	   // "/music/a.mp3" and "/music/sub/b.mp3", and NOT LIKE "<path>/%/%" removes the second.
	   Cursor cursor = mActivity.managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
       		MediaStore.Audio.Media._ID,
       		MediaStore.Audio.Media.TITLE,
       		MediaStore.Audio.Media.ARTIST,
       		MediaStore.Audio.Media.ALBUM,
       		MediaStore.Audio.Media.ALBUM_ID,
       		MediaStore.Audio.Media.DATA,
       		MediaStore.Audio.Media.TRACK,
       		MediaStore.Audio.Media.DURATION},
		    MediaStore.Audio.Media.DATA + " NOT LIKE \"" + entityPath + "/%/%\" AND " +
		    MediaStore.Audio.Media.DATA + " LIKE \"" + entityPath + "/%.mp3\" AND " +
		    MediaStore.Audio.Media.DATA + " NOT LIKE \"%" + Constants.CACHE_SUB_PATH + "%\"",
		    null,
		    null);
	   	
	   	if (cursor != null && cursor.getCount() != 0) {
	   		// The separator is added only when folders were listed before the songs, so a folder
	   		// holding only songs starts directly with its tracks.
	   		if (files != null && files.length > 0) {
	   			TTSeparator separator = new TTSeparator();
	   			result.add(separator);
	   		}
	   		result.addAll(convertCursorToListOfTTLocalSong(cursor));
	   	}
	   	
	   	return result;
   }
   
   /**
    * Returns every .mp3 file flagged as music (IS_MUSIC != 0) whose path avoids the cache
    * sub-path.
    */
   public ArrayList<TTSong> getAllFiles(Activity mActivity) {
	   
	   	Cursor cursor = mActivity.managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
	           		MediaStore.Audio.Media._ID,
	           		MediaStore.Audio.Media.TITLE,
	           		MediaStore.Audio.Media.ARTIST,
	           		MediaStore.Audio.Media.ALBUM,
	           		MediaStore.Audio.Media.ALBUM_ID,
	           		MediaStore.Audio.Media.DATA,
	           		MediaStore.Audio.Media.TRACK,
	           		MediaStore.Audio.Media.DURATION},
    		    	MediaStore.Audio.Media.DATA + " LIKE \"%.mp3\" AND " +
    		    	MediaStore.Audio.Media.DATA + " NOT LIKE \"%" + Constants.CACHE_SUB_PATH + "%\" AND " +
    		    	MediaStore.Audio.Media.IS_MUSIC + " != 0",
		    null,
		    null);
	   	
	   	ArrayList<TTSong> result = new ArrayList<TTSong>();
	   	if (cursor != null && cursor.getCount() != 0) {
		   	result.addAll(convertCursorToListOfTTLocalSong(cursor));
	   	}
	   	
	   	return result;
   }

   /**
    * Matches the title or the artist with the same pattern; this selection has no cache sub-path
    * filter, unlike getAllFiles, so cached files can appear in results.
    */
   public ArrayList<TTSong> search(Activity mActivity, String searchString) {
	   
	   	Cursor cursor = mActivity.managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
	           		MediaStore.Audio.Media._ID,
	           		MediaStore.Audio.Media.TITLE,
	           		MediaStore.Audio.Media.ARTIST,
	           		MediaStore.Audio.Media.ALBUM,
	           		MediaStore.Audio.Media.ALBUM_ID,
	           		MediaStore.Audio.Media.DATA,
	           		MediaStore.Audio.Media.TRACK,
	           		MediaStore.Audio.Media.DURATION},
		    MediaStore.Audio.Media.DATA + " LIKE \"%.mp3\" AND (" +
		    MediaStore.Audio.Media.TITLE + " LIKE ? OR " +
		    MediaStore.Audio.Media.ARTIST + " LIKE ?) AND " +
		    MediaStore.Audio.Media.IS_MUSIC + " != 0",
		    new String[] {"%" + searchString + "%", "%" + searchString + "%"},
		    null);
	   	
	   	ArrayList<TTSong> result = new ArrayList<TTSong>();
	   	if (cursor != null && cursor.getCount() != 0)
		   	result.addAll(convertCursorToListOfTTLocalSong(cursor));
	   	
	   	return result;
   }
   
	
}
