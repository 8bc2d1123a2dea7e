/*
 * Writes debug-level messages to the Android log under the SDK's tag.
 */
package com.dorvanor.sdk.util;

import android.util.Log;

public class DebugLog {

    private static final String TAG = "DorvanorSdk";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
