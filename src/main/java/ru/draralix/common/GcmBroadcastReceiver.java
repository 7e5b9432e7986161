/*
 * Redirects the received intent to GcmIntentService by setting an explicit component, then starts
 * the service with startWakefulService. That call holds a wake lock until the service releases it
 * through completeWakefulIntent.
 */
package ru.draralix.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import ru.draralix.android.GcmIntentService;

/** Receives a push message and hands it to GcmIntentService, holding a wake lock meanwhile. */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
		startWakefulService(context, intent.setComponent(comp));
		setResultCode(Activity.RESULT_OK);
	}
}
