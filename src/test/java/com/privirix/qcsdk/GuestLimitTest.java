package com.privirix.qcsdk;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.privirix.android.channel.util.QCTimer;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.RegisterBindDialogActivity;
import com.privirix.qcsdk.activity.SDKPubConst;
import com.privirix.qcsdk.misc.UserSession;
import com.privirix.qcsdk.plugin.GuestTimeTracker;
import com.privirix.qcsdk.testing.Sdk;
import com.privirix.qcsdk.testing.SdkTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** The guest play-time limit, and the named timers (QCTimer) it runs on. */
@RunWith(SdkTestRunner.class)
public class GuestLimitTest {

    @Test
    public void guestPlayTimeTicksWarnsStopsAtTheLimitAndARelogOverALowerLimitIsRefused() {
        Sdk.Results results = new Sdk.Results();
        // 150 s allowed (local option; the server allows 3600), warning from 60 s on.
        Activity game = Steps.init(results,
                "{\"guest_mode\":2,\"guest_threshold\":150,\"guest_alert_threshold\":60}");
        assertTrue(results.await(2).startsWith("0 "));
        assertEquals(2, UserSession.getInstance().getType());
        QCPlatformEx sdk = QCPlatformEx.getInstance();
        assertEquals(150, sdk.getGuestTimeLeft());

        NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals(120, sdk.getGuestTimeLeft());
        assertNull(shadowOf(notifications).getNotification(SDKPubConst.ID_GuestNotification));

        // 60 s played: the warning tells the minutes left (90 s -> 1).
        idleMainLooper(30, TimeUnit.SECONDS);
        Sdk.await("guest notification", () -> shadowOf(notifications).getNotification(SDKPubConst.ID_GuestNotification) != null);
        Notification warning = shadowOf(notifications).getNotification(SDKPubConst.ID_GuestNotification);
        assertEquals(game.getString(R.string.qc_sdk_guest_play_time, 1),
                warning.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(RegisterBindDialogActivity.class.getName(),
                shadowOf(warning.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(90, sdk.getGuestTimeLeft());

        // While the game is paused no play time counts.
        sdk.onPause(game);
        idleMainLooper(120, TimeUnit.SECONDS);
        assertEquals(90, sdk.getGuestTimeLeft());
        sdk.onResume(game);

        // At 150 s the timer stops and the tracker starts over.
        idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(30, sdk.getGuestTimeLeft());
        idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals(0, GuestTimeTracker.getElapsed());
        idleMainLooper(90, TimeUnit.SECONDS);
        assertEquals(0, GuestTimeTracker.getElapsed());

        // A new guest login counts again; after a log out the timer stops itself.
        logout(results);
        assertNull(shadowOf(notifications).getNotification(SDKPubConst.ID_GuestNotification));
        Steps.guestLogin(Steps.openLogin(game, "{}"));
        assertTrue(results.await(2).startsWith("0 "));
        idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals(30, GuestTimeTracker.getElapsed());
        logout(results);
        idleMainLooper(90, TimeUnit.SECONDS);
        assertEquals(30, GuestTimeTracker.getElapsed());

        // The game's next run allows only 30 s: the guest login is refused, with no login result
        // and no timer, and the tracker starts over.
        ConfigManager.getGlobalConfig().setGuestThreshold(30);
        Steps.guestLogin(Steps.openLogin(game, "{}"));
        Sdk.await("guest refused", () -> GuestTimeTracker.getElapsed() == 0);
        idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(0, GuestTimeTracker.getElapsed());
        assertNull(results.last(2));
    }

    private static void logout(Sdk.Results results) {
        results.all.clear();
        QCPlatform.getInstance().logout();
        assertTrue(results.await(3).startsWith("0 "));
        results.all.clear();
    }

    @Test
    public void timersRepeatPauseWithTheirTimeLeftResumeAndCancelThemselves() {
        List<String> runs = new ArrayList<>();
        QCTimer.registerTimer("t5-repeat", 30000L, true, () -> runs.add("repeat"));
        QCTimer.registerTimer("t5-once", 10000L, false, () -> runs.add("once"));
        idleMainLooper(20, TimeUnit.SECONDS);
        assertEquals("[once]", runs.toString());

        // Paused with 10 s left: nothing runs while paused, then it runs 10 s after resume.
        QCTimer.pauseTimer("t5-repeat");
        QCTimer.pauseTimer("t5-repeat");
        idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals("[once]", runs.toString());
        QCTimer.resumeTimer("t5-repeat");
        QCTimer.resumeTimer("t5-repeat");
        idleMainLooper(9, TimeUnit.SECONDS);
        assertEquals("[once]", runs.toString());
        idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("[once, repeat]", runs.toString());
        idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals("[once, repeat, repeat]", runs.toString());

        // Registering the name again replaces the timer; a task may cancel its own timer.
        QCTimer.registerTimer("t5-repeat", 5000L, true, () -> {
            runs.add("self-cancel");
            QCTimer.cancelTimer("t5-repeat");
        });
        idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals("[once, repeat, repeat, self-cancel]", runs.toString());
        QCTimer.resumeTimer("t5-repeat");
        idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(4, runs.size());
    }
}
