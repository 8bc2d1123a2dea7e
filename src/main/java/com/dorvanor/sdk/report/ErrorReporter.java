/*
 * Reports an error message by logging it at error level through LogUtils.
 */
package com.dorvanor.sdk.report;

import com.dorvanor.sdk.util.LogUtils;

public class ErrorReporter {

    public static void report(String message) {
        LogUtils.error(message);
    }
}
