/*
 * Hooks the QC platform and share SDKs into the app lifecycle and offers static entry points for
 * the Unity side. attachBaseContext installs MultiDex first, onCreate turns on SDK logging and
 * notifies both SDKs, and onTerminate notifies QCPlatform. openAppPage forwards a URL and logs
 * failures, initJPush registers a push callback whose handlers have empty bodies, and Init builds
 * a share callback and starts the share SDK. Init reads UnityPlayer.currentActivity, so it depends
 * on a Unity activity having been set before it is called.
 */
package com.unity3d.player;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.engagelab.privates.push.api.AliasMessage;
import com.engagelab.privates.push.api.CustomMessage;
import com.engagelab.privates.push.api.MobileNumberMessage;
import com.engagelab.privates.push.api.NotificationMessage;
import com.engagelab.privates.push.api.PlatformTokenMessage;
import com.engagelab.privates.push.api.TagMessage;
import com.privirix.qcsdk.QCPlatform;
import com.privirix.qcsdk.misc.HttpReqFailCb;
import com.privirix.qcsdk.plugin.jpush.IPushMessageCallback;
import com.privirix.qcsdk.plugin.jpush.QCSDKPushDelegate;
import com.privirix.qcsdk.share.QCSharePlatform;
import com.privirix.qcsdk.share.misc.QCShareCallback;
import com.privirix.qcsdk.util.QCLog;

public class MainApplication extends Application {
    /**
     * Static so the callback handed to the share SDK in Init stays referenced by the class after
     * Init returns, and a later Init call overwrites it.
     */
    private static QCShareCallback mShareCallback;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files can be
        // loaded by the SDK setup in onCreate.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //  设置打印日志
        QCLog.enableLog();

        // Called after QCLog.enableLog, so logging is already on while both SDKs initialise.
        QCPlatform.getInstance().onAppCreate(this);
        //  初始化QCShareSdk
        QCSharePlatform.getInstance().onApplicationCreate(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // Only QCPlatform is notified here; the share SDK gets no terminate call.
        QCPlatform.getInstance().onAppTerminate(this);
    }

    /**
     * 打开指定页面，失败时打印日志
     *
     * @param url 指定页面
     */
    public static void openAppPage(String url) {
        // Failures arrive asynchronously through this callback and go only to the log, so the
        // caller gets no result back.
        QCPlatform.getInstance().openAppPage(url, new HttpReqFailCb() {
            @Override
            public void onFail(String msg, int code, Exception e) {
                // Logs only the message and code; the exception e is not printed.
                Log.e("MainApplication", "openAppPage onFail, msg:" + msg + ", code:" + code);
            }
        });
    }

    /**
     * 设置极光推送的消息回调
     */
    public static void initJPush() {
        QCSDKPushDelegate.getInstance().setPushMessageCallback(new IPushMessageCallback() {
            @Override
            public void onRegister(Context context, String s) {

            }

            @Override
            public void onTagMessage(Context context, TagMessage tagMessage) {

            }

            @Override
            public void onAliasMessage(Context context, AliasMessage aliasMessage) {

            }

            @Override
            public void onMobileNumber(Context context, MobileNumberMessage mobileNumberMessage) {

            }

            @Override
            public void onNotificationArrived(Context context, NotificationMessage notificationMessage) {

            }

            @Override
            public void onConnectStatus(Context context, boolean b) {

            }

            @Override
            public void onPlatformToken(Context context, PlatformTokenMessage platformTokenMessage) {

            }

            @Override
            public void onNotificationClicked(Context context, NotificationMessage notificationMessage) {

            }

            @Override
            public void onNotificationDeleted(Context context, NotificationMessage notificationMessage) {

            }

            @Override
            public void onCustomMessage(Context context, CustomMessage customMessage) {

            }

            @Override
            public void onNotificationStatus(Context context, boolean b) {

            }
        });
    }

    /**
     * 初始化分享Sdk，并设置回调 mShareCallback
     */
    public static void Init() {
        //  初始化QCShareSdk
        mShareCallback = new QCShareCallback() {
            @Override
            public void loginCallback(int platformId, int code, String message) {

            }

            @Override
            public void shareCallback(int platformId, int code, String message) {

            }
        };
        // Passes the static field rather than a local, so the SDK and the class hold the same
        // callback instance.
        QCSharePlatform.getInstance().initShareSDK(UnityPlayer.currentActivity, mShareCallback);
    }
}
