/*
 * Persists one string value per type byte in SQLite, together with a key and the time it was
 * written, and reads it back. store replaces the row for a type by deleting it and then inserting
 * a new one stamped with the current time. load returns the first matching row as an entry.
 * isValueFresh compares a candidate value with a loaded entry's value and age.
 */
package com.normezo.sdk;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

final class CachedEntry {

    private long time;

    private String key;

    private byte type;

    private String value;

    CachedEntry() {
    }

    long getTime() {
        return time;
    }

    void setTime(long time) {
        this.time = time;
    }

    String getKey() {
        return key;
    }

    void setKey(String key) {
        this.key = key;
    }

    void setType(byte type) {
        this.type = type;
    }

    String getValue() {
        return value;
    }

    void setValue(String value) {
        this.value = value;
    }

    // ======================================================
    //                      STATIC METHODS
    // ======================================================

    /**
     * Loads the entry stored for the given type.
     *
     * @return the entry, or null if none is stored or the query fails
     */
    static CachedEntry load(byte type) {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = DatabaseManager.getInstance().getDatabase();
            // The type is bound as a decimal string and only the first row of the result is read.
            // Column 2 is not read; the entry's type is set from the argument instead.
            cursor = database.rawQuery(SqlStatements.selectTr12, new String[]{String.valueOf(type)});
            CachedEntry entry = null;
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                entry = new CachedEntry();
                entry.setKey(DatabaseManager.getString(cursor, 0));
                entry.setTime(DatabaseManager.getLong(cursor, 1));
                entry.setType(type);
                entry.setValue(DatabaseManager.getString(cursor, 3));
                return entry;
            }
        } catch (Exception e) {
            NormeZoLog.logErrorThrowable(e);
        } finally {
            // The cursor is closed on every path, including the early return; any failure ends in
            // a null result.
            DatabaseManager.closeCursor(cursor);
        }
        return null;
    }

    /**
     * @param value value to compare with the stored one
     * @return true if the entry is younger than 7 days and holds the same value
     */
    boolean isValueFresh(final String value) {
        // 604800000 ms is 7 days. An entry written at T is fresh at T plus 3 days (259200000 ms
        // old) when the values match. A null or empty value is never fresh, and an entry whose
        // time was never set counts as written at 0 and so is stale.
        if ((SdkUtils.now() - getTime()) < 604800000L && !TextUtils.isEmpty(value) && value.equals(getValue())) {
            return true;
        }
        return false;
    }

    /**
     * Replaces the entry stored for the given type.
     *
     * @param key   identity key
     * @param value value to store
     */
    static void store(final String key, byte type, String value) {
        try {
            // Delete then insert keeps at most one row per type. The two are separate statements,
            // so if the insert fails after the purge the type has no entry, and the error is only
            // logged.
            purge(type);
            insert(key, type, value);
        } catch (Throwable t) {
            NormeZoLog.logErrorThrowable(t);
        }
    }

    static void purge(final byte type) {
        SQLiteStatement stmt = null;
        try {
            stmt = DatabaseManager.getInstance().getDatabase().compileStatement(SqlStatements.deleteTr12);
            stmt.bindLong(1, type);
            stmt.execute();
        } finally {
            DatabaseManager.getInstance().closeStatement(stmt);
        }
    }

    private static void insert(final String key, byte type, String value) {
        SQLiteStatement stmt = null;
        try {
            stmt = DatabaseManager.getInstance().getDatabase().compileStatement(SqlStatements.insertTr12);
            stmt.bindLong(1, SdkUtils.now());
            stmt.bindString(2, key);
            stmt.bindLong(3, type);
            stmt.bindString(4, value);
            DatabaseManager.getInstance().executeInsert(stmt);
        } finally {
            DatabaseManager.getInstance().closeStatement(stmt);
        }
    }
}
