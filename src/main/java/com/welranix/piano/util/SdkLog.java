package com.welranix.piano.util;

import android.util.Log;

/**
 * The piano SDK's log: every line goes to logcat under one tag.
 */
public class SdkLog {
    private static final String TAG = "PianoSdk";

    public static void logDebug(String message) {
        Log.d(TAG, message);
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }

    /** Logs the class, method and line of the caller. */
    public static void logLocation() {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        if (trace.length > 1) {
            StackTraceElement caller = trace[1];
            Log.d(TAG, caller.getClassName() + "." + caller.getMethodName() + "(" + caller.getFileName() + ":"
                    + caller.getLineNumber() + ")");
        }
    }
}
