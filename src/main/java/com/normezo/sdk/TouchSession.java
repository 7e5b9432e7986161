/*
 * Records one touch event as a storable session: a status taken from the event action, the pointer
 * count, a primary pointer id, one TouchPoint per pointer and, for down and up events, snapshots
 * of the views under the first point. The live constructor calls trackAction and createTouchPoint,
 * which subclasses override. reset then gives the session a fresh uuid, rekeys its points and
 * looks up the views. saveAll deletes stored sessions, and loadSessions pages them back,
 * reattaching snapshots and points by uuid.
 */
package com.normezo.sdk;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.List;

class TouchSession extends PersistentRecord {
  protected int primaryPointer;
  private int pointerCount;
  private WeakReference<View> viewRef;
  private TouchPoint[] points;
  private ViewSnapshot[] rules;

  /**
   * Used for rows read back from the database; viewRef stays unset, and points and rules stay
   * unset until loadSessions fills them.
   */
  TouchSession(final String uuid, final AppContext source, final long firstSeen, final byte status, final String id) {
    super(uuid, source, firstSeen, status, id);
  }

  /**
   * Builds a session from a live event. Order matters: trackAction sets status and may set
   * primaryPointer before points exist, then the first point's id fills primaryPointer if unset.
   */
  TouchSession(final AppContext source, final MotionEvent event, final WeakReference<View> viewRef) {
    super(null, source, SdkUtils.now(), (byte) 0, null, false);
    this.viewRef = viewRef;
    primaryPointer = -1;
    pointerCount = event.getPointerCount();

    points = null;
    trackAction(event);

    if (pointerCount > 0) {
      points = new TouchPoint[pointerCount];
      for (int i = 0; i < pointerCount; i++) {
        points[i] = createTouchPoint(event, i);
      }
      // Keeps the pointer chosen in trackAction; otherwise a stored session names pointer 0's
      // id when there are points.
      if (primaryPointer == -1) {
        primaryPointer = points[0].getPointerId();
      }
    }
  }

  /**
   * The base version stores tool code 0; ToolAwareTouchSession overrides this method to fill in
   * the tool type.
   */
  protected TouchPoint createTouchPoint(final MotionEvent event, final int i) {
    return new TouchPoint(uuid, event.getPointerId(i), event.getX(i), event.getY(i),
            event.getPressure(i), event.getSize(i), (byte) 0);
  }

  @Override
  public byte getType() {
    return 7;
  }

  @Override
  public boolean executeStatement(final SQLiteStatement statement) {
    // Binds seven values in the order id, uuid, status, creation time, pointer count, primary
    // pointer and source name, and leaves executing the statement to the caller. Snapshots and
    // points are written here through their own statements. TouchPoint.saveAll logs its own
    // failures, so a failed point write still returns true. A throwable from binding, such as a
    // null id, is caught and returns false.
    try {
      statement.bindString(1, id);
      statement.bindString(2, uuid);
      statement.bindLong(3, status);
      statement.bindLong(4, createdAt);
      statement.bindLong(5, pointerCount);
      statement.bindLong(6, primaryPointer);
      statement.bindString(7, source.getName());

      if (rules != null && rules.length > 0) {
        ViewSnapshot.insertAll(getRules());
      }

      if (pointerCount > 0 && points != null && points.length > 0) {
        TouchPoint.saveAll(points);
      }

      return true;
    } catch (Exception e) {
      NormeZoLog.logErrorThrowable(e);
    }
    return false;
  }

