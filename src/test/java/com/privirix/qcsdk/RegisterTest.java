/*
 * Checks the register screen end to end and its local form rules. The first test reaches the
 * screen from the login dialog and requests an SMS code, reading it from the test server. It
 * submits first with a different code to see the agreement prompt and the server's error, then
 * with the real code to get a new-account session. The other tests build RegisterDialogActivity
 * alone with Robolectric, without SDK init. They cover field validation, a reply lacking a
 * message, and a countdown that starts only after the server sent a code. Dialogs are matched in
 * order with nextDialog, and toastOf captures the toast a click raises.
 */
package com.privirix.qcsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CheckBox;

import com.privirix.qcsdk.activity.NormalLoginDialogActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.RegisterDialogActivity;
import com.privirix.qcsdk.testing.Sdk;
import com.privirix.qcsdk.testing.SdkTestRunner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import static com.privirix.qcsdk.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** Registering on the register screen (mode 0) logs the new account in. */
@RunWith(SdkTestRunner.class)
public class RegisterTest {

    @Before
    public void setUp() {
        forgetClicks();
    }

    @Test
    public void registeringFromTheLoginScreenLogsTheNewAccountIn() throws Exception {
        heartSwitch(0);
        Sdk.Results results = new Sdk.Results();
        Activity game = initLoggedOut(results);
        NormalLoginDialogActivity login = openLogin(game, "{}");
        login.findViewById(R.id.btn_register).performClick();
        RegisterDialogActivity register = Sdk.openNext(RegisterDialogActivity.class);

        String phone = "13800000010";
        type(register, R.id.input_account, phone);
        Button codeButton = register.findViewById(R.id.btn_request_security_code);
        codeButton.performClick();
        // The button disables only once the server accepts the request, so the test waits for that
        // before reading the code.
        Sdk.await("countdown", () -> !codeButton.isEnabled());
        String code = Sdk.server().lastSmsCode(phone);

        // the agreement is asked for first; then a wrong code gets the server's message
        type(register, R.id.input_password, "Secret_123");
        // Picks a code sure to differ from the real one: if the server sent 123456, 654321 is
        // typed, otherwise 123456.
        type(register, R.id.input_security_code, code.equals("123456") ? "654321" : "123456");
        register.findViewById(R.id.btn_submit).performClick();
        AlertDialog agreement = nextDialog(null);
        press(agreement, DialogInterface.BUTTON_POSITIVE);
        // Accepting the agreement ticks the protocol box, and the submit then goes ahead.
        assertTrue(((CheckBox) register.findViewById(R.id.check_box_protocol)).isChecked());
        AlertDialog wrong = nextDialog(agreement);
        assertEquals("验证码错误", message(wrong));
        press(wrong, DialogInterface.BUTTON_POSITIVE);
        // The wrong code left no account on the server.
        assertNull(Sdk.server().account(phone));

        pause();
        type(register, R.id.input_security_code, code);
        register.findViewById(R.id.btn_submit).performClick();
        String reported = results.await(2);
        // Results read "<code> <json>", so substring(2) drops the leading "0 ".
        assertTrue(reported, reported.startsWith("0 "));
        JSONObject session = new JSONObject(reported.substring(2));
        assertEquals("account", session.getString("type"));
        assertTrue(session.getBoolean("is_new"));
        // The reported user_id is the token the server issued for the new account.
        assertEquals(Sdk.server().account(phone).get("token"), session.getString("user_id"));
        // The server stores the password typed on the form.
        assertEquals("Secret_123", Sdk.server().account(phone).get("password"));
    }

