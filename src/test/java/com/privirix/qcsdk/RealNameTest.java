/*
 * Tests real-name verification through RealNameDialogActivity in two ways: right after a password
 * login of an account with no real name, and through showRealName for a player already logged in.
 * loginWithoutRealName creates the account, sets the heart switch, logs in and returns the opened
 * screen; submit fills both fields and clicks. Each rejection appears as an AlertDialog whose
 * message is checked, and its positive button reports -2 under key 10. A held login reports under
 * key 2 only once verification succeeds, and a 401 or giving up also reports under key 3.
 */
package com.privirix.qcsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.RealNameDialogActivity;
import com.privirix.qcsdk.misc.UserSession;
import com.privirix.qcsdk.testing.Sdk;
import com.privirix.qcsdk.testing.SdkTestRunner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.privirix.qcsdk.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Real-name verification, after the login of an account without one (the login is held
 * until it is done) or through showRealName (callback 10).
 */
@RunWith(SdkTestRunner.class)
public class RealNameTest {
    static final String ID_NUMBER = "11010519491231002X";

    @Before
    public void setUp() {
        // Runs before each test, so no click recorded by an earlier test carries over.
        forgetClicks();
    }

    /** Logs an account without real name in; the real-name screen follows. */
    private RealNameDialogActivity loginWithoutRealName(Sdk.Results results, String phone, int on) {
        // Every account made here shares one password, which passwordLogin below relies on.
        Sdk.server().addAccount(phone, "Secret_123");
        // With 1 the login result is held until verification; with 0, as in
        // showRealNameVerifiesALoggedInAccountAndReports10, it is reported at once.
        heartSwitch(on);
        Activity game = initLoggedOut(results);
        passwordLogin(game, phone, "Secret_123");
        return open(RealNameDialogActivity.class);
    }

    private static void submit(RealNameDialogActivity screen, String name, String idNumber) {
        type(screen, R.id.input_name, name);
        type(screen, R.id.input_id_card, idNumber);
        pause();
        screen.findViewById(R.id.btn_submit).performClick();
    }

    @Test
    public void theHeldLoginIsReportedOnceTheRealNameIsAccepted() throws Exception {
        Sdk.Results results = new Sdk.Results();
        String phone = "13800000310";
        RealNameDialogActivity screen = loginWithoutRealName(results, phone, 1);
        // The login is held, so key 2 has no result yet.
        assertNull(results.last(2));

        // a wrong check digit: the server's message; the login stays held
        submit(screen, "张三", "110105194912310021");
        // Null lets any dialog match; later calls pass the previous dialog so only a newer one is
        // accepted.
        AlertDialog wrong = nextDialog(null);
        assertEquals("身份证号码不正确", message(wrong));
        press(wrong, DialogInterface.BUTTON_POSITIVE);
        // Dismissing the error reports -2 under key 10 while key 2 stays empty.
        assertEquals("-2 {}", results.await(10));
        assertNull(results.last(2));

        submit(screen, "张三", ID_NUMBER);
        // A valid number releases the held login under key 2.
        String login = results.await(2);
        assertTrue(login, login.startsWith("0 "));
        assertTrue(new JSONObject(login.substring(2)).getInt("age") >= 18);
        assertEquals("张三", Sdk.server().account(phone).get("real_name"));
        assertEquals(ID_NUMBER, Sdk.server().account(phone).get("card_no"));
        // On acceptance the server stores both values and the local session is marked bound.
        assertTrue(UserSession.getInstance().isBound());
    }

    @Test
    public void showRealNameVerifiesALoggedInAccountAndReports10() {
        Sdk.Results results = new Sdk.Results();
        // With the switch at 0 the login is reported at once, before any verification.
        loginWithoutRealName(results, "13800000311", 0);
        assertTrue(results.await(2).startsWith("0 "));
        Activity game = Sdk.gameActivity();

        QCPlatformEx.getInstance().showRealName(game);
        RealNameDialogActivity screen = open(RealNameDialogActivity.class);
        Button submit = screen.findViewById(R.id.btn_submit);
        type(screen, R.id.input_name, "李四");
        // A name alone leaves the submit button disabled; both fields are needed.
        assertFalse(submit.isEnabled());
        submit(screen, "李四", "110101200001011232");
        AlertDialog done = nextDialog(null);
        assertEquals(screen.getString(R.string.qc_sdk_real_name_bind_success), message(done));
        press(done, DialogInterface.BUTTON_POSITIVE);
        // Success reports "0 {}" under key 10 once the dialog is dismissed.
        assertEquals("0 {}", results.await(10));

        // verified now: no screen, a message
        QCPlatformEx.getInstance().showRealName(game);
        AlertDialog already = nextDialog(done);
        assertEquals(game.getString(R.string.qc_sdk_real_name_already), message(already));
        // The second call started no activity, only the dialog.
        assertNull(Sdk.nextStarted());
    }

