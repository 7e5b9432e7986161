/*
 * Extends the API 11 wrapper so that, on API level 12 and above, generic motion events also reach
 * the wrapped callback, reported as unhandled when none is set.
 */
package com.normezo.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.view.MotionEvent;

@TargetApi(12)
final class HoneycombMr1CallbackWrapper extends HoneycombCallbackWrapper
{

    HoneycombMr1CallbackWrapper( AppContext context, Activity activity )
    {
        super( context, activity );
    }

    @Override
    public boolean dispatchGenericMotionEvent( MotionEvent event )
    {
        return this.getCallback() == null ? false : this.getCallback().dispatchGenericMotionEvent( event );
    }
}
