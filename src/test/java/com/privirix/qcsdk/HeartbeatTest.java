package com.privirix.qcsdk;

import android.app.Activity;
import android.app.AlertDialog;

import com.privirix.qcsdk.misc.UserSession;
import com.privirix.qcsdk.service.HeartJobTaskManager;
import com.privirix.qcsdk.testing.Sdk;
import com.privirix.qcsdk.testing.SdkTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** The heartbeat after login, and the forced logout when the server rejects it. */
@RunWith(SdkTestRunner.class)
public class HeartbeatTest {

    @Test
    public void heartbeatsFollowTheLogConfigAndA401StopsThemAndLogsOut() throws IOException {
        StandInServer server = Sdk.server();
        String logConfig = "{\"heart\":{\"second\":90,\"switch\":1},\"bug\":{\"type\":0}}";
        server.logConfig = logConfig;
        Sdk.Results results = new Sdk.Results();
        Activity game = Steps.init(results, "{\"guest_mode\":2}");
        assertTrue(results.await(2).startsWith("0 "));

        // First beat one minute after login, then every heart.second (90 s) of the log config.
        int base = server.heartbeats();
        idleMainLooper(59, TimeUnit.SECONDS);
        assertEquals(base, server.heartbeats());
        idleMainLooper(1, TimeUnit.SECONDS);
        Sdk.await("first heartbeat", () -> server.heartbeats() == base + 1);
        idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(base + 1, server.heartbeats());
        idleMainLooper(30, TimeUnit.SECONDS);
        Sdk.await("second heartbeat", () -> server.heartbeats() == base + 2);

        // A server error other than 401/403 changes nothing: no dialog, the beats go on.
        server.logConfig = "not json";
        AlertDialog before = (AlertDialog) ShadowDialog.getLatestDialog();
        idleMainLooper(90, TimeUnit.SECONDS);
        Sdk.await("rejected heartbeat", () -> ShadowLog.getLogsForTag("HeartBeatTask->HeartJobTask").stream()
                .anyMatch(l -> l.msg.startsWith("onError: i 500")));
        assertSame(before, ShadowDialog.getLatestDialog());
        server.logConfig = logConfig;
        idleMainLooper(90, TimeUnit.SECONDS);
        Sdk.await("heartbeat after the error", () -> server.heartbeats() == base + 3);
        assertNull(results.last(3));

        // The session ends on the server: the next beat gets 401, the heartbeat stops, the
        // server's message is shown, and closing it logs out.
        endSessionOnServer(UserSession.getInstance().getAccessToken());
        idleMainLooper(90, TimeUnit.SECONDS);
        AlertDialog kicked = Steps.nextDialog(before);
        assertEquals("登录已失效，请重新登录", Steps.message(kicked));
        assertFalse(HeartJobTaskManager.getInstance().isStarted());
        Steps.ok(kicked);
        assertEquals("0 {}", results.await(3));
        assertEquals(0, UserSession.getInstance().getLoginState());
        idleMainLooper(300, TimeUnit.SECONDS);
        assertSame(kicked, ShadowDialog.getLatestDialog());

        // The next login starts the heartbeat again.
        Steps.guestLogin(Steps.openLogin(game, "{}"));
        Sdk.await("login", () -> results.all.stream().filter(r -> r.startsWith("2 0 ")).count() == 2);
        idleMainLooper(60, TimeUnit.SECONDS);
        Sdk.await("heartbeat of the new session", () -> server.heartbeats() == base + 4);
    }

    /** Swaps the token for a new one, as a login elsewhere would: the old one is then unknown. */
    private static void endSessionOnServer(String token) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(Sdk.server().baseUrl() + "/v3/login/refresh").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Authorization", "Bearer " + token);
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }
}
