/*
 * Represents a stored custom event: its name and result, tied to an AppContext and a creation
 * time, and read from or written to table TR10. The static helpers work on that table. loadEvents
 * reads a page of rows by name, offset and limit. saveAll runs the deleteTr10 statement once per
 * record, bound to its uuid, inside one transaction. hasEvent and hasEventResult check whether a
 * key has a matching label or result, and invert the answer when the filter is disabled.
 * executeStatement binds this record's fields into a statement compiled by the caller, in a fixed
 * parameter order.
 */
package com.normezo.sdk;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.normezo.sdk.NormeZoCustomEvent.NormeZoCustomEventResult;

final class CustomEventRecord extends PersistentRecord implements Record {

	private String eventName;
	private NormeZoCustomEventResult result;

	/**
	 * Builds a record that is not yet tied to a stored row: it passes a null id and no key up to
	 * the superclass, unlike the six-argument constructor that loadEvents uses.
	 */
	CustomEventRecord(AppContext source, long createdAt, String eventName, NormeZoCustomEventResult result) {
		super(null, source, createdAt, (byte) -1);
		this.eventName = eventName;
		this.result = result;
	}
	
	/**
	 * Rebuilds a record from stored columns and passes the stored id and key through to the
	 * superclass.
	 */
	CustomEventRecord(String id, AppContext source, long createdAt, String key, String eventName, NormeZoCustomEventResult result) {
		super(id, source, createdAt, (byte) -1, key);
		this.eventName = eventName;
		this.result = result;
	}

	public CustomEventRecord self() {
		return this;
	}

	@Override
	public Object getPayload() {
		return self();
	}

	@Override
	public byte getType() {
		return 6;
	}

	@Override
	public byte getRecordType() {
		return 5;
	}

	@Override
	public long getFirstSeen() {
		return 0;
	}

	@Override
	public long getLastSeen() {
		return 0;
	}

	String getEventName() {
		return this.eventName;
	}

	NormeZoCustomEventResult getResult() {
		return result;
	}

	/**
	 * Returns null when anything throws, including a null offset or limit, since both are turned
	 * into strings. Returns an empty array when no rows match, and otherwise one record per row in
	 * cursor order. Failures are logged with the name as their cause context.
	 */
	static CustomEventRecord[] loadEvents(String name, Integer offset, Integer limit) {
		CustomEventRecord[] result = null;
		Cursor myCusror = null;
		try {
			myCusror = DatabaseManager.getInstance().getDatabase().rawQuery(SqlStatements.selectTr10Page, new String[] {name, offset.toString(), limit.toString()});
			if (myCusror != null && myCusror.getCount() > 0) {
				myCusror.moveToFirst();
				result = new CustomEventRecord[myCusror.getCount()];
				int idx = 0;
				while (!myCusror.isAfterLast()) {
					// Column mapping: 0 is the result id, 1 is createdAt, 2 is the event name, 3
					// is the serialized AppContext, 4 is the key and 5 is the id.
					result[idx] = new CustomEventRecord(DatabaseManager.getString(myCusror, 5), new AppContext(DatabaseManager.getString(myCusror, 3)),
							DatabaseManager.getLong(myCusror, 1),
							DatabaseManager.getString(myCusror, 4),
							DatabaseManager.getString(myCusror, 2),
							NormeZoCustomEventResult.getById(DatabaseManager.getInt(myCusror, 0)));
					myCusror.moveToNext();
					idx++;
				}
			} else {
				result = new CustomEventRecord[0];
			}
		}  catch (Throwable t) {
			result = null;
			NormeZoLog.logErrorWithCause(name, t);
		} finally {
			// Closing the cursor in finally releases it on the success, empty and failure paths
			// alike.
			DatabaseManager.closeCursor(myCusror);
		}

		return result;
	}

	/**
	 * A null or empty list returns true at once: no transaction is opened and no timing is logged.
	 * Otherwise the commit happens only if every record's statement runs. setTransactionSuccessful
	 * comes after the loop, so a throw partway through rolls back every deletion already made,
	 * logs the error and returns false.
	 */
	static boolean saveAll(CustomEventRecord[] list) {
		boolean result = true;
		long now = SdkUtils.now();
		SQLiteStatement statement = null;
		if (list == null || list.length == 0) {
			/* nothing to delete, no timing is logged */
			DatabaseManager.getInstance().closeStatement(statement);
			return result;
		}
		try {
			DatabaseManager.getInstance().getDatabase().beginTransaction();
			try {
				statement = DatabaseManager.getInstance().getDatabase().compileStatement(SqlStatements.deleteTr10);
				for (CustomEventRecord pR : list) {
					statement.bindString(1, pR.uuid);
					DatabaseManager.getInstance().executeStatement(statement, 1);
					// The bindings are cleared so the next record's uuid goes into a fresh
					// parameter slot.
					statement.clearBindings();
				}
				DatabaseManager.getInstance().getDatabase().setTransactionSuccessful();
			} finally {
				// endTransaction sits in an inner finally so it always pairs with
				// beginTransaction, even when compiling the statement fails.
				DatabaseManager.getInstance().getDatabase().endTransaction();
			}
		} catch (Throwable t) {
			NormeZoLog.logErrorThrowable(t);
			result = false;
		} finally {
			DatabaseManager.getInstance().closeStatement(statement);
		}
		if (NormeZoLog.isEnabled()) {
			NormeZoLog.logTiming("[d]-" + CustomEventRecord.class.getName(), now);
		}
		return result;
	}
	
