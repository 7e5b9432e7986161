/*
 * Binds CommonUtils to TTSong records under the names "music" and "song", through a lazily created
 * single instance. Delete adds offline cleanup to the base removal: when TTOfflineStorage marks
 * the song as offline, its offline row and its cached .mp3 file are removed too.
 */
package ru.draralix.api;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.sql.SQLException;

import ru.draralix.common.TTDatabaseHelper;
import ru.draralix.common.TTOfflineStorage;
import ru.draralix.common.Utils;
import ru.draralix.entities.TTEntity;
import ru.draralix.entities.TTSong;

public class SongsUtils extends CommonUtils {
    private static SongsUtils sharedInstance = null;
    
    public static SongsUtils getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new SongsUtils();
        }
        return sharedInstance;
    }
    
    protected String utilClass() {
        return "music";
    }
    
    protected String utilEntity() {
        return "song";
    }

    public Class<? extends TTEntity> entityType() {
        return TTSong.class;
    }
    
    public Dao<TTSong, String> getEntityDao(OrmLiteSqliteOpenHelper sqlHelper) throws SQLException { 
        return sqlHelper.getDao(TTSong.class);
    }
    
    public void SongUpdate(TTSong song){
        super.Update(song);
    }
    
    @Override
    public void Delete(String id) {
        // The base removal runs first; a SQLException in the offline step is reported and
        // swallowed, and the file is then left in place.
        super.Delete(id);
        try {
            TTDatabaseHelper sqlHelper = TTDatabaseHelper.getSharedInstance();
            if (TTOfflineStorage.getSharedInstance().getIsOffline(id)) {
                sqlHelper.getOfflineSongsDao().deleteById(id);
                deleteFile(id);
            }
        } catch (SQLException e) {
            Utils.reportError(e, false);
            e.printStackTrace();
        }
    }
    
    private Boolean deleteFile(String songId) {
        // The cache file is named by song id, so id 42 maps to 42.mp3 under Utils.getCachePath().
        File songFile = new File(Utils.getCachePath(), songId + ".mp3");
        // True when the file is already gone or was deleted; false only when a delete attempt
        // fails.
        return !songFile.exists() || songFile.delete();
    }
    
}
