/*
 * Hosts a page object chosen by the event type in the launching intent's bundle. It forwards
 * creation, resume, clicks, activity results and key presses to that page, passing itself both as
 * the activity and as the click listener.
 */
package com.normezo.view.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;
import com.normezo.view.pages.NormeZoRulePageBase;

/**
 * The SDK's prompt screen. The intent's TR_INTENT_BUNDLE_PARAM bundle names the event type under
 * TR_INTENT_EVENT_TYPE_PARAM; the page for that type builds the screen and gets its callbacks.
 * A bundle the page cannot use closes the screen at once.
 */
public class NormeZoActivity extends Activity implements View.OnClickListener {

    private NormeZoRulePageBase page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle params = getIntent().getBundleExtra("TR_INTENT_BUNDLE_PARAM");
        // A missing type reads as -1 and is checked before getById runs, so an unknown type leaves
        // page null and never reaches the lookup.
        if (params != null && NormeZoEventTypes.isValidType(params.getInt("TR_INTENT_EVENT_TYPE_PARAM", -1))) {
            page = NormeZoRulePageBase.createPageByEventType(
                    NormeZoEventTypes.getById(params.getInt("TR_INTENT_EVENT_TYPE_PARAM")), params);
        }
        // finish() alone does not end onCreate. The return keeps page.onCreate from running on a
        // page that rejected its bundle.
        if (page == null || !page.parseBundle()) {
            finish();
            return;
        }
        page.onCreate(this, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (page != null) {
            page.onResume(this);
        }
    }

    @Override
    public void onClick(View v) {
        page.onClick(this, v);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        page.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The page only observes the key: super.onKeyDown always runs afterwards, so Back keeps
        // its default effect of closing the screen.
        if (page != null) {
            page.onKeyDown(this, keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }
}
