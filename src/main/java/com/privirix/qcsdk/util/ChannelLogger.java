/*
 * Holds one shared instance that prefixes each warning with the package name captured by init.
 * Before init the prefix is "[] ".
 */
package com.privirix.qcsdk.util;

import android.content.Context;

/**
 * 渠道相关的日志，带上应用包名。
 */
public class ChannelLogger {
    private static final String TAG = "ChannelLogger";
    private static final ChannelLogger instance = new ChannelLogger();
    private String packageName = "";

    private ChannelLogger() {
    }

    public static ChannelLogger getInstance() {
        return instance;
    }

    public void init(Context context) {
        packageName = context.getPackageName();
    }

    public void warn(String message) {
        QCLog.w(TAG, "[" + packageName + "] " + message);
    }
}
