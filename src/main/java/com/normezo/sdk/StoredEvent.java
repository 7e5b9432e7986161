/*
 * Saves event state to a SQLite table keyed by event type and reads it back. record finds the
 * existing row through findByType, loadAll and readRows, then refills the fields with fill. A new
 * row gets a random token and is written by update() with insertTr3. An existing row keeps the
 * token it was loaded with and is rewritten by insert() with updateTr3All, which binds the event
 * type last as its match value. saveResult rewrites only the result, time and sub-result of a
 * type's row, and related IDs are kept as comma-separated text.
 */
package com.normezo.sdk;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventResult;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventSubResult;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;

/**
 * Stores/recovers a stored event to/from the database.
 * 
 */
@SuppressWarnings("unused")
final class StoredEvent {

	/**
	 * Matched against column 0 when reading, and used as the row key by insert and saveResult.
	 */
	private NormeZoEventTypes eventType;
	/**
	 * Set to the current time whenever the row is filled or its result is saved, while lastSeen
	 * holds the caller's own time stamp.
	 */
	private long timestamp;
	private long rowId;
	private String eventName;
	private NormeZoEventResult result;
	private AppContext payload;
	private long duration;
	private long lastSeen;
	/**
	 * Generated once when the row is first created; later record calls keep the value read from
	 * the database.
	 */
	private String token;
	private boolean sent;
	private String detail;
	private NormeZoEventSubResult subResult;
	private long extra;
	private long[] relatedIds;

	/**
	 * Result and sub-result default to NONE instead of null so insert and update can call getId on
	 * them without a null check.
	 */
	StoredEvent(NormeZoEventTypes eventType) {
		this.eventType = eventType;
		timestamp = 0;
		result = NormeZoEventResult.NONE;
		payload = null;
		duration = 0;
		lastSeen = 0;
		token = null;
		sent = false;
		detail = null;
		subResult = NormeZoEventSubResult.NONE;
		extra = 0;
		relatedIds = null;
	}

	/**
	 * Stores the provided values for the event type, updating the existing row or adding a new one.
	 * 
	 * @param eventType
	 *            The event type.
	 * @param eventName
	 *            The event name.
	 * @param rowId
	 *            The row ID.
	 * @param data
	 *            The event path.
	 * @param timestamp
	 *            The last seen time stamp.
	 * @param sent
	 *            Whether the event was sent.
	 * @param detail
	 *            Optional event detail.
	 * @param extra
	 *            Extra event value.
	 * @param relatedIds
	 *            Related IDs, or null.
	 */
	static void record(NormeZoEventTypes eventType, String eventName, long rowId, AppContext data, long timestamp, boolean sent, String detail, long extra,
			long[] relatedIds) {
		// Failures in loadAll propagate here, because neither findByType nor loadAll catches them,
		// so a failing read is reported as a warning and nothing is written.
		try {
			StoredEvent storedEvent = findByType(eventType);
			if (storedEvent == null) {
				storedEvent = new StoredEvent(eventType);
				storedEvent.fill(eventName, rowId, data, timestamp, sent, detail, extra, relatedIds);
				// The token is set only on this path; fill never touches it, so the existing-row
				// path rebinds the stored token.
				storedEvent.setToken(SdkUtils.randomUuid());
				storedEvent.update();
			} else {
				storedEvent.fill(eventName, rowId, data, timestamp, sent, detail, extra, relatedIds);
				storedEvent.insert();
			}
		} catch (Throwable t) {
			NormeZoLog.reportWarningWithCause(eventType.name(), t);
		}
	}

	/**
	 * Resets result, sub-result and duration to their defaults, so each record starts the event
	 * over. The caller's timestamp goes to lastSeen, while timestamp gets SdkUtils.now().
	 */
	private void fill(String eventName, long rowId, AppContext data, long timestamp, boolean sent, String detail, long extra, long[] relatedIds) {
		setRowId(rowId);
		setResult(NormeZoEventResult.NONE);
		setPayload(data);
		setDuration(0);
		setLastSeen(timestamp);
		setSent(sent);
		setDetail(detail);
		setSubResult(NormeZoEventSubResult.NONE);
		setTimestamp(SdkUtils.now());
		setEventName(eventName);
		setExtra(extra);
		setRelatedIds(relatedIds);
	}

