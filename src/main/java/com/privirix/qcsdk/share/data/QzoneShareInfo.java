/*
 * Adds no fields; it only fixes the platform type to QZONE.
 */
package com.privirix.qcsdk.share.data;

/**
 * QQ空间分享参数
 */
public class QzoneShareInfo extends BaseShareInfo {

    public QzoneShareInfo() {
        super(PlatformType.QZONE);
    }
}
