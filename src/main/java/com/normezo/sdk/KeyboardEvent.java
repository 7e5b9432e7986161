/*
 * A keyboard record type that carries an integer state beside the shared persisted fields.
 * queryRange and queryByKey run different select statements and both hand their cursor to
 * readEvents, which builds one instance per row. saveEvents deletes rows by uuid in one
 * transaction, and executeStatement binds an instance's fields to a statement the caller prepares.
 * The Record accessors expose status as the payload and creation time as first seen.
 * KeyboardVisibilityListener creates these with the visible window height as state.
 */
package com.normezo.sdk;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

final class KeyboardEvent extends PersistentRecord implements Record {

    /**
     * Holds the visible window height when created by KeyboardVisibilityListener. It is bound in
     * slot 6 and read from cursor column 5.
     */
    private int state;

    @Override
    public Object getPayload() {
        return getType3();
    }

    KeyboardEvent(String uuid, AppContext source, long createdAt, byte status, String id, int state) {
        super(uuid, source, createdAt, status, id);
        this.state = state;
    }

    KeyboardEvent(String uuid, AppContext source, long createdAt, byte status, int state) {
        super(uuid, source, createdAt, status);
        this.state = state;
    }

    int getState() {
        return this.state;
    }

    void setState(int state) {
        this.state = state;
    }

    /**
     * Returns null when the query or row reading throws, for instance on a null offset or limit.
     * Returns an empty array when no rows match.
     */
    @SuppressLint("DefaultLocale")
    static KeyboardEvent[] queryRange(String agentId, Integer offset,
                                      Integer limit) {
        KeyboardEvent[] result = null;
        Cursor i = null;

        try {
            i = DatabaseManager.getInstance().getDatabase()
                    .rawQuery(
                            SqlStatements.selectTr6Ordered,
                            new String[]{agentId, offset.toString(),
                                    limit.toString()});

            result = readEvents(i);

        } catch (Throwable e) {
            NormeZoLog.reportWarningWithCause(agentId, e);
        } finally {
            DatabaseManager.closeCursor(i);
        }

        return result;
    }

    /**
     * Follows the same null and empty rules as queryRange, but selects every row matching agentId
     * with no paging.
     */
    static KeyboardEvent[] queryByKey(String agentId) {
        KeyboardEvent[] result = null;
        Cursor i = null;

        try {
            i = DatabaseManager.getInstance().getDatabase()
                    .rawQuery(SqlStatements.selectTr6All,
                            new String[]{agentId});

            result = readEvents(i);
        } catch (Throwable e) {
            NormeZoLog.reportWarningWithCause(agentId, e);
        } finally {
            DatabaseManager.closeCursor(i);
        }

        return result;
    }

    /**
     * A null or empty cursor gives a zero-length array. Otherwise the array length equals
     * getCount, and each row fills the next slot, reading 0 id, 1 uuid, 2 source name, 3 status, 4
     * creation time and 5 state.
     */
    private static KeyboardEvent[] readEvents(Cursor data) {
        KeyboardEvent[] result;

        if (data == null || data.getCount() <= 0) {
            result = new KeyboardEvent[0];
        } else {
            data.moveToFirst();
            result = new KeyboardEvent[data.getCount()];
            int resindex = 0;
            while (!data.isAfterLast()) {
                result[resindex] = new KeyboardEvent(
                        DatabaseManager.getString(data, 1),
                        new AppContext(DatabaseManager.getString(
                                data, 2)),
                        DatabaseManager.getLong(data, 4),
                        DatabaseManager.getByte(data, 3),
                        DatabaseManager.getString(data, 0),
                        DatabaseManager.getInt(data, 5));

                resindex++;
                data.moveToNext();
            }
        }

        return result;
    }

    /**
     * Deletes stored rows whose uuid matches each given event, all in one transaction. Returns
     * true for null or empty input. Returns false if any throwable occurs, in which case the
     * transaction ends unmarked and nothing from the batch is kept.
     */
    static boolean saveEvents(KeyboardEvent[] evtArr) {
        long t1 = SdkUtils.now();
        SQLiteStatement stmt = null;
        boolean success = true;

        try {
            if (evtArr == null || evtArr.length == 0) {
                return success;
            }

            DatabaseManager.getInstance().getDatabase().beginTransaction();

            try {
                // compile statements
                stmt = DatabaseManager.getInstance().getDatabase()
                        .compileStatement(SqlStatements.deleteTr6);

                // execute batch
                for (KeyboardEvent evt : evtArr) {
                    stmt.bindString(1, evt.uuid);
                    DatabaseManager.getInstance().executeStatement(
                            stmt, 1);
                    stmt.clearBindings();
                }

                DatabaseManager.getInstance().getDatabase()
                        .setTransactionSuccessful();
            } finally {
                DatabaseManager.getInstance().getDatabase()
                        .endTransaction();
            }
        } catch (Throwable e) {
            success = false;
            NormeZoLog.logErrorThrowable(e);
        } finally {
            DatabaseManager.getInstance().closeStatement(stmt);
        }

        // Only reached for non-empty input, because the empty case returns inside the try block.
        if (NormeZoLog.isEnabled()) {
            NormeZoLog.logTiming("[d]-" + KeyboardEvent.class.getName(), t1);
        }
        return success;
    }

    public Byte getType3() {
        return status;
    }

    @Override
    public byte getRecordType() {
        return 6;
    }

    @Override
    public long getFirstSeen() {
        return createdAt;
    }

    /**
     * Lifetime and last seen are not tracked for this record, so both report 0, and getKey reports
     * null.
     */
    @Override
    public long getLifetime() {
        return 0;
    }

    @Override
    public long getLastSeen() {
        return 0;
    }

    @Override
    public byte getType() {
        return 4;
    }

    @Override
    public boolean executeStatement(SQLiteStatement statement) {
        boolean success = true;

        try {
            statement.bindString(1, this.id);
            statement.bindString(2, uuid);
            statement.bindLong(3, status);
            statement.bindLong(4, createdAt);
            statement.bindString(5, source.getName());
            statement.bindLong(6, getState());
        } catch (Throwable e) {
            success = false;
            NormeZoLog.logErrorThrowable(e);
        }

        return success;
    }

    @Override
    public String getKey() {
        return null;
    }
}
