/*
 * Supplies songs matching the saved search text through the CommonUtils interface, as one lazily
 * created shared instance. Songs and Count read the "search" string from the
 * "SongListActivityPref" preferences and pass it to the inherited SongsValues and SongsCount,
 * which use EntitySongs to query the database helper; Values just forwards to Songs.
 */
package ru.draralix.api;

import android.content.SharedPreferences;

import java.sql.SQLException;
import java.util.List;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import ru.draralix.common.CommonHandler;
import ru.draralix.android.TTApplication;
import ru.draralix.common.TTDatabaseHelper;
import ru.draralix.entities.TTEntity;
import ru.draralix.entities.TTSong;

public class SearchUtils extends CommonUtils {

	protected String utilEntity() {
		return "search";
	}

	protected String utilClass() {
		return "";
	}
	
	private static SearchUtils sharedInstance = null;
	
	/**
	 * Gives the same shared instance, typed as CommonUtils.
	 */
	public static CommonUtils getSharedInstance(){
		return SearchUtils.getSharedInstance_2();
	}

	/**
	 * The instance is created on the first call and reused afterwards.
	 */
	public static SearchUtils getSharedInstance_2() {
		if (sharedInstance == null){
			sharedInstance = new SearchUtils();
		}
		return sharedInstance;
	}
	
	/**
	 * sortDir is not passed on; if the preferences object is null, nothing runs and the callback
	 * is never invoked.
	 */
	public void Songs( int start, int limit, String sort, String sortDir,
			       final CommonHandler.CommonHandlerCallback onSongsGet )
	{
		SharedPreferences mPrefs = 
			(TTApplication.getAppContext().getSharedPreferences("SongListActivityPref", 0));
		
		if (mPrefs != null){
			// With no saved search the empty string is used as the query.
			String searchString = mPrefs.getString("search", "");
			SongsValues( searchString, start, limit, sort, onSongsGet );
		}
	}

	/**
	 * Counts results for the same saved search string that Songs uses, so paging and totals agree.
	 */
	public void Count(OnCountGet onCountGet) {
		SharedPreferences mPrefs = 
			(TTApplication.getAppContext().getSharedPreferences("SongListActivityPref", 0));
		
		if (mPrefs != null){
			String searchString = mPrefs.getString("search", "");
			SongsCount( searchString, onCountGet );
		}
		
	}

	@Override
	public void Values(int start, int limit, String sort, String sortDir,
			CommonHandler.CommonHandlerCallback onValuesGet) {
		Songs(start, limit, sort, sortDir, onValuesGet);		
	}

	/** The songs found for the query, which SongsValues and SongsCount pass as the entity id. */
	@Override
	protected List<TTSong> EntitySongs(String searchString) throws SQLException {
		return TTDatabaseHelper.getSharedInstance().getSongSearchResults(searchString, null);
	}

	@Override
	public Class<? extends TTEntity> entityType() {
		return TTSong.class;
	}

	@Override
	public Dao<TTSong, String> getEntityDao(OrmLiteSqliteOpenHelper openHelper) throws SQLException {
		return openHelper.getDao(TTSong.class);
	}
}
