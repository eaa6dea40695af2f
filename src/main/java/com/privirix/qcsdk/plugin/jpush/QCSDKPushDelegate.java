/*
 * Acts as the push module: its single instance is what PushDelegate's reflective getInstance
 * lookup returns, so onAppCreate and init arrive through that path. Each event method reads the
 * game's callback once through callback() and passes the same arguments on to it. Events that
 * arrive before a callback is set are logged and dropped, not queued.
 */
package com.privirix.qcsdk.plugin.jpush;

import android.content.Context;

import com.engagelab.privates.push.api.AliasMessage;
import com.engagelab.privates.push.api.CustomMessage;
import com.engagelab.privates.push.api.MTPushPrivatesApi;
import com.engagelab.privates.push.api.MobileNumberMessage;
import com.engagelab.privates.push.api.NotificationMessage;
import com.engagelab.privates.push.api.PlatformTokenMessage;
import com.engagelab.privates.push.api.TagMessage;
import com.privirix.qcsdk.util.QCLog;

/**
 * 推送模块：PushDelegate 通过反射找到它并转发 onAppCreate/init；推送 SDK 的事件由 QCSDKPushReceiver 交到这里，
 * 再转给游戏设置的回调。Without a callback set, events are only logged.
 */
public class QCSDKPushDelegate implements IPushMessageCallback {
    private static final String TAG = "QCSDKPushDelegate";
    private static final QCSDKPushDelegate instance = new QCSDKPushDelegate();

    /**
     * volatile, so a callback set on one thread is seen by event calls on another.
     */
    private volatile IPushMessageCallback pushMessageCallback = null;

    public static QCSDKPushDelegate getInstance() {
        return instance;
    }

    private QCSDKPushDelegate() {
    }

    /**
     * Each call replaces the callback set before.
     */
    public void setPushMessageCallback(IPushMessageCallback callback) {
        // Passing null clears the callback; events are then only logged.
        this.pushMessageCallback = callback;
    }

    /**
     * Application start, before privacy consent: the push SDK is not started yet.
     */
    public void onAppCreate(Context context) {
        // Only logs; no push SDK call is made here.
        QCLog.i(TAG, "onAppCreate: " + context.getPackageName());
    }

    /**
     * After privacy consent: starts the push SDK, which then reports to QCSDKPushReceiver.
     */
    public void init(Context context) {
        QCLog.i(TAG, "init: " + context.getPackageName());
        MTPushPrivatesApi.init(context);
    }

    private IPushMessageCallback callback(String event) {
        // Read once into a local, so the null check and the call use the same callback even if
        // setPushMessageCallback replaces or clears it in between.
        IPushMessageCallback cb = pushMessageCallback;
        if (cb == null) {
            // Logs a warning naming the event; the caller gets null and drops the event.
            QCLog.w(TAG, event + ": no push message callback set");
        }
        return cb;
    }

    /**
     * Every override below follows this pattern: fetch the callback for the event's name, then
     * forward the arguments when it is non-null.
     */
    @Override
    public void onRegister(Context context, String registrationId) {
        IPushMessageCallback cb = callback("onRegister");
        if (cb != null) cb.onRegister(context, registrationId);
    }

    @Override
    public void onTagMessage(Context context, TagMessage tagMessage) {
        IPushMessageCallback cb = callback("onTagMessage");
        if (cb != null) cb.onTagMessage(context, tagMessage);
    }

    @Override
    public void onAliasMessage(Context context, AliasMessage aliasMessage) {
        IPushMessageCallback cb = callback("onAliasMessage");
        if (cb != null) cb.onAliasMessage(context, aliasMessage);
    }

    @Override
    public void onMobileNumber(Context context, MobileNumberMessage mobileNumberMessage) {
        IPushMessageCallback cb = callback("onMobileNumber");
        if (cb != null) cb.onMobileNumber(context, mobileNumberMessage);
    }

    @Override
    public void onNotificationArrived(Context context, NotificationMessage notificationMessage) {
        IPushMessageCallback cb = callback("onNotificationArrived");
        if (cb != null) cb.onNotificationArrived(context, notificationMessage);
    }

    @Override
    public void onConnectStatus(Context context, boolean connected) {
        IPushMessageCallback cb = callback("onConnectStatus");
        if (cb != null) cb.onConnectStatus(context, connected);
    }

    @Override
    public void onPlatformToken(Context context, PlatformTokenMessage platformTokenMessage) {
        IPushMessageCallback cb = callback("onPlatformToken");
        if (cb != null) cb.onPlatformToken(context, platformTokenMessage);
    }

    @Override
    public void onNotificationClicked(Context context, NotificationMessage notificationMessage) {
        IPushMessageCallback cb = callback("onNotificationClicked");
        if (cb != null) cb.onNotificationClicked(context, notificationMessage);
    }

    @Override
    public void onNotificationDeleted(Context context, NotificationMessage notificationMessage) {
        IPushMessageCallback cb = callback("onNotificationDeleted");
        if (cb != null) cb.onNotificationDeleted(context, notificationMessage);
    }

    @Override
    public void onCustomMessage(Context context, CustomMessage customMessage) {
        IPushMessageCallback cb = callback("onCustomMessage");
        if (cb != null) cb.onCustomMessage(context, customMessage);
    }

    @Override
    public void onNotificationStatus(Context context, boolean enabled) {
        IPushMessageCallback cb = callback("onNotificationStatus");
        if (cb != null) cb.onNotificationStatus(context, enabled);
    }
}
