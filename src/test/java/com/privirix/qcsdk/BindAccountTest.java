/*
 * Robolectric tests for binding a guest to a phone account through RegisterBindDialogActivity in
 * bind mode. Results are read per callback type as "code json": type 2 is login, 11 is bind and 3
 * is logout in these runs. The first test binds and checks that the guest's user id carries over.
 * It also checks that the real-name screen follows and that a second bind attempt only shows an
 * "already bound" dialog. The second test ends the session on the server first. The 401 reply is
 * then reported only after its dialog is dismissed, and the SDK logs out.
 */
package com.privirix.qcsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.RealNameDialogActivity;
import com.privirix.qcsdk.activity.RegisterBindDialogActivity;
import com.privirix.qcsdk.misc.UserSession;
import com.privirix.qcsdk.testing.Sdk;
import com.privirix.qcsdk.testing.SdkTestRunner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.privirix.qcsdk.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A guest binds a phone account on the register screen in bind mode (callback 11). */
@RunWith(SdkTestRunner.class)
public class BindAccountTest {

    @Before
    public void setUp() {
        forgetClicks();
    }

    @Test
    public void aGuestBindsAPhoneAccountAndBecomesThatAccount() throws Exception {
        Sdk.Results results = new Sdk.Results();
        heartSwitch(1);
        Activity game = initLoggedOut(results);
        guestLogin(openLogin(game, "{}"));
        // A result such as "0 {...}" means success; substring(2) removes the code and space to
        // leave the JSON.
        assertTrue(results.await(2).startsWith("0 "));
        String guestId = new JSONObject(results.last(2).substring(2)).getString("user_id");

        QCPlatformEx.getInstance().bindAccount(game);
        RegisterBindDialogActivity bind = open(RegisterBindDialogActivity.class);
        // Bind mode reuses the register screen with a bind title and a bind button.
        assertEquals(bind.getString(R.string.qc_sdk_bind_account), text(bind, R.id.title));
        assertEquals(bind.getString(R.string.qc_sdk_bind), text(bind, R.id.btn_submit));
        String phone = "13800000110";
        fillCodeForm(bind, phone, "Secret_123");
        // The protocol box must be ticked before submitting.
        bind.findViewById(R.id.layout_check_box_protocol).performClick();
        bind.findViewById(R.id.btn_submit).performClick();

        String bound = results.await(11);
        assertTrue(bound, bound.startsWith("0 "));
        JSONObject session = new JSONObject(bound.substring(2));
        assertEquals("account", session.getString("type"));
        // The bound session keeps the guest's user id; only its type changes to account.
        assertEquals(guestId, session.getString("user_id"));
        // The server account for this phone now holds the guest's id in its token field.
        assertEquals(guestId, Sdk.server().account(phone).get("token"));
        assertEquals("account", Sdk.server().account(phone).get("type"));

        // the account has no real name yet: that screen follows
        open(RealNameDialogActivity.class);

        // binding again: the account is bound already, no screen opens
        QCPlatformEx.getInstance().bindAccount(game);
        AlertDialog again = nextDialog(null);
        assertEquals(game.getString(R.string.qc_sdk_bind_binded), message(again));
        press(again, DialogInterface.BUTTON_POSITIVE);
        // Only the dialog appears; no activity is started.
        assertNull(Sdk.nextStarted());
    }

    @Test
    public void aBindRefusedFor401ReportsFailureAfterTheMessageAndLogsOut() {
        Sdk.Results results = new Sdk.Results();
        Activity game = initLoggedOut(results);
        guestLogin(openLogin(game, "{}"));
        assertTrue(results.await(2).startsWith("0 "));
        // the game reports the player's logout: the server ends the session, the SDK keeps it
        QCPlatformEx.getInstance().submitPlayerEvent(game, "logout", null);
        Sdk.await("session ended", () -> Sdk.server().playerEvents().contains("logout"));

        QCPlatformEx.getInstance().bindAccount(game);
        RegisterBindDialogActivity bind = open(RegisterBindDialogActivity.class);
        fillCodeForm(bind, "13800000111", "Secret_123");
        bind.findViewById(R.id.layout_check_box_protocol).performClick();
        bind.findViewById(R.id.btn_submit).performClick();

        AlertDialog refused = nextDialog(null);
        assertEquals("登录已失效，请重新登录", message(refused));
        // No bind result is delivered while the message is still showing.
        assertNull(results.last(11));
        press(refused, DialogInterface.BUTTON_POSITIVE);
        // After the button press, bind reports -2 with an empty body and then logout reports 0;
        // the session type falls back to 0.
        assertEquals("-2 {}", results.await(11));
        assertEquals("0 {}", results.await(3));
        assertEquals(0, UserSession.getInstance().getType());
    }
}