    @Test
    public void theRegisterFormChecksPhonePasswordAndCodeBeforeSending() {
        RegisterDialogActivity register = Robolectric.buildActivity(RegisterDialogActivity.class).setup().get();
        Button submit = register.findViewById(R.id.btn_submit);
        // Ticking the agreement first removes that prompt, leaving only the field checks.
        register.findViewById(R.id.layout_check_box_protocol).performClick();
        type(register, R.id.input_account, "12-3");
        type(register, R.id.input_security_code, "123456");
        // With no password the button stays disabled; it enables once all three fields have text,
        // even with an invalid phone.
        assertFalse(submit.isEnabled());
        type(register, R.id.input_password, "abcdef");
        assertTrue(submit.isEnabled());

        String phoneHint = register.getString(R.string.qc_sdk_err_hint_input_phone);
        String passwordHint = register.getString(R.string.qc_sdk_err_hint_input_pwd);
        AlertDialog shown = null;
        // Each row is phone, password and expected message: a phone with a dash fails, as do a
        // five-character password and one with a space, while +8613800000012 passes the phone
        // check.
        String[][] refused = {
                {"12-3", "abcdef", phoneHint},
                {"+8613800000012", "abc12", passwordHint},
                {"+8613800000012", "abc 123", passwordHint},
        };
        for (String[] c : refused) {
            type(register, R.id.input_account, c[0]);
            type(register, R.id.input_password, c[1]);
            pause();
            submit.performClick();
            // Passing the previous dialog makes each round wait for a new one.
            shown = nextDialog(shown);
            assertEquals(c[0] + " / " + c[1], c[2], message(shown));
            press(shown, DialogInterface.BUTTON_POSITIVE);
        }
        // This password of letters, digits and symbols passes, so the five-digit code is the first
        // failure.
        type(register, R.id.input_password, "Ab_/+!@#:{}|%;^&*-1");
        type(register, R.id.input_security_code, "12345");
        pause();
        assertEquals(register.getString(R.string.qc_sdk_err_hint_input_code), toastOf(submit::performClick));
        // The short code is reported by toast, so the latest dialog is still the last one from the
        // loop.
        assertSame(shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aRegisterReplyWithoutAMessageSaysRegistrationFailed() {
        RegisterDialogActivity register = Robolectric.buildActivity(RegisterDialogActivity.class).setup().get();
        register.findViewById(R.id.layout_check_box_protocol).performClick();
        type(register, R.id.input_account, "13800000015");
        type(register, R.id.input_security_code, "123456");
        type(register, R.id.input_password, "Secret_123");
        // The test server answers the register path with this body; lacking a message, the screen
        // shows its own failed text.
        Sdk.server().bodies.put("/v3/register", "{\"code\":502}");
        try {
            pause();
            register.findViewById(R.id.btn_submit).performClick();
            assertEquals(register.getString(R.string.qc_sdk_register_failed), message(nextDialog(null)));
        } finally {
            // Removed even on failure so later register requests get normal replies.
            Sdk.server().bodies.remove("/v3/register");
        }
    }

    @Test
    public void theCodeButtonCountsDownOnlyAfterTheServerSentACode() {
        Sdk.server().addAccount("13800000013", "Secret_123");
        RegisterDialogActivity register = Robolectric.buildActivity(RegisterDialogActivity.class).setup().get();
        Button codeButton = register.findViewById(R.id.btn_request_security_code);
        String label = codeButton.getText().toString();

        // With no phone typed, the click gives a toast.
        assertEquals(register.getString(R.string.qc_sdk_login_input_phone_number), toastOf(codeButton::performClick));
        type(register, R.id.input_account, "138-0000");
        pause();
        codeButton.performClick();
        // A malformed phone gives a dialog instead.
        AlertDialog malformed = nextDialog(null);
        assertEquals(register.getString(R.string.qc_sdk_err_hint_input_phone), message(malformed));
        press(malformed, DialogInterface.BUTTON_POSITIVE);

        // a number that is registered already: refused, the button stays free, login is offered
        type(register, R.id.input_account, "13800000013");
        pause();
        codeButton.performClick();
        AlertDialog refused = nextDialog(malformed);
        // An already registered number: the server's message is shown and the countdown never
        // starts.
        assertEquals("该手机号已注册，请直接登录", message(refused));
        press(refused, DialogInterface.BUTTON_POSITIVE);
        assertTrue(codeButton.isEnabled());
        assertEquals(label, codeButton.getText().toString());
        // After that refusal the login screen opens.
        open(NormalLoginDialogActivity.class);

        type(register, R.id.input_account, "13800000014");
        pause();
        codeButton.performClick();
        Sdk.await("countdown", () -> !codeButton.isEnabled());
        // The countdown starts at 60s and drops by one for each second of main-looper time.
        assertEquals("60s", codeButton.getText().toString());
        idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("59s", codeButton.getText().toString());
        idleMainLooper(60, TimeUnit.SECONDS);
        // Sixty more seconds end it: the button is enabled again with the fetch-code text.
        assertTrue(codeButton.isEnabled());
        assertEquals(register.getString(R.string.qc_sdk_login_fetch_code), codeButton.getText().toString());
    }
}
