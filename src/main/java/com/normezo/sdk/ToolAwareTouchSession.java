/*
 * Extends the masked session so that each stored touch point also records which tool produced it.
 * Only createTouchPoint changes; the constructor chain still runs trackAction first and then calls
 * this method once per pointer index.
 */
package com.normezo.sdk;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
final class ToolAwareTouchSession extends MaskedTouchSession {

  ToolAwareTouchSession(AppContext source, MotionEvent event, WeakReference<View> viewRef) {
    super(source, event, viewRef);
  }

  @Override
  protected TouchPoint createTouchPoint(MotionEvent event, int pointerIndex) {
    // Stays 0 for any tool type other than finger, mouse or stylus.
    int toolType = 0;

    // maps the platform tool type to the stored tool code
    switch (event.getToolType(pointerIndex)) {
      case MotionEvent.TOOL_TYPE_FINGER:
        toolType = 2;
        break;
      case MotionEvent.TOOL_TYPE_MOUSE:
        toolType = 1;
        break;
      case MotionEvent.TOOL_TYPE_STYLUS:
        toolType = 3;
        break;
    }
    // Keyed by the session uuid, which reset later writes again onto every point.
    return new TouchPoint(uuid, event.getPointerId(pointerIndex), event.getX(pointerIndex),
      event.getY(pointerIndex), event.getPressure(pointerIndex), event.getSize(pointerIndex),
      (byte) toolType);
  }
}