	/**
	 * eventName and token are bound with bindString, which rejects null on Android, so both must
	 * be set; the nullable columns (path, detail, related IDs) use bindNull instead.
	 */
	private void insert() {
		SQLiteStatement statement = null;
		try {
			statement = DatabaseManager.getInstance().getDatabase().compileStatement(SqlStatements.updateTr3All);
			statement.bindLong(1, timestamp);
			statement.bindLong(2, rowId);
			statement.bindString(3, eventName);
			statement.bindLong(4, result.getId());
			if (payload == null || payload.getPathString() == null) {
				statement.bindNull(5);
			} else {
				statement.bindString(5, payload.getPathString());
			}
			statement.bindLong(6, duration);
			statement.bindLong(7, lastSeen);
			statement.bindString(8, token);
			statement.bindLong(9, SdkUtils.toBit(sent));
			if (detail == null) {
				statement.bindNull(10);
			} else {
				statement.bindString(10, detail);
			}
			statement.bindLong(11, subResult.getId());
			statement.bindLong(12, extra);
			if (relatedIds == null || relatedIds.length == 0) {
				statement.bindNull(13);
			} else {
				// Joins the IDs with commas and then drops the trailing comma, so {4, 9} is built
				// as "4,9," and stored as "4,9". readRows splits on the same separator.
				final StringBuilder b = new StringBuilder();
				for (long id : relatedIds) {
					b.append(id).append(",");
				}
				b.deleteCharAt(b.length() - 1);
				statement.bindString(13, b.toString());
			}
			// The event type is bound last, at index 14, in contrast to update(), which binds it
			// first.
			statement.bindLong(14, eventType.getId());
			DatabaseManager.getInstance().executeStatement(statement, 1);
		} catch (Throwable t) {
			NormeZoLog.logErrorThrowable(t);
		} finally {
			DatabaseManager.getInstance().closeStatement(statement);
		}
	}

	/**
	 * Binds the same values as insert() but shifted by one index, with the event type first, and
	 * runs them through executeInsert.
	 */
	void update() {
		SQLiteStatement statement = null;
		try {
			statement = DatabaseManager.getInstance().getDatabase().compileStatement(SqlStatements.insertTr3);
			statement.bindLong(1, eventType.getId());
			statement.bindLong(2, timestamp);
			statement.bindLong(3, rowId);
			statement.bindString(4, eventName);
			statement.bindLong(5, result.getId());
			if (payload == null || payload.getPathString() == null) {
				statement.bindNull(6);
			} else {
				statement.bindString(6, payload.getPathString());
			}
			statement.bindLong(7, duration);
			statement.bindLong(8, lastSeen);
			statement.bindString(9, token);
			statement.bindLong(10, SdkUtils.toBit(sent));
			if (detail == null) {
				statement.bindNull(11);
			} else {
				statement.bindString(11, detail);
			}
			statement.bindLong(12, subResult.getId());
			statement.bindLong(13, extra);
			if (relatedIds == null || relatedIds.length == 0) {
				statement.bindNull(14);
			} else {
				final StringBuilder b = new StringBuilder();
				for (long id : relatedIds) {
					b.append(id).append(",");
				}
				b.deleteCharAt(b.length() - 1);
				statement.bindString(14, b.toString());
			}
			DatabaseManager.getInstance().executeInsert(statement);
		} catch (Throwable t) {
			NormeZoLog.logErrorThrowable(t);
		} finally {
			DatabaseManager.getInstance().closeStatement(statement);
		}
	}

	/**
	 * Touches only the result, time and sub-result columns, so path, token, duration and related
	 * IDs of the row keep their stored values. A null sub-result is stored as NONE.
	 */
	static void saveResult(NormeZoEventTypes eventType, NormeZoEventResult eventResult, NormeZoEventSubResult sub) {
		SQLiteStatement statement = null;
		try {
			final SQLiteDatabase database = DatabaseManager.getInstance().getDatabase();
			statement = database.compileStatement(SqlStatements.updateTr3Partial);
			statement.bindLong(1, eventResult.getId());
			statement.bindLong(2, SdkUtils.now());
			if (sub == null) {
				statement.bindLong(3, NormeZoEventSubResult.NONE.getId());
			} else {
				statement.bindLong(3, sub.getId());
			}
			statement.bindLong(4, eventType.getId());
			DatabaseManager.getInstance().executeStatement(statement, 1);
		} catch (Throwable t) {
			NormeZoLog.reportWarningWithCause(String.valueOf(eventType), t);
		} finally {
			DatabaseManager.getInstance().closeStatement(statement);
		}
	}

	/**
	 * Returns null rather than an empty array when there are no rows. The cursor is closed even
	 * when the query throws, and the exception still reaches the caller.
	 */
	static StoredEvent[] loadAll() {
		StoredEvent[] rcode = null;
		Cursor cursor = null;
		try {
			final SQLiteDatabase database = DatabaseManager.getInstance().getDatabase();
			cursor = database.rawQuery(SqlStatements.selectTr3All, null);
			rcode = readRows(cursor);
		} finally {
			DatabaseManager.closeCursor(cursor);
		}
		return rcode;
	}

