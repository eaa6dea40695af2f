/*
 * Keeps two static string maps, extra request headers and extra login parameters, that all callers
 * share.
 */
package com.privirix.qcsdk.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 额外的请求头和登录参数（可为空，不会为 null）。
 */
public class ExtraParams {
    private static final Map<String, String> headers = new HashMap<>();
    private static final Map<String, String> params = new HashMap<>();

    /**
     * The live map is returned, so any put on it is seen by every later getHeaders caller.
     */
    public static Map<String, String> getHeaders() {
        return headers;
    }

    public static Map<String, String> getParams() {
        return params;
    }
}
