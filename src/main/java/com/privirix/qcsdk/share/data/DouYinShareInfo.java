/*
 * Adds no fields; it only fixes the platform type to DOUYIN.
 */
package com.privirix.qcsdk.share.data;

/**
 * 抖音分享参数
 */
public class DouYinShareInfo extends BaseShareInfo {

    public DouYinShareInfo() {
        super(PlatformType.DOUYIN);
    }
}
