/*
 * Keeps TR9 as a single-row log of app activity and holds the in-memory copy of that row.
 * loadLatest fills the copy only when exactly one row exists, and the writers build on it.
 * recordEvent stores each session's start, key and next sequence, and inserts the row on first
 * use. recordEventType writes the configuration's set of occurred event types as comma-joined ids.
 * recordLaunch stamps a time. Updates pass no where clause, so they are meant for the whole
 * single-row table. The configuration's occurred-type set and the app-rating preferences are state
 * shared with other code.
 */
package com.normezo.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;

import java.util.HashSet;
import java.util.Set;

final class EventLogRecord {

	/**
	 * Everything starts at zero, false or null. valid stays false until loadLatest actually reads
	 * a row.
	 */
	public EventLogRecord() {
		this.rowId = 0;
		this.eventData = null;
		this.sequence = 0;
		this.eventId = 0;
		this.valid = false;
		this.rateRequested = false;
		this.eventTypes = null;
		this.lastRateTime = 0;
		this.lastUpdate = 0;
		this.count = 0;
	}
	
	long getCount() {
		return this.count;
	}

	long getRowId() {
		return rowId;
	}

	void setRowId(long rowId) {
		this.rowId = rowId;
	}

	void setEventData(String eventData) {
		this.eventData = eventData;
	}

	long getSequence() {
		return sequence;
	}

	void setSequence(long sequence) {
		this.sequence = sequence;
	}

	long getEventId() {
		return eventId;
	}

	void setEventId(long eventId) {
		this.eventId = eventId;
	}

	boolean isValid() {
		return valid;
	}

	void setValid(boolean valid) {
		this.valid = valid;
	}

	/**
	 * Returns one past the stored sequence (a stored 41 gives 42), or 1 when there is no valid
	 * row. It returns 0 only if an exception escapes.
	 */
	static long nextSequence() {
		long result = 0;
		try {
			result = sequenceAfter(loadLatest());
		} catch (Exception e) {
			NormeZoLog.logErrorThrowable(e);
		}
		return result;
	}
	
	private static long sequenceAfter(EventLogRecord e) {
		return ((e != null) && (e.isValid())) ? (e.getSequence() + 1) : 1;
	}

	/**
	 * hasRatedApp runs first because it may call recordEventType and change the row. Loading after
	 * it means lastTr9 reflects that write. With an existing row, the session start, sequence and
	 * key are overwritten. Otherwise a new row is inserted that also sets column d and always sets
	 * the rate columns.
	 */
	static void recordEvent(SessionRecord aSession) {
		try {
			boolean isRated = hasRatedApp();
			EventLogRecord lastTr9 = loadLatest();
			long sequence = sequenceAfter(lastTr9);
			ContentValues values = new ContentValues();
			if ((lastTr9 != null) && (lastTr9.isValid())) {
				values.put("a", aSession
						.getSessionStart());
				values.put("c", sequence);
				values.put("b",
						aSession.getSessionKey());
				// The rate flag and its time are rewritten only when the flag changed. For
				// example, a stored false with a current true writes e=1 and f=now, so f keeps the
				// time of the last change.
				if (isRated != lastTr9.isRateRequested()) {
					values.put("e",
							SdkUtils.toBit(isRated));
					values.put("f",
							SdkUtils.now());
				}
				/* re-announce the event types stored in the existing row */
				for(NormeZoAdvancedListener.NormeZoEventTypes eventType: 
					parseEventTypes(lastTr9)) {
					NormeZoManager.getInstance().getConfiguration().indicateEventOccuredIndependentlyAtApp(eventType);
				}
				DatabaseManager.getInstance().update("TR9", values, null,
						null, 1);
			} else {
				values.put("a",
						aSession.getSessionStart());
				values.put("c", sequence);
				values.put("d",
						aSession.getSessionStart());
				values.put("b",
						aSession.getSessionKey());
				values.put("e",
						SdkUtils.toBit(isRated));
				values.put("f",
						SdkUtils.now());
				DatabaseManager.getInstance().insert("TR9", values);
			}
		} catch (Exception e1) {
			NormeZoLog.logErrorThrowable(e1);
		}
	}
	
	/**
	 * Splits the stored comma list and maps each id to its enum. A null or empty string yields an
	 * empty set, and duplicates collapse. A non-numeric element throws NumberFormatException,
	 * which the callers' catch blocks log.
	 */
	private static Set<NormeZoEventTypes> parseEventTypes(EventLogRecord lastTr9) {
		Set<NormeZoEventTypes> result = new HashSet<NormeZoEventTypes>();
		if(!TextUtils.isEmpty(lastTr9.eventTypes)){
			String[] elements = lastTr9.eventTypes.split(",");
			for(String el: elements) {
				result.add(NormeZoEventTypes.getById(Integer.valueOf(el)));
			}
		}
		return result;
	}
	
	/**
	 * Joins the configuration's type ids with commas and removes the trailing comma, so ids 3 and
	 * 7 give "3,7" in the set's iteration order. It also stamps h. A null or empty set leaves
	 * values untouched.
	 */
	private static void putOccurredTypes(ContentValues values) {
		if((NormeZoManager.getInstance().getConfiguration().getOccuredEventTypes() != null) &&
				(NormeZoManager.getInstance().getConfiguration().getOccuredEventTypes().size() > 0)){
			StringBuilder sb = new StringBuilder();
			for(NormeZoEventTypes et: NormeZoManager.getInstance().getConfiguration().getOccuredEventTypes()){
				sb.append(et.getId()).append(',');
			}
			sb.deleteCharAt(sb.length() - 1);
			values.put("g", sb.toString());
			values.put("h", SdkUtils.now());
		}
	}

