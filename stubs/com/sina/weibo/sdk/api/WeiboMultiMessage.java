/*
 * Stand-in for the Weibo SDK's com.sina.weibo.sdk.api.WeiboMultiMessage: the parts of one Weibo post
 * (see auth/AuthInfo for why the SDK is replaced).
 */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
    public MultiImageObject multiImageObject;
    public VideoSourceObject videoSourceObject;
}
