/*
 * Drives the SDK's login flow through its dialog and the game's login calls, and checks the
 * callback 2 results, the session held in UserSession and the last_login_type saved in LocalPrefs.
 * Every test starts from the @Before state: the game activity initialised with heartSwitch(0),
 * then logged out, so each login begins without a session. Before an action the tests count the
 * results so far, then wait for the next callback 2 after that count, so an earlier callback
 * cannot satisfy an assertion. Accounts, tokens and SMS codes come from Sdk.server(), and the
 * assertions compare against it.
 */
package com.privirix.qcsdk;

import android.app.Activity;

import com.privirix.qcsdk.activity.NormalLoginDialogActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.misc.UserSession;
import com.privirix.qcsdk.service.RequestCallback2;
import com.privirix.qcsdk.testing.Sdk;
import com.privirix.qcsdk.testing.SdkTestRunner;
import com.privirix.qcsdk.util.LocalPrefs;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import static com.privirix.qcsdk.Steps.awaitAfter;
import static com.privirix.qcsdk.Steps.click;
import static com.privirix.qcsdk.Steps.awaitDialog;
import static com.privirix.qcsdk.Steps.ok;
import static com.privirix.qcsdk.Steps.count;
import static com.privirix.qcsdk.Steps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The login dialog (password, SMS code, guest) and the replayed login. */
@RunWith(SdkTestRunner.class)
public class LoginTest {
    private Activity game;
    private Sdk.Results results;

    @Before
    public void initialisedAndLoggedOut() {
        game = Sdk.gameActivity();
        Steps.heartSwitch(0);
        // login_after_init and yj_switch are both passed as false, and the tests open each login
        // themselves.
        results = Steps.init(game, new Sdk.Results(), "{\"login_after_init\":false,\"yj_switch\":false}");
        Steps.loggedOut(results);
    }

    private NormalLoginDialogActivity loginDialog(String params) {
        return Steps.loginDialog(game, params);
    }

    /**
     * Submits the filled dialog and returns the session JSON that a successful login reports.
     */
    private JSONObject submitForSession(NormalLoginDialogActivity dialog) throws Exception {
        return Steps.submitForSession(results, dialog);
    }

    @Test
    public void accountAndPasswordInTheLoginDialog() throws Exception {
        // The account exists on the server first, so the wrong password below is refused for this
        // account.
        Sdk.server().addAccount("13800000005", "secret5");
        NormalLoginDialogActivity dialog = loginDialog("{}");
        type(dialog, R.id.input_account, "13800000005");
        type(dialog, R.id.input_password, "wrong5");
        click(dialog, R.id.btn_submit);
        // The refusal shows a dialog and reports -2 {} on callback 2. The same dialog stays
        // usable, so the right password is typed into it next.
        ok(awaitDialog("账号或密码错误"));
        assertEquals("-2 {}", results.await(2));

        type(dialog, R.id.input_password, "secret5");
        JSONObject session = submitForSession(dialog);
        assertEquals("account", session.getString("type"));
        // user_id is the server's token for the account, not the phone number that was typed.
        assertEquals(Sdk.server().account("13800000005").get("token"), session.getString("user_id"));
        assertEquals(UserSession.getInstance().getAccessToken(), session.getString("access_token"));
        assertTrue(dialog.isFinishing());
        // A password login stores type 1. The other tests check 3 for an SMS code and 2 for a
        // guest.
        assertEquals("1", LocalPrefs.getInstance().getString("last_login_type"));
    }

