package ru.draralix.api;

import android.os.Handler;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import java.net.URLEncoder;
import java.sql.SQLException;

import ru.draralix.common.TTDatabaseHelper;
import ru.draralix.common.Utils;
import ru.draralix.entities.TTEntity;

/**
 * Builds REST paths from the class and entity names, and pairs each server call with the local
 * DAO.
 */
public abstract class CommonUtils {

    protected abstract String utilClass();

    protected abstract String utilEntity();

    protected String MergedPlainPath() {
        // An empty class name drops the slash, so only the entity name remains.
        return utilClass() + (utilClass().equals("") ? "" : "/") + utilEntity();
    }

    protected String MergedPath() {
        // Pluralises the entity and adds a trailing slash, e.g. "music/albums/", so an id can be
        // appended.
        return MergedPlainPath() + "s/";
    }

    protected void Value(String entityId, Handler handler) {
        // The GET response goes to the given handler.
        RequestUtils.getInstance().getRequest("/api/" + MergedPath() + entityId, handler);
    }

    public void Delete(String entityId) {
        try {
            // The local row is removed before the server call. Only SQLException is caught here.
            Dao<? extends TTEntity, String> entityDao = getEntityDao(TTDatabaseHelper.getSharedInstance());
            entityDao.deleteById(entityId);
            RequestUtils.getInstance().postRequest("/api/" + MergedPath() + entityId + "/delete", "");
        } catch (SQLException ex) {
            Utils.reportError(ex, false);
            ex.printStackTrace();
        }
    }

    protected void Update(TTEntity entity) {
        // A null entity sends nothing. The body is one form field named after the entity, holding
        // the URL-encoded JSON.
        if (entity != null)
            RequestUtils.getInstance().postRequest("/api/" + MergedPath() + entity.getId() + "/update", utilEntity() + "=" + URLEncoder.encode(entity.toJSON()));
    }

    public abstract Class<? extends TTEntity> entityType();

    public abstract Dao<? extends TTEntity, String> getEntityDao(OrmLiteSqliteOpenHelper openHelper) throws SQLException;
}
