/*
 * Gathers SDK helpers around the app context: manifest meta-data and package lookups, URL query
 * building, and two JSON POSTs. The POSTs send an activation report and player login or logout
 * events, and each goes through a new HttpRequest over three URLs in turn. Both carry the headers
 * from deviceHeaders, X-Device-Id and X-Channel-Mark when known. The context comes from init once
 * it has run, and otherwise from CtxUtil on every lookup. The game rid name is a plain static
 * value that stays null until set.
 */
package com.privirix.qcsdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.DeviceInfo;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.ServerUrls;
import com.privirix.qcsdk.misc.UserSession;
import com.privirix.qcsdk.service.RequestCallback2;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * SDK 通用工具：渠道标识、清单 meta-data、请求参数、激活上报、玩家事件上报等。
 */
public class QCSdkToolkit {
    private static final String TAG = "QCSdkToolkit";
    private static final String SDK_VERSION = "4.7.21";

    /**
     * Set only by init; context() falls back to CtxUtil.getAppContext while this is null.
     */
    private static Context appContext;
    private static String gameRidName;

    /**
     * Keeps the application context for the lookups that take none.
     */
    public static void init() {
        appContext = CtxUtil.getAppContext();
    }

    private static Context context() {
        return appContext != null ? appContext : CtxUtil.getAppContext();
    }

    /**
     * The manifest meta-data QCChannelMark, or null.
     */
    public static String getChannelMark(Context ctx) {
        return getMetaData(ctx, "QCChannelMark");
    }

    public static void printHttpError(String tag, int code, String message, Exception e) {
        QCLog.e(tag, "http error: code = " + code + ", message = " + message
                + (e != null ? ", exception = " + e : ""));
    }

    /**
     * The application's meta-data value as text, or null when absent.
     */
    public static String getManifestData(String metaDataKey) {
        return getMetaData(context(), metaDataKey);
    }

