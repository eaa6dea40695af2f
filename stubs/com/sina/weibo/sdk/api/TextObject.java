/*
 * Stand-in for the Weibo SDK's com.sina.weibo.sdk.api.TextObject (see auth/AuthInfo for why the SDK
 * is replaced).
 */
package com.sina.weibo.sdk.api;

public class TextObject {
    public String text;
}
