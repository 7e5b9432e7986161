/*
 * Holds one logged error and moves it to and from SQLite. A record built from a message and a
 * Throwable captures the time, class name, detail message and stack frames. executeStatement
 * flattens these into the bound parameters of a statement supplied by the caller. isReady checks
 * that no stored row already has the same message, class and source. loadExceptions reads a page
 * of rows back as records, and deleteExceptions and deleteByTag run one statement per tag inside a
 * single transaction. sourceId is set through setToken or setSourceId and is used by both isReady
 * and executeStatement.
 */
package com.normezo.sdk;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Arrays;

final class ExceptionRecord implements SessionStore {

    private String tag;

    private String message;

    private String sourceId;

    private String className;

    private StackTraceElement[] stackTrace;

    /**
     * Text form of the trace. It is set by setStackTraceText when a record is loaded, or rebuilt
     * from stackTrace in executeStatement.
     */
    private StringBuilder stackTraceText;

    private long timestamp;

    private String detailMessage;

    public ExceptionRecord() {
        super();
        this.tag = null;
        this.message = null;
        this.className = null;
        this.stackTrace = null;
        this.stackTraceText = null;
        this.timestamp = 0L;
    }

    /**
     * With a null Throwable only the time and message are set. className, detailMessage and
     * stackTrace stay null, so parameter 3 is later bound as NULL.
     */
    ExceptionRecord(String msg, Throwable t) {
        this.timestamp = SdkUtils.now();
        this.message = msg;

        if (t != null) {
            stackTrace = t.getStackTrace();
            detailMessage  = t.getMessage();
            className = t.getClass().getName();
        }
    }

    String getTag() {
        return this.tag;
    }

    void setTag(String tag) {
        this.tag = tag;
    }

    String getMessage() {
        return this.message;
    }

    void setMessage(String message) {
        this.message = message;
    }

    long getTimestamp() {
        return this.timestamp;
    }

    void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    String getStackTraceText() {
        return (stackTraceText == null ? null : stackTraceText.toString());
    }

    void setStackTraceText(String trace) {
        if (trace == null) {
            stackTraceText = null;
        } else {
            this.stackTraceText = new StringBuilder(trace);
        }
    }

    @Override
    public boolean isReady() {
        boolean result = false;
        Cursor cursor = null;
        try {
            // Truncating here, before the lookup, makes the query compare the same 200-character
            // form that executeStatement binds.
            if (message == null) {
                message = "";
            }
            if (message.length() > 200) {
                message = message.substring(0, 200);
            }
            // Without a class name the lookup matches only message and source; with one it also
            // matches the class.
            if (this.className == null) {
                cursor = DatabaseManager.getInstance().getDatabase()
                    .rawQuery(SqlStatements.selectBbByA, new String[] { this.message, this.sourceId });
            } else {
                cursor = DatabaseManager.getInstance().getDatabase()
                        .rawQuery(SqlStatements.selectBbByAC, new String[] { this.message, this.className, this.sourceId });
            }
            // The record is ready only when no matching row exists. For example, a message already
            // stored once gives a count of 1, so the result is false. A failed query also leaves
            // the result false.
            result = cursor == null || cursor.getCount() <= 0;
        } catch (final Throwable t) {
            NormeZoLog.logErrorThrowable(t);
        } finally {
            DatabaseManager.closeCursor(cursor);
        }

        return result;
    }