	/**
	 * Reads distinct (b, c) pairs where the key equals name. A row matches when column b equals
	 * the label and either the wanted result is null, meaning any result, or column c maps to that
	 * result. When the filter is enabled, the method is true if a match exists; when disabled, it
	 * is true if none exists. For example, with label "x", a null result and stored rows ("x", 2),
	 * enabled gives true and disabled gives false. Any exception logs and returns false.
	 */
	static boolean hasEvent(String name, CustomEventData data) {
		boolean result = false;
		Cursor myCusror = null;
		try {
			myCusror = DatabaseManager.getInstance().getDatabase().query(true, "TR10", new String[] {"b", "c"},
					SqlStatements.keyEquals, new String[] {name}, null, null, null, null);
			if (myCusror != null && myCusror.getCount() > 0) {
				myCusror.moveToFirst();
				if (data.isEnabled()) {
					while(!myCusror.isAfterLast()) {
						if (data.getLabel().equals(DatabaseManager.getString(myCusror, 0))) {
							if ((data.getCustomResult() == null) || 
									NormeZoCustomEventResult.getById(DatabaseManager.getInt(myCusror, 1)).equals(data.getCustomResult())) {
								result = true;
								break;
							}
						}
						myCusror.moveToNext();
					}
				} else {
					// In the disabled case the method assumes no match, and it flips to false at
					// the first row that matches.
					result = true;
					while(!myCusror.isAfterLast()) {
						if (data.getLabel().equals(DatabaseManager.getString(myCusror, 0))) {
							if ((data.getCustomResult() == null) || 
									NormeZoCustomEventResult.getById(DatabaseManager.getInt(myCusror, 1)).equals(data.getCustomResult())) {
								result = false;
								break;
							}
						}
						myCusror.moveToNext();
					}
				}
			} else {
				/* no occurences are known for provided filter */
				result = data.isEnabled() ? false : true;
			}
		} catch (Throwable t) {
			NormeZoLog.logErrorWithCause(name, t);
		} finally {
			DatabaseManager.closeCursor(myCusror);
		}
		return result;
	}
	
	/**
	 * Works like hasEvent but reads only column c, so it compares the stored result alone and
	 * ignores any label.
	 */
	@Deprecated
	static boolean hasEventResult(boolean enabled, String key, NormeZoCustomEventResult res) {
		boolean result = false;
		Cursor myCusror = null;
		try {
			myCusror = DatabaseManager.getInstance().getDatabase().query(true, "TR10", 
					new String[] {"c"}, SqlStatements.keyEquals, new String[] {key}, null, null,
					null, null);
			if (myCusror != null && myCusror.getCount() > 0) {
				myCusror.moveToFirst();
				if (enabled) {
					while(!myCusror.isAfterLast()) {
						if (NormeZoCustomEventResult.getById(DatabaseManager.getInt(myCusror, 0)).equals(res)) {
							result = true;
							break;
						}
						myCusror.moveToNext();
					}
				} else {
					result = true;
					while(!myCusror.isAfterLast()) {
						if (NormeZoCustomEventResult.getById(myCusror.getInt(0)).equals(res)) {
							result = false;
							break;
						}
						myCusror.moveToNext();
					}
				}
			} else {
				/* no occurences are known for provided filter */
				result = enabled ? false : true;
			}
		} catch (Throwable t) {
			NormeZoLog.logErrorWithCause(key, t);
		} finally {
			DatabaseManager.closeCursor(myCusror);
		}
		return result;
	}

	/**
	 * Binds the parameters in this order: 1 is the id, 2 is the result id, 3 is the event name or
	 * NULL, 4 is createdAt, 5 is the serialized source and 6 is the uuid. The statement's SQL must
	 * expect these six parameters in this order. The method only binds and does not execute. A
	 * null result or any bind failure is caught, logged and returned as false.
	 */
	@Override
	public boolean executeStatement(SQLiteStatement statement) {
		boolean result = true;
		try {
			statement.bindString(1, this.id);
			statement.bindLong(2, getResult().getId());
			// A null name is bound as SQL NULL because bindString rejects null values.
			if (getEventName() == null) {
				statement.bindNull(3);
			} else {
				statement.bindString(3, getEventName());
			}
			statement.bindLong(4, this.createdAt);
			statement.bindString(5, this.source.serialize());
			statement.bindString(6, this.uuid);
		} catch (Throwable t) {
			result = false;
			NormeZoLog.logErrorThrowable(t);
		}

		return result;
	}

	@Override
	public long getLifetime() {
		return 0;
	}

	@Override
	public String getKey() {
		return null;
	}

}
