package com.privirix.qcsdk.share.misc;

/**
 * 分享sdk结果回调（由游戏实现）
 * platformId: 1 微信，2 微博，6 快手，7 小红书
 * message 为 JSON 字符串
 */
public interface QCShareCallback {

    /**
     * 第三方登录结果：1 成功，-1 取消，-2 失败
     */
    void loginCallback(int platformId, int code, String message);

    /**
     * 分享结果：0 已发起，1 成功，-1 取消，-2 失败
     */
    void shareCallback(int platformId, int code, String message);
}
