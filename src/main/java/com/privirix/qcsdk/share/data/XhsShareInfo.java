/*
 * Share parameters whose platform type is always set to PlatformType.XHS when constructed.
 */
package com.privirix.qcsdk.share.data;

/**
 * 小红书分享参数
 */
public class XhsShareInfo extends BaseShareInfo {

    public XhsShareInfo() {
        super(PlatformType.XHS);
    }
}
