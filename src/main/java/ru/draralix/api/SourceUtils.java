/*
 * Binds CommonUtils to TTSource records, supplying the names "upload" and "source" and the ORMLite
 * DAO for TTSource, through a lazily created single instance.
 */
package ru.draralix.api;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.draralix.entities.TTEntity;
import ru.draralix.entities.TTSource;

public class SourceUtils extends CommonUtils {
    private static SourceUtils sharedInstance = null;
    
    public static SourceUtils getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new SourceUtils();
        }
        return sharedInstance;
    }
    
    protected String utilClass() {
        return "upload";
    }
    
    protected String utilEntity() {
        return "source";
    }

    public Class<? extends TTEntity> entityType() {
        return TTSource.class;
    }
    
    /**
     * The DAO comes from the given helper's getDao for TTSource and is keyed by String ids.
     */
    public Dao<TTSource, String> getEntityDao(OrmLiteSqliteOpenHelper sqlHelper) throws SQLException { 
        return sqlHelper.getDao(TTSource.class);
    }
    
}
