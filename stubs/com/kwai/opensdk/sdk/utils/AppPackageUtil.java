/*
 * Stand-in for the Kuaishou open SDK's com.kwai.opensdk.sdk.utils.AppPackageUtil.
 */
package com.kwai.opensdk.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppPackageUtil {
    public static boolean isAppPackageInstalled(Context context, String packageName) {
        if (context == null || packageName == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
