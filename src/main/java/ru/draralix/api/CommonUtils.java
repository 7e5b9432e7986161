/*
 * Base for per-kind helpers that pair a local ORMLite table with a REST path built from utilClass
 * and utilEntity. Subclasses supply those names, the entity class and its DAO; the base builds
 * server paths for reads, deletes and updates, and uses the DAO to count and page rows. Song calls
 * go through EntitySongs.
 */
package ru.draralix.api;

import android.os.Handler;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.draralix.common.CommonHandler;
import ru.draralix.common.TTDatabaseHelper;
import ru.draralix.common.Utils;
import ru.draralix.entities.TTEntity;
import ru.draralix.entities.TTSong;

public abstract class CommonUtils {

    protected abstract String utilClass();

    protected abstract String utilEntity();

    protected String MergedPlainPath() {
        // With "music" and "album" this gives "music/album"; an empty class gives just "album",
        // with no leading slash.
        return utilClass() + (utilClass().equals("") ? "" : "/") + utilEntity();
    }

    protected String MergedPath() {
        // Pluralises the entity and ends with a slash, e.g. "music/albums/", so an id can be
        // appended directly.
        return MergedPlainPath() + "s/";
    }

    protected void Value(String entityId, Handler handler) {
        RequestUtils.getInstance().getRequest("/api/" + MergedPath() + entityId, handler);
    }

    public void Delete(String entityId) {
        try {
            Dao<? extends TTEntity, String> entityDao = getEntityDao(TTDatabaseHelper.getSharedInstance());
            // The local row goes first; if getting the DAO or deleting throws SQLException, the
            // server request is never posted.
            entityDao.deleteById(entityId);
            RequestUtils.getInstance().postRequest("/api/" + MergedPath() + entityId + "/delete", "");
        } catch (SQLException ex) {
            Utils.reportError(ex, false);
            ex.printStackTrace();
        }
    }

    protected void Update(TTEntity entity) {
        // The body is one form field named after the entity, e.g. album=<URL-encoded JSON>.
        if (entity != null)
            RequestUtils.getInstance().postRequest("/api/" + MergedPath() + entity.getId() + "/update", utilEntity() + "=" + URLEncoder.encode(entity.toJSON()));
    }

    /** Receives the size of a list, as Count and SongsCount read it. */
    public interface OnCountGet {
        void success(int count);

        void failed();
    }

    /** The songs of one entity of this kind, as the local database holds them; none by default. */
    protected List<TTSong> EntitySongs(String entityId) throws SQLException {
        return new ArrayList<TTSong>();
    }

    public void Count(OnCountGet onCountGet) {
        try {
            // countOf returns a long, narrowed to int; the callback runs synchronously.
            onCountGet.success((int) getEntityDao(TTDatabaseHelper.getSharedInstance()).countOf());
        } catch (SQLException e) {
            onCountGet.failed();
        }
    }

    public void SongsCount(String entityId, OnCountGet onCountGet) {
        try {
            onCountGet.success(EntitySongs(entityId).size());
        } catch (SQLException e) {
            onCountGet.failed();
        }
    }

    /** One page of this kind's rows, ordered by the sort field when one is given. */
    public void Values(int start, int limit, String sort, String sortDir, CommonHandler.CommonHandlerCallback onValuesGet) {
        try {
            QueryBuilder<? extends TTEntity, String> query = getEntityDao(TTDatabaseHelper.getSharedInstance()).queryBuilder();
            if (sort != null && sort.length() > 0)
                query.orderBy(sort, !"desc".equals(sortDir));
            // start and limit map to SQL offset and limit: start 20, limit 10 returns rows 21–30.
            query.offset((long) start).limit((long) limit);
            onValuesGet.handlerCompleted(new ArrayList<TTEntity>(query.query()));
        } catch (SQLException e) {
            onValuesGet.handlerError(e);
        }
    }

    /** One page of an entity's songs, ordered by the sort field (a song field, as title) when one is given. */
    public void SongsValues(String entityId, int start, int limit, String sort, CommonHandler.CommonHandlerCallback onValuesGet) {
        try {
            List<TTSong> songs = EntitySongs(entityId);
            if (sort != null && sort.length() > 0)
                EntitySelectionUtils.applySongSort(songs, TTDatabaseHelper.SORT.get(sort.toUpperCase()));
            int from = Math.min(start, songs.size());
            // Both ends are clamped to the list size: with 5 songs, start 3 and limit 10 give
            // songs 4–5, and start 7 gives an empty page.
            onValuesGet.handlerCompleted(new ArrayList<TTEntity>(songs.subList(from, Math.min(from + limit, songs.size()))));
        } catch (SQLException e) {
            onValuesGet.handlerError(e);
        }
    }

    public abstract Class<? extends TTEntity> entityType();

    public abstract Dao<? extends TTEntity, String> getEntityDao(OrmLiteSqliteOpenHelper openHelper) throws SQLException;
}
