/*
 * Writes errors to the Android log at error level under the SDK's tag; an exception is logged with
 * its stack trace and its message, or "null" when it has none.
 */
package com.dorvanor.sdk.util;

import android.util.Log;

public class LogUtils {

    private static final String TAG = "DorvanorSdk";

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void printStackTrace(Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
