/*
 * Holds one session's key, start time, last-activity time and enabled flag, and stores them as a
 * row in table TR1 keyed by column aa. tryStartSession decides from the last recorded activity
 * whether to open a new session, touch records activity, and upload either inserts a fresh row or
 * syncs the existing one. upload reads the started flag, so it only reflects a new session after
 * tryStartSession has run. Static helpers load every stored session and look for a key's rows in
 * other tables. clearAllTables deletes a session's rows from all tracked tables in one
 * transaction. The instance mutators are synchronized on the record.
 */
package com.normezo.sdk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

final class SessionRecord {
	
    /**
     * Tables cleared by clearAllTables; this list includes TR11 and TR1, which tableTypes lacks,
     * so hasDataOutsideTables never checks those two.
     */
    private static String[] tableNames;
    /**
     * Created on the first generateToken call and shared by all instances.
     */
    private static Random random;
    /**
     * Maps a table name to a type byte; hasDataOutsideTables skips any table whose byte is in the
     * caller's set.
     */
    private static Map<String, Byte> tableTypes;

    private String installTag;
    private long installTime;
    private String sessionKey;
    private long sessionStart;
    /**
     * -1 means never set and 0 means reset by tryStartSession; isExpired treats both as expired.
     */
    private long lastSeen;
    /**
     * True only right after tryStartSession opened a new session; upload uses it to choose insert
     * over sync.
     */
    private boolean started;
    private boolean enabled;
    
    static {
        SessionRecord.random = null;
        SessionRecord.tableNames = new String[] { "TR8", "TR7", "TR6", "TR5", "TR2", "TR10", "TR11", "TR13", "TR15", "TR1" };
        SessionRecord.tableTypes = new HashMap<String, Byte>();
        SessionRecord.tableTypes.put("TR8", (byte)1);
        SessionRecord.tableTypes.put("TR7", (byte)4);
        SessionRecord.tableTypes.put("TR6", (byte)5);
        SessionRecord.tableTypes.put("TR5", (byte)6);
        SessionRecord.tableTypes.put("TR2", (byte)2);
        SessionRecord.tableTypes.put("TR10", (byte)7);
        SessionRecord.tableTypes.put("TR13", (byte)3);
        SessionRecord.tableTypes.put("TR15", (byte)9);
    }
	

    SessionRecord() {
        this.sessionKey = null;
        this.sessionStart = 0L;
        this.lastSeen = -1L;
        this.started = false;
        this.enabled = true;
        this.installTime = 0L;
    }

    
    //Initiate a new Session Record
    synchronized boolean tryStartSession() {
        final long now = SdkUtils.now();
        // For example, lastSeen 1,000,000 and now 1,700,000 give a gap of 700,000 ms, which is at
        // least 600,000, so a new key and start time are set; a gap of 300,000 keeps the old key.
        if (this.isExpired(now)) {
            this.setSessionKey(this.generateToken());
            this.setSessionStart(now);
            this.setStarted(true);
            this.setEnabled(true);
        }
        else {
            this.setStarted(false);
        }
        // Resetting lastSeen to 0 makes the next call start a new session again, unless touch
        // records activity in between.
        this.setLastSeen(0L);
        return this.isStarted();
    }
    
    /**
     * Builds a key of the form #random#millis#, for example #123#456#, so two keys repeat only if
     * both the random long and the millisecond match.
     */
    private String generateToken() {
        final StringBuilder builder = new StringBuilder();
        if (SessionRecord.random == null) {
            SessionRecord.random = new Random();
        }
        builder.append('#');
        builder.append(SessionRecord.random.nextLong());
        builder.append('#');
        builder.append(SdkUtils.now());
        builder.append('#');
        return builder.toString();
    }
    
    // Expired when no activity is recorded or the last one is at least 10 minutes old
    private boolean isExpired(final long now) {
        return this.getLastSeen() == 0L || this.getLastSeen() == -1L || now - this.getLastSeen() >= 600000L;
    }
    
    synchronized void upload() {
        try {
            if (this.isStarted()) {
                // A newly started session takes installTime from EventLogRecord.nextSequence
                // before its row is inserted; a session that was not newly started is synced
                // instead. Errors are logged, not thrown.
                this.installTime = EventLogRecord.nextSequence();
                insertSession(this);
            }else{
                syncRecord();
            }
        }
        catch (Throwable error) {
            NormeZoLog.logErrorThrowable(error);
        }
    }
    
    synchronized void touch() {
        this.setLastSeen(SdkUtils.now());
    }
    
