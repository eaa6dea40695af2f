package com.privirix.qcsdk.util;

import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.core.FallbackHttpSender;
import com.privirix.qcsdk.misc.HttpReqFailCb;

import java.util.HashMap;
import java.util.Map;

/**
 * One request to the SDK server. The URLs are tried in order (FallbackHttpSender) and the callback
 * is called once, on the main thread. When the last URL has failed too, failCallback (set by the
 * game) hears of it before the callback's onError. The URL cursor is per instance, so use a new
 * instance for each request.
 */
public class HttpRequest extends FallbackHttpSender {

    /** Null until the game sets one. */
    public static HttpReqFailCb failCallback;

    /**
     * jsonBody: the body is JSON text, and goes out with Content-Type application/json;charset=utf-8.
     */
    public void request(String[] urls, Map<String, String> headers, String body, HttpUtil.Method method, HttpUtil.Callback callback, boolean jsonBody) {
        if (jsonBody) {
            Map<String, String> jsonHeaders = new HashMap<>();
            if (headers != null) {
                jsonHeaders.putAll(headers);
            }
            jsonHeaders.put("Content-Type", "application/json;charset=utf-8");
            headers = jsonHeaders;
        }
        request(urls, headers, body, method, callback);
    }

    @Override
    public void request(final String[] urls, Map<String, String> headers, String body, HttpUtil.Method method, final HttpUtil.Callback callback) {
        super.request(urls, headers, body, method, new HttpUtil.Callback() {
            @Override
            public void onSuccess(String response) {
                if (callback != null) {
                    callback.onSuccess(response);
                }
            }

            @Override
            public void onError(int httpCode, String errMsg, Exception ex) {
                HttpReqFailCb failCb = failCallback;
                if (failCb != null) {
                    // Reported with the last URL tried.
                    failCb.onFail(urls[urls.length - 1], httpCode, ex);
                }
                if (callback != null) {
                    callback.onError(httpCode, errMsg, ex);
                }
            }
        });
    }
}
