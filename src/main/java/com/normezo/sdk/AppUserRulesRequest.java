/*
 * Builds the parameters of a type-1 request to the rules endpoint. They cover the app keys, the
 * device and its screen, locale and time zone, the active network type and the latest event-log
 * count. Every value is gathered inside the constructor and handed to the base class through
 * setParams. An exception anywhere before that call is logged and leaves the request without these
 * parameters.
 */
package com.normezo.sdk;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Request that fetches the rules for this app user from the server.
 */
final class AppUserRulesRequest extends Request {

    /**
     * Constructor for Rule Request
     *
     * @param stamp   token, not sent when -1
     * @param udid    unique device id
     * @param context Android Context
     * @param locale  Application locale
     */

    AppUserRulesRequest(long stamp, String udid, Context context, String locale) {
        super((byte) 1, "rules.service.example/", "json/reply/AppUserRulesRequest/");

        try {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("AppKey", NormeZoManager.getInstance().getAuthKey());
            map.put("OSVersion", Build.VERSION.SDK_INT);
            map.put("OSPlatform", 1);

            // A stamp of -1 means there is no token, so the Token key is left out entirely rather
            // than sent as -1.
            if (stamp != -1L) {
                map.put("Token", stamp);
            }
            map.put("UDID", udid);
            map.put("Model", android.os.Build.MODEL);
            map.put("DeviceName", android.os.Build.MANUFACTURER);
            map.put("TimeZone", TimeZone.getDefault().getID());

            // Screen density and pixel size come from the default display of the context argument.
            // A null context throws here, the outer handler logs it, and the whole map is lost.
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            map.put("DPIType", displayMetrics.densityDpi);
            map.put("ResHeight", displayMetrics.heightPixels);
            map.put("ResWidth", displayMetrics.widthPixels);

            map.put("AppID", NormeZoManager.getInstance().getApiKey());
            map.put("Locale", locale);
            map.put("A", android.os.Build.BRAND);
            map.put("B", android.os.Build.DEVICE);
            map.put("C", android.os.Build.PRODUCT);
            map.put("D", android.os.Build.TYPE);
            map.put("E", android.os.Build.BOARD);
            map.put("SDKVersion", "1.0.14");

            // report the type of the active network
            try {

                // Uses the manager's stored context, not the context argument. A missing context
                // or network simply omits F, and any failure here is logged without dropping the
                // rest of the map.
                if (NormeZoManager.getInstance().getContextRef() != null && NormeZoManager.getInstance().getContextRef().get() != null) {
                    NetworkInfo networkInfo = NetworkUtil.getActiveNetworkInfo(NormeZoManager.getInstance().getContextRef().get());
                    if (networkInfo != null) map.put("F", networkInfo.getTypeName());
                }
            } catch (Throwable t) {
                NormeZoLog.logErrorThrowable(t);
            }

            EventLogRecord d = EventLogRecord.loadLatest();
            // G is sent only when a latest record exists and its count is non-zero.
            if(d != null && d.getCount() != 0L) {
                map.put("G", d.getCount());
            }

            if (NormeZoLog.isEnabled())
                NormeZoLog.logInfo(getClass().getName() + '-' + map.toString());
            setParams(map);
        } catch (Throwable t) {
            NormeZoLog.logErrorThrowable(t);
        }
    }
}