    /**
     * Reads the application's meta-data Bundle. Values that are not strings come back through
     * toString, so an integer entry 1234 gives "1234". A missing key, no meta-data at all, or a
     * failed lookup each give null.
     */
    private static String getMetaData(Context ctx, String key) {
        if (ctx == null) {
            return null;
        }
        try {
            ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.containsKey(key)) {
                Object value = info.metaData.get(key);
                return value == null ? null : value.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The device id sent as X-Device-Id, the same one the other requests send.
     */
    public static String getDeviceId() {
        return DeviceInfo.getInstance().getDevId();
    }

    /**
     * "k1=v1&amp;k2=v2", URL-encoded, without the leading "?". Null values are left out.
     */
    public static String generateUrlParams(Map<String, Object> params) {
        StringBuilder builder = new StringBuilder();
        // Pairs follow the map's iteration order. With entries a="x y", b=null, c=1 in that order,
        // the result is "a=x+y&c=1": URLEncoder turns the space into '+' and b is skipped.
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            try {
                // The separator goes before each pair after the first one written, so skipped null
                // entries leave no stray '&'.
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

    /**
     * A new mutable map on each call, so a caller can add headers such as Authorization without
     * touching other requests.
     */
    private static Map<String, String> deviceHeaders(Context ctx) {
        Map<String, String> headers = new HashMap<>();
        String devId = DeviceInfo.getInstance().getDevId();
        if (devId != null) {
            headers.put("X-Device-Id", devId);
        }
        String channelMark = getChannelMark(ctx);
        if (!TextUtils.isEmpty(channelMark)) {
            headers.put("X-Channel-Mark", channelMark);
        }
        return headers;
    }

    private static String[] urls(String primaryUrl, String path) {
        // Gives the order the URLs are tried in: the given primary URL, then the third and fourth
        // base URLs, each with the same path appended.
        return new String[]{primaryUrl, ServerUrls.thirdBaseUrl + path, ServerUrls.fourthBaseUrl + path};
    }

    /**
     * 激活上报（每次安装一次）。成功后保存 device_id，之后不再上报。
     */
    public static void reportActivateData(Context ctx, String gameVersion) {
        final String devId = DeviceInfo.getInstance().getDevId();
        JSONObject body = new JSONObject();
        try {
            // org.json drops a key whose value is null, so a missing kGameId, version or OAID is
            // left out of the body rather than sent as null.
            body.put("game_id", GameConfig.getValue("kGameId"));
            body.put("version", gameVersion);
            body.put("oaid", DeviceInfo.getInstance().getOaid());
            body.put("os", "android");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Errors are only logged here, so no device_id is stored and a later call reports again.
        new HttpRequest().request(urls(ServerUrls.activationLogUrl, "/v3/log/activation"), deviceHeaders(ctx),
                body.toString(), HttpUtil.Method.POST, new HttpUtil.Callback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            // Only a response whose code is 200 records the activation. getInt
                            // throws on a missing or non-numeric code, which ends in the
                            // bad-response log.
                            if (json.getInt("code") == 200) {
                                LocalPrefs.getInstance().putString("device_id",
                                        devId != null ? devId : UUID.randomUUID().toString());
                                QCLog.i(TAG, "activation reported");
                                return;
                            }
                            QCLog.e(TAG, "activation report failed: " + json.optString("message"));
                        } catch (Exception e) {
                            QCLog.e(TAG, "activation report: bad response " + response);
                        }
                    }

                    @Override
                    public void onError(int code, String message, Exception e) {
                        printHttpError(TAG, code, message, e);
                    }
                }, true);
    }

    public static String getGameRidName() {
        return gameRidName;
    }

    public static void setGameRidName(String rid) {
        gameRidName = rid;
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    /**
     * The game's versionName, or "" when unknown.
     */
    public static String getBundleVersion() {
        Context ctx = context();
        if (ctx == null) {
            return "";
        }
        try {
            String name = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getApplicationName(Context ctx) {
        // ctx must be non-null; the label comes from the package manager, so a label given as a
        // string resource resolves to its text.
        ApplicationInfo info = ctx.getApplicationInfo();
        return String.valueOf(ctx.getPackageManager().getApplicationLabel(info));
    }

    /**
     * A fresh id for each request (X-Request-Id).
     */
    public static String getRequestId() {
        return UUID.randomUUID().toString();
    }

    public static void openUrl(Activity activity, String url) {
        if (activity == null || activity.isFinishing()) {
            // A null or finishing Activity is swapped for ActivityUtil's current one before the
            // view intent is started.
            activity = ActivityUtil.getCurrentActivity();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (activity != null) {
            activity.startActivity(intent);
        } else if (context() != null) {
            // Starting an activity from a context that is not an Activity needs
            // FLAG_ACTIVITY_NEW_TASK; with neither an activity nor a context, the URL is not
            // opened.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context().startActivity(intent);
        }
    }

    /**
     * 上报玩家登录/登出事件，结果原样交给 listener。
     */
    public static void submitPlayerEvent(Activity activity, String eventType, final RequestCallback2 listener) {
        // activity must be non-null; its application context supplies the channel mark header.
        Map<String, String> headers = deviceHeaders(activity.getApplicationContext());
        // The bearer token is added only to this request's own header map.
        headers.put("Authorization", UserSession.getInstance().getBearerToken());
        JSONObject body = new JSONObject();
        try {
            body.put("event", eventType);
            body.put("game_id", GameConfig.getValue("kGameId"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        new HttpRequest().request(urls(ServerUrls.logoutUrl, "/v3/loginout"), headers, body.toString(),
                HttpUtil.Method.POST, new HttpUtil.Callback() {
                    @Override
                    public void onSuccess(String response) {
                        // The listener gets the raw response whatever code it carries; only
                        // failures that HttpRequest reports reach onError, after being logged.
                        if (listener != null) {
                            listener.onSuccess(response);
                        }
                    }

                    @Override
                    public void onError(int code, String message, Exception e) {
                        printHttpError(TAG, code, message, e);
                        if (listener != null) {
                            listener.onError(code, message, e);
                        }
                    }
                }, true);
    }
}
