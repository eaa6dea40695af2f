/*
 * Receives the push SDK's events, one method per kind of event, each with the Context it arrived
 * with. QCSDKPushDelegate implements it and passes every call on unchanged to the instance the
 * game sets.
 */
package com.privirix.qcsdk.plugin.jpush;

import android.content.Context;

import com.engagelab.privates.push.api.AliasMessage;
import com.engagelab.privates.push.api.CustomMessage;
import com.engagelab.privates.push.api.MobileNumberMessage;
import com.engagelab.privates.push.api.NotificationMessage;
import com.engagelab.privates.push.api.PlatformTokenMessage;
import com.engagelab.privates.push.api.TagMessage;

/**
 * 推送消息回调，由游戏通过 QCSDKPushDelegate.setPushMessageCallback 设置。
 */
public interface IPushMessageCallback {
    void onRegister(Context context, String registrationId);

    void onTagMessage(Context context, TagMessage tagMessage);

    void onAliasMessage(Context context, AliasMessage aliasMessage);

    void onMobileNumber(Context context, MobileNumberMessage mobileNumberMessage);

    void onNotificationArrived(Context context, NotificationMessage notificationMessage);

    void onConnectStatus(Context context, boolean connected);

    void onPlatformToken(Context context, PlatformTokenMessage platformTokenMessage);

    void onNotificationClicked(Context context, NotificationMessage notificationMessage);

    void onNotificationDeleted(Context context, NotificationMessage notificationMessage);

    void onCustomMessage(Context context, CustomMessage customMessage);

    void onNotificationStatus(Context context, boolean enabled);
}
