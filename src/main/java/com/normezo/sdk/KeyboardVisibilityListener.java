/*
 * Detects the on-screen keyboard opening and closing by watching the visible height of an
 * activity's window on each global layout pass, and emits KeyboardEvent records to NormeZoManager.
 * A drop of more than 150 in visible height while the keyboard is hidden records a status 1 event
 * plus a TimedEvent. A rise of more than 150 while it is shown records a status 2 event. release
 * closes a still-open keyboard session and drops the view reference, after which layout callbacks
 * do nothing.
 */
package com.normezo.sdk;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

abstract class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener, EntryRecord.Releasable {

    /**
     * Weak, so the listener does not keep the activity's window alive. onGlobalLayout checks both
     * the reference and its target.
     */
    private WeakReference<View> decorViewRef;

    private int lastHeight;

    private boolean keyboardShown;
    private AppContext session;
    private int orientation;
    /**
     * The visible height at construction, used as the closing height when release ends a
     * still-open keyboard.
     */
    private int initialHeight;

    protected KeyboardVisibilityListener(AppContext session, Activity activity) {
        decorViewRef = new WeakReference<>(activity.getWindow().getDecorView());

        Rect r = new Rect();
        decorViewRef.get().getWindowVisibleDisplayFrame(r);

        lastHeight = r.bottom - r.top;
        initialHeight = lastHeight;

        this.session = session;

        keyboardShown = false;

        Configuration c = activity.getResources().getConfiguration();
        // Only set here, so whenever the current orientation differs from this one, onGlobalLayout
        // emits nothing but still tracks the height.
        orientation = c.orientation;
    }

    abstract void detachFrom(ViewTreeObserver observer);

    @Override
    public void release() {
        if (keyboardShown) {
            dispatchKeyboardState(initialHeight, SdkUtils.now());
        }
        decorViewRef = null;
    }

    @Override
    public void onGlobalLayout() {
        try {

            if (decorViewRef != null && decorViewRef.get() != null) {
                Rect r = new Rect();
                View contentView = decorViewRef.get();
                contentView.getWindowVisibleDisplayFrame(r);
                int newHeight = r.bottom - r.top;
                long now = SdkUtils.now();

                Configuration c = contentView.getResources().getConfiguration();
                boolean orientationChanged = c.orientation != orientation;

                if (!orientationChanged) {
                    // Example: lastHeight 1800 and newHeight 1000 give a drop of 800, which is
                    // above 150, so a show event with state 1000 is queued. A later return to 1800
                    // rises by 800 and calls dispatchKeyboardState.
                    if (!keyboardShown && lastHeight > newHeight && lastHeight - newHeight > 150) {
                        KeyboardEvent keyboardEvent = new KeyboardEvent(null, session, now, (byte) 1, newHeight);
                        keyboardEvent.setState(newHeight);
                        NormeZoManager.getInstance().enqueueEvent(keyboardEvent);

                        TimedEvent event = new TimedEvent(session);
                        NormeZoManager.getInstance().enqueueEvent(event);

                        NormeZoManager.getInstance().dispatchEvent(keyboardEvent);
                        NormeZoManager.getInstance().dispatchEvent(event);

                        keyboardShown = true;
                    } else if (keyboardShown && lastHeight < newHeight && newHeight - lastHeight > 150) {
                        dispatchKeyboardState(newHeight, now);
                    }
                }
                // Updated on every pass, including passes after an orientation change, so the next
                // comparison is always against the latest height.
                lastHeight = newHeight;
            }
        } catch (Throwable e) {
            NormeZoLog.logErrorThrowable(e);
        }
    }

    /**
     * Queues and dispatches a status 2 event with the given height as state. It then marks the
     * keyboard hidden, so no further close is reported until a new open.
     */
    private void dispatchKeyboardState(int height, long now) {
        KeyboardEvent keyboardEvent1 = new KeyboardEvent(null, session, now, (byte) 2, height);
        keyboardEvent1.setState(height);
        NormeZoManager.getInstance().enqueueEvent(keyboardEvent1);
        NormeZoManager.getInstance().dispatchEvent(keyboardEvent1);
        keyboardShown = false;
    }
}
