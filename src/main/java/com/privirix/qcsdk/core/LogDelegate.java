/*
 * Gathers device, app and SDK identifiers into a header map, fetches the log configuration with
 * it, and turns caller entries into reports for the reporter the configuration selects.
 * fetchConfig and addLog run on the delegate's pool. Reporter calls made after the config reply
 * are posted to the UI thread. release stops the Bugle reporter for type 1 and shuts down the
 * pool.
 */
package com.privirix.qcsdk.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.privirix.android.channel.util.Base64Util;
import com.privirix.android.channel.util.CryptoUtil;
import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.DeviceInfo;
import com.privirix.qcsdk.ConfigManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.util.DeviceUtil;
import com.privirix.qcsdk.util.ExtraParams;
import com.privirix.qcsdk.util.GameConfig;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared entry point that builds common headers and routes entries by LogConfigManager's bug type.
 * Type 1 goes to BugleLogReporter, type 2 to AliLogReporter, and any other type drops the entry.
 */
public class LogDelegate {
    /**
     * The fixed pool of five threads backs fetchConfig and addLog. After release() shuts it down,
     * further calls are dropped.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(5);
    private static LogDelegate instance;

    private void runAsync(Runnable runnable) {
        if (executor != null && !executor.isShutdown()) executor.execute(runnable);
    }

    public static LogDelegate getInstance() {
        if (instance == null)
            synchronized (LogDelegate.class) {
                if (instance == null) {
                    instance = new LogDelegate();
                }
            }
        return instance;
    }

    /**
     * Builds a new map on each call, so X-Request-Id is fresh each time. ExtraParams are added
     * after the first six keys and override them; the signature and device keys that follow
     * override ExtraParams. An exception stops filling but still returns the partial map.
     */
    public HashMap<String, String> getHeaderParams() {
        Log.i("SdkLogDelegate", "getHeaderParams");

        HashMap<String, String> map = new HashMap<>();

        try {
            map.put("Content-Type", "application/json;charset=utf-8");
            map.put("X-Request-Id", QCSdkToolkit.getRequestId());
            map.put("X-Env", CtxUtil.isDebuggable(CtxUtil.getAppContext()) ? "debug" : "release");
            map.put("X-Game-Id", GameConfig.getValue("kGameId"));
            String ver = ConfigManager.getGlobalConfig().getGameVersion();
            if (!TextUtils.isEmpty(ver)) {
                map.put("X-Game-Version", ver);
            }
            String pkg = CtxUtil.getAppPackageName();
            if (!TextUtils.isEmpty(pkg)) {
                map.put("X-Game-Package", pkg);
            }
            map.putAll(ExtraParams.getHeaders());
            String md5fp = CryptoUtil.getPackageJksFpMd5(CtxUtil.getAppContext());
            if (!TextUtils.isEmpty(md5fp)) {
                // A non-empty QCPlatformEx fingerprint takes precedence. The header is still only
                // sent when the package fingerprint itself is non-empty.
                String md5f = !TextUtils.isEmpty(QCPlatformEx.getInstance().md5Fingerprint) ? QCPlatformEx.getInstance().md5Fingerprint : md5fp;
                map.put("X-Game-Sign", md5f);
            }
            map.put("X-Sdk-Version", "4.7.21");
            String imei = DeviceUtil.getInstance().getImei(CtxUtil.getAppContext());
            if (!TextUtils.isEmpty(imei)) {
                map.put("X-Device-Imei", imei);
            }
            if (!TextUtils.isEmpty(DeviceInfo.getInstance().getOaid())) {
                map.put("X-Device-Oaid", DeviceInfo.getInstance().getOaid());
            }
            String AndroidId = DeviceUtil.getInstance().getAndroidId(CtxUtil.getAppContext());
            if (!TextUtils.isEmpty(AndroidId)) {
                map.put("X-Device-AndroidId", AndroidId);
            }
            String terminal = DeviceUtil.getInstance().getTerminal();
            if (!TextUtils.isEmpty(terminal)) {
                // Terminal, brand and operator values are Base64-encoded; the other values are
                // sent as they are.
                map.put("X-Device-Terminal", Base64Util.stringToBase64(terminal));
            }
            String brand = DeviceUtil.getInstance().getBrand();
            if (!TextUtils.isEmpty(brand)) {
                map.put("X-Device-Brand", Base64Util.stringToBase64(brand));
            }
            map.put("X-Device-Os", "android " + DeviceUtil.getInstance().getOsVersion());
            String net = DeviceUtil.getInstance().getNetOperator(CtxUtil.getAppContext());
            if (!TextUtils.isEmpty(net)) {
                map.put("X-Net-Operators", Base64Util.stringToBase64(net));
            }
            String type = DeviceUtil.getInstance().getNetType(CtxUtil.getAppContext());
            if (!TextUtils.isEmpty(type)) {
                map.put("X-Net-Type", type);
            }
            String chanelId = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
            if (!TextUtils.isEmpty(chanelId)) {
                map.put("X-Channel-Mark", chanelId);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return map;
    }

    public void fetchConfig(Context context) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                // The bug type is read when the reply is handled on the UI thread. Type 1 starts
                // the Bugle reporter without using the reply; type 2 hands the reply, possibly
                // null, to the Ali reporter.
                LogConfigManager.getInstance().sendWithRetry(getHeaderParams(), new AsyncCallback<JSONObject>() {
                    @Override
                    public void execute(final JSONObject jObj) {
                        CtxUtil.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if (LogConfigManager.getInstance().getBugType() == 1) {
                                    BugleLogReporter.getInstance().start();
                                } else if (LogConfigManager.getInstance().getBugType() == 2) {
                                    AliLogReporter.getInstance().onConfigReceived(context, jObj);
                                }

                            }
                        });
                    }
                }, 3);
            }
        });
    }


    public void addLog(final Map<String, String> log) {
        if (null == log) {
            return;
        }
        runAsync(new Runnable() {
            @Override
            public void run() {
                // Moves level, message and timestamp to the top level and serializes the rest as a
                // string under context. Example: {level: E, message: x, timestamp: 1000, k: v}
                // gives {level: E, message: x, timestamp: 1000, context: {"k":"v"}}. A non-numeric
                // timestamp throws, so context is never added.
                JSONObject report = new JSONObject();
                try {
                    JSONObject jsonObject = new JSONObject();
                    for (Map.Entry<String, String> entry : log.entrySet()) {
                        jsonObject.put(entry.getKey(), entry.getValue());
                    }
                    if (jsonObject.has("level")) {
                        report.put("level", jsonObject.getString("level"));
                        jsonObject.remove("level");
                    }
                    if (jsonObject.has("message")) {
                        report.put("message", jsonObject.getString("message"));
                        jsonObject.remove("message");
                    }
                    if (jsonObject.has("timestamp")) {
                        report.put("timestamp", jsonObject.getLong("timestamp"));
                        jsonObject.remove("timestamp");
                    }
                    report.put("context", jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (LogConfigManager.getInstance().getBugType() == 1) {
                    Log.e("SdkLogDelegate", "addLog bugly : " + report);
                    BugleLogReporter.getInstance().report(report.toString());
                } else if (LogConfigManager.getInstance().getBugType() == 2) {
                    Log.d("SdkLogDelegate", "addLog SLS : " + log);
                    AliLogReporter.getInstance().addLog(log);
                }
            }
        });
    }


    public void release() {
        if (LogConfigManager.getInstance().getBugType() == 1) {
            BugleLogReporter.getInstance().stop();
        }
        // shutdown lets already queued tasks finish, but runAsync drops new ones from then on.
        if (executor != null) executor.shutdown();
    }

}
