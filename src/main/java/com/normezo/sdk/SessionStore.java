/*
 * Contract for a keyed store that runs SQLite statements and reports its type and state.
 */
package com.normezo.sdk;

import android.database.sqlite.SQLiteStatement;

interface SessionStore
{
    void reset();
    void setToken( String key );
    boolean executeStatement( SQLiteStatement statement );
    byte getType();
    boolean isClosed();
    boolean isReady();
}
