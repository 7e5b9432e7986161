/*
 * Forwards the window callback events that arrived in API level 11 (action modes and keyboard
 * shortcuts) to the callback held by WindowCallbackWrapper. When no callback is wrapped, each
 * method returns null or false instead of calling through.
 */
package com.normezo.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.MotionEvent;

@TargetApi(11)
class HoneycombCallbackWrapper extends WindowCallbackWrapper
{

    HoneycombCallbackWrapper( AppContext context, Activity activity )
    {
        super( context, activity );
    }

    @Override
    public void onActionModeStarted( ActionMode mode )
    {
        if( this.getCallback() != null )
        {
            this.getCallback().onActionModeStarted(mode);
        }
    }

    @Override
    public void onActionModeFinished( ActionMode mode )
    {
        if( this.getCallback() != null )
        {
            this.getCallback().onActionModeFinished(mode);
        }
    }

    @Override
    public ActionMode onWindowStartingActionMode( ActionMode.Callback callback )
    {
        // With no wrapped callback, null is returned and no action mode is supplied from here.
        return this.getCallback() == null ? null : this.getCallback().onWindowStartingActionMode( callback );
    }

    @Override
    public boolean dispatchKeyShortcutEvent( KeyEvent event )
    {
        // False reports the shortcut as unhandled when nothing is wrapped.
        return this.getCallback() == null ? false : this.getCallback().dispatchKeyShortcutEvent( event );
    }

    /**
     * Not forwarded here; HoneycombMr1CallbackWrapper forwards it.
     */
    @Override
    public boolean dispatchGenericMotionEvent( MotionEvent event )
    {
        return false;
    }


}
