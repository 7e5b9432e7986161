/*
 * Persists and loads one kind of record whose status is derived from a key code passed to its
 * constructor. queryEvents reads a page of rows through the selectTr7Page query and turns them
 * into EventRecord instances. saveEvents runs the deleteTr7 statement once per record uuid inside
 * a single transaction. executeStatement binds an instance's fields to a statement the caller
 * supplies. Both static methods go through the DatabaseManager singleton and close their cursor or
 * statement in finally blocks.
 */
package com.normezo.sdk;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

final class EventRecord extends PersistentRecord {

    /**
     * Starts with a null uuid, the current time and status 0, then overwrites the status from the
     * type value. For example, type 24 stores status 5, and any value not listed keeps 0.
     */
    EventRecord(AppContext appContext, int type) {
        this(null, appContext, SdkUtils.now(), (byte) 0);
        int status = 0;

        // map the pressed key code to a status
        switch (type) {
            case 4:
                status = 1;
                break;
            case 24:
                status = 5;
                break;
            case 25:
                status = 4;
                break;
            case 82:
                status = 3;
                break;
            case 84:
                status = 2;
                break;
            case 164:
                status = 6;
                break;
            default:
                break;
        }

        setStatus((byte) status);
    }

    EventRecord(String uuid, AppContext source, long createdAt, byte status, String id) {
        super(uuid, source, createdAt, status, id);
    }

    EventRecord(String uuid, AppContext source, long createdAt, byte status) {
        super(uuid, source, createdAt, status);
    }

    /**
     * Returns an empty array when the query yields no rows and null when anything throws, after
     * reporting the error against agentId. A null offset or limit counts as a throw, because its
     * toString call fails inside the try.
     */
    static EventRecord[] queryEvents(String agentId, Integer offset, Integer limit) {
        Cursor i = null;

        try {
            EventRecord[] result;
            i = DatabaseManager.getInstance().getDatabase()
                    .rawQuery(
                            SqlStatements.selectTr7Page,
                            new String[]{agentId, offset.toString(),
                                    limit.toString()});
            if (i != null && i.getCount() > 0) {
                i.moveToFirst();
                // The array is sized from getCount, and the loop fills one slot per row, so
                // resindex never passes the last index.
                result = new EventRecord[i.getCount()];
                int resindex = 0;
                while (!i.isAfterLast()) {
                    // Cursor columns are read as 0 id, 1 uuid, 2 source name, 3 status and 4
                    // creation time.
                    result[resindex] = new EventRecord(
                            DatabaseManager.getString(i, 1),
                            new AppContext(DatabaseManager.getString(
                                    i, 2)),
                            DatabaseManager.getLong(i, 4),
                            DatabaseManager.getByte(i, 3),
                            DatabaseManager.getString(i, 0));
                    i.moveToNext();
                    resindex++;
                }
            } else {
                result = new EventRecord[0];
            }
            return result;
        } catch (Throwable e) {
            NormeZoLog.reportWarningWithCause(agentId, e);
        } finally {
            DatabaseManager.closeCursor(i);
        }
        return null;
    }

    /**
     * A null or empty array returns true without touching the database. Any throwable, including
     * one raised by a single record, ends the transaction without marking it successful, so none
     * of the batch's deletions is kept, and the result is false.
     */
    static boolean saveEvents(EventRecord[] evtRecords) {
        long t1 = SdkUtils.now();
        SQLiteStatement stmt = null;
        boolean success = true;

        try {
            if ((evtRecords == null) || (evtRecords.length == 0)) {
                return success;
            }

            DatabaseManager.getInstance().getDatabase().beginTransaction();

            try {
                // compile statements
                stmt = DatabaseManager.getInstance().getDatabase()
                        .compileStatement(SqlStatements.deleteTr7);

                // execute batch
                for (EventRecord evtRecord : evtRecords) {
                    stmt.bindString(1, evtRecord.uuid);
                    DatabaseManager.getInstance().executeStatement(
                            stmt, 1);
                    // Clearing the bindings after each execution keeps one compiled statement
                    // reusable for the next uuid.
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

        // Only reached for non-empty input, because the empty case returns from inside the try.
        if (NormeZoLog.isEnabled()) {
            NormeZoLog.logTiming("[d]-" + EventRecord.class.getName(),
                    t1);
        }

        return success;
    }

    @Override
    public byte getType() {
        return 3;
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
        } catch (Throwable e) {
            success = false;
            NormeZoLog.logErrorThrowable(e);
        }

        return success;
    }
}
