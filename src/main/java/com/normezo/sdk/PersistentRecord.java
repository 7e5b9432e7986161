/*
 * Base for SessionStore records carrying an id, an AppContext source, a creation time, a status
 * byte and a uuid. By default every record is ready and never closed, reset does nothing, and
 * setToken overwrites id with the session token. markSynced runs one UPDATE per record, keyed by
 * uuid, against the given table inside a single transaction.
 */
package com.normezo.sdk;

import android.database.sqlite.SQLiteStatement;

import java.util.Random;

abstract class PersistentRecord implements SessionStore {
	
	private static Random random = new Random();

	protected String id;
	protected AppContext source;
	protected long createdAt;
	protected byte status;
	protected String uuid;

	protected PersistentRecord(final String id, final AppContext source, final long createdAt, final byte status) {
		this(id, source, createdAt, status, null);
	}

	protected PersistentRecord(final String id, final AppContext source, final long createdAt, final byte status, final String uuid) {
		this(id, source, createdAt, status, uuid, true);
	}
	
	protected PersistentRecord(final String id, final AppContext source, final long createdAt, final byte status, final String uuid, final boolean autoGenerateUuid) {
		this.id = id;
		this.source = source;
		this.createdAt = createdAt;
		this.status = status;
		this.createdAt = createdAt;
		// A uuid is generated only when none is given and autoGenerateUuid is true; otherwise the
		// given value, possibly null, is kept.
		if (uuid == null && autoGenerateUuid) {
			generateUuid();
		} else {
			this.uuid = uuid;
		}
	}

	protected void generateUuid() {
		// Concatenates createdAt, a random long and status: 1000, -42 and 3 give "1000-423", so
		// uniqueness rests on the random part.
		uuid = new StringBuilder().append(createdAt).append(random.nextLong()).append(status).toString();
	}
	
	void setUuid(final String uuid) {
		this.uuid = uuid;
	}
	
	void setStatus(final byte status) {
		this.status = status;
	}
	
	public void reset() {}
	
	public boolean isReady() {
		return true;
	}
	
	public void setToken(final String sessionToken) {
		this.id = sessionToken;
	}			
	
	static void markSynced(final PersistentRecord[] records, final String tableName) {
		SQLiteStatement statement = null;
		try {
			// Null or empty input returns before any transaction starts.
			if (records == null || records.length == 0) {
				return;
			}
			
			DatabaseManager.getInstance().getDatabase().beginTransaction();
			try {
				statement = DatabaseManager.getInstance().getDatabase().compileStatement("UPDATE " + tableName + SqlStatements.setFlagByBb);
				for (final PersistentRecord record: records) {
					// Binds the record's uuid to the statement's first placeholder.
					statement.bindString(1, record.uuid);
					DatabaseManager.getInstance().executeStatement(statement, 1);
					statement.clearBindings();
				}
				// Any failure skips this call, so endTransaction rolls back every update in the
				// batch.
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

	public boolean isClosed() {
		return false;
	}

}
