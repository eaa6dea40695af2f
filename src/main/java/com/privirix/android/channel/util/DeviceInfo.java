package com.privirix.android.channel.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Device identifiers sent with requests.
 */
public class DeviceInfo {

    private static final String PREFS_NAME = "qc_device_info";
    private static final String KEY_DEV_ID = "dev_id";

    private static final DeviceInfo instance = new DeviceInfo();

    private String devId;

    private DeviceInfo() {
    }

    public static DeviceInfo getInstance() {
        return instance;
    }

    /**
     * A random id made on first use and kept in the app's preferences, so the same id is returned
     * after restarts until the app's data is cleared. Null while CtxUtil has no context.
     */
    public synchronized String getDevId() {
        if (devId == null) {
            Context ctx = CtxUtil.getAppContext();
            if (ctx == null) {
                return null;
            }
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            devId = prefs.getString(KEY_DEV_ID, null);
            if (devId == null) {
                devId = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_DEV_ID, devId).apply();
            }
        }
        return devId;
    }

    /**
     * The advertising id (OAID). Nothing in this build obtains one (the OaidAdapter that
     * QCPlatformEx looks up by reflection is not present), so it is empty.
     */
    public String getOaid() {
        return "";
    }
}
