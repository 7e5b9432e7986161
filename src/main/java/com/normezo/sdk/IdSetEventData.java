package com.normezo.sdk;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

/**
 * Represent one event based on IDs retrieved from the configuration
 *
 */
 
@SuppressWarnings("unused")
class IdSetEventData extends BaseEvent {

	private Set<Integer> ids;

	IdSetEventData(long phoneTimestamp, short type, int code, Map<Short, String> dataMap) {
		super(phoneTimestamp, type, code);
		try {
			if (dataMap == null || dataMap.isEmpty()) {
				setValid(false);
			} else if (!dataMap.containsKey((short) 12)) {
				setValid(false);
			} else {
				// Key 12 holds a JSON array of integers; any entry that is not an int makes the
				// whole event invalid.
				final JSONArray idsArray = new JSONArray(dataMap.get((short) 12));
				// Duplicate ids collapse into one, and an empty array still gives a valid event.
				ids = new HashSet<Integer>(idsArray.length());
				for (int i = 0; i < idsArray.length(); i++) {
					ids.add(idsArray.getInt(i));
				}
				setValid(true);
			}
		} catch (Throwable t) {
			setValid(false, t);
		}
	}

	/**
	 * The number of ids set is of size >0
	 * 
	 * @return <code>true</code> if there is at least one Id in the Set
	 */
	boolean hasIds() {
		return ids != null && !ids.isEmpty();
	}

	/**
	 * 
	 * May return <code>null</code>.
	 * 
	 * @return the Ids set
	 */
	Set<Integer> getIds() {
		return ids;
	}

	/**
	 * Maps a value to a level from 1 to 7; any other value becomes 1
	 *
	 * @param value
	 */
	static int clampLevel(int value) {
		int returnValue = 1;
		// Values 2 to 7 are kept as they are; zero, negatives and anything above 7 become 1.
		switch (value) {
		case 7:
			returnValue = 7;
			break;
		case 6:
			returnValue = 6;
			break;
		case 5:
			returnValue = 5;
			break;
		case 4:
			returnValue = 4;
			break;
		case 3:
			returnValue = 3;
			break;
		case 2:
			returnValue = 2;
			break;
		case 1:
		default:
			returnValue = 1;
			break;
		}
		return returnValue;
	}
}
