package ru.draralix.api;

import android.content.SharedPreferences;

import java.lang.reflect.Type;

import ru.draralix.common.CommonHandler;
import ru.draralix.common.TTApplication;
import ru.draralix.entities.TTSong;

/**
 * Searches songs using the query string stored under "search" in the SongListActivityPref
 * preferences.
 */
public class SearchUtils extends CommonUtils {

	protected String utilEntity() {
		return "search";
	}

	protected String utilClass() {
		return "";
	}
	
	private static SearchUtils sharedInstance = null;
	
	/**
	 * This returns the same lazily created instance as getSharedInstance_2, typed as the base
	 * class. Creation is not synchronized.
	 */
	public static CommonUtils getSharedInstance(){
		return SearchUtils.getSharedInstance_2();
	}

	public static SearchUtils getSharedInstance_2() {
		if (sharedInstance == null){
			sharedInstance = new SearchUtils();
		}
		return sharedInstance;
	}
	
	public void Songs( int start, int limit, String sort, String sortDir,
			       final CommonHandler.CommonHandlerCallback onSongsGet )
	{
		SharedPreferences mPrefs = 
			(TTApplication.getAppContext().getSharedPreferences("SongListActivityPref", 0));
		
		if (mPrefs != null){
			Class<TTSong> c = TTSong.class;
			// A missing search key gives an empty query rather than null.
			String searchString = mPrefs.getString("search", "");
			super.EntityValuesSearch( c, "songs", searchString, start, limit, sort, sortDir, onSongsGet );
		}
	}

	public void Count(OnCountGet onCountGet) {
		SharedPreferences mPrefs = 
			(TTApplication.getAppContext().getSharedPreferences("SongListActivityPref", 0));
		
		if (mPrefs != null){
			String searchString = mPrefs.getString("search", "");
			super.EntityValuesSearchCount( "songs", searchString, onCountGet );
		}
		
	}

	@Override
	public void Values(int start, int limit, String sort, String sortDir,
			CommonHandler.CommonHandlerCallback onValuesGet) {
		// Values is routed to Songs because search returns only songs.
		Songs(start, limit, sort, sortDir, onValuesGet);		
	}

	@Override
	@SuppressWarnings("unchecked")
	public Type entityType() {
		return null;
	}
}
