/*
 * Stand-in for the Weibo SDK's com.sina.weibo.sdk.api.MultiImageObject (see auth/AuthInfo for why the
 * SDK is replaced).
 */
package com.sina.weibo.sdk.api;

import android.net.Uri;

import java.util.ArrayList;

public class MultiImageObject {
    public ArrayList<Uri> imageList;
}
