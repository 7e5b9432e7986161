/*
 * Holds one pointer sample (id, position, pressure, size, tool code) under the key of the session
 * it belongs to, and stores, deletes and loads such samples. saveAll inserts with insertTr14,
 * deleteByKey and clearByKey remove rows with deleteTr14 and deleteTr14ByTr13, and findByKey reads
 * rows back through convertCursor. Each of these helpers compiles its own statement or query,
 * closes it in finally, and logs throwables instead of passing them to the caller.
 */
package com.normezo.sdk;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

final class TouchPoint {
  private int pointerId;
  private float x;
  private float y;
  private float pressure;
  private float size;
  private String key;
  private byte toolType;

  /**
   * Placeholder with pointer id -1 and zeroed values, filled field by field in convertCursor.
   */
  TouchPoint(String key) {
    this(key, -1, 0, 0, 0, 0, (byte) 0);
  }

  TouchPoint(final String key, final int pointerId, final float x, final float y, final float pressure,
    final float size, final byte toolType) {
    this.pointerId = pointerId;
    this.x = x;
    this.y = y;
    this.pressure = pressure;
    this.size = size;
    this.key = key;
    this.toolType = toolType;
  }

  String getKey() {
    return key;
  }

  void setKey(final String key) {
    this.key = key;
  }

  int getPointerId() {
    return pointerId;
  }

  void setPointerId(final int pointerId) {
    this.pointerId = pointerId;
  }

  float getX() {
    return x;
  }

  void setX(final float x) {
    this.x = x;
  }

  float getY() {
    return y;
  }

  void setY(final float y) {
    this.y = y;
  }

  float getPressure() {
    return pressure;
  }

  void setPressure(final float pressure) {
    this.pressure = pressure;
  }

  float getSize() {
    return size;
  }

  void setSize(final float size) {
    this.size = size;
  }

  byte getToolType() {
    return toolType;
  }

  void setToolType(final byte toolType) {
    this.toolType = toolType;
  }

  /**
   * Null or empty input does nothing. The statement is compiled once and reused for every point
   * with seven bound values. A throwable, such as bindString refusing a null key, stops the loop
   * at that point, and rows already inserted are not undone here.
   */
  static void saveAll(final TouchPoint[] points) {
    SQLiteStatement statement = null;
    try {
      if (points != null && points.length != 0) {
        statement = DatabaseManager.getInstance()
          .getDatabase().compileStatement(SqlStatements.insertTr14);
        for (TouchPoint point : points) {
          statement.bindLong(1, point.getPointerId());
          statement.bindDouble(2, point.getX());
          statement.bindDouble(3, point.getY());
          statement.bindDouble(4, point.getPressure());
          statement.bindDouble(5, point.getSize());
          statement.bindLong(6, point.getToolType());
          statement.bindString(7, point.getKey());
          DatabaseManager.getInstance().executeInsert(statement);
          statement.clearBindings();
        }
      }
    } catch (Throwable t) {
      NormeZoLog.logErrorThrowable(t);
    } finally {
      DatabaseManager.getInstance().closeStatement(statement);
    }
  }

  /**
   * Returns true once the delete runs, even when no row matched; it returns false only after a
   * logged failure.
   */
  static boolean deleteByKey(final String key) {
    SQLiteStatement statement = null;
    try {
      statement = DatabaseManager.getInstance().getDatabase()
        .compileStatement(SqlStatements.deleteTr14);
      statement.bindString(1, key);
      statement.execute();
      return true;
    } catch (Throwable t) {
      NormeZoLog.logErrorThrowable(t);
    } finally {
      DatabaseManager.getInstance().closeStatement(statement);
    }
    return false;
  }

  /**
   * Follows the same pattern as deleteByKey but with deleteTr14ByTr13, so true does not mean that
   * any rows were removed.
   */
  static boolean clearByKey(final String key) {
    SQLiteStatement statement = null;
    try {
      statement = DatabaseManager.getInstance().getDatabase()
        .compileStatement(SqlStatements.deleteTr14ByTr13);
      statement.bindString(1, key);
      statement.execute();
      return true;
    } catch (Throwable t) {
      NormeZoLog.logErrorThrowable(t);
    } finally {
      DatabaseManager.getInstance().closeStatement(statement);
    }
    return false;
  }

  /**
   * Returns an empty array when no row matches and null when the query fails, so callers can tell
   * the two cases apart.
   */
  static TouchPoint[] findByKey(final String key) {
    Cursor cursor = null;
    try {
      cursor = DatabaseManager.getInstance().getDatabase()
        .rawQuery(SqlStatements.selectTr14, new String[] { key });
      return convertCursor(cursor, key);
    } catch (Throwable e) {
      NormeZoLog.reportWarningWithCause(key, e);
    } finally {
      DatabaseManager.closeCursor(cursor);
    }
    return null;
  }

  /**
   * Reads columns 1 to 6 as pointer id, x, y, size, tool code and pressure, an order that differs
   * from the insert bind order, so the select must keep these positions. Column 0 is not read, and
   * every point gets the passed key.
   */
  private static TouchPoint[] convertCursor(final Cursor cursor, final String key) {
    TouchPoint[] result;
    int count = 0;
    if (cursor != null && cursor.getCount() > 0) {
      cursor.moveToFirst();
      result = new TouchPoint[cursor.getCount()];
      while (!cursor.isAfterLast()) {
        TouchPoint point = new TouchPoint(key);
        point.setKey(key);
        point.setPointerId(DatabaseManager.getInt(cursor, 1));
        point.setX(DatabaseManager.getFloat(cursor, 2));
        point.setY(DatabaseManager.getFloat(cursor, 3));
        point.setSize(DatabaseManager.getFloat(cursor, 4));
        point.setToolType(DatabaseManager.getByte(cursor, 5));
        point.setPressure(DatabaseManager.getFloat(cursor, 6));
        result[count++] = point;
        cursor.moveToNext();
      }
    } else {
      result = new TouchPoint[0];
    }
    return result;
  }
}
