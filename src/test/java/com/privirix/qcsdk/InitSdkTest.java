package com.privirix.qcsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.privirix.qcsdk.testing.Sdk;
import com.privirix.qcsdk.testing.SdkTestRunner;
import com.privirix.qcsdk.core.BaseTask;
import com.privirix.qcsdk.core.TaskDispatcher;
import com.privirix.qcsdk.plugin.PlayTimeTracker;
import com.privirix.qcsdk.service.RequestCallback2;
import com.privirix.qcsdk.util.LocalPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.server.StandInServer;

import static com.privirix.qcsdk.Steps.awaitDialog;
import static com.privirix.qcsdk.Steps.count;
import static com.privirix.qcsdk.Steps.nextDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * SDK init (with the init states of QCPlatformEx and the plugin signature gate), activation and
 * player events, and activity lifecycle forwarding.
 */
@RunWith(SdkTestRunner.class)
public class InitSdkTest {
    static final String PARAMS = "{\"login_after_init\":false}";

    @Test
    public void initSdkFetchesConfigAfterTheWelcomeDialogAndReportsReadyOnce() {
        QCPlatformEx.getInstance().resetState();
        Activity game = Sdk.gameActivity();
        Sdk.Results results = new Sdk.Results();
        QCPlatform.getInstance().initSdk(game, PARAMS, results);
        AlertDialog welcome = nextDialog(null);

        // The game calls initSdk again while the dialog is open: ignored, no second dialog.
        QCPlatform.getInstance().initSdk(game, PARAMS, results);
        ShadowLooper.idleMainLooper();
        assertSame(welcome, ShadowDialog.getLatestDialog());

        welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("0 ", results.await(1));
        assertEquals(2, ConfigManager.getInstance().getRemoteConfig().getStatus());
        assertEquals("1", LocalPrefs.getInstance().getString("welcome_agree_privacy"));

        // Once ready, initSdk reports nothing more.
        QCPlatform.getInstance().initSdk(game, PARAMS, results);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, count(results, "1 "));
    }

    @Test
    public void withSignSwitchOnInitWaitsForTheOfficialPluginAndFailsWhenItIsDeclined() {
        QCPlatformEx.getInstance().resetState();
        Activity game = Sdk.gameActivity();
        Sdk.Results results = new Sdk.Results();
        QCPlatform.getInstance().initSdk(game, "{\"login_after_init\":false,\"sign_switch\":true}", results);
        AlertDialog welcome = nextDialog(null);
        welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The plugin app com.qc.play.plugin is not installed: init asks for it and waits.
        AlertDialog install = awaitDialog("Game游戏服务");
        install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Sdk.await("install state", () -> QCPlatformEx.getInstance().initState == 4);
        // Back in the game: without a plugin that passes the signature check nothing is bound and
        // init still waits.
        QCPlatformEx.getInstance().onResume(game);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        assertNull(results.last(1));

        install.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("-2 ", results.await(1));
        assertEquals(-1, QCPlatformEx.getInstance().initState);
    }

    @Test
    public void activationIsReportedOncePerInstallAndPlayerEventsGoOutOnlyForALoggedInPlayer() {
        StandInServer server = Sdk.server();
        Sdk.Results results = new Sdk.Results();
        Activity game = guestReady(results);
        Sdk.await("activation", () -> LocalPrefs.getInstance().getString("device_id") != null);
        int activations = server.activations().size();
        assertTrue(activations > 0);
        assertEquals(1, count(results, "1 "));

        Events events = new Events();
        // A player event without a type is not sent.
        QCPlatformEx.getInstance().submitPlayerEvent(game, "", events);
        QCPlatformEx.getInstance().login(game, events);
        Sdk.await("player event", () -> !events.all.isEmpty());
        assertEquals("ok", events.all.get(0));
        assertEquals("login", last(server.playerEvents()));

        // The next start asks again: device_id is stored, so nothing is sent.
        QCPlatformEx.getInstance().reportActivate(game, 3);
        QCPlatformEx.getInstance().logout(game);
        results.await(3);
        // Nobody is logged in now: not sent.
        QCPlatformEx.getInstance().login(game, events);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(1, events.all.size());
        assertEquals("logout", last(server.playerEvents()));
        assertEquals(activations, server.activations().size());
        // The platform data module is not part of this build, so DataDelegate's reports stop there.
        assertTrue(server.strategyEvents().isEmpty());
    }

    @Test
    public void pauseAndResumeHoldAndContinueTheGuestTimerAndDestroyClosesTheSdkDialogs() {
        Sdk.Results results = new Sdk.Results();
        Activity game = guestReady(results);
        long played = PlayTimeTracker.getPlayDuration();
        // The guest timer ticks every 30 s; pause it 20 s in.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        QCPlatformEx.getInstance().onPause(game);
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(played, PlayTimeTracker.getPlayDuration());
        // A pause forwarded twice (harmless): the time left stays 10 s.
        QCPlatformEx.getInstance().onPause(game);

        QCPlatformEx.getInstance().onResume(game);
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertEquals(played, PlayTimeTracker.getPlayDuration());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(played + 30, PlayTimeTracker.getPlayDuration());

        QCPlatformEx.getInstance().dialogToMessage(game, "standin-message");
        AlertDialog dialog = awaitDialog("standin-message");
        QCPlatformEx.getInstance().onDestroy(game);
        assertFalse(dialog.isShowing());
    }

    /** Privacy agreed, init done (a repeat while it runs is ignored) and a guest logged in. */
    static Activity guestReady(Sdk.Results results) {
        QCPlatformEx.getInstance().resetState();
        Activity game = Sdk.gameActivity();
        QCPlatform.getInstance().checkPrivacy(game, "{}", results);
        nextDialog(null).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        results.await(25);
        QCPlatform.getInstance().initSdk(game, PARAMS, results);
        QCPlatform.getInstance().initSdk(game, PARAMS, results);
        assertEquals("0 ", results.await(1));
        TaskDispatcher.getInstance().dispatch(game, BaseTask.TaskType.CreateGuest, null, BaseTask.TaskType.CreateGuest);
        assertTrue(results.await(2).startsWith("0 "));
        return game;
    }

    static class Events implements RequestCallback2 {
        final List<String> all = new ArrayList<>();

        @Override
        public void onSuccess(Object result) {
            all.add("ok");
        }

        @Override
        public void onError(int errCode, String errMsg, Exception e) {
            all.add("error " + errCode);
        }
    }

    private static String last(List<String> list) {
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }
}
