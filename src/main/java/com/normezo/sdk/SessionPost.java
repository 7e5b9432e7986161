package com.normezo.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds one session upload: an outer envelope plus a "Data" map that is gzipped and sent as a
 * JSON array of signed byte values, so the event arrays never travel as readable JSON.
 */
final class SessionPost extends Request {

    private String udid;
    private String appId;
    private String authKey;
    private SessionRecord session;

    private TapEvent[] tapEvents;
    private EventRecord[] physicalKeyEvents;
    private KeyboardEvent[] keyboardEvents;
    private CustomEventRecord[] customEvents;

    private ExceptionRecord[] exceptions;
    private EntryRecord[] pages;
    private StoredEvent[] ruleEvents;
    private TouchSession[] touchEvents;
    private StoredEvent2[] appEvents;

    private String customerId;
    private String customerKey;

    private EventLogRecord advertisingId;
    private IdHolder[] pageTags;

    SessionPost() {
        // The host and path are joined from literal pieces; the result is the collector host
        // followed by "json/reply/SessionPost/".
        super((byte) 1, "api.collector" + ".example/", "json/reply/" + "SessionPost" + "/");
    }

    void setSession(SessionRecord session) {
        this.session = session;
    }

    void setAppId(String appId) {
        this.appId = appId;
    }

    void setUdid(String udid) {
        this.udid = udid;
    }

    void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    void setTapEvents(TapEvent[] tapEvents) {
        this.tapEvents = tapEvents;
    }

    void setPhysicalKeyEvents(EventRecord[] physicalKeyEvents) {
        this.physicalKeyEvents = physicalKeyEvents;
    }

    void setKeyboardEvents(KeyboardEvent[] keyboardEvents) {
        this.keyboardEvents = keyboardEvents;
    }

    void setCustomEvents(CustomEventRecord[] customEvents) {
        this.customEvents = customEvents;
    }

    void setExceptions(ExceptionRecord[] exceptions) {
        this.exceptions = exceptions;
    }

    void setPages(EntryRecord[] pages) {
        this.pages = pages;
    }

    void setRuleEvents(StoredEvent[] ruleEvents) {
        this.ruleEvents = ruleEvents;
    }

    void setTouchEvents(TouchSession[] touchEvents) {
        this.touchEvents = touchEvents;
    }

    void setAppEvents(StoredEvent2[] appEvents) {
        this.appEvents = appEvents;
    }

    void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    void setCustomerKey(String customerKey) {
        this.customerKey = customerKey;
    }

    void setAdvertisingId(EventLogRecord advertisingId) {
        this.advertisingId = advertisingId;
    }

    void setPageTags(IdHolder[] pageTags) {
        this.pageTags = pageTags;
    }

    @Override
    byte[] toJsonBytes() {
        // HashMap gives no key order, so the outer JSON and the gzipped payload may list keys in
        // any order from one call to the next.
        final Map<String, Object> result = new HashMap<String, Object>();
        result.put("AppID", appId);
        // TimeStamp and UniqueID are generated on every call, so serializing the same instance
        // twice yields two distinct requests.
        result.put("TimeStamp", SdkUtils.now());
        result.put("UDID", udid);
        result.put("UniqueID", SdkUtils.randomUuid());

        final Map<String, Object> data = new HashMap<String, Object>();
        // session must be set before this call; a null session throws here, and nothing in this
        // method catches it.
        data.put("SessionID", prefixUdid(session.getSessionKey()));
        data.put("I", session.getInstallTime());
        data.put("StartTime", session.getSessionStart());
        data.put("EndTime", session.getLastSeen());
        // "C" carries the inverse of isEnabled, so an enabled session sends 0.
        data.put("C", SdkUtils.toBit(!session.isEnabled()));
        data.put("AppID", appId);
        data.put("AuthenticationKey", authKey);
        data.put("UDID", udid);

        // Stays 0 when no context reference is held or the package lookup fails; the field is
        // always sent, even then.
        int versionCode = 0;
        try {
            // getContextRef() is only checked for null, not its referent, so a cleared reference
            // gives a null context and a NullPointerException that the catch below logs.
            if (NormeZoManager.getInstance().getContextRef() != null) {
                final Context context = NormeZoManager.getInstance().getContextRef().get();
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(NormeZoManager.packageName, 0);
                versionCode = pInfo.versionCode;
            }
        } catch (Throwable e) {
            NormeZoLog.logErrorThrowable(e);
        }
        data.put("UserAppVersion", versionCode);

        String versionName = null;
        try {
            if (NormeZoManager.getInstance().getContextRef() != null) {
                final Context context = NormeZoManager.getInstance().getContextRef().get();
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(NormeZoManager.packageName, 0);
                versionName = pInfo.versionName;
            }
        } catch (Throwable e) {
            NormeZoLog.logErrorThrowable(e);
        }
        // Unlike the version code, the version name is left out entirely when it is null or empty.
        if (!TextUtils.isEmpty(versionName)) {
            data.put("K", versionName);
        }
        data.put("TPSDKVersion", session.getInstallTag());

        // Each add step writes its key only when it has at least one entry to send, so an absent
        // key means "nothing of that kind" and never an empty array.
        addTapEvents(data);
        addExceptions(data);
        addKeyboardEvents(data);
        addPhysicalKeyEvents(data);
        addPages(data);
        addCustomEvents(data);
        addRuleAndDeviceInfo(data);
        addTouchEvents(data);
        addAppEvents(data);

        // Builds a copy only while logging is on, so removing the key from the copy leaves the
        // payload sent to the server unchanged.
        if (NormeZoLog.isEnabled()) {
            // the authentication key is kept out of the log
            final Map<String, Object> logged = new HashMap<String, Object>(data);
            logged.remove("AuthenticationKey");
            NormeZoLog.logInfo(logged.toString());
        }


        // Compress Data field
        result.put("Data", compressToJsonArray(data));

        // getBytes() with no argument uses the platform default charset.
        return (new JSONObject(result).toString()).getBytes();
    }

