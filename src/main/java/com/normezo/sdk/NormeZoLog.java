/*
 * Routes SDK diagnostics: most methods are empty, isEnabled always returns false, and only
 * logError and logErrorWithCause write to the Android log under a fixed tag. Warnings and
 * throwables are wrapped in an ExceptionRecord and handed to NormeZoManager's reportException.
 */
package com.normezo.sdk;

import android.util.Log;

final class NormeZoLog {

    private static void logDebug(String message) {
    }

    private static void logDebugError(String message, Throwable t) {
    }

    static boolean isEnabled() {
        return false;
    }

    static void reportWarning(String message) {
        reportWarningWithCause(message, null);
    }

    static void reportWarningWithCause(String message, Throwable t) {
        ExceptionRecord record = new ExceptionRecord(message, t);

        if (t == null) {
            logDebug(message);
        } else {
            logDebugError(message, t);
        }

        NormeZoManager.getInstance().reportException(record);
    }

    static void logTiming(String method, long start) {
    }

    static void enter() {
    }

    static void logInfo(String message) {
    }

    static void logInfoError(String message, Throwable t) {
    }

    static void logError(String message) {
        Log.e("NormeZoLogger", message);
    }

    static void logErrorWithCause(String message, Throwable t) {
        Log.e("NormeZoLogger", message, t);
    }

    /**
     * Reports the throwable with a null message instead of printing it.
     */
    static void logErrorThrowable(Throwable t) {
        reportWarningWithCause(null, t);
    }

    static void logThrowable(Throwable t) {
    }
}
