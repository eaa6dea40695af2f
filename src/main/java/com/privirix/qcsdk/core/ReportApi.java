/*
 * Static wrappers that each send one request to a single ReportConfig endpoint through a new
 * FallbackHttpSender. With only one URL there is nothing to fall back to, so a failure goes
 * straight to the callback.
 */
package com.privirix.qcsdk.core;

import com.privirix.android.channel.util.HttpUtil;

import java.util.HashMap;

public class ReportApi {
    public static void sendHeartbeat(HashMap<String, String> header, String body, HttpUtil.Callback callback) {
        FallbackHttpSender httpSender = new FallbackHttpSender();
        httpSender.request(new String[]{ReportConfig.heartUrl}, header, body, HttpUtil.Method.GET, callback);
    }
    /**
     * postBugly and getConfig replace a null header map with an empty one; sendHeartbeat and
     * postStrategy pass it on as given.
     */
    public static void postBugly(HashMap<String, String> header, String body, HttpUtil.Callback callback) {
        if (header == null){
            header = new HashMap<>();
        }
        FallbackHttpSender httpSender = new FallbackHttpSender();
        httpSender.request(new String[]{ReportConfig.buglyUrl}, header, body, HttpUtil.Method.POST, callback);
    }
    public static void getConfig(HashMap<String, String> header, String body, HttpUtil.Callback callback) {
        if (header == null){
            header = new HashMap<>();
        }
        FallbackHttpSender httpSender = new FallbackHttpSender();
        httpSender.request(new String[]{ReportConfig.configUrl}, header, body, HttpUtil.Method.GET, callback);
    }

    public static void postStrategy(HashMap<String, String> header, String body, HttpUtil.Callback callback) {
        FallbackHttpSender httpSender = new FallbackHttpSender();
        httpSender.request(new String[]{ReportConfig.strategyUrl}, header, body, HttpUtil.Method.POST, callback);
    }
}
