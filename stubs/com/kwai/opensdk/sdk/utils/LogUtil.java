/*
 * Stand-in for the Kuaishou open SDK's com.kwai.opensdk.sdk.utils.LogUtil: android.util.Log with a
 * lowest level (android.util.Log priorities, VERBOSE = 2 ... ERROR = 6).
 */
package com.kwai.opensdk.sdk.utils;

import android.util.Log;

public class LogUtil {
    private static volatile int logLevel = Log.VERBOSE;

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void i(String tag, String msg) {
        if (logLevel <= Log.INFO) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (logLevel <= Log.ERROR) {
            Log.e(tag, msg);
        }
    }
}