	/**
	 * The result is the OR of two preference flags, and either one counts. When true, the
	 * rate-request type is reported to the configuration and persisted. A failure, such as a
	 * cleared context reference, is logged, and the value gathered so far is returned.
	 */
	private static boolean hasRatedApp() {
		boolean result = false;
		try {
			SharedPreferences ratePrefs = NormeZoManager.getInstance().getContextRef().get().getSharedPreferences("apprate_prefs", Context.MODE_PRIVATE);

			if(ratePrefs != null && ratePrefs.contains("dont_show_again")) {
				result |= ratePrefs.getBoolean("dont_show_again", false);
			}

			SharedPreferences appiraterPrefs = NormeZoManager.getInstance().getContextRef().get().getSharedPreferences(NormeZoManager.packageName + ".appirater", Context.MODE_PRIVATE);

			if(appiraterPrefs != null && appiraterPrefs.contains("rateclicked")) {
				result |= appiraterPrefs.getBoolean("rateclicked", false);
			}

			if(result) {
				NormeZoManager.getInstance().getConfiguration()
				.indicateEventOccuredIndependentlyAtApp(NormeZoEventTypes.REQUEST_FOR_RATE_EVENT);
				recordEventType(NormeZoEventTypes.REQUEST_FOR_RATE_EVENT);
			}
		} catch (Throwable t) {
			NormeZoLog.logErrorThrowable(t);
		}
		return result;
	}

	/**
	 * Returns null only on an exception. Zero rows or more than one row give a non-null record
	 * with valid false, so callers must check isValid as well as null.
	 */
	static EventLogRecord loadLatest() {
		EventLogRecord result = null;
		Cursor myCusror = null;
		try {
			myCusror = DatabaseManager.getInstance().getDatabase().query(
					"TR9", null, null, null, null, null, null, null);
			result = new EventLogRecord();

			if (myCusror != null && myCusror.getCount() == 1) {
				myCusror.moveToFirst();
				// Column positions 0 to 8 map in order to the row id, sequence, event id, event
				// data, rate flag, rate time, event types, last update and count.
				result.setRowId(DatabaseManager.getLong(myCusror, 0));
				result.setSequence(DatabaseManager.getLong(myCusror, 1));
				result.setEventId(DatabaseManager.getLong(myCusror, 2));
				result.setEventData(DatabaseManager.getString(myCusror, 3));
				result.setRateRequested(DatabaseManager.getBoolean(myCusror, 4));
				result.setLastRateTime(DatabaseManager.getLong(myCusror, 5));
				result.setEventTypes(DatabaseManager.getString(myCusror, 6));
				result.setLastUpdate(DatabaseManager.getLong(myCusror, 7));
				result.setCount(DatabaseManager.getLong(myCusror, 8));
				result.setValid(true);
			}
		} catch (Exception e1) {
			result = null;
			NormeZoLog.logErrorThrowable(e1);
		} finally {
			DatabaseManager.closeCursor(myCusror);
		}
		return result;
	}
	
	/**
	 * Acts only when the configuration has a non-empty occurred set. An existing row is rewritten
	 * only if its stored list lacks this type, and then the whole current set is written, not just
	 * the type passed in. With no valid row, a new one is inserted with column d set to now.
	 */
	static void recordEventType(NormeZoEventTypes type) {
		try {
			if ((NormeZoManager.getInstance().getConfiguration().getOccuredEventTypes() != null) &&
					(NormeZoManager.getInstance().getConfiguration().getOccuredEventTypes().size() != 0)){
				EventLogRecord logRec = loadLatest();
				ContentValues values = new ContentValues();
				if ((logRec != null) && (logRec.isValid())) {
					Set<NormeZoEventTypes> eventTypes = parseEventTypes(logRec);
					if((eventTypes == null) || (!eventTypes.contains(type))){
						putOccurredTypes(values);
						DatabaseManager.getInstance().update("TR9", values, null,
								null, 1);
					}
				} else {
					values.put("d",
							SdkUtils.now());
					putOccurredTypes(values);
					DatabaseManager.getInstance().insert("TR9", values);
				}
			}
		} catch (Exception e1) {
			NormeZoLog.logErrorThrowable(e1);
		}
	}
	
	/**
	 * Writes the current time into column i. It calls update only, never insert.
	 */
	static void recordLaunch() {
		try {
			ContentValues values = new ContentValues();
			values.put("i", SdkUtils.now());
			DatabaseManager.getInstance().update("TR9", values, null, null, 1);
		} catch (Exception e1) {
			NormeZoLog.logErrorThrowable(e1);
		}
	}
	
	boolean isRateRequested() {
		return rateRequested;
	}

	private void setRateRequested(boolean rateRequested) {
		this.rateRequested = rateRequested;
	}
	
	String getEventTypes() {
		return eventTypes;
	}
	
	private void setEventTypes(String eventTypes) {
		this.eventTypes = eventTypes;
	}
	
	long getLastRateTime() {
		return lastRateTime;
	}
	
	long getLastUpdate() {
		return lastUpdate;
	}
	
	private void setLastRateTime(long lastRateTime) {
		this.lastRateTime = lastRateTime;
	}
	
	private void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}
	
	private void setCount(long count) {
		this.count = count;
	}

	private long rowId;
	private String eventData;
	private long sequence;
	private long eventId;
	/**
	 * True only after loadLatest has read exactly one row into this object.
	 */
	private boolean valid;
	private boolean rateRequested;
	/**
	 * A comma-separated list of event-type ids, as stored in the row and parsed by
	 * parseEventTypes.
	 */
	private String eventTypes;
	private long lastRateTime;
	private long lastUpdate;
	private long count;
}
