/*
 * Wraps android.util.Log behind one switch that each of the four levels checks on every call, so
 * messages logged before enableLog are dropped, not buffered.
 */
package com.privirix.qcsdk.util;

import android.util.Log;

/**
 * SDK 日志。enableLog() 之前不输出任何内容；消息可以为 null（按 "null" 输出）。
 */
public class QCLog {
    /**
     * volatile so that enableLog on one thread is seen by logging on others; nothing here turns it
     * back off.
     */
    private static volatile boolean enabled = false;

    public static void enableLog() {
        enabled = true;
    }

    public static void d(String tag, String msg) {
        if (enabled) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (enabled) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        if (enabled) {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (enabled) {
            Log.e(tag, String.valueOf(msg));
        }
    }
}
