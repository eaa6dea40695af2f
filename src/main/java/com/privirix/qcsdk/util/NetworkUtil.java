/*
 * Answers whether the device's current default network is available or connected; both checks use
 * the same NetworkInfo lookup.
 */
package com.privirix.qcsdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态。
 */
public class NetworkUtil {

    @SuppressWarnings("deprecation")
    private static NetworkInfo activeNetwork(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No ConnectivityManager or no active network gives null, which both checks turn into
        // false.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(Context ctx) {
        NetworkInfo info = activeNetwork(ctx);
        return info != null && info.isAvailable();
    }

    @SuppressWarnings("deprecation")
    public static boolean isNetworkConnected(Context ctx) {
        NetworkInfo info = activeNetwork(ctx);
        // isConnected also needs a link that can carry data, which isAvailable does not.
        return info != null && info.isConnected();
    }
}
