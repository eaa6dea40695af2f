package com.privirix.qcsdk.core;

import com.privirix.android.channel.util.HttpUtil;

public class ReportConfig {
    public static String subdomain = "sdk";
    /**
     * All URLs are concatenated once, at class load. Assigning subdomain or baseUrl afterwards
     * does not rebuild the endpoint URLs.
     */
    // The system property qcsdk.host, when set, stands in for the log host (local runs and tests).
    public static String baseUrl = System.getProperty("qcsdk.host", "https://" + subdomain +"log.vendor.example");
    public static String configUrl = baseUrl +"/v2/config";
    public static String heartUrl = baseUrl +"/v2/heart";
    public static String buglyUrl = baseUrl +"/v2/bugly";
    public static String strategyUrl = baseUrl +"/v2/strategy";
    static {
        // These are global HttpUtil timeouts in milliseconds, applied the first time ReportConfig
        // is loaded.
        HttpUtil.READ_TIME_OUT = 3500;/**< HTTP 读取超时 */
        HttpUtil.CONNECT_TIME_OUT = 3000;
    }
}
