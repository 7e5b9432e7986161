/*
 * Stores a tagged event with a value, extra text, timestamp and type code as a persistent record
 * in SQLite. executeStatement binds these fields into a statement supplied by the caller, together
 * with status, id, creation time and uuid from the base record. loadAll rebuilds a page of events
 * for a tag from a query. saveAll runs a per-uuid statement over a batch inside one transaction.
 */
package com.normezo.sdk;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

final class StoredEvent2 extends PersistentRecord {

    private String tag;

    private String value;

    private String extra;

    private int type;

    private long timestamp;

    /**
     * The type is also passed, narrowed to a byte, to the base constructor. This first form passes
     * a null uuid.
     */
    StoredEvent2(long id, String tag, String value, String extra, long timestamp, int type) {
        super(null, null, id, (byte) type);
        populate(tag, value, extra, timestamp, type);
    }

    StoredEvent2(String uuid, long id, String tag, String value, String extra, long timestamp, int type) {
        super(uuid, null, id, (byte) type);
        populate(tag, value, extra, timestamp, type);
    }

    private void populate(String tag, String value, String extra, long timestamp, int type) {
        this.tag = tag;
        this.value = value;
        this.extra = extra;
        this.type = type;
        this.timestamp = timestamp;
    }

    @Override
    public byte getType() {
        // Returns 10 for every instance; the per-event type code is kept separately in the type
        // field.
        return 10;
    }

    @Override
    public boolean executeStatement(SQLiteStatement statement) {
        boolean result = false;

        try {
            statement.bindString(1, tag);
            // Both empty and null values or extras are bound as NULL, so reloading gives null in
            // either case.
            if (TextUtils.isEmpty(value)) {
                statement.bindNull(2);
            } else {
                statement.bindString(2, value);
            }

            if (TextUtils.isEmpty(extra)) {
                statement.bindNull(3);
            } else {
                statement.bindString(3, extra);
            }

            // Positions 5 to 8 come from the base record, so the statement needs eight parameters
            // in this order.
            statement.bindLong(4, timestamp);
            statement.bindLong(5, status);
            statement.bindString(6, id);
            statement.bindLong(7, createdAt);
            statement.bindString(8, uuid);

            result = true;
        } catch (Throwable t) {
            NormeZoLog.logErrorThrowable(t);
        }

        return result;
    }

    String getTag() {
        return this.tag;
    }

    String getValue() {
        return this.value;
    }

    String getExtra() {
        return this.extra;
    }

    long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Only the codes 0, 1 and 2 pass; for example, 3 returns false.
     */
    static boolean isValidType(final int type) {
        return (type == 1 || type == 0 || type == 2);
    }

    /**
     * page and max are passed as query arguments and must not be null. No rows gives an empty
     * array. A failure reports a warning for the tag and returns null.
     */
    static StoredEvent2[] loadAll(final String tag, final Integer page, final Integer max) {

        Cursor cursor = null;
        try {
            cursor = DatabaseManager.getInstance().getDatabase().rawQuery(SqlStatements.selectTr15Page,
                    new String[] { tag, page.toString(), max.toString() });
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                final StoredEvent2[] result = new StoredEvent2[cursor.getCount()];
                int i = 0;

                while (!cursor.isAfterLast()) {

                    // Column 7 goes in as the uuid and column 5 as the id. Tag, value, extra and
                    // timestamp come from columns 0 to 3, and the type byte comes from column 4.
                    StoredEvent2 toAdd = new StoredEvent2(DatabaseManager.getString(cursor, 7), DatabaseManager.getLong(
                            cursor, 5), DatabaseManager.getString(cursor, 0), DatabaseManager.getString(cursor, 1),
                            DatabaseManager.getString(cursor, 2), DatabaseManager.getLong(cursor, 3),
                            DatabaseManager.getByte(cursor, 4));
                    // After construction, the uuid is set again from column 6.
                    toAdd.setUuid(cursor.getString(6));
                    result[i++] = toAdd;
                    cursor.moveToNext();
                }

                return result;
            } else {
                return new StoredEvent2[0];
            }
        } catch (Throwable t) {
            NormeZoLog.reportWarningWithCause(tag, t);
            return null;
        } finally {
            DatabaseManager.closeCursor(cursor);
        }
    }

    /**
     * Null or empty input returns true. The deleteTr15 statement runs once for each event's uuid,
     * with bindings cleared between runs. An exception leaves the transaction unmarked, is logged,
     * and makes the method return false.
     */
    static boolean saveAll(StoredEvent2[] events) {
        boolean result = true;

        SQLiteStatement s = null;
        final long now = SdkUtils.now();

        try {
            if (events == null || events.length == 0) {
                return true;
            }

            DatabaseManager.getInstance().getDatabase().beginTransaction();
            try {
                s = DatabaseManager.getInstance().getDatabase().compileStatement(SqlStatements.deleteTr15);
                for (StoredEvent2 e : events) {
                    s.bindString(1, e.uuid);
                    DatabaseManager.getInstance().executeStatement(s, 1);
                    s.clearBindings();
                }
                DatabaseManager.getInstance().getDatabase().setTransactionSuccessful();
            } finally {
                DatabaseManager.getInstance().getDatabase().endTransaction();
            }

        } catch (Throwable t) {
            result = false;
            NormeZoLog.logErrorThrowable(t);
        } finally {
            DatabaseManager.getInstance().closeStatement(s);
        }

        // Timing is logged only when logging is on, measured from the start of the call.
        if (NormeZoLog.isEnabled()) {
            NormeZoLog.logTiming("[d]-" + StoredEvent2.class.getName(), now);
        }

        return result;
    }

}
