package com.privirix.android.channel.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.List;

/**
 * Holds the application context and small helpers around it. getAppContext returns null until
 * init has been called.
 */
public final class CtxUtil {

    private static final String TAG = "CtxUtil";

    private static volatile Context appContext;

    private CtxUtil() {
    }

    /**
     * Keeps the application context of ctx; calling it again with any context of the same app
     * changes nothing.
     */
    public static void init(Context ctx) {
        appContext = ctx.getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Always posts r to the main thread, also when called on it.
     */
    public static void runOnUIThread(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * The string resource in the current locale of the application context.
     */
    public static String getLocalizedString(int resId) {
        return appContext.getResources().getString(resId);
    }

    public static String getAppPackageName() {
        return appContext.getPackageName();
    }

    /**
     * The versionName of the app, or null when it cannot be read.
     */
    public static String getVersionName(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getVersionName: " + e);
            return null;
        }
    }

    /**
     * True when the calling process is the app's main process (the one named after the package).
     */
    public static boolean isMainProcess(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return ctx.getPackageName().equals(info.processName);
                }
            }
        }
        return false;
    }

    public static boolean isDebuggable(Context ctx) {
        return (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static DisplayMetrics getMetrics(Context ctx) {
        return ctx.getResources().getDisplayMetrics();
    }

    /**
     * The application's manifest meta-data value for key as a string, or null when it is absent.
     */
    public static String getAppMetaDataString(String key) {
        try {
            ApplicationInfo info = appContext.getPackageManager()
                    .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null && metaData.containsKey(key)) {
                Object value = metaData.get(key);
                return value == null ? null : value.toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getAppMetaDataString: " + e);
        }
        return null;
    }
}
