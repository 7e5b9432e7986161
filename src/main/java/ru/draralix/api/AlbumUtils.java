/*
 * Binds the shared entity helper to albums under the "music" path, so base-class requests go to
 * /api/music/albums/<id> and local queries use the TTAlbum table. Deleting an album first removes
 * each of its songs, locally by id and on the server, then runs the base deletion of the album
 * row. Song counts and song pages read the album's songs from the local database.
 */
package ru.draralix.api;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import ru.draralix.common.TTDatabaseHelper;
import ru.draralix.common.Utils;
import ru.draralix.entities.TTAlbum;
import ru.draralix.entities.TTEntity;
import ru.draralix.entities.TTSong;

public class AlbumUtils extends CommonUtils {
    /**
     * Made lazily by the first getSharedInstance call and returned by every later call.
     */
    private static AlbumUtils sharedInstance = null;

    public static AlbumUtils getSharedInstance() {
        if (sharedInstance == null)
            sharedInstance = new AlbumUtils();
        return sharedInstance;
    }

    @Override
    protected String utilClass() {
        return "music";
    }

    @Override
    protected String utilEntity() {
        return "album";
    }

    @Override
    public void Delete(String entityId) {

        TTDatabaseHelper dbHelper = TTDatabaseHelper.getSharedInstance();

        try {
            // The album's songs are removed first, then the album itself.
            List<TTSong> songs = dbHelper.getAlbumSongs(entityId, null);
            Dao<TTSong, String> entityDao = dbHelper.getDao(TTSong.class);
            for (TTSong song : songs) {
                // Each song leaves the local table before its server delete is posted; an
                // exception stops the loop, leaving later songs and the album in place, and is
                // only reported and printed.
                entityDao.deleteById(song.id);
                RequestUtils.getInstance().postRequest("/api/music/songs/"+song.id+"/delete", "");
            }
            super.Delete(entityId);
        } catch (Exception ex) {
            Utils.reportError(ex, false);
            ex.printStackTrace();
        }
    }

    @Override
    protected List<TTSong> EntitySongs(String entityId) throws SQLException {
        return TTDatabaseHelper.getSharedInstance().getAlbumSongs(entityId, null);
    }

    @Override
    public Class<? extends TTEntity> entityType() {
        return TTAlbum.class;
    }

    @Override
    public Dao<TTAlbum, String> getEntityDao(com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper openHelper) throws SQLException {
        return openHelper.getDao(TTAlbum.class);
    }
}