  // status follows the event action; multi-pointer actions also record the acting pointer
  protected void trackAction(final MotionEvent event) {
    // getAction keeps the pointer index bits, so only the listed pointer constants match. Any
    // other indexed pointer action, for example a fourth finger going down, falls to the default
    // along with every other action, and isReady then returns false.
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        setStatus((byte) 0);
        break;
      case MotionEvent.ACTION_UP:
        setStatus((byte) 1);
        break;
      case MotionEvent.ACTION_MOVE:
        setStatus((byte) 2);
        break;
      case MotionEvent.ACTION_CANCEL:
        setStatus((byte) 3);
        break;
      case MotionEvent.ACTION_POINTER_1_DOWN:
        setStatus((byte) 5);
        primaryPointer = event.getPointerId(1);
        break;
      case MotionEvent.ACTION_POINTER_1_UP:
        setStatus((byte) 6);
        primaryPointer = event.getPointerId(1);
        break;
      case MotionEvent.ACTION_POINTER_2_DOWN:
        setStatus((byte) 5);
        primaryPointer = event.getPointerId(2);
        break;
      case MotionEvent.ACTION_POINTER_2_UP:
        setStatus((byte) 6);
        primaryPointer = event.getPointerId(2);
        break;
      case MotionEvent.ACTION_POINTER_3_DOWN:
        setStatus((byte) 5);
        primaryPointer = event.getPointerId(3);
        break;
      case MotionEvent.ACTION_POINTER_3_UP:
        setStatus((byte) 6);
        primaryPointer = event.getPointerId(3);
        break;
      default:
        setStatus((byte) -1);
    }
  }

  @Override
  public void reset() {
    try {
      // The new uuid must exist before the points are rekeyed, since each point copies the current
      // value.
      generateUuid();

      if (points != null && points.length > 0) {
        for (TouchPoint point : points) {
          point.setKey(uuid);
        }
      }

      // Views are looked up only for statuses 0 and 1; other statuses keep whatever rules the
      // session already had.
      if (status == 0 || status == 1) {
        List<ViewSnapshot> foundRules = findRules();
        if (foundRules != null && !foundRules.isEmpty()) {
          rules = new ViewSnapshot[foundRules.size()];
          foundRules.toArray(rules);
        }
      }
    } catch (Throwable e) {
      NormeZoLog.reportWarningWithCause(uuid, e);
    }
  }

  /**
   * Looks up views at the first point's x and y inside the referenced view, tagged with the uuid.
   * It returns null when the view is gone, when there are no points, or when the lookup throws.
   */
  private List<ViewSnapshot> findRules() {
    if (viewRef.get() != null) {
      try {
        if (points != null && points.length > 0) {
          return SdkUtils.findViewsAt(points[0].getX(), points[0].getY(), viewRef.get(), uuid);
        }
      } catch (final Throwable t) {
        NormeZoLog.reportWarningWithCause(source.getName() + '-' + uuid, t);
      }
    }
    return null;
  }

  @Override
  public boolean isReady() {
    return status != -1;
  }

  ViewSnapshot[] getRules() {
    return rules;
  }

  void setRules(final ViewSnapshot[] touchSnapshot) {
    this.rules = touchSnapshot;
  }

  int getPointerCount() {
    return pointerCount;
  }

  void setPointerCount(final int pointerCount) {
    this.pointerCount = pointerCount;
  }

  int getPrimaryPointer() {
    return primaryPointer;
  }

  void setPrimaryPointer(final int primaryPointer) {
    this.primaryPointer = primaryPointer;
  }

  TouchPoint[] getPoints() {
    return points;
  }

  void setPoints(final TouchPoint[] points) {
    this.points = points;
  }

  /**
   * Deletes rather than inserts: inside one transaction it removes each session's snapshots,
   * points and row, with deleteTr13 bound to the uuid. Null or empty input returns true without
   * touching the database. A throwable ends the transaction without setTransactionSuccessful,
   * which rolls back every session's deletes, and returns false. TouchPoint.deleteByKey swallows
   * its own failures, so those never trigger the rollback.
   */
  static boolean saveAll(final TouchSession[] sessions) {
    boolean result = true;
    long startTime = SdkUtils.now();
    SQLiteStatement statement = null;

    try {
      if (sessions == null || sessions.length == 0) {
        return true;
      }

      DatabaseManager.getInstance().getDatabase().beginTransaction();
      try {
        statement = DatabaseManager.getInstance().getDatabase()
          .compileStatement(SqlStatements.deleteTr13);
        for (TouchSession session : sessions) {
          // Snapshot and point rows are deleted only when the in-memory session holds some, so a
          // session whose arrays are null or empty leaves any stored ones in place.
          if (session.getRules() != null && session.getRules().length > 0) {
            ViewSnapshot.deleteByTag(session.uuid);
          }

          if (session.getPoints() != null && session.getPoints().length > 0) {
            TouchPoint.deleteByKey(session.uuid);
          }

          statement.bindString(1, session.uuid);
          statement.execute();
          statement.clearBindings();
        }

        DatabaseManager.getInstance().getDatabase().setTransactionSuccessful();
      } finally {
        DatabaseManager.getInstance().getDatabase().endTransaction();
      }
    } catch (Throwable t) {
      NormeZoLog.logErrorThrowable(t);
      result = false;
    } finally {
      DatabaseManager.getInstance().closeStatement(statement);
    }

    if (NormeZoLog.isEnabled()) {
      NormeZoLog.logTiming("[d]-" + TouchSession.class.getName(), startTime);
    }
    return result;
  }

  /**
   * Pages sessions starting from firstUuid with the given offset and limit, then attaches each
   * session's snapshots and points by uuid. A null result from the query is returned unchanged.
   */
  static TouchSession[] loadSessions(final String firstUuid, final int offset, final int limit) {
    TouchSession[] sessions = querySessions(firstUuid, offset, limit);
    if (sessions != null && sessions.length != 0) {
      for (TouchSession session : sessions) {
        session.setRules(ViewSnapshot.loadByTag(session.uuid));
        session.setPoints(TouchPoint.findByKey(session.uuid));
      }
    }
    return sessions;
  }

  private static TouchSession[] querySessions(final String firstUuid, final Integer offset,
    final Integer limit) {
    Cursor cursor = null;
    try {
      cursor = DatabaseManager.getInstance().getDatabase().rawQuery(
        SqlStatements.selectTr13Page,
        new String[] { firstUuid, offset.toString(), limit.toString() });

      // Columns are read as 0 id, 1 uuid, 2 source name, 3 status, 4 pointer count, 5 primary
      // pointer and 6 first-seen time, so the paged select must return them in that order. No rows
      // gives an empty array; a throwable is reported with firstUuid and gives null.
      if (cursor != null && cursor.getCount() > 0) {
        cursor.moveToFirst();
        TouchSession[] result = new TouchSession[cursor.getCount()];
        int count = 0;
        while (!cursor.isAfterLast()) {
          TouchSession session = new TouchSession(DatabaseManager.getString(cursor, 1),
            new AppContext(DatabaseManager.getString(cursor, 2)),
            DatabaseManager.getLong(cursor, 6),
            DatabaseManager.getByte(cursor, 3),
            DatabaseManager.getString(cursor, 0));
          session.setPrimaryPointer(DatabaseManager.getInt(cursor, 5));
          session.setPointerCount(DatabaseManager.getInt(cursor, 4));
          result[count++] = session;
          cursor.moveToNext();
        }
        return result;
      }
      return new TouchSession[0];
    } catch (final Throwable t) {
      NormeZoLog.reportWarningWithCause(firstUuid, t);
    } finally {
      DatabaseManager.closeCursor(cursor);
    }
    return null;
  }
}
