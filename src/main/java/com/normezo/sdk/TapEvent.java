package com.normezo.sdk;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * A recorded tap. It keeps the touch point and a weak reference to the view tree, so the views
 * under the finger can be found later without keeping the views alive.
 */
final class TapEvent extends PersistentRecord {
    private float touchX;
    private float touchY;
    private WeakReference<View> viewRef;
    private ViewSnapshot[] pressedViews;
    private int pointerCount;


    TapEvent(String uuid, AppContext source, long createdAt, byte status, String tag) {
        super(uuid, source, createdAt, status, tag);
    }

    TapEvent(final AppContext source, final byte status, final MotionEvent event, WeakReference<View> viewRef) {
        // A null uuid goes to the parent class; the parent is presumed to assign it.
        super(null, source, SdkUtils.now(), status);
        touchX = event.getX();
        touchY = event.getY();
        this.viewRef = viewRef;
        // Only the first pointer's coordinates are stored; the count decides later whether a view
        // lookup happens.
        this.pointerCount = event.getPointerCount();
    }

    ViewSnapshot[] getPressedViews() {
        return pressedViews;
    }

    void setPressedViews(ViewSnapshot[] pressedViews) {
        this.pressedViews = pressedViews;
    }

    @Override
    public boolean executeStatement(SQLiteStatement statement) {
        boolean result = true;
        try {
            statement.bindString(1, id);
            statement.bindString(2, uuid);
            statement.bindLong(3, status);
            statement.bindLong(4, createdAt);
            statement.bindString(5, source.getName());

            if (pressedViews != null && pressedViews.length > 0) {
                // Pressed views are written through their own insert rather than this statement.
                // Any failure makes this method return false.
                ViewSnapshot.insertAll(getPressedViews());
            }
        } catch (Exception e) {
            NormeZoLog.logErrorThrowable(e);
            result = false;
        }
        return result;
    }

    /**
     * Returns null on a query failure, an empty array when nothing is found, and otherwise
     * attaches each tap's views by its uuid.
     */
    static TapEvent[] loadBatch(final String token, final int limit,
                                final int skip) {
        final TapEvent[] result = queryBatch(token, limit, skip);
        if (result == null || result.length == 0) {
            return result;
        }
        for (TapEvent element : result) {
            element.setPressedViews(ViewSnapshot.loadByTag(element.uuid));
        }
        return result;
    }

    /**
     * Deletes each tap row and its pressed views inside one transaction, so a failure partway
     * rolls the whole batch back and the method returns false.
     */
    static boolean saveBatch(TapEvent[] ids) {
        boolean result = true;
        long startedAt = SdkUtils.now();
        SQLiteStatement stmt = null;
        try {
            if (ids == null || ids.length == 0) {
                // The finally block still runs on this early return; with no statement compiled
                // yet, it closes a null statement.
                return result;
            }
            DatabaseManager.getInstance().getDatabase().beginTransaction();
            try {
                stmt = DatabaseManager.getInstance().getDatabase().compileStatement(SqlStatements.deleteTr2);
                for (TapEvent id : ids) {
                    if (id.getPressedViews() != null && id.getPressedViews().length > 0) {
                        ViewSnapshot.deleteByTag(id.uuid);
                    }
                    stmt.bindString(1, id.uuid);
                    DatabaseManager.getInstance().executeStatement(stmt, 1);
                    stmt.clearBindings();
                }
                DatabaseManager.getInstance().getDatabase().setTransactionSuccessful();
            } finally {
                DatabaseManager.getInstance().getDatabase().endTransaction();
            }
        } catch (Throwable e) {
            NormeZoLog.logErrorThrowable(e);
            result = false;
        } finally {
            DatabaseManager.getInstance().closeStatement(stmt);
        }
        if (NormeZoLog.isEnabled()) {
            NormeZoLog.logTiming("[d]-" + TapEvent.class.getName(), startedAt);
        }
        return result;
    }

    private static TapEvent[] queryBatch(final String token, final Integer limit,
                                         final Integer skip) {
        TapEvent[] result;
        Cursor cursor = null;
        try {
            cursor = DatabaseManager.getInstance().getDatabase()
                    .rawQuery(SqlStatements.selectTr2Page,
                            new String[]{token, limit.toString(), skip.toString()});

            if (cursor == null || cursor.getCount() <= 0) {
                result = new TapEvent[0];
            } else {
                int pos = 0;
                cursor.moveToFirst();
                result = new TapEvent[cursor.getCount()];
                while (!cursor.isAfterLast()) {
                    // The columns are read in query order: 1 for uuid, 2 for page, 4 for time, 3
                    // for status, 0 for tag.
                    result[pos] = new TapEvent(
                            DatabaseManager.getString(cursor, 1),
                            new AppContext(DatabaseManager.getString(cursor, 2)),
                            DatabaseManager.getLong(cursor, 4),
                            DatabaseManager.getByte(cursor, 3),
                            DatabaseManager.getString(cursor, 0)
                    );
                    cursor.moveToNext();
                    ++pos;
                }
            }
        } catch (Throwable th) {
            NormeZoLog.reportWarningWithCause(token, th);
            result = null;
        } finally {
            DatabaseManager.closeCursor(cursor);
        }
        return result;
    }

    @Override
    public byte getType() {
        return 1;
    }

    @Override
    public void reset() {
        try {
            final List<ViewSnapshot> found = findPressedViews();
            // Keeps the earlier views when the lookup finds none.
            if (found != null && !found.isEmpty())
                pressedViews = found.toArray(new ViewSnapshot[found.size()]);
        } catch (Throwable e) {
            NormeZoLog.reportWarningWithCause(uuid, e);
        }
    }

    private List<ViewSnapshot> findPressedViews() {
        List<ViewSnapshot> found = null;
        // viewRef must be non-null. The view tree may already be collected, and in that case the
        // lookup returns nothing.
        if (viewRef.get() != null) {
            try {
                // A view lookup is done only for single-pointer taps; multi-touch taps never get
                // pressed views.
                if (pointerCount == 1)
                    found = SdkUtils.findViewsAt(touchX, touchY, viewRef.get(), uuid);
            } catch (Throwable e) {
                NormeZoLog.reportWarningWithCause(new StringBuilder(String.valueOf(uuid)).append('-').append(source.getName()).toString(), e);
            }
        }
        return found;
    }
}