    /**
     * Prepends the device id with no separator: udid "abc" and "42" give "abc42". A null udid
     * yields the text "null" in front.
     */
    private String prefixUdid(String str) {
        return (udid + str);
    }

    /**
     * Each block below has its own catch, so a failure in one section drops only that section and
     * the others are still added.
     */
    private void addRuleAndDeviceInfo(final Map<String, Object> data) {
        try {
            if (ruleEvents != null && ruleEvents.length > 0) {
                final JSONArray eventLog = new JSONArray();
                for (StoredEvent element : ruleEvents) {
                    final JSONObject entry = new JSONObject();
                    entry.put("EventID", element.getToken());
                    entry.put("EventTime", element.getTimestamp());
                    entry.put("ResponseType", element.getResult().getId());
                    entry.put("RuleID", element.getRowId());
                    entry.put("C", element.getDuration());
                    entry.put("E", prefixUdid(element.getEventName()));
                    entry.put("F", SdkUtils.toBit(element.isSent()));
                    entry.put("D", element.getLastSeen());
                    entry.put("H", element.getSubResult().getId());
                    if (element.getPayload() != null) {
                        entry.put("Page", element.getPayload().getName());
                    }
                    if (element.getDetail() != null) {
                        entry.put("G", element.getDetail());
                    }
                    // An extra value of 0 is treated as "not set" and the "I" field is omitted.
                    if (element.getExtra() != 0) {
                        entry.put("I", element.getExtra());
                    }

                    if (element.getRelatedIds() != null && element.getRelatedIds().length > 0) {
                        final JSONArray relatedIds = new JSONArray();
                        for (long relatedId : element.getRelatedIds()) {
                            relatedIds.put(relatedId);
                        }
                        if(relatedIds.length() > 0) {
                            entry.put("J", relatedIds);
                        }
                    }

                    eventLog.put(entry);
                }
                if (eventLog.length() > 0) {
                    data.put("G", eventLog);
                }
            }
        } catch (Throwable e) {
            NormeZoLog.logErrorThrowable(e);
        }

        try {
            if (advertisingId != null) {
                final JSONArray eventLog = new JSONArray();
                // Type 1 entry is written only when a rate was requested, so its "B" is always 1
                // here.
                if(advertisingId.isRateRequested()) {
                    final JSONObject entry = new JSONObject();
                    entry.put("A", 1);
                    entry.put("B", SdkUtils.toBit(advertisingId.isRateRequested()));
                    entry.put("C", advertisingId.getLastRateTime());
                    eventLog.put(entry);
                }
                // Type 2 entry is written only when there are event types to report.
                if(!TextUtils.isEmpty(advertisingId.getEventTypes())) {
                    final JSONObject entry = new JSONObject();
                    entry.put("A", 2);
                    entry.put("B", advertisingId.getEventTypes());
                    entry.put("C", advertisingId.getLastUpdate());
                    eventLog.put(entry);
                }

                if (eventLog.length() > 0) {
                    data.put("J", eventLog);
                }
            }
        } catch (Throwable e) {
            NormeZoLog.logErrorThrowable(e);
        }

        try {
            // Checks the referent as well, because getActiveNetworkInfo needs a live context.
            if (NormeZoManager.getInstance().getContextRef() != null && NormeZoManager.getInstance().getContextRef().get() != null) {
                final NetworkInfo networkInfo = NetworkUtil.getActiveNetworkInfo((NormeZoManager.getInstance().getContextRef().get()));
                if (networkInfo != null) {
                    data.put("IsNetworkRoaming", (networkInfo.isRoaming() ? 1 : 0));

                    data.put("NetworkSubtype", networkInfo.getSubtypeName());
                    data.put("NetworkType", networkInfo.getTypeName());
                }
            }

        } catch (Throwable e) {
            NormeZoLog.logErrorThrowable(e);
        }

        try {
            if (NormeZoManager.getInstance().getContextRef() != null) {
                final Context context = NormeZoManager.getInstance().getContextRef().get();
                // A null context from a cleared reference throws here and is caught below.
                final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    data.put("NetworkCountryIso", tm.getNetworkCountryIso());
                    data.put("NetworkOperator", tm.getNetworkOperatorName());
                    data.put("PhoneType", tm.getPhoneType());
                    data.put("SimCountryIso", tm.getSimCountryIso());
                    data.put("SimOperator", tm.getSimOperatorName());
                }
            }
        } catch (Throwable e) {
            // A SecurityException is dropped without logging, so a missing permission leaves the
            // telephony fields out without adding to the error log.
            if (!(e instanceof SecurityException)) {
                NormeZoLog.logErrorThrowable(e);
            }
        }

