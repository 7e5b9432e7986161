/*
 * Captures a View's on-screen position and size, its class name and resource name, and a depth and
 * tag given by the caller. It also stores and loads such snapshots in the TR4 table through
 * DatabaseManager. insertAll writes a batch with one compiled statement, deleteByTag removes the
 * rows for a tag, and loadByTag rebuilds snapshots from the rows that match a tag.
 */
package com.normezo.sdk;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.view.View;

final class ViewSnapshot {
    private int left;
    private int top;
    private int width;
    private int height;
    private int depth;
    /**
     * Set only when a snapshot is loaded from the database; snapshots built from a View keep 0.
     */
    private long rowId;
    private String className;
    private String resourceName;
    private String tag;

    /**
     * Used by loadByTag, which then fills every field through the setters.
     */
    ViewSnapshot() {
    }

    /**
     * xy must hold at least two ints, the left and top coordinates, which are taken as given and
     * not read from the view. Width and height are the view's current size.
     */
    ViewSnapshot(View view, int[] xy, String tag2, int depth2) {
        this.left = xy[0];
        this.top = xy[1];
        this.width = view.getWidth();
        this.height = view.getHeight();
        this.className = view.getClass().getName();
        this.tag = tag2;
        this.depth = depth2;
        // A view with no id, or whose id cannot be resolved in its resources, gets a null resource
        // name. Otherwise the name is "type/entry", for example "id/title".
        int id = view.getId();
        if (id != View.NO_ID) {
            try {
                this.resourceName = new StringBuilder(view.getContext().getResources()
                        .getResourceTypeName(id)).append("/")
                        .append(view.getContext().getResources().getResourceEntryName(id)).toString();
            } catch (Throwable e) {
                this.resourceName = null;
            }
        }
    }

    int getDepth() {
        return depth;
    }

    void setDepth(int depth) {
        this.depth = depth;
    }

    String getClassName() {
        return className;
    }

    void setClassName(String className) {
        this.className = className;
    }

    String getResourceName() {
        return resourceName;
    }

    void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    void setLeft(int left) {
        this.left = left;
    }

    int getLeft() {
        return left;
    }

    void setTop(int top) {
        this.top = top;
    }

    int getTop() {
        return top;
    }

    void setWidth(int width) {
        this.width = width;
    }

    int getWidth() {
        return width;
    }

    void setHeight(int height) {
        this.height = height;
    }

    int getHeight() {
        return height;
    }

    /**
     * Inserts each snapshot separately with no surrounding transaction, so an exception stops the
     * loop and leaves the rows already inserted in place. Null or empty input returns before any
     * statement is compiled.
     */
    static void insertAll(ViewSnapshot[] snapshots) {
        SQLiteStatement statement = null;
        try {
            if (snapshots == null || snapshots.length == 0) {
                return;
            }
            statement = DatabaseManager.getInstance().getDatabase().compileStatement(SqlStatements.insertTr4);
            for (ViewSnapshot snapshot : snapshots) {
                // Parameter order is class name, resource name (bound as SQL NULL when absent),
                // left, top, width, height, depth and tag.
                statement.bindString(1, snapshot.getClassName());
                if (snapshot.getResourceName() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, snapshot.getResourceName());
                }
                statement.bindLong(3, snapshot.getLeft());
                statement.bindLong(4, snapshot.getTop());
                statement.bindLong(5, snapshot.getWidth());
                statement.bindLong(6, snapshot.getHeight());
                statement.bindLong(7, snapshot.getDepth());
                statement.bindString(8, snapshot.getTag());
                DatabaseManager.getInstance().executeInsert(statement);
                statement.clearBindings();
            }
        } catch (Throwable t) {
            NormeZoLog.logErrorThrowable(t);
        } finally {
            DatabaseManager.getInstance().closeStatement(statement);
        }
    }

    /**
     * Returns false only when compiling, binding or executing throws. It does not count removed
     * rows, so it returns true even when no row matched.
     */
    static boolean deleteByTag(String tag) {
        SQLiteStatement statement = null;
        boolean success = true;
        try {
            statement = DatabaseManager.getInstance().getDatabase().compileStatement(SqlStatements.deleteTr4);
            statement.bindString(1, tag);
            statement.execute();
        } catch (Throwable t) {
            NormeZoLog.logErrorThrowable(t);
            success = false;
        } finally {
            DatabaseManager.getInstance().closeStatement(statement);
        }
        return success;
    }

    /**
     * Returns an empty array when no row matches and null when anything throws. The tag comes from
     * the argument, not from a column.
     */
    static ViewSnapshot[] loadByTag(String tag) {
        Cursor cursor = null;
        try {
            cursor = DatabaseManager.getInstance().getDatabase().query("TR4", null,
                    "bb=?", new String[]{tag}, null, null, null, null);
            ViewSnapshot[] result;
            if (cursor == null || cursor.getCount() <= 0) {
                result = new ViewSnapshot[0];
            } else {
                cursor.moveToFirst();
                result = new ViewSnapshot[cursor.getCount()];
                int index = 0;
                while (!cursor.isAfterLast()) {
                    ViewSnapshot view = new ViewSnapshot();
                    view.setTag(tag);
                    // Reads fixed column positions: 0 row id, 2 class name, 3 resource name, 4
                    // left, 5 top, 6 height, 7 width and 8 depth; column 1 is not read.
                    view.setRowId(DatabaseManager.getLong(cursor, 0));
                    view.setClassName(DatabaseManager.getString(cursor, 2));
                    view.setResourceName(DatabaseManager.getString(cursor, 3));
                    view.setLeft(DatabaseManager.getInt(cursor, 4));
                    view.setTop(DatabaseManager.getInt(cursor, 5));
                    view.setHeight(DatabaseManager.getInt(cursor, 6));
                    view.setWidth(DatabaseManager.getInt(cursor, 7));
                    view.setDepth(DatabaseManager.getInt(cursor, 8));
                    result[index] = view;
                    index++;
                    cursor.moveToNext();
                }
            }
            return result;
        } catch (Throwable t) {
            NormeZoLog.reportWarningWithCause(tag, t);
            return null;
        } finally {
            DatabaseManager.closeCursor(cursor);
        }
    }

    void setTag(String tag) {
        this.tag = tag;
    }

    String getTag() {
        return tag;
    }

    long getRowId() {
        return rowId;
    }

    void setRowId(long rowId) {
        this.rowId = rowId;
    }
}
