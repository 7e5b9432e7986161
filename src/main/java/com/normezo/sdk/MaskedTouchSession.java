/*
 * Overrides the status step of TouchSession's live constructor, which calls trackAction before
 * building points, and uses masked actions so that a pointer going down or up at any index maps to
 * status 5 or 6. The acting pointer's id then becomes primaryPointer, and the constructor keeps it
 * instead of falling back to the first point.
 */
package com.normezo.sdk;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

@TargetApi(Build.VERSION_CODES.FROYO)
class MaskedTouchSession extends TouchSession {

  MaskedTouchSession(AppContext source, MotionEvent event, WeakReference<View> viewRef) {
    super(source, event, viewRef);
  }

  @Override
  protected void trackAction(MotionEvent event) {
    // getActionMasked drops the index bits: a third finger going down at index 2 matches
    // ACTION_POINTER_DOWN, and getActionIndex returns 2.
    switch (event.getActionMasked()) {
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
      case MotionEvent.ACTION_POINTER_DOWN:
        setStatus((byte) 5);
        primaryPointer = event.getPointerId(event.getActionIndex());
        break;
      case MotionEvent.ACTION_POINTER_UP:
        setStatus((byte) 6);
        primaryPointer = event.getPointerId(event.getActionIndex());
        break;
      default:
        setStatus((byte) -1);
    }
  }
}
