/*
 * Static helpers whose only state is a Handler on the main looper and the preferences file named
 * by PREFS_NAME. Several of them return a neutral value instead of throwing: a missing resource,
 * package or reflected class gives an empty string or false. Callers should therefore read those
 * results as unknown rather than as errors.
 */
package com.privirix.qcsdk.share.misc;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 分享模块通用工具
 */
public class CommonUtil {

    private static final String TAG = "CommonUtil";
    private static final String PREFS_NAME = "qcshare_sdk";
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Toast 提示。分享接口可能在游戏线程调用，非主线程时切到主线程显示。
     */
    public static void showMessage(Context context, final String message) {
        // The application context is captured so that the posted Runnable does not hold on to an
        // Activity that may be destroyed before the Runnable runs.
        final Context appContext = context.getApplicationContext();
        // On the main thread the toast is shown at once. On any other thread it is posted to
        // MAIN_HANDLER, so showMessage returns before the toast appears.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
            return;
        }
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 按名称读取字符串资源，没有该资源时返回空字符串
     */
    public static String getAppString(Context context, String name) {
        // getIdentifier returns 0 when no string with that name exists in this package, which is
        // why 0 is the not-found test.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        if (id == 0) {
            Log.w(TAG, "string resource not found: " + name);
            return "";
        }
        return context.getString(id);
    }

    public static boolean isAppPackageInstalled(Context context, String packageName) {
        try {
            // Only whether the package exists matters here; a NameNotFoundException is taken to
            // mean the package is not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 是否为鸿蒙系统
     */
    public static boolean isHarmonyOs() {
        try {
            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            // The static method is called through reflection; any failure, including the class
            // being absent, returns false.
            Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
            return "harmony".equalsIgnoreCase(String.valueOf(osBrand));
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * 鸿蒙系统版本号，如 "3.0.0"；不是鸿蒙系统时为空字符串
     */
    public static String getHarmonyVersion() {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class, String.class);
            // The two-argument get returns the default "" when the property is unset, and any
            // failure in the reflective call also gives "".
            return (String) get.invoke(clazz, "hw_sc.build.platform.version", "");
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * 读取保存的权限弹窗日期，未保存时为空字符串
     */
    public static String getRequestPermissionValue(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sp.getString(key, "");
    }

    public static void setRequestPermissionValue(Context context, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply updates the in-memory copy at once, so a following read sees the value, but the
        // write to disk happens in the background.
        sp.edit().putString(key, value).apply();
    }

    public static int dp2px(Context context, float dpValue) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive values to the nearest pixel: 10 dp at
        // density 2.75 is 27.5 + 0.5, which gives 28 px.
        return (int) (dpValue * density + 0.5f);
    }

    /**
     * 全屏沉浸模式，隐藏状态栏和导航栏
     */
    public static void fullScreenMode(Activity activity) {
        Window window = activity.getWindow();
        if (window != null) {
            // Both bars are hidden in sticky immersive mode, so a swipe only shows them briefly.
            // The layout flags size the content as if the bars were absent.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * 刘海屏适配：内容延伸到刘海区域（Android 9 及以上）
     */
    public static void adjustCutout(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Window window = activity.getWindow();
            if (window != null) {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(lp);
            }
        }
    }

    /**
     * 生成 url 参数串 key1=value1&key2=value2（已编码，不含 ?），值为 null 的参数跳过
     */
    public static String generateUrlParams(Map<String, Object> params) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            try {
                // The separator is added only after something has been written, so skipped null
                // values never leave a stray '&'. For example, iterating a=1, b=null, c="x y"
                // gives a=1&c=x+y.
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return builder.toString();
    }
}
