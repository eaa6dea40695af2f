/*
 * Stand-in for the Weibo SDK's com.sina.weibo.sdk.openapi.SdkListener (result of registerApp; see
 * auth/AuthInfo for why the SDK is replaced).
 */
package com.sina.weibo.sdk.openapi;

public interface SdkListener {
    void onInitSuccess();

    void onInitFailure(Exception e);
}