    @Test
    public void smsCodeLoginInTheLoginDialog() throws Exception {
        String phone = "13800000006";
        NormalLoginDialogActivity dialog = loginDialog("{}");
        click(dialog, R.id.btn_switch_code_login);
        type(dialog, R.id.input_account, phone);
        click(dialog, R.id.btn_request_security_code);
        // The code request is asynchronous, so this waits until the server has recorded a code for
        // this phone.
        Sdk.await("SMS code", () -> Sdk.server().lastSmsCode(phone) != null);
        String code = Sdk.server().lastSmsCode(phone);

        // The wrong code is the real one plus one, wrapped to six digits, so it can never match:
        // 123456 gives 123457, and 999999 gives (999999 + 1) % 1000000 = 0, written "000000".
        type(dialog, R.id.input_security_code, String.format("%06d", (Integer.parseInt(code) + 1) % 1000000));
        click(dialog, R.id.btn_submit);
        ok(awaitDialog("验证码错误"));
        assertEquals("-2 {}", results.await(2));

        type(dialog, R.id.input_security_code, code);
        JSONObject session = submitForSession(dialog);
        assertEquals(Sdk.server().account(phone).get("token"), session.getString("user_id"));
        assertEquals("3", LocalPrefs.getInstance().getString("last_login_type"));
    }

    @Test
    public void guestLoginAsksForTheAgreementFirst() throws Exception {
        // guest_mode 1 opens the dialog with a guest button.
        QCPlatformEx.getInstance().loginWithParams(game, "{\"guest_mode\":1}");
        NormalLoginDialogActivity dialog = Steps.open(NormalLoginDialogActivity.class);
        int before = count(results);
        click(dialog, R.id.btn_guest_login);
        // The guest login goes on only after the agreement hint dialog is confirmed.
        ok(awaitDialog(game.getString(R.string.qc_sdk_login_protocol_hint)));
        String result = awaitAfter(results, before, 2);
        assertTrue(result, result.startsWith("0 {"));
        JSONObject session = new JSONObject(result.substring(2));
        assertEquals("guest", session.getString("type"));
        // The new guest's open id is stored as account 0 in AccountManager.
        assertEquals(UserSession.getInstance().getOpenId(), AccountManager.getInstance().getAccount(0).account);
        assertEquals("2", LocalPrefs.getInstance().getString("last_login_type"));
    }

    @Test
    public void theNextLoginReplaysTheSessionOrTheLastLogin() throws Exception {
        Sdk.server().addAccount("13800000004", "secret4");
        JSONObject first = Steps.passwordLogin(game, results, "13800000004", "secret4");

        // A live session is reported again at once, as it is.
        int before = count(results);
        QCPlatformEx.getInstance().loginWithParams(game, "{}");
        // With a session still in memory, the same session JSON comes back straight away. The
        // unchanged access token shows that no new login ran.
        assertEquals("0 " + UserSession.getInstance().toJson(), awaitAfter(results, before, 2));
        assertEquals(first.getString("access_token"), UserSession.getInstance().getAccessToken());

        // After a restart (no session in memory) the last login type is replayed without a screen.
        UserSession.getInstance().reset();
        before = count(results);
        QCPlatformEx.getInstance().loginWithParams(game, "{}");
        String replayed = awaitAfter(results, before, 2);
        assertTrue(replayed, replayed.startsWith("0 {"));
        assertEquals(first.getString("user_id"), new JSONObject(replayed.substring(2)).getString("user_id"));
        // drainStarted lists the activities started since it was last drained. No login dialog
        // among them means the replay needed no screen.
        assertFalse(Steps.drainStarted().contains(NormalLoginDialogActivity.class.getName()));

        // The game's login event reaches the server with the session.
        List<Object> answers = new ArrayList<>();
        // login(game, callback) is the game's login event, separate from loginWithParams. Either
        // answer ends the wait, and the server must then have recorded a login player event.
        QCPlatformEx.getInstance().login(game, new RequestCallback2() {
            @Override
            public void onSuccess(Object result) {
                answers.add(result);
            }

            @Override
            public void onError(int errCode, String errMsg, Exception e) {
                answers.add(errCode);
            }
        });
        Sdk.await("login event", () -> !answers.isEmpty());
        assertTrue(Sdk.server().playerEvents().contains("login"));

        // Unreadable login options end the login with -2.
        before = count(results);
        QCPlatformEx.getInstance().loginWithParams(game, "{guest_mode:");
        // Options that are not valid JSON give "-2 " with an empty payload, unlike the "-2 {}" of
        // a refused login.
        assertEquals("-2 ", awaitAfter(results, before, 2));
    }
}
