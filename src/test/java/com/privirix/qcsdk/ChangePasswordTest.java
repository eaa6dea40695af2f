/*
 * Drives the change-password screen against the test server. Two tests log a player in, call
 * changePassword and fill the code form. A wrong code only shows the server's message, while the
 * right one stores the new password, reports "0 {}" on callback 3 and sets the session type to 0.
 * Pointing the account URL at a page that does not answer JSON gives the failure text and keeps
 * session type 1 and the old password. The third test, with no login, checks the form's own field
 * rules before anything is sent.
 */
package com.privirix.qcsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import com.privirix.qcsdk.activity.ChangePasswordDialogActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.misc.UserSession;
import com.privirix.qcsdk.testing.Sdk;
import com.privirix.qcsdk.testing.SdkTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.privirix.qcsdk.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Changing the password outside a login flow ends in a logout (callback 3). */
@RunWith(SdkTestRunner.class)
public class ChangePasswordTest {

    @Before
    public void setUp() {
        forgetClicks();
        heartSwitch(0);
    }

    /**
     * Registers the account with the old password, inits the SDK logged out and logs in by
     * password, then waits for callback 2 to start with "0 " so the caller gets a live session.
     * Each test passes its own phone number, so their server accounts stay apart.
     */
    private Activity loggedIn(Sdk.Results results, String phone) {
        Sdk.server().addAccount(phone, "Old_pass1");
        Activity game = initLoggedOut(results);
        passwordLogin(game, phone, "Old_pass1");
        assertTrue(results.await(2).startsWith("0 "));
        return game;
    }

    @Test
    public void aNewPasswordIsSetAndThePlayerLoggedOut() {
        Sdk.Results results = new Sdk.Results();
        String phone = "13800000210";
        Activity game = loggedIn(results, phone);

        QCPlatformEx.getInstance().changePassword(game);
        ChangePasswordDialogActivity screen = open(ChangePasswordDialogActivity.class);
        fillCodeForm(screen, phone, "New_pass2");
        // Reads back the code that fillCodeForm left in the field; it is the right code and is
        // typed again after the wrong-code check.
        String code = text(screen, R.id.input_security_code);

        // a wrong code: the server's message, still logged in
        type(screen, R.id.input_security_code, code.equals("123456") ? "654321" : "123456");
        screen.findViewById(R.id.btn_submit).performClick();
        AlertDialog wrong = nextDialog(null);
        assertEquals("验证码错误", message(wrong));
        press(wrong, DialogInterface.BUTTON_POSITIVE);
        // No callback 3 yet, so a refused code does not end the session.
        assertNull(results.last(3));

        type(screen, R.id.input_security_code, code);
        pause();
        screen.findViewById(R.id.btn_submit).performClick();
        // Passing the wrong-code dialog makes nextDialog return the dialog shown after it, not
        // that one again.
        AlertDialog done = nextDialog(wrong);
        assertEquals(screen.getString(R.string.qc_sdk_chg_pwd_success_and_logout), message(done));
        // The server already holds the new password before OK is pressed; only the logout waits on
        // the button.
        assertEquals("New_pass2", Sdk.server().account(phone).get("password"));
        press(done, DialogInterface.BUTTON_POSITIVE);
        assertEquals("0 {}", results.await(3));
        assertEquals(0, UserSession.getInstance().getType());
    }

    @Test
    public void aReplyThatIsNotJsonIsAFailureAndKeepsTheSession() {
        Sdk.Results results = new Sdk.Results();
        String phone = "13800000211";
        Activity game = loggedIn(results, phone);
        QCPlatformEx.getInstance().changePassword(game);
        ChangePasswordDialogActivity screen = open(ChangePasswordDialogActivity.class);
        fillCodeForm(screen, phone, "New_pass2");

        // The URL is saved and put back in finally, so later tests use the real account URL even
        // if an assertion here fails.
        String accountUrl = ServerUrls.accountUrl;
        ServerUrls.accountUrl = ServerUrls.baseUrl + "/standin/page/not-json";
        try {
            screen.findViewById(R.id.btn_submit).performClick();
            AlertDialog failed = nextDialog(null);
            assertEquals(screen.getString(R.string.qc_sdk_chg_pwd_failed), message(failed));
            press(failed, DialogInterface.BUTTON_POSITIVE);
        } finally {
            ServerUrls.accountUrl = accountUrl;
        }
        assertNull(results.last(3));
        assertEquals(1, UserSession.getInstance().getType());
        assertEquals("Old_pass1", Sdk.server().account(phone).get("password"));
    }

    @Test
    public void theFormChecksItsFieldsBeforeSending() {
        Activity game = Sdk.gameActivity();
        // No login here; the extra true argument still opens the screen.
        QCPlatformEx.getInstance().changePassword(game, true);
        ChangePasswordDialogActivity screen = open(ChangePasswordDialogActivity.class);
        Button submit = screen.findViewById(R.id.btn_submit);
        type(screen, R.id.input_account, "13800000212");
        type(screen, R.id.input_password, "abc12");
        // With only account and password typed, submit stays disabled. Typing a code enables it,
        // even though the 5-character password and 5-digit code are both refused on click.
        assertFalse(submit.isEnabled());
        type(screen, R.id.input_security_code, "12345");
        assertTrue(submit.isEnabled());

        submit.performClick();
        AlertDialog password = nextDialog(null);
        // The password is checked before the code, so the code error only appears once the
        // password is fixed.
        assertEquals(screen.getString(R.string.qc_sdk_err_hint_input_pwd), message(password));
        press(password, DialogInterface.BUTTON_POSITIVE);
        type(screen, R.id.input_password, "New_pass2");
        pause();
        // The code error comes as a toast, not a dialog.
        assertEquals(screen.getString(R.string.qc_sdk_err_hint_input_code), toastOf(submit::performClick));
    }
}