    /**
     * start and max are passed to the query as strings and must not be null. The method returns an
     * empty array when no rows match, and null after reporting a warning for the token when the
     * query throws.
     */
    static ExceptionRecord[] loadExceptions(final String sourceToken, final Integer start, final Integer max) {
        Cursor cursor = null;
        try {
            cursor = DatabaseManager.getInstance().getDatabase()
                    .rawQuery(SqlStatements.selectTr8Page, new String[] { sourceToken, start.toString(), max.toString() });
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                final ExceptionRecord[] result = new ExceptionRecord[cursor.getCount()];
                int i = 0;

                while (!cursor.isAfterLast()) {
                    ExceptionRecord record = new ExceptionRecord();
                    record.setTag(DatabaseManager.getString(cursor, 0));
                    record.setMessage(DatabaseManager.getString(cursor, 1));
                    record.setStackTraceText(DatabaseManager.getString(cursor, 2));
                    // sourceId is taken from the token passed in, not from the row, and the
                    // timestamp is read from column 5.
                    record.setSourceId(sourceToken);
                    record.setTimestamp(DatabaseManager.getLong(cursor, 5));
                    result[i++] = record;
                    cursor.moveToNext();
                }
                return result;
            }

            return new ExceptionRecord[0];

        } catch (Throwable t) {
            NormeZoLog.reportWarningWithCause(sourceToken, t);
            return null;
        } finally {
            DatabaseManager.closeCursor(cursor);
        }
    }

    /**
     * Null or empty input returns true without touching the database. An exception ends the
     * transaction without marking it successful, so that call's deletions are not kept, and the
     * method returns false.
     */
    static boolean deleteExceptions(ExceptionRecord[] records) {
        boolean result = true;

        SQLiteStatement s = null;
        final long now = SdkUtils.now();
        try {
            if (records == null || records.length == 0) {
                return true;
            }

            DatabaseManager.getInstance().getDatabase().beginTransaction();
            try {
                s = DatabaseManager.getInstance().getDatabase()
                        .compileStatement(SqlStatements.deleteTr8);
                for (ExceptionRecord record : records) {
                    s.bindString(1, record.tag);
                    DatabaseManager.getInstance().executeStatement(s, 1);
                    // Clearing the bindings lets one compiled statement be reused for every
                    // record.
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

        NormeZoLog.logTiming("deleteExceptions", now);
        
        return result;
    }

    @Override
    public void setToken(String token) {
        setSourceId(token);		
    }

    @Override
    public void reset() {

    }

    @Override
    public byte getType() {
        return 2;
    }

    @Override
    public boolean executeStatement(SQLiteStatement statement) {
        try {
            if (this.message == null) {
                this.message = "";
            }
            if (this.message.length() > 200) {
                this.message = this.message.substring(0, 200);
            }
            // Example: className "java.io.IOException", detailMessage "timeout" and two frames
            // give "java.io.IOException-timeout-[frame1, frame2]". If all three are missing,
            // parameter 3 is bound as NULL.
            StringBuilder stackTraceUberString = new StringBuilder();
            if (this.className != null) {
                stackTraceUberString.append(this.className).append('-');
            }
            if (this.detailMessage != null) {
                if (this.detailMessage.length() > 200) {
                    this.detailMessage = this.detailMessage.substring(0, 200);
                }
                stackTraceUberString.append(this.detailMessage).append('-');
            }
            if (this.stackTrace != null && this.stackTrace.length > 0) {
                this.stackTraceText = new StringBuilder(Arrays.toString(this.stackTrace));
                // The frames text is capped at 1000 characters and the detail message at 200.
                // Parameter 3 is therefore at most the class name plus 1202 characters.
                if (this.stackTraceText.length() > 1000) {
                    this.stackTraceText.setLength(1000);
                }
                stackTraceUberString.append(this.stackTraceText);
            }
            if (stackTraceUberString.length() == 0) {
                stackTraceUberString = null;
            }
            // Binding order is 1 source, 2 message, 3 combined text, 4 class name or NULL, 5
            // timestamp. A failed bind is logged and the method returns false.
            statement.bindString(1, this.sourceId);
            statement.bindString(2, this.message);
            if (stackTraceUberString == null) {
                statement.bindNull(3);
            } else {
                statement.bindString(3, stackTraceUberString.toString());
            }
            if (this.className == null) {
                statement.bindNull(4);
            } else {
                statement.bindString(4, this.className);
            }
            statement.bindLong(5, this.timestamp);
        } catch (final Throwable tr) {
            NormeZoLog.logThrowable(tr);
            return false;
        }
        return true;
    }

    /**
     * Works like deleteExceptions but runs the updateTr8 statement for each tag. Failures are only
     * logged, and nothing is returned.
     */
    static void deleteByTag(ExceptionRecord[] records) {
        SQLiteStatement s = null;

        try {
            if (records == null || records.length == 0) {
                return;
            }

            DatabaseManager.getInstance().getDatabase().beginTransaction();
            try {
                s = DatabaseManager.getInstance().getDatabase()
                        .compileStatement(SqlStatements.updateTr8);
                for (ExceptionRecord record : records) {
                    s.bindString(1, record.getTag());
                    DatabaseManager.getInstance().executeStatement(s, 1);
                    s.clearBindings();
                }
                DatabaseManager.getInstance().getDatabase().setTransactionSuccessful();
            } finally {
                DatabaseManager.getInstance().getDatabase().endTransaction();
            }

        } catch (Throwable t) {
            NormeZoLog.logErrorThrowable(t);
        } finally {
            DatabaseManager.getInstance().closeStatement(s);
        }

    }

    void setSourceId(String sourceValue) {
        this.sourceId = sourceValue;
    }

    /**
     * Always reports open, and reset does nothing, so these records hold nothing that needs
     * releasing.
     */
    @Override
    public boolean isClosed() {
        return false;
    }
}
