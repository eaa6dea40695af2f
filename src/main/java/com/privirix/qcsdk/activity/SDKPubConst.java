package com.privirix.qcsdk.activity;

/**
 * SDK 公共常量。
 */
public class SDKPubConst {
    /**
     * Notification id of the guest play-time notice: AccountManager sends and removes it under
     * this id. It differs from the heartbeat service's foreground notification id 10.
     */
    public static final int ID_GuestNotification = 1001;
}