    @Test
    public void aReplyThatIsNotJsonAndA401BothReportFailureAnd401LogsOut() {
        Sdk.Results results = new Sdk.Results();
        RealNameDialogActivity screen = loginWithoutRealName(results, "13800000312", 1);
        // The URL is a static used by later requests, so it is saved here and restored in finally.
        String accountUrl = ServerUrls.accountUrl;
        ServerUrls.accountUrl = ServerUrls.baseUrl + "/standin/page/not-json";
        AlertDialog unreadable;
        try {
            submit(screen, "王五", "110101199003076632");
            unreadable = nextDialog(null);
            press(unreadable, DialogInterface.BUTTON_POSITIVE);
        } finally {
            ServerUrls.accountUrl = accountUrl;
        }
        assertEquals("-2 {}", results.await(10));
        // An unparsable reply reports -2 but leaves the session type at 1, so the player stays
        // logged in.
        assertEquals(1, UserSession.getInstance().getType());

        // Cleared so the awaits below see only results from the 401 path.
        results.all.clear();
        // The logout ends the session on the server while the screen stays open, so the next
        // submit is answered with 401.
        QCPlatformEx.getInstance().submitPlayerEvent(screen, "logout", null);
        Sdk.await("session ended", () -> Sdk.server().playerEvents().contains("logout"));
        submit(screen, "王五", "110101199003076632");
        AlertDialog refused = nextDialog(unreadable);
        assertEquals("登录已失效，请重新登录", message(refused));
        press(refused, DialogInterface.BUTTON_POSITIVE);
        assertEquals("-2 {}", results.await(10));
        // After -2 under key 10 comes "0 {}" under key 3, and the session type drops to 0: the 401
        // logged the player out.
        assertEquals("0 {}", results.await(3));
        assertEquals(0, UserSession.getInstance().getType());
    }

    @Test
    public void leavingTheScreenUnverifiedWarnsAndGivingUpLogsOut() {
        Sdk.Results results = new Sdk.Results();
        RealNameDialogActivity screen = loginWithoutRealName(results, "13800000313", 1);
        screen.findViewById(R.id.btnBack).performClick();
        AlertDialog warning = nextDialog(null);
        assertEquals(screen.getString(R.string.qc_sdk_real_name_warning), message(warning));
        press(warning, DialogInterface.BUTTON_POSITIVE);
        // The warning's positive button keeps the screen open and the login still held.
        assertFalse(screen.isFinishing());
        assertNull(results.last(10));

        screen.findViewById(R.id.btnBack).performClick();
        AlertDialog again = nextDialog(warning);
        // The negative button gives up: -1 under key 10, 0 under key 3, no login result, and the
        // screen finishes.
        press(again, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("-1 {}", results.await(10));
        assertEquals("0 {}", results.await(3));
        assertNull(results.last(2));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aGuestNeedsNoRealName() {
        Sdk.Results results = new Sdk.Results();
        Activity game = initLoggedOut(results);
        // A guest login reports under key 2 at once, with no real-name step.
        guestLogin(openLogin(game, "{}"));
        assertTrue(results.await(2).startsWith("0 "));
        QCPlatformEx.getInstance().showRealName(game);
        RealNameDialogActivity screen = open(RealNameDialogActivity.class);
        submit(screen, "赵六", ID_NUMBER);
        AlertDialog noNeed = nextDialog(null);
        // The screen still opens for a guest, but submitting shows the no-need message instead of
        // verifying.
        assertEquals(screen.getString(R.string.qc_sdk_real_name_hint_no_need), message(noNeed));
        press(noNeed, DialogInterface.BUTTON_POSITIVE);
        assertEquals("0 {}", results.await(10));
    }
}
