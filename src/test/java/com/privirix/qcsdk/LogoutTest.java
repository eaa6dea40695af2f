/*
 * Checks the two ways a logged-in player stops being logged in: the game's own logout call, and
 * the server ending the session, which the SDK picks up at a later heartbeat. Both end with "0 {}"
 * on callback 3 and UserSession type 0. The size of the server's player-event list shows whether
 * the server was asked to end a session.
 */
package com.privirix.qcsdk;

import android.app.Activity;

import com.privirix.qcsdk.activity.UserCenterDialogActivity;
import com.privirix.qcsdk.misc.UserSession;
import com.privirix.qcsdk.service.RequestCallback2;
import com.privirix.qcsdk.testing.Sdk;
import com.privirix.qcsdk.testing.SdkTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Logout by the game, and the logouts that the server forces. */
@RunWith(SdkTestRunner.class)
public class LogoutTest {

    @Test
    public void logoutEndsTheSessionClosesTheSdkScreensAndTellsTheGame() {
        Activity game = Sdk.gameActivity();
        Sdk.Results results = Steps.init(game, new Sdk.Results(), "{}");
        Steps.verifiedLogin(game, results);
        QCPlatformEx.getInstance().showUserCenter(game);
        UserCenterDialogActivity userCenter = Steps.open(UserCenterDialogActivity.class);
        // Player events before the logout. A logout that ends a server session adds exactly one.
        int events = Sdk.server().playerEvents().size();

        // Ends the session, finishes the open user centre screen and tells the game.
        QCPlatform.getInstance().logout();
        assertEquals("0 {}", results.await(3));
        assertEquals(0, UserSession.getInstance().getType());
        assertTrue(userCenter.isFinishing());
        // the server ended the session too
        assertEquals(events + 1, Sdk.server().playerEvents().size());

        // logging out again: no session to end on the server, the game is still told
        QCPlatformEx.getInstance().logout(game);
        // With no session left, no event reaches the server (the count stays the same), yet
        // callback 3 still fires. A second "3 " result shows that it arrived.
        Sdk.await("second logout", () -> Steps.count(results, "3 ") == 2);
        assertEquals("0 {}", results.last(3));
        assertEquals(events + 1, Sdk.server().playerEvents().size());
    }

    @Test
    public void aSessionThatTheServerEndedIsLoggedOutAtTheNextHeartbeat() {
        Activity game = Sdk.gameActivity();
        Sdk.Results results = Steps.init(game, new Sdk.Results(), "{}");
        Steps.verifiedLogin(game, results);

        // the game reports the player's logout: the server ends the session, the SDK keeps it
        AtomicReference<Object> reported = new AtomicReference<>();
        QCPlatformEx.getInstance().logout(game, new RequestCallback2() {
            @Override
            public void onSuccess(Object result) {
                reported.set(result);
            }

            @Override
            public void onError(int errCode, String errMsg, Exception e) {
                reported.set(e != null ? e : errMsg);
            }
        });
        Sdk.await("player event", () -> reported.get() != null);
        assertTrue(String.valueOf(reported.get()), String.valueOf(reported.get()).contains("\"code\":200"));
        // The server has ended the session, but the SDK still holds it as type 1, and the game has
        // had no logout callback.
        assertEquals(1, UserSession.getInstance().getType());
        assertEquals(null, results.last(3));

        // Moving the main looper 60 seconds ahead lets the heartbeat run. It finds the ended
        // session, shows the expired-login dialog and logs out.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        Steps.ok(Steps.awaitDialog("登录已失效"));
        assertEquals("0 {}", results.await(3));
        assertEquals(0, UserSession.getInstance().getType());
    }
}
