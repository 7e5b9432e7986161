package com.normezo.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * <p>
 * Install referrer receiver that forwards the com.android.vending.INSTALL_REFERRER broadcast to the other receivers of the same
 * application that listen for it.
 * </p>
 * <p>
 * To use this class modify the receiver tag under the application node of the android manifest file. Change the android:name attribute to this
 * receiver name.
 * </p>
 * 
 */
public class NormeZoMultipleInstallReferrerBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			final PackageManager packageManager = context.getPackageManager();
			// Only receivers declared for the referrer action are returned; the flags value 0
			// applies no extra filtering.
			final List<ResolveInfo> broadcastReceivers = packageManager.queryBroadcastReceivers(new Intent(
					"com.android.vending.INSTALL_REFERRER"), 0);
			if (broadcastReceivers != null && !broadcastReceivers.isEmpty()) {
				// We allow only same application broadcasts to be reported
				final String currentPackageName = context.getPackageName();
				for (ResolveInfo info : broadcastReceivers) {
					// Skips receivers of other packages and this class itself, so the broadcast is
					// never forwarded back into this receiver in a loop.
					if (currentPackageName.equals(info.activityInfo.packageName) && "com.android.vending.INSTALL_REFERRER".equals(intent.getAction())
							&& !getClass().getName().equals(info.activityInfo.name)) {
						BroadcastReceiver receiver;
						try {
							// Each target is created with its no-argument constructor through
							// reflection and called directly, so a receiver without one fails here
							// and is only logged.
							final Class<?> clz = Class.forName(info.activityInfo.name);
							receiver = (BroadcastReceiver) clz.newInstance();
							receiver.onReceive(context, intent);
						} catch (Throwable t) {
							NormeZoLog.logErrorWithCause("Failed to broadcast the com.android.vending.INSTALL_REFERRER intent to " + info.toString(), t);
						}
					}
				}
			}
		} catch (Throwable t) {
			NormeZoLog.logErrorWithCause("Failed to broadcast the " + "com.android.vending.INSTALL_REFERRER", t);
		}
	}

}
