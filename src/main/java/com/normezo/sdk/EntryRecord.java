/*
 * Holds one cached entry keyed by an AppContext, plus static helpers that read and change the TR5
 * table through the shared DatabaseManager database. loadEntries rebuilds records from rows, and
 * the exists, contains and isExpired queries answer lookups for a key and an AppContext.
 * deleteSent and deleteObserved each act on a batch of records by row id inside one transaction.
 * Equality and hashing use only the key, so records with equal keys but different payloads collide
 * in sets and maps. Each attached Releasable callback runs on the next release call and is then
 * dropped.
 */
package com.normezo.sdk;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class EntryRecord {
    private AppContext key;
    private long timestamp;
    /**
     * Written by updateCheck and by loadEntries; it is the time the kind-9 update in EntryBinder
     * binds.
     */
    private long lastChecked;
    private int category;
    private long rowId;
    private byte type;
    private boolean synced;
    private AppContext owner;
    private String payload;
    /**
     * Keeps the constructor message so that update rebuilds payload from it, not from a value that
     * already carries a timestamp suffix.
     */
    private String originalPayload;
    private Releasable primaryReleaser;
    private Releasable secondaryReleaser;

    interface Releasable {
        void release();
    }

    EntryRecord(AppContext key, byte typeX, String message) {
        this.key = key;
        this.timestamp = 0;
        this.lastChecked = 0;
        this.category = 0;
        this.type = typeX;
        this.synced = false;
        this.payload = message;
        this.originalPayload = message;
        // Both releasers are still null here, so this call does nothing at construction time.
        release();
    }

    AppContext getOwner() {
        return owner;
    }

    void setOwner(AppContext o) {
        this.owner = o;
    }

    byte getType() {
        return type;
    }

    Releasable getPrimaryReleaser() {
        return primaryReleaser;
    }

    void setPrimaryReleaser(Releasable primaryReleaser) {
        this.primaryReleaser = primaryReleaser;
    }

    void setSecondaryReleaser(Releasable secondaryReleaser) {
        this.secondaryReleaser = secondaryReleaser;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the key feeds the hash, matching equals; a null key gives 31 * 1 + 0 = 31.
        result = prime * result + ((key == null) ? 0 : key.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        EntryRecord other = (EntryRecord) obj;
        if (key == null) {
            if (other.key != null)
                return false;
        } else if (!key.equals(other.key))
            return false;
        return true;
    }

    /**
     * The primary releaser runs before the secondary, and each is cleared right after it runs, so
     * a second call does nothing until a new releaser is set.
     */
    void release() {
        if (primaryReleaser != null) {
            primaryReleaser.release();
            primaryReleaser = null;
        }
        if (secondaryReleaser != null) {
            secondaryReleaser.release();
            secondaryReleaser = null;
        }
    }

    void update(long tsp, int cat, boolean observed) {
        this.timestamp = tsp;
        this.category = cat;
        // synced is the inverse of observed: update(100, 2, true) leaves synced false, timestamp
        // 100 and category 2.
        this.synced = !observed;
        // Appends the timestamp to the original payload on every call, so repeated updates replace it,
        // e.g. "a" then "a100" then "a200".
        this.payload = this.originalPayload + tsp;
    }

    /**
     * Sets only the check time and category; timestamp, payload and synced stay as they were.
     */
    void updateCheck(long ts, int cat) {
        this.lastChecked = ts;
        this.category = cat;
    }

    AppContext getKey() {
        return key;
    }

    AppContext getKeyForSync() {
        return key;
    }

    long getTimestamp() {
        return timestamp;
    }

    void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    long getLastChecked() {
        return lastChecked;
    }

    void setLastChecked(long lastChecked) {
        this.lastChecked = lastChecked;
    }

    int getCategory() {
        return category;
    }

    void setCategory(int category) {
        this.category = category;
    }

    long getRowId() {
        return rowId;
    }

    void setRowId(long rowId) {
        this.rowId = rowId;
    }

    String getPayload() {
        return payload;
    }

    /**
     * Runs the ordered query with key, limit and offset as its three arguments and builds one
     * record per row. Returns an empty array when there are no rows, and null when anything
     * throws, so callers must tell failure from empty. A null limit or offset throws inside the
     * try and also yields null.
     */
    static EntryRecord[] loadEntries(String key, Integer limit, Integer offset) {
        EntryRecord[] records = null;
        Cursor cr = null;
        try {
            cr = DatabaseManager.getInstance().getDatabase()
                    .rawQuery(SqlStatements.selectTr5Ordered,
                            new String[]{key, limit.toString(), offset.toString()});
            if (cr != null && cr.getCount() > 0) {
                cr.moveToFirst();
                records = new EntryRecord[cr.getCount()];
                int index = 0;
                while (!cr.isAfterLast()) {
                    // Reads fixed column positions: 0 row id, 1 key, 3 timestamp, 4 last check, 5
                    // category, 6 type, 7 owner, 9 synced flag and 10 payload. Columns 2 and 8 are
                    // not read. The constructor sets both payload and originalPayload from column
                    // 10.
                    EntryRecord record = new EntryRecord(new AppContext(DatabaseManager.getString(cr, 1)),
                            DatabaseManager.getByte(cr, 6), DatabaseManager.getString(cr, 10));
                    record.setRowId(DatabaseManager.getLong(cr, 0));
                    record.setTimestamp(DatabaseManager.getLong(cr, 3));
                    record.setLastChecked(DatabaseManager.getLong(cr, 4));
                    record.setCategory(DatabaseManager.getInt(cr, 5));
                    // A null owner column leaves owner null instead of wrapping null in an
                    // AppContext.
                    record.setOwner(DatabaseManager.getString(cr, 7) == null ? null :
                            new AppContext(DatabaseManager.getString(cr, 7)));
                    record.setSynced(DatabaseManager.getBoolean(cr, 9));
                    records[index] = record;
                    index++;
                    cr.moveToNext();
                }
            } else {
                records = new EntryRecord[0];
            }
        } catch (Throwable t) {
            NormeZoLog.reportWarningWithCause(key, t);
            records = null;
        } finally {
            // The cursor is closed on every path, including after an exception.
            DatabaseManager.closeCursor(cr);
        }
        return records;
    }

    /**
     * Passes the key and a pattern made of "%" followed by the AppContext value. Returns false
     * when there is no cursor, when there are no rows, or when anything throws.
     */
    static boolean exists(String key, AppContext pk) {
        Cursor cr = null;
        try {
            cr = DatabaseManager.getInstance().getDatabase()
                    .query("TR5", null, SqlStatements.keyEqualsAndLike, new String[]{key, "%" + pk.getValue()}, null, null, null, null);
            return cr == null ? false : (cr.getCount() > 0);
        } catch (Throwable t) {
            NormeZoLog.reportWarningWithCause(key, t);
        } finally {
            DatabaseManager.closeCursor(cr);
        }
        return false;
    }

    /**
     * Always forces the database query by passing dbOnly true.
     */
    static boolean isExpired(String key, long ll, AppContext bb) {
        return isExpiredCached(key, ll, bb, true);
    }

    /**
     * With dbOnly false, the span query runs only when contains finds no matching row; otherwise
     * the result stays false. When the query runs, the first column of its first row is compared
     * with the threshold ll: a value of 500 against ll 300 gives true, and no rows gives false.
     * The key and pattern are passed twice because the query takes five arguments, with the
     * current time in the middle.
     */
    static boolean isExpiredCached(String key, long ll, AppContext bb, boolean dbOnly) {
        boolean result = false;
        Cursor cr = null;
        try {
            if (dbOnly || !contains(key, bb)) {
                cr = DatabaseManager.getInstance().getDatabase()
                        .rawQuery(SqlStatements.selectTr5Span,
                                new String[]{key, "%" + bb.getValue(), String.valueOf(SdkUtils.now()), key, "%" + bb.getValue()});
                if (cr != null && cr.getCount() > 0) {
                    cr.moveToFirst();
                    result = DatabaseManager.getLong(cr, 0) >= ll;
                }
            }
        } catch (Throwable t) {
            NormeZoLog.reportWarningWithCause(key, t);
        } finally {
            DatabaseManager.closeCursor(cr);
        }
        return result;
    }

    static boolean contains(String key, AppContext bb) {
        boolean result = false;
        Cursor cr = null;
        try {
            cr = DatabaseManager.getInstance().getDatabase()
                    .rawQuery(SqlStatements.selectTr5G,
                            new String[]{key, bb.getValue()});
            // Unlike exists, this passes the AppContext value as it is, without a leading "%".
            result = cr == null ? false : (cr.getCount() > 0);
        } catch (Throwable t) {
            // The warning message has the form "value-key".
            String message = new StringBuilder(String.valueOf(bb.getValue())).append('-').append(key).toString();
            NormeZoLog.reportWarningWithCause(message, t);
        } finally {
            DatabaseManager.closeCursor(cr);
        }
        return result;
    }

    /**
     * First finds pending rows, using sp twice and the current time; with none, it returns false.
     * When pq is false and the distinct query returns values, the answer becomes whether any
     * pending row's first column is missing from that set. For example, pending {a, b} against
     * seen {a} gives true, and against {a, b} gives false. If the distinct query returns nothing,
     * the first answer stands. sp must be non-null. On an exception the method logs and returns
     * whatever result held at that point.
     */
    static boolean hasPendingEntries(String key, Long sp, boolean pq) {
        boolean result = false;
        Cursor pendingEntries = null;
        Cursor scannedEntries = null;
        try {
            pendingEntries = DatabaseManager.getInstance().getDatabase()
                    .rawQuery(SqlStatements.selectTr5Expired, new String[]{key, sp.toString(), String.valueOf(SdkUtils.now()), sp.toString()});
            result = pendingEntries == null ? false : (pendingEntries.getCount() > 0);
            if (result && !pq) {
                scannedEntries = DatabaseManager.getInstance().getDatabase()
                        .rawQuery(SqlStatements.selectDistinctTr5G, new String[]{key});
                if (scannedEntries != null && scannedEntries.getCount() > 0) {
                    int size = scannedEntries.getCount();
                    Set<String> uuidSet = new HashSet<String>(size);
                    scannedEntries.moveToFirst();
                    while (!scannedEntries.isAfterLast()) {
                        uuidSet.add(DatabaseManager.getString(scannedEntries, 0));
                        scannedEntries.moveToNext();
                    }
                    // The pending cursor has only been counted so far, so it must be moved to its
                    // first row before it is read.
                    pendingEntries.moveToFirst();
                    List<String> missingUuids = new ArrayList<String>();
                    while (!pendingEntries.isAfterLast()) {
                        if (!uuidSet.contains(DatabaseManager.getString(pendingEntries, 0))) {
                            missingUuids.add(DatabaseManager.getString(pendingEntries, 0));
                        }
                        pendingEntries.moveToNext();
                    }
                    result = !missingUuids.isEmpty();
                }
            }
        } catch (Throwable t) {
            NormeZoLog.logErrorThrowable(t);
        } finally {
            DatabaseManager.closeCursor(pendingEntries);
            DatabaseManager.closeCursor(scannedEntries);
        }
        return result;
    }

    /**
     * Runs the flag-update statement, bound to each record's row id, for the whole batch inside
     * one transaction. An exception in any row skips setTransactionSuccessful, so endTransaction
     * rolls back every update in the batch. Null or empty input returns before anything is
     * compiled.
     */
    static void deleteSent(EntryRecord[] entities) {
        SQLiteStatement statement = null;
        try {
            if (entities == null || entities.length == 0) {
                return;
            }
            DatabaseManager.getInstance().getDatabase().beginTransaction();
            try {
                statement = DatabaseManager.getInstance().getDatabase().compileStatement(SqlStatements.updateTr5Flag);
                for (EntryRecord entity : entities) {
                    statement.bindLong(1, entity.getRowId());
                    DatabaseManager.getInstance().executeStatement(statement, 1);
                    // Clearing the bindings lets the one compiled statement be reused for the next
                    // row.
                    statement.clearBindings();
                }
                DatabaseManager.getInstance().getDatabase().setTransactionSuccessful();
            } finally {
                DatabaseManager.getInstance().getDatabase().endTransaction();
            }
        } catch (Throwable t) {
            NormeZoLog.logErrorThrowable(t);
        } finally {
            DatabaseManager.getInstance().closeStatement(statement);
        }
    }

    /**
     * Follows the same batch pattern as deleteSent, with the delete-by-row-id statement, but
     * reports the outcome. It returns true for null or empty input and for a committed batch, and
     * false when anything threw, in which case the unmarked transaction rolls back. The timing is
     * logged in the finally block, so it also runs on the early return.
     */
    static boolean deleteObserved(EntryRecord[] entities) {
        SQLiteStatement statement = null;
        boolean result = true;
        long start = SdkUtils.now();
        try {
            if (entities == null || entities.length == 0) {
                return result;
            }
            DatabaseManager.getInstance().getDatabase().beginTransaction();
            try {
                statement = DatabaseManager.getInstance().getDatabase().compileStatement(SqlStatements.deleteTr5ByB);
                for (EntryRecord entity : entities) {
                    statement.bindLong(1, entity.getRowId());
                    DatabaseManager.getInstance().executeStatement(statement, 1);
                    statement.clearBindings();
                }
                DatabaseManager.getInstance().getDatabase().setTransactionSuccessful();
            } finally {
                DatabaseManager.getInstance().getDatabase().endTransaction();
            }
        } catch (Throwable t) {
            NormeZoLog.logErrorThrowable(t);
            result = false;
        } finally {
            DatabaseManager.getInstance().closeStatement(statement);
            NormeZoLog.logTiming("deleteObservedEntities", start);
        }
        return result;
    }

    boolean isSynced() {
        return synced;
    }

    void setSynced(boolean synced) {
        this.synced = synced;
    }
}
