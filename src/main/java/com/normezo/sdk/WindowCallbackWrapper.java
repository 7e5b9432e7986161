/*
 * Acts as a Window.Callback for an activity, forwarding most callbacks to the activity itself,
 * held weakly, and returning false or null once it has been collected. Touches are fed to a
 * GestureDetector whose listener is this object, and each is also recorded as a touch-session
 * event chosen by API level. Gestures, some hardware keys on release and throttled scrolls enqueue
 * events through NormeZoManager. Most of these paths also enqueue and dispatch a TimedEvent
 * through dispatchTapEvent. release drops the detector, the tracker and both weak references.
 */
package com.normezo.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.lang.ref.WeakReference;

class WindowCallbackWrapper implements
        GestureDetector.OnDoubleTapListener,
        GestureDetector.OnGestureListener,
        Window.Callback,
        EntryRecord.Releasable {

    /**
     * Weak, so the wrapper does not keep the activity reachable; every forwarding method checks
     * getCallback for null.
     */
    private WeakReference<Window.Callback> callbackRef;
    private WeakReference<View> viewRef;
    private GestureDetector gestureDetector;
    /**
     * Counts scroll callbacks since the last down event; it stays between 0 and 5, so the byte
     * cannot overflow.
     */
    private byte scrollCount = 0;

    /**
     * Passed to every event this wrapper creates.
     */
    private AppContext tracker;

    /**
     * Constructor wraps the activity's window callback, dispatching events to the activity's
     * Window.Callback for its own processing.
     *
     * @param activity instance of Activity
     */
    WindowCallbackWrapper(final AppContext tracker, final Activity activity) {

        // The activity, not the window's existing callback, becomes the forwarding target.
        this.callbackRef = new WeakReference<Window.Callback>(activity);
        this.viewRef = new WeakReference<View>(activity.getWindow().getDecorView());
        setupGestureDetector(activity);
        this.tracker = tracker;
    }

    @Override
    public void release() {
        gestureDetector = null;
        viewRef = null;
        callbackRef = null;
        tracker = null;
    }

    /**
     * Gets the callback
     *
     * @return the callback
     */
    protected Window.Callback getCallback() {
        return callbackRef.get();
    }

    /**
     * Constructs the gesture detector.
     *
     * @param context the context for the gesture detector
     */
    private void setupGestureDetector(final Context context) {
        // The same object serves as both the gesture and the double-tap listener, so the gesture
        // methods below are driven by the touches passed in dispatchTouchEvent.
        gestureDetector = new GestureDetector(context, this);
        gestureDetector.setOnDoubleTapListener(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key release is recorded, and only for volume, mute, back, menu and search. Every
        // key event is still forwarded to the activity, whatever happens here.
        if (event.getAction() == KeyEvent.ACTION_UP && viewRef.get() != null) {
            switch(event.getKeyCode()) {

                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_VOLUME_MUTE:
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_SEARCH:
                    NormeZoManager.getInstance().enqueueEvent(new EventRecord(tracker, event.getKeyCode()));
                    dispatchTapEvent();
                    break;

                default:
                    break;

            }

        }
        // A null callback, once the activity is collected, reports the key as unhandled.
        return getCallback() == null ? false : getCallback().dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        try {
            if (viewRef != null && viewRef.get() != null) {

                // The detector's result is ignored and every listener method returns false, so
                // recording never consumes the touch. The event is forwarded after this block even
                // when recording fails.
                gestureDetector.onTouchEvent(event);

                // API below 8 uses TouchSession, 8 to 13 uses MaskedTouchSession, and 14 and above
                // uses ToolAwareTouchSession; each receives the weak view reference.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                    NormeZoManager.getInstance().enqueueEvent(new TouchSession(tracker, event, viewRef));
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    NormeZoManager.getInstance().enqueueEvent(new MaskedTouchSession(tracker, event, viewRef));
                } else {
                    NormeZoManager.getInstance().enqueueEvent(new ToolAwareTouchSession(tracker, event, viewRef));
                }
            }
        } catch (Throwable t) {
            NormeZoLog.logErrorThrowable(t);
        }

        return getCallback() == null ? false : getCallback().dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return getCallback() == null ? false : getCallback().dispatchTrackballEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return getCallback() == null ? false : getCallback().dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public View onCreatePanelView(int i) {
        return getCallback() == null ? null : getCallback().onCreatePanelView(i);
    }

    @Override
    public boolean onCreatePanelMenu(int i, Menu menu) {
        return getCallback() == null ? false : getCallback().onCreatePanelMenu(i, menu);
    }

    @Override
    public boolean onPreparePanel(int i, View view, Menu menu) {
        return getCallback() == null ? false : getCallback().onPreparePanel(i, view, menu);
    }

    @Override
    public boolean onMenuOpened(int i, Menu menu) {
        return getCallback() == null ? false : getCallback().onMenuOpened(i, menu);
    }

    @Override
    public boolean onMenuItemSelected(int i, MenuItem menuItem) {
        return getCallback() == null ? false : getCallback().onMenuItemSelected(i, menuItem);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        if (getCallback() != null) getCallback().onWindowAttributesChanged(attrs);
    }

    @Override
    public void onContentChanged() {
        if (getCallback() != null) getCallback().onContentChanged();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (getCallback() != null) getCallback().onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onAttachedToWindow() {
        if (getCallback() != null) getCallback().onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        if (getCallback() != null) getCallback().onDetachedFromWindow();
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        if (getCallback() != null) getCallback().onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onSearchRequested() {
        return getCallback() == null ? false : getCallback().onSearchRequested();
    }

    @Override
    public boolean onSearchRequested(android.view.SearchEvent searchEvent) {
        return getCallback() == null ? false : getCallback().onSearchRequested(searchEvent);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {

        try {
            if (viewRef != null && viewRef.get() != null) {
                // GestureDetector calls this only once a second tap is ruled out, so a double tap
                // produces kind 2 events instead of two kind 1 events.
                NormeZoManager.getInstance().enqueueEvent(new TapEvent(tracker, (byte) 1, motionEvent, viewRef));
                dispatchTapEvent();
            }
        } catch (Throwable t) {
            NormeZoLog.logErrorThrowable(t);
        }

        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
		/* dispatch at onDoubleTapEvent */
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent motionEvent) {

        try {
            if (viewRef != null && viewRef.get() != null) {
                // GestureDetector calls onDoubleTapEvent for the down, move and up events of the
                // second tap, so one double tap can enqueue several kind 2 events, each followed
                // by a timed event.
                NormeZoManager.getInstance().enqueueEvent(new TapEvent(tracker, (byte) 2, motionEvent, viewRef));
                dispatchTapEvent();
            }
        } catch (Throwable t) {
            NormeZoLog.logErrorThrowable(t);
        }

        return false;

    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        // Resets the scroll counter at the start of each gesture so that throttling restarts per
        // gesture.
        scrollCount = 0;
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {

        try {
            // report every fifth scroll callback
            if ((scrollCount % 5) == 0) {
                // Counting from a down event, the 1st, 6th, 11th and later scroll callbacks
                // dispatch. A count of 0 fires and becomes 1, reaches 5 after four more calls, and
                // the next call fires again and leaves it at 1. Scrolls record only the timed
                // event, never a TapEvent.
                dispatchTapEvent();
                scrollCount = 0;
            }
            scrollCount++;
        } catch (Throwable t) {
            NormeZoLog.logErrorThrowable(t);
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

        try {
            if (viewRef != null && viewRef.get() != null) {
                // Kind 3 is passed for a long press; like the other gestures, it is recorded only
                // while the decor view is still reachable.
                NormeZoManager.getInstance().enqueueEvent(new TapEvent(tracker, (byte) 3, motionEvent, viewRef));
                dispatchTapEvent();
            }
        } catch (Throwable t) {
            NormeZoLog.logErrorThrowable(t);
        }
    }

    /**
     * Creates one TimedEvent, enqueues it and then hands the same instance to dispatchEvent.
     * Failures are logged, so gesture and key handling carry on.
     */
    private void dispatchTapEvent() {
        try {
            TimedEvent timedEvent = new TimedEvent(tracker);
            NormeZoManager.getInstance().enqueueEvent(timedEvent);
            NormeZoManager.getInstance().dispatchEvent(timedEvent);
        } catch (Throwable t) {
            NormeZoLog.logErrorThrowable(t);
        }
    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
        return false;
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent keyEvent) {
        return false;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return null;
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return null;
    }

    @Override
    public void onActionModeStarted(ActionMode actionMode) {

    }

    @Override
    public void onActionModeFinished(ActionMode actionMode) {

    }
}
