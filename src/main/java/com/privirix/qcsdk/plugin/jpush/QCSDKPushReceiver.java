/*
 * Every callback from the push SDK's receiver is forwarded to the QCSDKPushDelegate singleton,
 * which is looked up again on each call and gets the context and message object unchanged. The
 * receiver keeps no state of its own, so any filtering or storing of these events happens in the
 * delegate. onConnectStatus is the only method that does more than forward: it can produce two
 * delegate calls in a fixed order.
 */
package com.privirix.qcsdk.plugin.jpush;

import android.content.Context;

import com.engagelab.privates.common.component.MTCommonReceiver;
import com.engagelab.privates.push.api.AliasMessage;
import com.engagelab.privates.push.api.CustomMessage;
import com.engagelab.privates.push.api.MTPushPrivatesApi;
import com.engagelab.privates.push.api.MobileNumberMessage;
import com.engagelab.privates.push.api.NotificationMessage;
import com.engagelab.privates.push.api.PlatformTokenMessage;
import com.engagelab.privates.push.api.TagMessage;

/**
 * 推送 SDK 的接收器（在 AndroidManifest.xml 中声明）：推送 SDK 的事件都交给 QCSDKPushDelegate，由它转给游戏设置的回调。
 * Once connected, the device's registration id goes to onRegister.
 */
public class QCSDKPushReceiver extends MTCommonReceiver {

    @Override
    public void onConnectStatus(Context context, boolean connected) {
        // The status is reported first, so the delegate always learns the connection state before
        // it gets any registration id from the same event.
        QCSDKPushDelegate.getInstance().onConnectStatus(context, connected);
        // The registration id is read and forwarded only on a connect event, so a disconnect
        // produces just the status callback, and each reconnect sends the id again through this
        // path.
        if (connected) {
            QCSDKPushDelegate.getInstance().onRegister(context, MTPushPrivatesApi.getRegistrationId(context));
        }
    }

    @Override
    public void onNotificationStatus(Context context, boolean enabled) {
        QCSDKPushDelegate.getInstance().onNotificationStatus(context, enabled);
    }

    @Override
    public void onNotificationArrived(Context context, NotificationMessage notificationMessage) {
        QCSDKPushDelegate.getInstance().onNotificationArrived(context, notificationMessage);
    }

    @Override
    public void onNotificationClicked(Context context, NotificationMessage notificationMessage) {
        QCSDKPushDelegate.getInstance().onNotificationClicked(context, notificationMessage);
    }

    @Override
    public void onNotificationDeleted(Context context, NotificationMessage notificationMessage) {
        QCSDKPushDelegate.getInstance().onNotificationDeleted(context, notificationMessage);
    }

    @Override
    public void onCustomMessage(Context context, CustomMessage customMessage) {
        QCSDKPushDelegate.getInstance().onCustomMessage(context, customMessage);
    }

    @Override
    public void onTagMessage(Context context, TagMessage tagMessage) {
        QCSDKPushDelegate.getInstance().onTagMessage(context, tagMessage);
    }

    @Override
    public void onAliasMessage(Context context, AliasMessage aliasMessage) {
        QCSDKPushDelegate.getInstance().onAliasMessage(context, aliasMessage);
    }

    @Override
    public void onMobileNumber(Context context, MobileNumberMessage mobileNumberMessage) {
        QCSDKPushDelegate.getInstance().onMobileNumber(context, mobileNumberMessage);
    }

    @Override
    public void onPlatformToken(Context context, PlatformTokenMessage platformTokenMessage) {
        QCSDKPushDelegate.getInstance().onPlatformToken(context, platformTokenMessage);
    }
}
