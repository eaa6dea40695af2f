/*
 * Stand-in for the Weibo SDK's com.sina.weibo.sdk.api.VideoSourceObject (see auth/AuthInfo for why the
 * SDK is replaced).
 */
package com.sina.weibo.sdk.api;

import android.net.Uri;

public class VideoSourceObject {
    public Uri videoPath;
}
