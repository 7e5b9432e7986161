/*
 * Represents an event that carries only a time and is stored in SQLite. It is created either from
 * a stored time or from an app context at the current time. executeStatement binds its id,
 * creation time and source name. loadInRange rebuilds one session's events between two times and
 * keeps only the time column. The Record methods report the creation time as first seen and fixed
 * empty values for the rest, and TimeWindow is a separate inclusive start/end range.
 */
package com.normezo.sdk;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/**
 * Simple Time Event. 
 */
final class TimedEvent extends PersistentRecord implements Record {

     @Override
    public Object getPayload() {
        return payload();
    }


    
    TimedEvent(long createdAt) {
        super(null, null, createdAt, (byte) 0, null, false);
    }
    
    TimedEvent(AppContext appContext) {
        super(null, appContext, SdkUtils.now(), (byte) 0, null, false);
    }
    
    @Override
    public byte getType() {
        return 8;
    }

    @Override
    public boolean executeStatement(SQLiteStatement statement) {
        boolean result = true;
        try {
            statement.bindString(1, id);
            statement.bindLong(2, createdAt);
            // A null source or any bind failure is caught and logged, and it makes the result
            // false.
            statement.bindString(3, source.getName());
        } catch (Throwable t) {
             result = false;
             NormeZoLog.logErrorThrowable(t);
        }
        return result;
    }

    /**
     * Load the events for sessionId within the given range.
     * 
     * @param sessionId
     * @return the loaded events, or null if there are none or the query failed
     */
    final static TimedEvent[] loadInRange(final String sessionId, final long from, final long to) {
        Cursor cursor = null;
        
        try {
            // from and to are passed as strings. An empty result falls through to the final
            // return, so callers get null both for no rows and for a failure.
            cursor = DatabaseManager.getInstance().getDatabase().rawQuery(SqlStatements.selectTr11Range, 
                    new String[] { sessionId, String.valueOf(from), String.valueOf(to) });
            if (cursor != null && cursor.getCount() > 0) {

                cursor.moveToFirst();
                
                final TimedEvent[] result = new TimedEvent[cursor.getCount()];
                int i = 0;
                while (!cursor.isAfterLast()) {
                    // Only column 0 is read, as the creation time; the other fields keep their
                    // constructor defaults.
                    result[i++] = new TimedEvent(DatabaseManager.getLong(cursor, 0));
                    cursor.moveToNext();
                }
                
                return result;
            } 
        } catch (Throwable t) {
            NormeZoLog.reportWarningWithCause(sessionId, t);

            return null;
        } finally {
            DatabaseManager.closeCursor(cursor);
        }
        return null;
    }
    
    @Override
    public byte getRecordType() {
        return 11;
    }

    final static class TimeWindow {
        private long start;
        
        private long end;
        
        TimeWindow(long start, long end) {
            this.start = start;
            this.end = end;
        }
        
        long getStart() {
            return this.start;
        }

        long getEnd() {
            return this.end;
        }

        void setEnd(long endTime) {
            this.end = endTime;
        }
        
        /**
         * Both ends are inclusive: with start 10 and end 20, the times 10 and 20 are inside and 21
         * is not.
         */
        boolean contains(final long time) {
            return (time >= this.start && time <= this.end);
        }

        
    }
    
    @Override
    public long getFirstSeen() {
        return this.createdAt;
    }

    /**
     * Last seen and lifetime are fixed at 0, and key and payload are fixed at null.
     */
    @Override
    public long getLastSeen() {
        return 0L;
    }

    @Override
    public long getLifetime() {
        return 0L;
    }

    @Override
    public java.lang.String getKey() {
        return null;
    }

    public Void payload() {
        return null;
    }
    
}
