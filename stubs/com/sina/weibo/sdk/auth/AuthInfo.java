/*
 * Stand-in for the Weibo SDK's com.sina.weibo.sdk.auth.AuthInfo (app key, redirect URL, scope). The
 * served SDK (io.github.sinaweibosdk:core) loads native libraries built for Android devices only, so
 * it cannot run under Robolectric; com.sina.weibo.sdk.* here replaces its called members.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {
    private final String appKey;

    /** The redirect URL and scope serve authorisation, which this stand-in does not offer. */
    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
        this.appKey = appKey;
    }

    public String getAppKey() {
        return appKey;
    }
}
