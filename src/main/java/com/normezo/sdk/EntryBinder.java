/*
 * Adapts one EntryRecord to the SessionStore contract, so that a caller holding a compiled
 * SQLiteStatement can bind either a full insert row or an update for that entry. The caller must
 * call setToken before executeStatement, because both branches bind the token: the insert as
 * parameter 2 and the update as its last parameter. getType tells the caller which statement type
 * to pick, and reset does nothing.
 */
package com.normezo.sdk;

import android.database.sqlite.SQLiteStatement;

final class EntryBinder implements SessionStore {
    private EntryRecord entry;
    private String key;
    private byte kind;

    public EntryBinder(EntryRecord entry, byte kind) {
        this.entry = entry;
        this.kind = kind;
    }

    @Override
    public void setToken(String token) {
        this.key = token;
    }

    @Override
    public void reset() {
    }

    @Override
    public byte getType() {
        // A new entry (kind 8) takes the flusher's TR5 insert, type 5; kind 9 is its update.
        return kind == 8 ? 5 : kind;
    }

    @Override
    public boolean executeStatement(SQLiteStatement statement) {
        // Any exception while binding is logged and makes the result false instead of propagating.
        // A kind other than 8 or 9 binds nothing and still returns true.
        boolean success = true;
        try {
            // kind 8 binds a full row, kind 9 binds the check time and payload for the token
            if (kind == 8) {
                statement.bindString(1, entry.getKey().getValue());
                statement.bindString(2, key);
                statement.bindLong(3, entry.getTimestamp());
                statement.bindLong(4, 0);
                statement.bindLong(5, entry.getCategory());
                statement.bindLong(6, entry.getType());
                if (entry.getOwner() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entry.getOwner().getValue());
                }
                statement.bindLong(8, SdkUtils.toBit(entry.isSynced()));
                statement.bindString(9, entry.getPayload());
            } else if (kind == 9) {
                statement.bindLong(1, entry.getLastChecked());
                statement.bindString(2, entry.getPayload());
                statement.bindString(3, key);
            }
        } catch (Throwable t) {
            NormeZoLog.logErrorThrowable(t);
            success = false;
        }
        return success;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean isClosed() {
        // Only the update kind reports itself closed; the insert kind reports open.
        return kind == 9;
    }
}
