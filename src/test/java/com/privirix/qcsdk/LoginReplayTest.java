package com.privirix.qcsdk;

import android.app.Activity;

import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.activity.NormalLoginDialogActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.misc.UserSession;
import com.privirix.qcsdk.service.RequestCallback2;
import com.privirix.qcsdk.testing.Sdk;
import com.privirix.qcsdk.testing.SdkTestRunner;
import com.privirix.qcsdk.util.AccountDatabase;
import com.privirix.qcsdk.util.LocalPrefs;

import net.sqlcipher.Cursor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.concurrent.atomic.AtomicBoolean;

import static com.privirix.qcsdk.Steps.awaitAfter;
import static com.privirix.qcsdk.Steps.awaitDialog;
import static com.privirix.qcsdk.Steps.ok;
import static com.privirix.qcsdk.Steps.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The login that the game's login call replays from what an earlier run stored (AccountManager,
 * LoginPluginManager), the token refresh and user-info errors, the qclogin rows behind them.
 */
@RunWith(SdkTestRunner.class)
public class LoginReplayTest {
    private Activity game;
    private Sdk.Results results;

    @Before
    public void initialisedAndLoggedOut() {
        game = Sdk.gameActivity();
        Steps.heartSwitch(0);
        results = Steps.init(game, new Sdk.Results(), "{\"login_after_init\":false,\"yj_switch\":false}");
        Steps.loggedOut(results);
    }

    /** A new run of the game: nothing in memory, the stored type and rows stay. */
    private static void restart() {
        UserSession.getInstance().reset();
    }

    /** The game's login call; returns the login callback. */
    private String login(String params) {
        int before = count(results);
        QCPlatformEx.getInstance().loginWithParams(game, params);
        return awaitAfter(results, before, 2);
    }

    private String savedToken(String account) {
        Cursor cursor = AccountDatabase.getDatabase(game).rawQuery(
                "SELECT access_token FROM qclogin WHERE account=?", new Object[]{account});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** The saved token's lifetime has run out, as after a long pause. */
    private void expireSavedToken(String account) {
        AccountDatabase.getDatabase(game).execSQL("UPDATE qclogin SET token_expire=? WHERE account=?",
                new Object[]{System.currentTimeMillis() / 1000 - 60, account});
    }

    /** The game reports the player's logout event; the server ends that session. */
    private void serverEndsSession() {
        AtomicBoolean done = new AtomicBoolean();
        QCPlatformEx.getInstance().logout(game, new RequestCallback2() {
            @Override
            public void onSuccess(Object result) {
                done.set(true);
            }

            @Override
            public void onError(int errCode, String errMsg, Exception e) {
                done.set(true);
            }
        });
        Sdk.await("logout event", done::get);
    }

    @Test
    public void anExpiredSavedTokenIsRefreshedAndSavedAgain() throws Exception {
        String phone = "13800000301";
        String first = Steps.smsLogin(game, results, phone).getString("access_token");
        assertEquals(first, savedToken(phone));

        restart();
        expireSavedToken(phone);
        String replayed = login("{}");
        assertTrue(replayed, replayed.startsWith("0 {"));
        String refreshed = new JSONObject(replayed.substring(2)).getString("access_token");
        assertNotEquals(first, refreshed);
        assertEquals(refreshed, savedToken(phone));
        assertEquals(Sdk.server().account(phone).get("token"), UserSession.getInstance().getUserId());
    }

    @Test
    public void aRefreshThatKeepsTimingOutFailsAndATokenThatRanOutDuringPlayIsRefreshed() throws Exception {
        String phone = "13800000304";
        Steps.smsLogin(game, results, phone);
        restart();
        expireSavedToken(phone);
        int readTimeout = HttpUtil.READ_TIME_OUT;
        HttpUtil.READ_TIME_OUT = 300;
        Sdk.server().holds.put("/v3/login/refresh", 1000L);
        try {
            assertEquals("-2 {}", login("{}"));
        } finally {
            Sdk.server().holds.remove("/v3/login/refresh");
            HttpUtil.READ_TIME_OUT = readTimeout;
        }

        String first = new JSONObject(login("{}").substring(2)).getString("access_token");
        // the game goes on until the token's lifetime has run out, then calls login again
        UserSession.getInstance().setAccessToken(first, System.currentTimeMillis() / 1000 - 60);
        expireSavedToken(phone);
        String again = login("{}");
        assertTrue(again, again.startsWith("0 {"));
        assertNotEquals(first, new JSONObject(again.substring(2)).getString("access_token"));
    }

    @Test
    public void aSessionTheServerEndedLogsOutWithItsMessage() throws Exception {
        String unauthorised = "-2 {\"code\":401,\"message\":\"登录已失效，请重新登录\"}";
        String phone = "13800000302";

        // Saved token still valid here: the user info is refused.
        Steps.smsLogin(game, results, phone);
        serverEndsSession();
        restart();
        int before = count(results);
        QCPlatformEx.getInstance().loginWithParams(game, "{}");
        ok(awaitDialog("登录已失效"));
        assertEquals(unauthorised, awaitAfter(results, before, 2));
        assertEquals("0 {}", awaitAfter(results, before, 3));
        assertEquals("6", LocalPrefs.getInstance().getString("last_login_type"));

        // After that manual logout the next login asks the player instead of replaying.
        QCPlatformEx.getInstance().loginWithParams(game, "{}");
        Steps.open(NormalLoginDialogActivity.class);

        // Saved token expired: the refresh is refused.
        Steps.smsLogin(game, results, "13800000303");
        serverEndsSession();
        restart();
        expireSavedToken("13800000303");
        before = count(results);
        QCPlatformEx.getInstance().loginWithParams(game, "{}");
        ok(awaitDialog("登录已失效"));
        assertEquals(unauthorised, awaitAfter(results, before, 2));
        assertEquals("0 {}", awaitAfter(results, before, 3));

        // Logging out a session that the server has already ended still succeeds.
        Steps.smsLogin(game, results, "13800000305");
        serverEndsSession();
        before = count(results);
        QCPlatform.getInstance().logout();
        assertEquals("0 {}", awaitAfter(results, before, 3));
    }

    @Test
    public void storedLoginTypeDecidesBetweenReplayGuestAndDialog() throws Exception {
        // Guest mode 2 logs a player without a stored type in as a guest, without a screen; an
        // unreadable stored type counts as none.
        LocalPrefs.getInstance().putString("last_login_type", "x");
        String first = login("{\"guest_mode\":2}");
        assertTrue(first, first.startsWith("0 {"));
        JSONObject guest = new JSONObject(first.substring(2));
        assertEquals("guest", guest.getString("type"));
        assertFalse(Steps.drainStarted().contains(NormalLoginDialogActivity.class.getName()));

        // The next run replays that guest instead of making another.
        restart();
        String again = login("{\"guest_mode\":2}");
        assertEquals(guest.getString("user_id"), new JSONObject(again.substring(2)).getString("user_id"));

        // A player who logged out is asked, even in guest mode 2; closing the dialog ends the login.
        Steps.loggedOut(results);
        QCPlatformEx.getInstance().loginWithParams(game, "{\"guest_mode\":2}");
        NormalLoginDialogActivity dialog = Steps.open(NormalLoginDialogActivity.class);
        int before = count(results);
        Steps.click(dialog, R.id.btnBack);
        assertEquals("-1 {}", awaitAfter(results, before, 2));
    }
}
