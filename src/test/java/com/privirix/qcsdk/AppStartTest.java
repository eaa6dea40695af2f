/*
 * Robolectric tests run under SdkTestRunner, which starts MainApplication and a game activity. The
 * first test checks what app start sets up: activity tracking, logs, the push delegate and the
 * crash handler. It also checks that onTerminate stops tracking even when onAppCreate is called a
 * second time. The second test delivers the same notification three times: with no callback, after
 * initJPush, and after the game sets a proxy callback and init registers the device. It then
 * checks that the registration, arrival and tap events reach that callback. logged matches an
 * exact log message under a tag.
 */
package com.privirix.qcsdk;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.engagelab.privates.push.api.MTPushPrivatesApi;
import com.engagelab.privates.push.api.NotificationMessage;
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
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** App start and end, and the push callback. */
@RunWith(SdkTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartSetsTheSdkUpAndAppEndStopsActivityTracking() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MainApplication);
        Activity game = Sdk.gameActivity();
        // The game activity is already the one ActivityUtil tracks, before the test calls
        // anything.
        assertSame(game, ActivityUtil.getCurrentActivity());
        assertTrue(logged("QCPlatEx", "app on foreground"));
        assertTrue(logged("QCSDKPushDelegate", "onAppCreate: " + app.getPackageName()));
        // QCSharePlatform.onApplicationCreate installs the crash logger.
        assertSame(CrashUtil.getInstance(), Thread.getDefaultUncaughtExceptionHandler());

        // A game that also calls onAppCreate itself: tracking is registered once, so the app end
        // still stops it.
        QCPlatform.getInstance().onAppCreate(app);
        // A second onAppCreate must not register tracking twice. This single terminate has to
        // leave nothing tracked, including an activity started afterwards.
        app.onTerminate();
        assertNull(ActivityUtil.getCurrentActivity());
        Robolectric.buildActivity(Activity.class).setup();
        assertNull(ActivityUtil.getCurrentActivity());
    }

    @Test
    public void pushEventsReachTheCallbackThatTheGameSet() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        QCSDKPushDelegate push = QCSDKPushDelegate.getInstance();
        NotificationMessage notice = new NotificationMessage();
        notice.setNotificationId(7);
        notice.setTitle("维护公告");
        notice.setContent("今晚 2 点停服维护");
        // An event before any callback is set is only logged.
        push.setPushMessageCallback(null);
        MTPushPrivatesApi.deliver(app, notice);
        Sdk.await("log", () -> logged("QCSDKPushDelegate", "onNotificationArrived: no push message callback set"));

        MainApplication.initJPush();
        ShadowLog.clear();
        MTPushPrivatesApi.deliver(app, notice);
        // Runs queued main-looper work, so a log posted later would be caught by the empty check
        // below.
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowLog.getLogsForTag("QCSDKPushDelegate").isEmpty());

        final List<String> events = new ArrayList<>();
        // A dynamic proxy records each callback as "methodName event", using the second argument.
        // A notification is turned into "title: content".
        push.setPushMessageCallback((IPushMessageCallback) Proxy.newProxyInstance(
                IPushMessageCallback.class.getClassLoader(), new Class<?>[]{IPushMessageCallback.class},
                (proxy, method, args) -> {
                    Object event = args[1];
                    if (event instanceof NotificationMessage) {
                        event = ((NotificationMessage) event).getTitle() + ": " + ((NotificationMessage) event).getContent();
                    }
                    events.add(method.getName() + " " + event);
                    return null;
                }));
        // After consent, init starts the push SDK, which connects and gives the device its id.
        Steps.init(Sdk.gameActivity(), new Sdk.Results(), "{\"login_after_init\":false}");
        // Init has given the device a registration id, and onRegister is expected to carry the
        // same id.
        String registrationId = MTPushPrivatesApi.getRegistrationId(app);
        assertFalse(registrationId.isEmpty());
        Sdk.await("onRegister", () -> events.contains("onRegister " + registrationId));

        MTPushPrivatesApi.deliver(app, notice);
        Sdk.await("arrived", () -> events.contains("onNotificationArrived 维护公告: 今晚 2 点停服维护"));
        // The player taps the notification that the push SDK showed.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 7 is the id set on the notice above. Sending the shown notification's content intent
        // stands for the player's tap.
        shadowOf(notifications).getNotification(7).contentIntent.send();
        Sdk.await("clicked", () -> events.contains("onNotificationClicked 维护公告: 今晚 2 点停服维护"));
    }

    private static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Only an exact match on the whole message counts.
            if (message.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }
}
