/*
 * Binds the shared entity helper to artists under the "music" path, giving server paths such as
 * /api/music/artists/<id> and local queries on the TTArtist table. It keeps no shared instance, so
 * each new ArtistUtils stands alone. Deleting an artist removes the artist's songs one at a time,
 * locally and on the server, before the base deletion; song counts and pages read the artist's
 * songs locally.
 */
package ru.draralix.api;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import ru.draralix.common.TTDatabaseHelper;
import ru.draralix.common.Utils;
import ru.draralix.entities.TTArtist;
import ru.draralix.entities.TTEntity;
import ru.draralix.entities.TTSong;

public class ArtistUtils extends CommonUtils {
    @Override
    protected String utilClass() {
        return "music";
    }

    @Override
    protected String utilEntity() {
        return "artist";
    }

    @Override
    public void Delete(String entityId) {
        TTDatabaseHelper dbHelper = TTDatabaseHelper.getSharedInstance();

        try {
            List<TTSong> songs = dbHelper.getArtistSongs(entityId, null);
            Dao<TTSong, String> songDao = dbHelper.getDao(TTSong.class);
            for (TTSong song : songs) {
                // The local row is deleted before the matching server request is posted for each
                // song.
                songDao.deleteById(song.id);
                RequestUtils.getInstance().postRequest("/api/music/songs/"+song.id+"/delete", "");
            }
            if (!songs.isEmpty()) {
                super.Delete(entityId);
            }
        } catch (Exception ex) {
            // Any failure, from the database or a request, is passed to Utils.reportError and
            // printed but not rethrown, so the caller is not told the deletion stopped partway.
            Utils.reportError(ex, false);
            ex.printStackTrace();
        }
    }

    @Override
    protected List<TTSong> EntitySongs(String entityId) throws SQLException {
        return TTDatabaseHelper.getSharedInstance().getArtistSongs(entityId, null);
    }

    @Override
    public Class<? extends TTEntity> entityType() {
        return TTArtist.class;
    }

    @Override
    public Dao<TTArtist, String> getEntityDao(com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper openHelper) throws SQLException {
        return openHelper.getDao(TTArtist.class);
    }
}