	/**
	 * Reads every row and scans them in order, returning the first whose type equals the argument,
	 * or null.
	 */
	static StoredEvent findByType(NormeZoEventTypes eventType) {
		StoredEvent rcode = null;
		final StoredEvent[] storedEvents = loadAll();
		if (storedEvents != null && storedEvents.length > 0) {
			for (StoredEvent se : storedEvents) {
				if (se != null && se.getEventType().equals(eventType)) {
					rcode = se;
					break;
				}
			}
		}
		return rcode;
	}

	/**
	 * Column indexes follow the table layout: 0 is the event type, column 1 is skipped, and 2 to
	 * 14 map in order to timestamp through related IDs.
	 */
	private static StoredEvent[] readRows(Cursor cursor) {
		StoredEvent[] array = null;
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			array = new StoredEvent[cursor.getCount()];
			int i = 0;
			while (cursor.isAfterLast() == false) {
				// The array is sized from getCount before the loop, and each pass fills one slot
				// and advances, so it holds one entry per row.
				final StoredEvent rcode = new StoredEvent(NormeZoEventTypes.getById(DatabaseManager.getInt(cursor, 0)));
				rcode.setTimestamp(DatabaseManager.getLong(cursor, 2));
				rcode.setRowId(DatabaseManager.getLong(cursor, 3));
				rcode.setEventName(DatabaseManager.getString(cursor, 4));
				rcode.setResult(NormeZoEventResult.getById(DatabaseManager.getInt(cursor, 5)));
				// A NULL path column yields a null payload instead of an AppContext built from
				// null.
				rcode.setPayload(DatabaseManager.getString(cursor, 6) == null ? null : new AppContext(DatabaseManager.getString(cursor, 6)));
				rcode.setDuration(DatabaseManager.getLong(cursor, 7));
				rcode.setLastSeen(DatabaseManager.getLong(cursor, 8));
				rcode.setToken(DatabaseManager.getString(cursor, 9));
				rcode.setSent(DatabaseManager.getBoolean(cursor, 10));
				rcode.setDetail(DatabaseManager.getString(cursor, 11));
				rcode.setSubResult(NormeZoEventSubResult.getById(DatabaseManager.getInt(cursor, 12)));
				rcode.setExtra(DatabaseManager.getLong(cursor, 13));
				// Parse errors are confined to this field, so a malformed ID list such as "4,x"
				// logs the error and leaves relatedIds null while the rest of the row still loads.
				try {
					final String idStr = DatabaseManager.getString(cursor, 14);
					if (idStr == null) {
						rcode.setRelatedIds((long[]) null);
					} else {
						final String[] idStrArr = idStr.split(",");
						if (idStrArr != null && idStrArr.length > 0) {
							final long[] newArray = new long[idStrArr.length];
							for (int j = 0; j < idStrArr.length; j++) {
								newArray[j] = Long.valueOf(idStrArr[j]);
							}
							rcode.setRelatedIds(newArray);
						} else {
							rcode.setRelatedIds((long[]) null);
						}
					}
				} catch (Throwable t) {
					NormeZoLog.logErrorThrowable(t);
					rcode.setRelatedIds((long[]) null);
				}
				array[i++] = rcode;
				cursor.moveToNext();
			}
		}
		return array;
	}

	private void setSent(boolean sent1) {
		sent = sent1;
	}

	boolean isSent() {
		return sent;
	}

	private void setTimestamp(long timestamp1) {
		timestamp = timestamp1;
	}

	private void setResult(NormeZoEventResult result1) {
		result = result1;
	}

	long getRowId() {
		return rowId;
	}

	private void setRowId(long rowId1) {
		rowId = rowId1;
	}

	String getEventName() {
		return eventName;
	}

	private void setEventName(String eventName1) {
		eventName = eventName1;
	}

	long getDuration() {
		return duration;
	}

	private void setDuration(long duration1) {
		duration = duration1;
	}

	String getToken() {
		return token;
	}

	private void setToken(String token1) {
		token = token1;
	}

	String getDetail() {
		return detail;
	}

	private void setDetail(String detail1) {
		detail = detail1;
	}

	NormeZoEventSubResult getSubResult() {
		return subResult;
	}

	private void setSubResult(NormeZoEventSubResult subResult1) {
		subResult = subResult1;
	}

	private void setLastSeen(long lastSeen1) {
		lastSeen = lastSeen1;
	}

	AppContext getPayload() {
		return payload;
	}

	private void setPayload(AppContext data) {
		payload = data;
	}

	NormeZoEventTypes getEventType() {
		return eventType;
	}

	long getTimestamp() {
		return timestamp;
	}

	NormeZoEventResult getResult() {
		return result;
	}

	long getLastSeen() {
		return lastSeen;
	}

	long getExtra() {
		return extra;
	}

	private void setExtra(long extra) {
		this.extra = extra;
	}

	long[] getRelatedIds() {
		return relatedIds;
	}

	private void setRelatedIds(long[] relatedIds) {
		this.relatedIds = relatedIds;
	}

}
