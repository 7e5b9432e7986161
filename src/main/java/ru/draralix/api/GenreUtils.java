/*
 * Supplies the genre hooks that CommonUtils declares: request class "music", entity "genre", the
 * TTGenre type and its ORMLite DAO, and a genre's song list read from the local database.
 */
package ru.draralix.api;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import ru.draralix.common.TTDatabaseHelper;
import ru.draralix.entities.TTEntity;
import ru.draralix.entities.TTGenre;
import ru.draralix.entities.TTSong;

public class GenreUtils extends CommonUtils {

	private static GenreUtils sharedInstance = null;
	public static GenreUtils getSharedInstance() {
		if (sharedInstance == null)
			sharedInstance = new GenreUtils();
		return sharedInstance;
	}
	
	@Override
	protected String utilClass() {
		return "music";
	}
	@Override
	protected String utilEntity() {
		return "genre";
	}
	@Override
	protected List<TTSong> EntitySongs(String entityId) throws SQLException {
		return TTDatabaseHelper.getSharedInstance().getGenreSongs(entityId, null);
	}
	@Override
	public Class<? extends TTEntity> entityType() {
		return TTGenre.class;
	}
	@Override
	public Dao<TTGenre, String> getEntityDao(OrmLiteSqliteOpenHelper databaseHelper) throws SQLException {
		return databaseHelper.getDao(TTGenre.class);
	}

	
	
}
