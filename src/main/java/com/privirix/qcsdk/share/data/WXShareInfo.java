/*
 * Adds the wxType selector to the base fields and fixes the platform type to WX; wxType starts at
 * 0, which matches neither 20 nor 21.
 */
package com.privirix.qcsdk.share.data;

/**
 * 微信分享参数
 */
public class WXShareInfo extends BaseShareInfo {

    // 20 微信好友，21 朋友圈
    private int wxType;

    public WXShareInfo() {
        super(PlatformType.WX);
    }

    public int getWxType() {
        return wxType;
    }

    public void setWxType(int wxType) {
        this.wxType = wxType;
    }
}
