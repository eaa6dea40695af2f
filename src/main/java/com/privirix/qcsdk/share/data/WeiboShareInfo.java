/*
 * Adds a channel selector, a send-route selector and an in-memory bitmap to the base fields, and
 * fixes the platform type to WEB. Both int selectors start at 0, which matches neither 40 nor 30.
 * mBitmap starts as null, so imagePath is used until a bitmap is set.
 */
package com.privirix.qcsdk.share.data;

import android.graphics.Bitmap;

/**
 * 微博分享参数
 */
public class WeiboShareInfo extends BaseShareInfo {

    // 40 分享到微友，其他值分享到微博
    private int channelType;
    // 30 通过微博SDK分享，其他值通过Intent分享
    private int weiboType;
    // 单张图片的bitmap，设置后优先于imagePath
    private Bitmap mBitmap;

    public WeiboShareInfo() {
        super(PlatformType.WEB);
    }

    public int getChannelType() {
        return channelType;
    }

    public void setChannelType(int channelType) {
        this.channelType = channelType;
    }

    public int getWeiboType() {
        return weiboType;
    }

    public void setWeiboType(int weiboType) {
        this.weiboType = weiboType;
    }

    public Bitmap getmBitmap() {
        return mBitmap;
    }

    public void setmBitmap(Bitmap mBitmap) {
        this.mBitmap = mBitmap;
    }
}
