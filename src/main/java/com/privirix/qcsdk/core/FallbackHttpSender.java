/*
 * Sends one HTTP request through HttpUtil and moves on to the next URL each time a request fails.
 * The caller hears only the final success, or the error from the last URL tried. The urls array
 * and the urlIndex cursor live on the instance, and request sets them up before the first send.
 */
package com.privirix.qcsdk.core;

import android.util.Log;

import com.privirix.android.channel.util.HttpUtil;

import java.util.Map;

public class FallbackHttpSender {

    private String[] urls = null;

    private int urlIndex = 0;

    /**
     * Returns URLs in array order and advances the cursor; returns null once past the end or when
     * no array is set.
     */
    private synchronized String nextUrl() {
        if (null == urls) {
            return null;
        }

        if (urls.length - 1 < urlIndex) {
            return null;
        }

        return urls[urlIndex++];
    }

    private void send(final String url, final Map<String, String> headers, final String body, final HttpUtil.Method method, final HttpUtil.Callback callback) {
        HttpUtil.sendHttpRequest(url, headers, body, method, null, null, new HttpUtil.Callback() {
            @Override
            public void onSuccess(String response) {
                Log.d("SdkLogHttp", "onSuccess url: " + url + " header: " + headers);
                if (null != callback) {
                    callback.onSuccess(response);
                }
            }

            @Override
            public void onError(int httpCode, String errMsg, Exception ex) {
                Log.d("SdkLogHttp", url + " onError httpCode: " + httpCode + " errMsg: " + errMsg + " exception: " + ex.getLocalizedMessage());
                // Example with {a, b}: a fails, so b is sent; b fails and nextUrl returns null, so
                // the caller gets b's code, message and exception.
                String newUrl = nextUrl();
                if (null == newUrl) {
                    if (null != callback) {
                        callback.onError(httpCode, errMsg, ex);
                    }
                } else {
                    send(newUrl, headers, body, method, callback);
                }
            }
        });
    }

    /**
     * A null or empty array sends nothing and never calls the callback.
     */
    public void request(String[] urls, Map<String, String> headers, String body, HttpUtil.Method method, HttpUtil.Callback callback) {
        this.urls = urls;

        String url = nextUrl();
        if (null == url) {
            return;
        }

        send(url, headers, body, method, callback);
    }

}