        try {
            final JSONObject developerAccountObject = new JSONObject();
            if (!TextUtils.isEmpty(customerId)) {
                developerAccountObject.put("B", customerId);
            }
            if (!TextUtils.isEmpty(customerKey)) {
                developerAccountObject.put("C", customerKey);
            }

            // The "A" tracking flag is sent only alongside a customer id or key, never on its own.
            if (developerAccountObject.length() != 0) {
                developerAccountObject.put("A", SdkUtils.toBit(!NormeZo.getConf().isDeviceTrackingDisabled()));
                data.put("H", developerAccountObject);
            }
        } catch (Throwable e) {
            NormeZoLog.logErrorThrowable(e);
        }

        try {
            if (pageTags != null && pageTags.length > 0) {
                final JSONArray tags = new JSONArray();
                for (IdHolder tag : pageTags) {
                    final JSONObject tagObj = new JSONObject();
                    tagObj.put("A", tag.getValue());
                    tags.put(tagObj);
                }
                if(tags.length() > 0) {
                    data.put("L", tags);
                }
            }

        } catch (Throwable e) {
            NormeZoLog.logErrorThrowable(e);
        }
    }

    /**
     * A record that fails to serialize is logged and skipped; the rest of the batch is still sent.
     */
    private void addCustomEvents(Map<String, Object> data) {
        if (customEvents == null || customEvents.length == 0) {
            return;
        }

        final JSONArray eventLog = new JSONArray();

        for (CustomEventRecord element : customEvents) {

            try {
                final JSONObject entry = new JSONObject();
                entry.put("EventID", element.uuid);
                entry.put("EventName", element.getEventName());
                entry.put("PageName", element.source.getName());
                entry.put("EventTime", element.createdAt);
                entry.put("EventType", element.getResult().getId());

                eventLog.put(entry);
            } catch (JSONException e) {
                NormeZoLog.logErrorThrowable(e);
            }
        }

        if (eventLog.length() > 0) {
            data.put("CustomEvents", eventLog);
        }
    }

    private void addAppEvents(Map<String, Object> data) {
        try {
            if (appEvents == null || appEvents.length == 0) {
                return;
            }

            // "F" wraps the event array in an object under key "A" rather than placing the array
            // directly in the data map.
            final JSONObject result = new JSONObject();
            final JSONArray eventLog = new JSONArray();

            for (StoredEvent2 element : appEvents) {
                try {
                    final JSONObject entry = new JSONObject();
                    entry.put("B", element.getValue());
                    entry.put("A", element.getTag());
                    entry.put("D", element.getTimestamp());
                    entry.put("E", element.status);
                    entry.put("C", element.getExtra());
                    entry.put("F", element.uuid);
                    entry.put("G", element.createdAt);


                    eventLog.put(entry);
                } catch (JSONException e) {
                    NormeZoLog.logErrorThrowable(e);
                }
            }

            if (eventLog.length() > 0) {
                result.put("A", eventLog);
            }

            if(eventLog.length() > 0) {
                data.put("F", result);
            }
        } catch (Throwable e) {
            NormeZoLog.logErrorThrowable(e);
        }
    }

    private void addPages(Map<String, Object> data) {
        if (pages == null || pages.length == 0) {
            return;
        }

        final JSONArray eventLog = new JSONArray();

        for (EntryRecord page : pages) {

            try {
                final JSONObject entry = new JSONObject();
                // The row id is sent as a string, unlike the numeric ids used elsewhere.
                entry.put("EventId", String.valueOf(page.getRowId()));
                entry.put("EndTime", page.getLastChecked());
                entry.put("OrientationType", page.getCategory());
                entry.put("PageName", page.getKeyForSync().getName());
                entry.put("StartTime", page.getTimestamp());
                entry.put("Type", page.getType());
                entry.put("A", page.isSynced() ? 1 : 0);

                // "FragmentParentPageName" is present only for pages that have an owner.
                if (page.getOwner() != null) {
                    entry.put("FragmentParentPageName", page.getOwner().getName());
                }

                eventLog.put(entry);
            } catch (JSONException e) {
                NormeZoLog.logErrorThrowable(e);
            }
        }

        if (eventLog.length() > 0) {
            data.put("Pages", eventLog);
        }
    }

    private void addExceptions(Map<String, Object> data) {
        if (exceptions == null || exceptions.length == 0) {
            return;
        }

        final JSONArray eventLog = new JSONArray();

        for (ExceptionRecord element : exceptions) {

            try {
                final JSONObject entry = new JSONObject();
                entry.put("ErrorMSG", element.getMessage());
                entry.put("EventTime", element.getTimestamp());
                entry.put("EventID", element.getTag());
                entry.put("StackTrace", element.getStackTraceText());

                eventLog.put(entry);
            } catch (JSONException e) {
                NormeZoLog.logErrorThrowable(e);
            }
        }

        if (eventLog.length() > 0) {
            data.put("Exceptions", eventLog);
        }
    }

    private void addKeyboardEvents(Map<String, Object> data) {

        if (keyboardEvents == null || keyboardEvents.length == 0) {
            return;
        }

        final JSONArray eventLog = new JSONArray();

        for (KeyboardEvent element : keyboardEvents) {

            try {
                final JSONObject entry = new JSONObject();
                entry.put("PageName", element.source.getName());
                entry.put("EventID", element.uuid);
                entry.put("EventTime", element.createdAt);
                entry.put("EventType", element.status);
                entry.put("Height", element.getState());

                eventLog.put(entry);
            } catch (JSONException e) {
                NormeZoLog.logErrorThrowable(e);
            }
        }

        if (eventLog.length() > 0) {
            data.put("KeyboardEvents", eventLog);
        }
    }

    private void addPhysicalKeyEvents(Map<String, Object> data) {
        if (physicalKeyEvents == null || physicalKeyEvents.length == 0) {
            return;
        }

        final JSONArray eventLog = new JSONArray();

        for (EventRecord element : physicalKeyEvents) {

            try {
                final JSONObject entry = new JSONObject();
                entry.put("EventID", element.uuid);
                entry.put("PageName", element.source.getName());
                entry.put("EventTime", element.createdAt);
                entry.put("EventType", element.status);

                eventLog.put(entry);
            } catch (JSONException e) {
                NormeZoLog.logErrorThrowable(e);
            }
        }

        if (eventLog.length() > 0) {
            data.put("PhysicalKeyEvents", eventLog);
        }
    }

    private void addTapEvents(Map<String, Object> data) {
        if (tapEvents == null || tapEvents.length == 0) {
            return;
        }

        final JSONArray eventLog = new JSONArray();

        for (TapEvent element : tapEvents) {

            try {
                final JSONObject entry = new JSONObject();
                entry.put("PageName", element.source.getName());
                entry.put("EventID", element.uuid);
                entry.put("EventTime", element.createdAt);
                entry.put("EventType", element.status);

                // A null or empty list of pressed views is written as "PressedViews": null.
                // JSONObject.put with a null value removes the key, so the key is left out.
                if (element.getPressedViews() == null || element.getPressedViews().length == 0) {
                    entry.put("PressedViews", null);
                } else {
                    final JSONArray views = new JSONArray();
                    // A view that fails to serialize is skipped, but the tap itself is still kept.
                    for (ViewSnapshot pressedView : element.getPressedViews()) {
                        try {
                            final JSONObject viewObj = new JSONObject();
                            viewObj.put("CordX", pressedView.getLeft());
                            viewObj.put("CordY", pressedView.getTop());
                            viewObj.put("Height", pressedView.getHeight());
                            viewObj.put("Width", pressedView.getWidth());
                            viewObj.put("Position", pressedView.getDepth());
                            viewObj.put("ViewID", pressedView.getResourceName());
                            viewObj.put("ViewType", pressedView.getClassName());
                            viewObj.put("InternalId", pressedView.getRowId());

                            views.put(viewObj);
                        } catch (JSONException e) {
                            NormeZoLog.logErrorThrowable(e);
                        }
                    }
                    entry.put("PressedViews", views);
                }
                eventLog.put(entry);
            } catch (JSONException e) {
                NormeZoLog.logErrorThrowable(e);
            }
        }

        if (eventLog.length() > 0) {
            data.put("TapEvents", eventLog);
        }
    }

    private void addTouchEvents(Map<String, Object> data) {
        if (touchEvents == null || touchEvents.length == 0) {
            return;
        }

        final JSONArray eventLog = new JSONArray();

        for (TouchSession element : touchEvents) {

            try {
                final JSONObject entry = new JSONObject();
                entry.put("PageName", element.source.getName());
                entry.put("EventID", element.uuid);
                entry.put("EventTime", element.createdAt);
                entry.put("EventType", element.status);
                entry.put("AmountOfTouchPoints", element.getPointerCount());
                entry.put("PointID", element.getPrimaryPointer());

                // The views come from getRules() but go out under the same "PressedViews" key and
                // shape that taps use.
                if (element.getRules() == null || element.getRules().length == 0) {
                    entry.put("PressedViews", null);
                } else {
                    final JSONArray views = new JSONArray();
                    for (ViewSnapshot pressedView : element.getRules()) {
                        try {
                            final JSONObject viewObj = new JSONObject();
                            viewObj.put("CordX", pressedView.getLeft());
                            viewObj.put("CordY", pressedView.getTop());
                            viewObj.put("Height", pressedView.getHeight());
                            viewObj.put("Width", pressedView.getWidth());
                            viewObj.put("Position", pressedView.getDepth());
                            viewObj.put("ViewID", pressedView.getResourceName());
                            viewObj.put("ViewType", pressedView.getClassName());
                            viewObj.put("InternalId", pressedView.getRowId());

                            views.put(viewObj);
                        } catch (JSONException e) {
                            NormeZoLog.logErrorThrowable(e);
                        }
                    }
                    entry.put("PressedViews", views);
                }
                if (element.getPoints() == null || element.getPoints().length == 0) {
                    entry.put("Pointers", null);
                } else {
                    final JSONArray pointers = new JSONArray();
                    for (TouchPoint pressedView : element.getPoints()) {
                        try {
                            final JSONObject viewObj = new JSONObject();
                            viewObj.put("PointID", pressedView.getPointerId());
                            viewObj.put("X", pressedView.getX());
                            viewObj.put("Y", pressedView.getY());
                            viewObj.put("Size", pressedView.getSize());
                            viewObj.put("Pressure", pressedView.getPressure());
                            viewObj.put("PointerType", pressedView.getToolType());

                            pointers.put(viewObj);
                        } catch (JSONException e) {
                            NormeZoLog.logErrorThrowable(e);
                        }
                    }
                    entry.put("Pointers", pointers);
                }
                eventLog.put(entry);
            } catch (JSONException e) {
                NormeZoLog.logErrorThrowable(e);
            }
        }

        if (eventLog.length() > 0) {
            data.put("TouchEvents", eventLog);
        }
    }

    /**
     * Returns null when the JSON is empty. If gzip fails partway, the buffer still exists, so a
     * partial or empty stream is returned rather than null.
     */
    private JSONArray compressToJsonArray(final Map<String, Object> src) {
        GZIPOutputStream zipStream = null;
        ByteArrayOutputStream byteStream = null;
        JSONArray byteSource = null;
        byte[] origBytes = new JSONObject(src).toString().getBytes();

        if (origBytes == null || origBytes.length <= 0) {
            return null;
        }

        try {
            byteStream = new ByteArrayOutputStream();
            zipStream = new GZIPOutputStream(byteStream);
            zipStream.write(origBytes);
        } catch (Throwable e) {
            NormeZoLog.logErrorThrowable(e);
        } finally {
            // The gzip stream must be closed before the buffer is read, because close() writes the
            // gzip trailer.
            SdkUtils.closeQuietly(zipStream);
            SdkUtils.closeQuietly(byteStream);
        }

        if (byteStream != null) {
            byteSource = new JSONArray();
            final byte[] result = byteStream.toByteArray();
            for (int i = 0; i < result.length; i++) {
                // Each byte is put as a Java byte, so values above 127 come out negative (0x8B
                // becomes -117).
                byteSource.put(result[i]);
            }
        }
        return byteSource;
    }
}
