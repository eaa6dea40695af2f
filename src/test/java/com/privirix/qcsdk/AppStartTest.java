package com.privirix.qcsdk;

import android.app.Activity;
import android.app.Application;

import com.engagelab.privates.push.api.NotificationMessage;
import com.privirix.qcsdk.plugin.PushDelegate;
import com.privirix.qcsdk.plugin.jpush.IPushMessageCallback;
import com.privirix.qcsdk.plugin.jpush.QCSDKPushDelegate;
import com.privirix.qcsdk.share.misc.CrashUtil;
import com.privirix.qcsdk.testing.Sdk;
import com.privirix.qcsdk.testing.SdkTestRunner;
import com.privirix.qcsdk.util.ActivityUtil;
import com.unity3d.player.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Job 1 (app start and end) and job 26 (push callback). */
@RunWith(SdkTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartSetsTheSdkUpAndAppEndStopsActivityTracking() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MainApplication);
        Activity game = Sdk.gameActivity();
        assertSame(game, ActivityUtil.getCurrentActivity());
        assertTrue(logged("QCPlatEx", "app on foreground"));
        assertTrue(logged("QCSDKPushDelegate", "onAppCreate: " + app.getPackageName()));
        // QCSharePlatform.onApplicationCreate installs the crash logger.
        assertSame(CrashUtil.getInstance(), Thread.getDefaultUncaughtExceptionHandler());

        // A game that also calls onAppCreate itself: tracking is registered once, so the app end
        // still stops it.
        QCPlatform.getInstance().onAppCreate(app);
        app.onTerminate();
        assertNull(ActivityUtil.getCurrentActivity());
        Robolectric.buildActivity(Activity.class).setup();
        assertNull(ActivityUtil.getCurrentActivity());
    }

    @Test
    public void pushEventsReachTheCallbackThatTheGameSet() {
        Application app = RuntimeEnvironment.getApplication();
        QCSDKPushDelegate push = QCSDKPushDelegate.getInstance();
        // An event before any callback is set is only logged.
        push.setPushMessageCallback(null);
        push.onNotificationArrived(app, new NotificationMessage());
        assertTrue(logged("QCSDKPushDelegate", "onNotificationArrived: no push message callback set"));

        MainApplication.initJPush();
        ShadowLog.clear();
        push.onNotificationArrived(app, new NotificationMessage());
        assertTrue(ShadowLog.getLogsForTag("QCSDKPushDelegate").isEmpty());

        final List<String> events = new ArrayList<>();
        push.setPushMessageCallback((IPushMessageCallback) Proxy.newProxyInstance(
                IPushMessageCallback.class.getClassLoader(), new Class<?>[]{IPushMessageCallback.class},
                (proxy, method, args) -> {
                    events.add(method.getName() + " " + args[1]);
                    return null;
                }));
        push.onRegister(app, "registration-1");
        push.onConnectStatus(app, true);
        assertEquals("[onRegister registration-1, onConnectStatus true]", events.toString());

        // After consent, init reaches the push module through PushDelegate.
        PushDelegate.getInstance().init(app);
        assertTrue(logged("QCSDKPushDelegate", "init: " + app.getPackageName()));
    }

    private static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (message.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }
}
