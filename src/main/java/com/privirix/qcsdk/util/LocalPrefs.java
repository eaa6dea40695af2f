/*
 * Wraps one private SharedPreferences file behind a single lazily bound instance. Every access
 * first tries to bind it from ActivityUtil.application, so an explicit init is only needed while
 * that is still null.
 */
package com.privirix.qcsdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK 本地存储（String 键值，跨启动保留）。getString 对不存在的键返回 null，putString(key, null) 删除该键。
 */
public class LocalPrefs {
    private static final String PREFS_NAME = "qcsdk_local_prefs";
    private static final LocalPrefs instance = new LocalPrefs();
    private SharedPreferences prefs;

    private LocalPrefs() {
    }

    public static LocalPrefs getInstance() {
        return instance;
    }

    public synchronized void init(Context context) {
        if (prefs == null && context != null) {
            // The application context is kept rather than the one passed in, so an Activity given
            // here is not held.
            prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
    }

    public synchronized String getString(String key) {
        // Before init, the application that ActivityUtil holds (set at app start) serves.
        init(ActivityUtil.application);
        if (prefs == null) {
            // With no context yet, reads behave as if the key were absent.
            return null;
        }
        return prefs.getString(key, null);
    }

    public synchronized void putString(String key, String value) {
        init(ActivityUtil.application);
        if (prefs == null) {
            QCLog.e("LocalPrefs", "putString before init: " + key);
            return;
        }
        if (value == null) {
            // commit writes to disk on the calling thread before it returns.
            prefs.edit().remove(key).commit();
        } else {
            prefs.edit().putString(key, value).commit();
        }
    }
}
