/*
 * Detaches this KeyboardVisibilityListener from a ViewTreeObserver with the global-layout removal
 * method from API 16, the level the TargetApi annotation declares.
 */
package com.normezo.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.ViewTreeObserver;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
final class JellyBeanLayoutListener extends KeyboardVisibilityListener {
    JellyBeanLayoutListener(AppContext appContext, Activity activity) {
        super(appContext, activity);
    }

    @Override
    void detachFrom(final ViewTreeObserver viewTreeObserver) {
        viewTreeObserver.removeOnGlobalLayoutListener(this);
    }
}