    synchronized void updateLastSeen() {
        try{
            final ContentValues values = new ContentValues();
            // Copies the in-memory lastSeen into column b of this session's row.
            values.put("b", this.getLastSeen());
            DatabaseManager.getInstance().update("TR1", values, SqlStatements.keyEquals, new String[] { this.getSessionKey() }, 1);            
        }
        catch (Exception e) {
            NormeZoLog.logErrorThrowable( e );
        } 
    }
    
    private boolean isStarted() {
        return this.started;
    }

    private void setStarted(final boolean started) {
        this.started = started;
    }

    private void insertSession( final SessionRecord sessionRecord) {
        //Build the key/value pairs for database fields
        final ContentValues values = new ContentValues();
        // Column d always gets the fixed version string, not installTag.
        values.put("aa", sessionRecord.getSessionKey());
        values.put("a", sessionRecord.getSessionStart());
        values.put("b", sessionRecord.getLastSeen());
        values.put("c", SdkUtils.toBit(sessionRecord.enabled));
        values.put("d", "1.0.14");
        values.put("e", sessionRecord.getInstallTime());
        DatabaseManager.getInstance().insert("TR1", values);
        
    }
    //Updates this session's row in TR1, inserting the row when it is missing
    private void syncRecord() {
        Cursor cursor = null;
        try {
            cursor = DatabaseManager.getInstance().getDatabase().query("TR1", new String[] { "aa" }, SqlStatements.keyEquals, new String[] { this.getSessionKey() }, null, null, null, null);
            // A missing row, or any count other than one, falls back to inserting a fresh row.
            if (cursor == null || cursor.getCount() != 1) {
                this.insertSession(this);
                return;
            }
            ContentValues cv = new ContentValues();
            // Column b is written as 0 rather than the current lastSeen, while the enabled bit and
            // version string are refreshed.
            cv.put("b", 0);
            cv.put("c", SdkUtils.toBit(this.enabled));
            cv.put("d", "1.0.14");
            DatabaseManager.getInstance().update("TR1", cv, SqlStatements.keyEquals, new String[] { this.getSessionKey() }, 1);             
        }
        catch (Exception e) {
            NormeZoLog.logErrorThrowable(e);
        }
        finally {
            DatabaseManager.closeCursor(cursor);
        }
    }

    
    synchronized void persistEnabled(final boolean enabled) {
        // The database write is skipped when the flag is unchanged, so repeated calls with the
        // same value do nothing.
        if (this.isEnabled() != enabled) {
            this.setEnabled(enabled);
            SQLiteStatement statement = null;
            try {
                try {
                    statement = DatabaseManager.getInstance().getDatabase().compileStatement(SqlStatements.updateTr1C);
                    statement.bindLong(1, enabled ? 1 : 0);
                    statement.bindString(2, this.sessionKey);
                    DatabaseManager.getInstance().executeStatement(statement, 1);
                }
                finally {
                    DatabaseManager.getInstance().closeStatement(statement);
                }
            }
            catch (Throwable error) {
                NormeZoLog.logErrorThrowable(error);
            }
        }
    }

    
    //Retrieve all SessionRecords from db
    static SessionRecord[] loadAll() {
        // Returns null, never an empty array, when TR1 has no rows or the query fails. Columns are
        // read by position rather than name, so TR1's column order decides what each setter
        // receives.
        Cursor cursor = null;
        try {
            cursor = DatabaseManager.getInstance().getDatabase().query("TR1", null, null, null, null, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    final SessionRecord[] sessions = new SessionRecord[cursor.getCount()];
                    int i = 0;
                    while (!cursor.isAfterLast()) {

                        final SessionRecord session = new SessionRecord();
                        session.setSessionKey(DatabaseManager.getString(cursor, 0));
                        session.setSessionStart(DatabaseManager.getLong(cursor, 1));
                        session.setLastSeen(DatabaseManager.getLong(cursor, 2));
                        session.setEnabled(DatabaseManager.getBoolean(cursor, 3)); 
                        
                        // A null or empty column 4 falls back to the same version string this
                        // class writes elsewhere.
                        if(cursor.isNull(4)){
                        	session.setInstallTag("1.0.14");
                        }else{
                        	String tags = DatabaseManager.getString(cursor, 4);
                        	if (TextUtils.isEmpty(tags)) {
                    		    tags = "1.0.14";
                        	}
                        	session.setInstallTag(tags);
                        }
                        session.setInstallTime(DatabaseManager.getLong(cursor, 5));
                        sessions[i] = session;
                        cursor.moveToNext();
                        ++i;

                    }
                    return sessions;
                }
            }
            return null;
        }
        catch (Throwable error) {
            NormeZoLog.logErrorThrowable(error);
        }
        finally {
            DatabaseManager.closeCursor(cursor);
        }
        return null;
    }
    

    
    synchronized boolean matchesDevice() {
        // True when this record's key equals the key currently held by NormeZoManager.
        return NormeZoManager.getInstance().getSessionKey().equals(this.sessionKey);
    }
    
    
    // True if a table whose type is not in types has a row for sessionKey
    static boolean hasDataOutsideTables(final String sessionKey, final Set<Byte> types) {
        try {
            final String[] columns = {"aa"};
            final String[] args = { sessionKey };
            for (final String tableName : SessionRecord.tableTypes.keySet()) {
                Cursor cursor = null;
                try {
                    // For example, with types {1, 2}, TR8 and TR2 are skipped, and TR7, TR6, TR5,
                    // TR10, TR13 and TR15 are queried.
                    if (types.contains(SessionRecord.tableTypes.get(tableName))) {
                        continue;
                    }
                    cursor = DatabaseManager.getInstance().getDatabase().query(tableName, columns, SqlStatements.keyEquals, args, null, null, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        // Stops at the first table with a matching row; the finally block still
                        // closes that table's cursor.
                        return true;
                    }
                }
                finally {
                    DatabaseManager.closeCursor(cursor);
                }
            }
            return false;
        }
        catch (Throwable error) {
            NormeZoLog.logErrorThrowable(error);
            // A failure is reported as no data found.
            return false;
        }
    }

    void clearAllTables() {
        // Deletes this session's rows inside one transaction, in this order: the
        // SqlStatements.deleteTr4ByTr2Tr13 statement with the key bound twice, then
        // TouchPoint.clearByKey, then every table in tableNames.
        final long started = SdkUtils.now();
        try {
            DatabaseManager.getInstance().getDatabase().beginTransaction();
            try {
                SQLiteStatement statement = null;
                try {
                    statement = DatabaseManager.getInstance().getDatabase().compileStatement(SqlStatements.deleteTr4ByTr2Tr13);
                    statement.bindString(1, this.sessionKey);
                    statement.bindString(2, this.sessionKey);
                    statement.execute();
                }
                catch (Throwable error2) {
                    // A failure of this first delete is only logged, so the per-table deletes
                    // still run and can still commit.
                    NormeZoLog.logErrorThrowable(error2);
                }
                finally {
                    DatabaseManager.getInstance().closeStatement(statement);
                }
                TouchPoint.clearByKey(this.sessionKey);
                for (final String table : SessionRecord.tableNames) {
                	SQLiteStatement statement2 = null;
                    // These deletes have no inner catch. A failure skips setTransactionSuccessful,
                    // so endTransaction rolls back every delete, and the outer catch logs the
                    // error.
                    try {
                        final StringBuilder sb = new StringBuilder("DELETE FROM ");
                        sb.append(table).append(" WHERE ").append(SqlStatements.keyEquals);
                        statement2 = DatabaseManager.getInstance().getDatabase().compileStatement(sb.toString());
                        statement2.bindString(1, this.sessionKey);
                        statement2.execute();
                    }
                    finally {
                        DatabaseManager.getInstance().closeStatement(statement2);
                    }
                }
                DatabaseManager.getInstance().getDatabase().setTransactionSuccessful();
            }
            finally {
                DatabaseManager.getInstance().getDatabase().endTransaction();
            }
        }
        catch (Throwable error3) {
            NormeZoLog.logErrorThrowable(error3);
        }
        // Elapsed time since the start is logged whenever logging is enabled, whether or not the
        // deletes succeeded.
        if (NormeZoLog.isEnabled()) {
            NormeZoLog.logTiming("[ds]", started);
        }
    }
    
     
    
    boolean isEnabled() {
        return this.enabled;
    }
    void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }
    String getInstallTag() {
        return this.installTag;
    }
    void setInstallTag(final String installTag) {
        this.installTag = installTag;
    }
    long getInstallTime() {
        return this.installTime;
    }
    void setInstallTime(final long installTime) {
        this.installTime = installTime;
    }
    String getSessionKey() {
        return this.sessionKey;
    }
    void setSessionKey(final String sessionKey) {
        this.sessionKey = sessionKey;
    }
    long getSessionStart() {
        return this.sessionStart;
    }
    private void setSessionStart(final long sessionStart) {
        this.sessionStart = sessionStart;
    }
    long getLastSeen() {
        return this.lastSeen;
    }
    private void setLastSeen(final long lastSeen) {
        this.lastSeen = lastSeen;
    }
}
