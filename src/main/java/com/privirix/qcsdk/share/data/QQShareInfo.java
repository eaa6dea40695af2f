/*
 * Adds no fields; it only fixes the platform type to QQ.
 */
package com.privirix.qcsdk.share.data;

/**
 * QQ分享参数
 */
public class QQShareInfo extends BaseShareInfo {

    public QQShareInfo() {
        super(PlatformType.QQ);
    }
}
