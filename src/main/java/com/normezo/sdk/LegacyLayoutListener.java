package com.normezo.sdk;

import android.app.Activity;
import android.view.ViewTreeObserver;

/**
 * Pre-Jelly Bean variant of the same listener, for platforms that lack
 * removeOnGlobalLayoutListener.
 */
final class LegacyLayoutListener extends KeyboardVisibilityListener {
    LegacyLayoutListener(AppContext appContext, Activity activity) {
        super(appContext, activity);
    }

    @Override
    @SuppressWarnings("deprecation")
    void detachFrom(final ViewTreeObserver viewTreeObserver) {
        // Uses the deprecated spelling because it is the only removal method available before API
        // 16.
        viewTreeObserver.removeGlobalOnLayoutListener(this);
    }
}
