/*
 * Static helpers that read the active network from ConnectivityManager and judge whether it is
 * usable. isConnected is true when no Context is given and false when the lookup fails or finds no
 * network. isNetworkTypeAllowed accepts Wi-Fi and the EVDO, HSPA, UMTS, LTE and eHRPD mobile
 * subtypes, and rejects every other subtype and network type.
 */
package com.normezo.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

final class NetworkUtil {

	static NetworkInfo getActiveNetworkInfo(final Context context) {
		NetworkInfo ni = null;
		try {
			final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			ni = cm.getActiveNetworkInfo();
		}catch(Throwable th) {
			NormeZoLog.logErrorThrowable(th);
		}
		
		return ni;
	}

	static boolean isConnected(final Context ctx) {

		boolean isConnected = true;
		if (ctx != null) {
			final NetworkInfo ni = getActiveNetworkInfo(ctx);
			isConnected = (ni != null ? ni.isConnected() : false);
		}

		return isConnected;
	}

	static boolean isNetworkTypeAllowed(final int networkType, final int networkSubType) {
		boolean allowed = true;

		switch (networkType) {
		case ConnectivityManager.TYPE_WIFI:
			allowed = true;
			break;
		case ConnectivityManager.TYPE_MOBILE:
			switch (networkSubType) {
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				allowed = false;
				break;
			case TelephonyManager.NETWORK_TYPE_CDMA:
				allowed = false;
				break;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				allowed = false;
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				allowed = true;
				break;
			case TelephonyManager.NETWORK_TYPE_GPRS:
				allowed = false;
				break;
			case TelephonyManager.NETWORK_TYPE_IDEN:
				allowed = false;
				break;
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				allowed = true;
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
				allowed = true;
				break;
			case TelephonyManager.NETWORK_TYPE_LTE:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
				allowed = true;
				break;
			// Unlisted subtypes, including NETWORK_TYPE_UNKNOWN, are rejected.
			default:
				allowed = false;
				break;
			}
			break;
		// Any other type, such as Ethernet or Bluetooth, is rejected.
		default:
			allowed = false;
			break;
		}

		return allowed;
	}
}
