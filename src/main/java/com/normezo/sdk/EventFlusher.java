/*
 * Runs a once-per-second task on one scheduled thread that moves SessionStore records from a
 * blocking queue into SQLite. enqueue only offers to the queue, while run drains up to 1000
 * records, stamps each with the manager's session key and writes each type with its own compiled
 * statement. The task cancels itself once the queue is empty and NormeZoManager reports inactive,
 * and setActive schedules it again. flushFuture is read and written under the object's lock, so
 * scheduling and cancelling see one value.
 */
package com.normezo.sdk;

import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Drains queued records periodically and writes them to the database in one transaction, grouped by type.
 */
final class EventFlusher implements Runnable {

	private Future<Runnable> flushFuture;
	private boolean active = false;
	private LinkedBlockingQueue<SessionStore> queue = new LinkedBlockingQueue<SessionStore>();
	private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

	EventFlusher() {
		setFlushFuture(null);
		// The initial delay is zero, so the first run starts right after construction.
		scheduleAtFixedRate();
	}

	private void scheduleAtFixedRate() {
		try {
			synchronized (this) {
				// A non-null future means the task is already scheduled, so a second call starts
				// nothing.
				if (getFlushFuture() == null) {
					setFlushFuture((Future<Runnable>) executor.scheduleAtFixedRate(this, 0, 1000L, TimeUnit.MILLISECONDS));
				}
			}
		} catch (Exception e) {
			NormeZoLog.logErrorThrowable(e);
		}
	}

	void enqueue(final SessionStore record) {
		try {
			if (queue != null) {
				queue.offer(record);
			}
		} catch (Exception e) {
			NormeZoLog.logErrorThrowable(e);
		}
	}
	
	void setActive(final boolean active) {
		// Only a change from inactive to active schedules again, because the task may have
		// cancelled itself while inactive.
		if (active && !this.active) {
			scheduleAtFixedRate();
		}
		this.active = active;
	}

	synchronized void setFlushFuture(final Future<Runnable> future) {
		this.flushFuture = future;
	}

	synchronized Future<Runnable> getFlushFuture() {
		return flushFuture;
	}

	public void run() {
		SQLiteStatement statement = null;
		try {
			if (Thread.interrupted()) {
				return;
			}

			if (queue.isEmpty()) {
				// Stop the periodic task once there is nothing left to write and the manager is inactive
				synchronized (this) {
					// cancel(false) lets a run already in progress finish; clearing the future
					// lets scheduleAtFixedRate start a fresh task later.
					if (!NormeZoManager.getInstance().isActive() && getFlushFuture() != null) {
						getFlushFuture().cancel(false);
						setFlushFuture(null);
					}
				}
				return;
			}

			// Without a session key the records stay queued and wait for a later run.
			if (TextUtils.isEmpty(NormeZoManager.getInstance().getSessionKey())) {
				return;
			}

			final List<SessionStore> records = new ArrayList<SessionStore>(0);
			// At most 1000 records per run; any surplus stays queued for the next tick a second
			// later.
			queue.drainTo(records, 1000);

			if (records == null || records.isEmpty() || Thread.interrupted()) {
				return;
			}

			Map<Byte, List<SessionStore>> recordTypes = new HashMap<Byte, List<SessionStore>>();
			for (SessionStore record : records) {
				// The current session key overwrites each record's token before the ready check.
				record.setToken(NormeZoManager.getInstance().getSessionKey());
				// Records that are not ready have already left the queue, so they are not written
				// at all.
				if (record.isReady()) {
					if (!recordTypes.containsKey(record.getType())) {
						recordTypes.put(record.getType(), new ArrayList<SessionStore>());
					}

					record.reset();
					recordTypes.get(record.getType()).add(record);
				}
			}

			if (Thread.interrupted()) {
				return;
			}

			if (!recordTypes.isEmpty()) {
				long startedAt = SdkUtils.now();
				DatabaseManager.getInstance().getDatabase().beginTransaction();
				try {
					byte[] keys = new byte[recordTypes.size()];
					int i = 0;
					for (byte key : recordTypes.keySet()) {
						keys[i++] = key;
					}

					// Sorting fixes the write order by type number, so the statement for type 9
					// always runs after those for types 1 to 8 present in the batch.
					Arrays.sort(keys);

					for (byte type : keys) {
						statement = null;
						try {
							switch (type) {
								case 1: {
									statement = DatabaseManager.getInstance().getDatabase().compileStatement(SqlStatements.insertTr2);
								}
								break;
								case 2: {
									statement = DatabaseManager.getInstance().getDatabase().compileStatement(SqlStatements.insertTr8);
								}
								break;
								case 3: {
									statement = DatabaseManager.getInstance().getDatabase().compileStatement(SqlStatements.insertTr7);
								}
								break;
								case 4: {
									statement = DatabaseManager.getInstance().getDatabase().compileStatement(SqlStatements.insertTr6);
								}
								break;
								case 5: {
									statement = DatabaseManager.getInstance().getDatabase().compileStatement(SqlStatements.insertTr5);
								}
								break;
								case 6: {
									statement = DatabaseManager.getInstance().getDatabase().compileStatement(SqlStatements.insertTr10);
								}
								break;
								case 7: {
									statement = DatabaseManager.getInstance().getDatabase().compileStatement(SqlStatements.insertTr13);
								}
								break;
								case 8: {
									statement = DatabaseManager.getInstance().getDatabase().compileStatement(SqlStatements.insertTr11);
								}
								break;
								case 9: {
									statement = DatabaseManager.getInstance().getDatabase().compileStatement(SqlStatements.updateTr5D);
								}
								break;
								case 10: {
									statement = DatabaseManager.getInstance().getDatabase().compileStatement(SqlStatements.insertTr15);
								}
								break;
								// Unknown types are reported, and the null check below skips them,
								// so their records are not written.
								default: {
									NormeZoLog.reportWarningWithCause(String.valueOf(type), new Throwable());
									statement = null;
								}
							}

							if (statement == null) {
								continue;
							}

							List<SessionStore> typeRecords = recordTypes.get(type);
							for (SessionStore record : typeRecords) {
								// Records whose executeStatement returns false are skipped; closed
								// records go through executeStatement with 1, and the others go
								// through executeInsert.
								if (record.executeStatement(statement)) {
									if (record.isClosed()) {
										DatabaseManager.getInstance().executeStatement(statement, 1);
									} else {
										DatabaseManager.getInstance().executeInsert(statement);
									}
									// Cleared so the next record starts with no values left from
									// this one.
									statement.clearBindings();
								}
							}
						} catch (Throwable e) {
							// A failure in one type is reported and the loop moves on, and the
							// transaction is still marked successful, so rows of the other types
							// commit.
							NormeZoLog.reportWarningWithCause(String.valueOf(type), e);
						} finally {
							// Runs whether the type succeeded or threw, so each compiled statement
							// is closed before the next is compiled.
							DatabaseManager.getInstance().closeStatement(statement);
						}
					}

					DatabaseManager.getInstance().getDatabase().setTransactionSuccessful();
				} finally {
					// endTransaction commits only if setTransactionSuccessful was reached; an
					// exception escaping before it rolls back every type.
					DatabaseManager.getInstance().getDatabase().endTransaction();
					if (NormeZoLog.isEnabled()) {
						NormeZoLog.logTiming(new StringBuilder(getClass().getName()).append('[').append(records.size()).append(']').toString(), startedAt);
					}
				}
			}
		} catch (Throwable e) {
			NormeZoLog.logErrorThrowable(e);
		}
	}
}
