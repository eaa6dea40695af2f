/*
 * goToSetting chooses one of two settings screens for this app, both addressed by a package: URI,
 * and starts it. If no activity can handle the intent, the failure is logged rather than thrown.
 */
package com.privirix.qcsdk.share.misc;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

/**
 * 跳转到本应用的权限设置页
 */
public class PermissionPageUtil {

    private static final String TAG = "PermissionPageUtil";

    /**
     * 存储运行时权限已授予、但还缺"所有文件访问权限"时（Android 11 及以上）打开所有文件访问设置页，
     * 其他情况打开应用详情页。
     */
    public static void goToSetting(Activity activity) {
        Uri packageUri = Uri.fromParts("package", activity.getPackageName(), null);
        Intent intent;
        // All four conditions must hold. On Android 11 with both storage permissions granted but
        // no all-files access, the all-files page opens; on Android 10 the details page opens
        // whatever the permissions are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && !Environment.isExternalStorageManager()) {
            intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, packageUri);
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
        }
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "goToSetting failed: " + e.getMessage());
        }
    }

    public static boolean isSamsungPhone(Context context) {
        // Build.MANUFACTURER is compared case-insensitively, and the context argument is not used.
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
