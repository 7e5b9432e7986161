/*
 * Supplies the folder hooks that CommonUtils declares: request class "upload", entity
 * "source_folder", the TTFolder type and its ORMLite DAO.
 */
package ru.draralix.api;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.draralix.entities.TTEntity;
import ru.draralix.entities.TTFolder;

public class FolderUtils extends CommonUtils {

	private static FolderUtils sharedInstance = null;
	public static FolderUtils getSharedInstance() {
		if (sharedInstance == null)
			sharedInstance = new FolderUtils();
		return sharedInstance;
	}
	
	@Override
	protected String utilClass() {
		return "upload";
	}
	@Override
	protected String utilEntity() {
		return "source_folder";
	}
	@Override
	public Class<? extends TTEntity> entityType() {
		return TTFolder.class;
	}
	@Override
	public Dao<TTFolder, String> getEntityDao(OrmLiteSqliteOpenHelper databaseHelper) throws SQLException {
		return databaseHelper.getDao(TTFolder.class);
	}

}
