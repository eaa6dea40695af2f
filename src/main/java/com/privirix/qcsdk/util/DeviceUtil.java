/*
 * Holds one shared instance that reads device identifiers, model and network details from system
 * services and Build, and turns missing values into an empty string.
 */
package com.privirix.qcsdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * 设备信息，取不到时返回空字符串。
 */
public class DeviceUtil {
    private static final DeviceUtil instance = new DeviceUtil();

    private DeviceUtil() {
    }

    public static DeviceUtil getInstance() {
        return instance;
    }

    /**
     * Apps may read the IMEI only below Android 10 and with the phone-state permission.
     */
    @SuppressWarnings({"deprecation", "MissingPermission"})
    public String getImei(Context ctx) {
        // Android 10 and later deny the IMEI to ordinary apps, so no call is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return "";
        }
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm == null ? null : tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            return "";
        }
    }

    public String getAndroidId(Context ctx) {
        // From Android 8, ANDROID_ID differs per app signing key and user.
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public String getTerminal() {
        // The Build fields are returned as they are, without the empty-string handling.
        return Build.MODEL;
    }

    public String getBrand() {
        return Build.BRAND;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getNetOperator(Context ctx) {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // The operator name is empty when no network is registered, for example without a SIM.
        String name = tm == null ? null : tm.getNetworkOperatorName();
        return name == null ? "" : name;
    }

    /**
     * "wifi", "mobile", another lower-case type name, or "" when offline.
     */
    @SuppressWarnings("deprecation")
    public String getNetType(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that is still connecting counts as offline.
        if (info == null || !info.isConnected()) {
            return "";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return "mobile";
        }
        // Other types are lower-cased in the default locale, for example "ETHERNET" becomes
        // "ethernet".
        return info.getTypeName().toLowerCase();
    }
}
