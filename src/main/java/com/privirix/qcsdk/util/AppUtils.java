package com.privirix.qcsdk.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * 其他应用的安装与运行状态。
 */
public class AppUtils {

    public static boolean isAppInstalled(Context ctx, String packageName) {
        return QrCodeUtil.isPackageInstalled(ctx, packageName);
    }

    /**
     * True when one of the package's processes is among the running processes this app can see
     * (since Android 5 usually only its own, so other apps mostly read as not running).
     */
    public static boolean isAppRunning(Context ctx, String packageName) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.processName.equals(packageName) || process.processName.startsWith(packageName + ":")) {
                return true;
            }
        }
        return false;
    }
}
