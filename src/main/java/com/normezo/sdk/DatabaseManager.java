/*
 * Keeps one process-wide handle on the SDK's SQLite database file and wraps basic writes and
 * column reads with logging instead of exceptions. initialize picks a concrete manager once, by
 * platform level. getInstance then hands it out, and getDatabase opens the file through a nested
 * SQLiteOpenHelper. That helper creates the full schema on a fresh install. On an older file it
 * walks each schema version in turn, and when a step is unknown or throws, it drops everything and
 * rebuilds the schema empty. The static cursor helpers turn SQL NULL or a read error into a
 * default value.
 */
package com.normezo.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;

import java.lang.ref.WeakReference;

class DatabaseManager {

    /**
     * Null until initialize runs; getInstance returns this field as is, so callers get null before
     * initialization.
     */
    private static DatabaseManager instance;

    private DatabaseOpenHelper openHelper;

    /**
     * Only the first call has any effect; later calls keep the existing manager even when given a
     * different context. From HONEYCOMB upward the UpdateCountStatement subtype is created, and
     * below it the base class is.
     */
    static void initialize(WeakReference<Context> contextWeakReference) {
        if (instance == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                instance = new UpdateCountStatement(contextWeakReference);
            } else {
                instance = new DatabaseManager(contextWeakReference);
            }
        }
    }

    /**
     * The weak reference is read once here, and the helper keeps the context it was given; nothing
     * is opened until getDatabase is first called.
     */
    protected DatabaseManager(WeakReference<Context> context) {
        openHelper = new DatabaseOpenHelper(context.get());
    }

    static DatabaseManager getInstance() {
        return instance;
    }

    /**
     * The first call opens or creates the file, which is when onCreate or onUpgrade of the helper
     * runs; later calls reuse the open connection held by the helper.
     */
    SQLiteDatabase getDatabase() {
        return openHelper.getWritableDatabase();
    }

    /**
     * Accepts null so callers can call it unconditionally from a finally block; a failure while
     * closing is logged and not rethrown.
     */
    static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                NormeZoLog.logErrorThrowable(e);
            }
        }
    }

    /**
     * Same contract as closeCursor, but it catches any Throwable rather than only Exception.
     */
    void closeStatement(SQLiteStatement query) {
        if (query != null) {
            try {
                query.close();
            } catch (Throwable t) {
                NormeZoLog.logErrorThrowable(t);
            }
        }
    }

    /**
     * This base version just runs the statement and does not compare anything with expectedCount;
     * being protected, it can be overridden.
     */
    protected void executeStatement(SQLiteStatement query, int expectedCount) {
        query.execute();
    }

    /**
     * executeInsert yields the new row ID, or -1 when the insert failed; only that -1 case is
     * reported, with the statement's text.
     */
    void executeInsert(SQLiteStatement query) {
        long count = query.executeInsert();
        if (count == -1) {
            NormeZoLog.reportWarning(query.toString());
        }
    }

    /**
     * SQLiteDatabase.insert returns -1 on failure instead of throwing; the warning carries the
     * table name and a fresh Throwable for the caller's stack.
     */
    void insert(String table, ContentValues values) {
        long count = getDatabase().insert(table, null, values);
        if (count == -1) {
            NormeZoLog.reportWarningWithCause(table, new Throwable());
        }
    }

    /**
     * Any mismatch between rows changed and expectedCount is reported, in either direction. The
     * message joins count and expectedCount with no separator, so table TR3 with 0 rows changed
     * and 1 expected gives "TR3-01".
     */
    void update(String table, ContentValues values, String whereClause, String[] whereArgs, int expectedCount) {
        int count = getDatabase().update(table, values, whereClause, whereArgs);
        if (count != expectedCount) {
            NormeZoLog.reportWarningWithCause(table + "-" + count + expectedCount, new Throwable());
        }
    }

    /**
     * A NULL or unreadable column reaches SdkUtils.isSet as 0, because getInt supplies that
     * default.
     */
    static boolean getBoolean(Cursor cursor, int index) {
        int value = getInt(cursor, index);
        return SdkUtils.isSet(value);
    }

    /**
     * Returns 0 for SQL NULL and also when reading throws, for example on a bad index; the error
     * is logged with the index and not passed on.
     */
    static int getInt(Cursor cursor, int index) {
        int value = 0;
        try {
            if (!cursor.isNull(index)) {
                value = cursor.getInt(index);
            }
        } catch (Throwable t) {
            NormeZoLog.reportWarningWithCause("[c]" + " - " + index, t);
        }
        return value;
    }

    /**
     * Same NULL and error handling as getInt, with 0 as the fallback.
     */
    static float getFloat(Cursor cursor, int index) {
        float value = 0;
        try {
            if (!cursor.isNull(index)) {
                value = cursor.getFloat(index);
            }
        } catch (Throwable t) {
            NormeZoLog.reportWarningWithCause("[c]" + " - " + index, t);
        }
        return value;
    }

    /**
     * Narrowing cast keeps only the low 8 bits: a stored 300 becomes 44 (300 - 256), and 200
     * becomes -56.
     */
    static byte getByte(Cursor cursor, int index) {
        int value = getInt(cursor, index);
        return (byte) value;
    }

    /**
     * Same NULL and error handling as getInt, but reads the full 64-bit value.
     */
    static long getLong(Cursor cursor, int index) {
        long value = 0;
        try {
            if (!cursor.isNull(index)) {
                value = cursor.getLong(index);
            }
        } catch (Throwable t) {
            NormeZoLog.reportWarningWithCause("[c]" + " - " + index, t);
        }
        return value;
    }

    /**
     * Unlike the numeric readers, the fallback here is null, for both SQL NULL and a read error.
     */
    static String getString(Cursor cursor, int index) {
        String value = null;
        try {
            if (!cursor.isNull(index)) {
                value = cursor.getString(index);
            }
        } catch (Throwable t) {
            NormeZoLog.reportWarningWithCause("[c]" + " - " + index, t);
        }
        return value;
    }

    /**
     * The file name "TRDB" and version 11 passed below decide which callback runs. An absent file
     * leads to onCreate, and a file with a lower stored version leads to onUpgrade.
     */
    private static class DatabaseOpenHelper extends SQLiteOpenHelper {

        DatabaseOpenHelper(Context context) {
            super(context, "TRDB", null, 11);
        }

        /**
         * Each table is created before its index, since an index needs its table to exist. A
         * SQLException stops at the failing statement and is only logged, so later tables are
         * skipped while creation still returns normally.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                db.execSQL(SqlStatements.createTableTr8);
                db.execSQL(SqlStatements.createIndexTr8);
                db.execSQL(SqlStatements.createTableTr7);
                db.execSQL(SqlStatements.createIndexTr7);
                db.execSQL(SqlStatements.createTableTr6);
                db.execSQL(SqlStatements.createIndexTr6);
                db.execSQL(SqlStatements.createTableTr5);
                db.execSQL(SqlStatements.createIndexTr5);
                db.execSQL(SqlStatements.createTableTr4);
                db.execSQL(SqlStatements.createIndexTr4);
                db.execSQL(SqlStatements.createTableTr3);
                db.execSQL(SqlStatements.createTableTr2);
                db.execSQL(SqlStatements.createIndexTr2);
                db.execSQL(SqlStatements.createTableTr9);
                db.execSQL(SqlStatements.createTableTr10);
                db.execSQL(SqlStatements.createIndexTr10);
                db.execSQL(SqlStatements.createTableTr1);
                db.execSQL(SqlStatements.createTableTr11);
                db.execSQL(SqlStatements.createIndexTr11);
                db.execSQL(SqlStatements.createTableTr12);
                db.execSQL(SqlStatements.createTableTr13);
                db.execSQL(SqlStatements.createIndexTr13);
                db.execSQL(SqlStatements.createTableTr14);
                db.execSQL(SqlStatements.createIndexTr14);
                db.execSQL(SqlStatements.createTableTr15);
                db.execSQL(SqlStatements.createIndexTr15);
            } catch (SQLException e) {
                NormeZoLog.logInfoError("Exception while creating db", e);
            }
        }

        /**
         * Applies one version step at a time, oldest first: going from 7 to 11 runs steps 8, 9, 10
         * and 11 in that order. The first step that returns false or throws makes the helper drop
         * and rebuild every table. It then stops, because the rebuilt schema is already at the
         * latest version.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            for (int version = oldVersion + 1; version <= newVersion; version++) {
                try {
                    if (!upgradeToVersion(db, version)) {
                        recreateTables(db);
                        break;
                    }
                } catch (Throwable t) {
                    NormeZoLog.logThrowable(t);
                    recreateTables(db);
                    break;
                }
            }
        }

        /**
         * Only versions 6 to 11 have a case. Any other step leaves upgradeSucceeded false, so an
         * upgrade from version 4 fails at step 5 and triggers a full rebuild. The log calls are
         * guarded so their strings are built only when logging is on.
         */
        private boolean upgradeToVersion(SQLiteDatabase db, int version) {
            boolean upgradeSucceeded = false;
            if (NormeZoLog.isEnabled()) {
                NormeZoLog.logInfo("Start DB upgrade for version " + version);
            }

            switch (version) {
                case 6:
                    //  ALTER TABLE
                    db.execSQL(" ALTER TABLE TR9 ADD COLUMN e INTEGER DEFAULT 0");
                    db.execSQL(" ALTER TABLE TR9 ADD COLUMN f INTEGER DEFAULT 0");
                    upgradeSucceeded = true;
                    break;
                case 7:
                    //  ALTER TABLE
                    db.execSQL(" ALTER TABLE TR3 ADD COLUMN bb TEXT");
                    // Fills the new bb column with a random UUID only on TR3 rows whose a equals
                    // the REQUEST_FOR_RATE_EVENT id. The id is bound as a string, so the cast
                    // makes the comparison numeric; all other rows keep bb as NULL.
                    ContentValues values = new ContentValues();
                    values.put("bb", SdkUtils.randomUuid());
                    db.update("TR3",
                            values,
                            "a" + '=' + " cast(? as integer) ",
                            new String[]{String.valueOf(NormeZoAdvancedListener.NormeZoEventTypes.REQUEST_FOR_RATE_EVENT.getId())});

                    //  Create
                    db.execSQL("DROP TABLE IF EXISTS TR12");
                    db.execSQL(SqlStatements.createTableTr12);

                    //  Recreate
                    db.execSQL(" DROP INDEX IF EXISTS TR5IS");
                    db.execSQL("DROP TABLE IF EXISTS TR5");
                    db.execSQL(SqlStatements.createTableTr5);
                    db.execSQL(SqlStatements.createIndexTr5);
                    upgradeSucceeded = true;
                    break;
                case 8: {
                    //  Create
                    db.execSQL(SqlStatements.createTableTr15);
                    db.execSQL(SqlStatements.createIndexTr15);

                    //  Alter: add each missing column of TR3
                    Cursor cursor = null;
                    try {
                        cursor = db.query("TR3", null, null, null, null, null, null);
                        String[] columnNames = cursor.getColumnNames();
                        boolean foundColumn;
                        try {
                            foundColumn = false;
                            for (String column : columnNames) {
                                if (column.equals("i")) {
                                    foundColumn = true;
                                    break;
                                }
                            }
                            if (!foundColumn) {
                                db.execSQL(" ALTER TABLE TR3 ADD COLUMN i INTEGER ");
                            }
                        } catch (Exception e) {
                            NormeZoLog.logThrowable(e);
                        }
                        try {
                            foundColumn = false;
                            for (String column : columnNames) {
                                if (column.equals("j")) {
                                    foundColumn = true;
                                    break;
                                }
                            }
                            if (!foundColumn) {
                                db.execSQL(" ALTER TABLE TR3 ADD COLUMN j TEXT");
                            }
                        } catch (Exception e) {
                            NormeZoLog.logThrowable(e);
                        }
                        try {
                            foundColumn = false;
                            for (String column : columnNames) {
                                if (column.equals("k")) {
                                    foundColumn = true;
                                    break;
                                }
                            }
                            if (!foundColumn) {
                                db.execSQL(" ALTER TABLE TR3 ADD COLUMN k INTEGER ");
                            }
                        } catch (Exception e) {
                            NormeZoLog.logThrowable(e);
                        }
                    } catch (Exception e) {
                        NormeZoLog.logThrowable(e);
                    } finally {
                        closeCursor(cursor);
                    }
                    upgradeSucceeded = true;
                    break;
                }
                // Repeats the column check from version 8. Because each column is added only when
                // missing, a database that already went through step 8 ends with one copy of each.
                case 9: {
                    //  Alter: add each missing column of TR3
                    Cursor cursor = null;
                    try {
                        cursor = db.query("TR3", null, null, null, null, null, null);
                        String[] columnNames = cursor.getColumnNames();
                        boolean foundColumn;
                        try {
                            foundColumn = false;
                            for (String column : columnNames) {
                                if (column.equals("i")) {
                                    foundColumn = true;
                                    break;
                                }
                            }
                            if (!foundColumn) {
                                db.execSQL(" ALTER TABLE TR3 ADD COLUMN i INTEGER ");
                            }
                        } catch (Exception e) {
                            NormeZoLog.logThrowable(e);
                        }
                        try {
                            foundColumn = false;
                            for (String column : columnNames) {
                                if (column.equals("j")) {
                                    foundColumn = true;
                                    break;
                                }
                            }
                            if (!foundColumn) {
                                db.execSQL(" ALTER TABLE TR3 ADD COLUMN j TEXT");
                            }
                        } catch (Exception e) {
                            NormeZoLog.logThrowable(e);
                        }
                        try {
                            foundColumn = false;
                            for (String column : columnNames) {
                                if (column.equals("k")) {
                                    foundColumn = true;
                                    break;
                                }
                            }
                            if (!foundColumn) {
                                db.execSQL(" ALTER TABLE TR3 ADD COLUMN k INTEGER ");
                            }
                        } catch (Exception e) {
                            NormeZoLog.logThrowable(e);
                        }
                    } catch (Exception e) {
                        NormeZoLog.logThrowable(e);
                    } finally {
                        closeCursor(cursor);
                    }
                    upgradeSucceeded = true;
                    break;
                }
                // Tables are rebuilt by renaming the old one to a _TMP name, creating the new one
                // from its current definition, copying rows across and dropping the copy. The
                // INSERT column list and the SELECT list are matched by position, so their order
                // must stay aligned.
                case 10:
                    //rename TR1
                    db.execSQL(" ALTER TABLE " + "TR1" + " RENAME TO " + "TR1" + "_TMP");
                    //create new TR1
                    db.execSQL(SqlStatements.createTableTr1);
                    //copy data into new TR1
                    db.execSQL("INSERT INTO " + "TR1" + '(' +
                            "aa" + ',' +
                            "a" + ',' +
                            "b" + ',' +
                            "c" + ',' +
                            "d" +
                            ',' + "e" + ')' +

                            " SELECT " +
                            "aa" + ',' +
                            "a" + ',' +
                            "b" + ',' +
                            "c" + ',' +
                            "'" + "1.0.14" + "'" +
                            ',' + "0 " +
                            " FROM " + "TR1" + "_TMP");
                    //drop TR1 tmp
                    db.execSQL("DROP TABLE IF EXISTS " + "TR1" + "_TMP");
                    //rename TR9
                    db.execSQL(" ALTER TABLE " + "TR9" + " RENAME TO " + "TR9" + "_TMP");
                    //create new TR9
                    db.execSQL(SqlStatements.createTableTr9);
                    //copy data into new TR9
                    db.execSQL("INSERT INTO " + "TR9" + '(' +
                            "a" + ',' +
                            "c" + ',' +
                            "d" + ',' +
                            "b" + ',' +
                            "e" + ',' +
                            "f" + ',' +
                            "g" + ',' +
                            "h" + ')' + " SELECT " +
                            "a" + ',' +
                            "c" + ',' +
                            "d" + ',' +
                            "b" + ',' +
                            "e" + ',' + "f" + ',' + "null," + "0" +
                            " FROM " + "TR9" + "_TMP");
                    //drop TR9 tmp
                    db.execSQL("DROP TABLE IF EXISTS " + "TR9" + "_TMP");
                    upgradeSucceeded = true;
                    break;
                // Same rename, create, copy and drop sequence as version 10, applied to TR9 and
                // then TR3.
                case 11:
                    //rename TR9
                    db.execSQL(" ALTER TABLE " + "TR9" + " RENAME TO " + "TR9" + "_TMP");
                    //create new TR9
                    db.execSQL(SqlStatements.createTableTr9);
                    //copy data into new TR9
                    db.execSQL("INSERT INTO " + "TR9" + '(' +
                            "a" + ',' +
                            "c" + ',' +
                            "d" + ',' +
                            "b" + ',' +
                            "e" + ',' +
                            "f" + ',' +
                            "g" + ',' +
                            "h" + ',' +
                            "i" + ')' + " SELECT " +
                            "a" + ',' +
                            "c" + ',' +
                            "d" + ',' +
                            "b" + ',' +
                            "e" + ',' +
                            "f" + ',' +
                            "g" + ',' +
                            "h" + ',' +
                            "0" +
                            " FROM " + "TR9" + "_TMP");
                    //drop TR9 tmp
                    db.execSQL("DROP TABLE IF EXISTS " + "TR9" + "_TMP");

                    //rename TR3
                    db.execSQL(" ALTER TABLE " + "TR3" + " RENAME TO " + "TR3" + "_TMP");
                    //create new TR3
                    db.execSQL(SqlStatements.createTableTr3);
                    //copy data into new TR3
                    db.execSQL("INSERT INTO " + "TR3" + "(" +
                            "a" + ',' +
                            "c" + ',' +
                            "e" + ',' +
                            "aa" + ',' +
                            "d" + ',' +
                            "f" + ',' +
                            "g" + ',' +
                            "h" + ',' +

                            "bb" + ',' +
                            "i" + ',' +
                            "j" + ',' +
                            "k" + ',' +

                            "l" + ',' +
                            "m" + ")" +
                            " SELECT " +
                            "a" + ',' +
                            "c" + ',' +
                            "e" + ',' +
                            "aa" + ',' +
                            "d" + ',' +
                            "f" + ',' +
                            "g" + ',' +
                            "h" + ',' +

                            "bb" + ',' +
                            "i" + ',' +
                            "j" + ',' +
                            "k" + ',' +

                            "0," + "null" +
                            " FROM " + "TR3" + "_TMP");
                    //drop TR3 tmp
                    db.execSQL("DROP TABLE IF EXISTS " + "TR3" + "_TMP");
                    upgradeSucceeded = true;
                    break;
            }

            if (NormeZoLog.isEnabled()) {
                NormeZoLog.logInfo("Finish DB upgrade for version " + version + " with result " + upgradeSucceeded);
            }

            return upgradeSucceeded;
        }

        /**
         * The IF EXISTS guards let this run on a database where only some tables or indexes exist,
         * such as after a partly failed step. Indexes are dropped before their tables, and
         * onCreate then builds the full current schema with no rows.
         */
        private void recreateTables(SQLiteDatabase db) {
            db.execSQL(" DROP INDEX IF EXISTS TR8IS");
            db.execSQL(" DROP INDEX IF EXISTS TR7IS");
            db.execSQL(" DROP INDEX IF EXISTS TR13IS");
            db.execSQL(" DROP INDEX IF EXISTS TR6IS");
            db.execSQL(" DROP INDEX IF EXISTS TR5IS");
            db.execSQL(" DROP INDEX IF EXISTS TR11IS");
            db.execSQL(" DROP INDEX IF EXISTS TR10IS");
            db.execSQL(" DROP INDEX IF EXISTS TR2IS");
            db.execSQL(" DROP INDEX IF EXISTS TR15IS");
            db.execSQL(" DROP INDEX IF EXISTS TR4IE");
            db.execSQL(" DROP INDEX IF EXISTS TR14IE");

            db.execSQL("DROP TABLE IF EXISTS TR8");
            db.execSQL("DROP TABLE IF EXISTS TR7");
            db.execSQL("DROP TABLE IF EXISTS TR6");
            db.execSQL("DROP TABLE IF EXISTS TR5");
            db.execSQL("DROP TABLE IF EXISTS TR4");
            db.execSQL("DROP TABLE IF EXISTS TR3");
            db.execSQL("DROP TABLE IF EXISTS TR2");
            db.execSQL("DROP TABLE IF EXISTS TR9");
            db.execSQL("DROP TABLE IF EXISTS TR10");
            db.execSQL("DROP TABLE IF EXISTS TR1");
            db.execSQL("DROP TABLE IF EXISTS TR11");
            db.execSQL("DROP TABLE IF EXISTS TR12");
            db.execSQL("DROP TABLE IF EXISTS TR13");
            db.execSQL("DROP TABLE IF EXISTS TR14");
            db.execSQL("DROP TABLE IF EXISTS TR15");

            onCreate(db);
        }
    }
}
