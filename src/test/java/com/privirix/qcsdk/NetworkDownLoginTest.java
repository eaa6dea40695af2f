/*
 * Opens the login dialog while the server is up, then stops the server. A password login, a guest
 * login and an SMS code request must each then show their own failure dialog, and both logins
 * report "-2 {}" on callback 2.
 */
package com.privirix.qcsdk;

import android.app.Activity;
import android.widget.Button;

import com.privirix.qcsdk.activity.NormalLoginDialogActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.testing.Sdk;
import com.privirix.qcsdk.testing.SdkTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import static com.privirix.qcsdk.Steps.awaitAfter;
import static com.privirix.qcsdk.Steps.click;
import static com.privirix.qcsdk.Steps.awaitDialog;
import static com.privirix.qcsdk.Steps.ok;
import static com.privirix.qcsdk.Steps.count;
import static com.privirix.qcsdk.Steps.type;
import static org.junit.Assert.assertEquals;

/** The login tasks' network errors: the server goes away after init (it stays away in this JVM). */
@RunWith(SdkTestRunner.class)
public class NetworkDownLoginTest {

    @Test
    public void loginsEndWithMinus2WhenTheServerCannotBeReached() {
        Activity game = Sdk.gameActivity();
        Steps.heartSwitch(0);
        Sdk.Results results = Steps.init(game, new Sdk.Results(), "{\"login_after_init\":false,\"yj_switch\":false}");
        NormalLoginDialogActivity dialog = Steps.loginDialog(game, "{\"guest_mode\":1}");
        // The server stops only after the dialog is open, so each failure below comes from the
        // click's own request.
        Sdk.server().stop();

        type(dialog, R.id.input_account, "13800000701");
        type(dialog, R.id.input_password, "secret701");
        int before = count(results);
        click(dialog, R.id.btn_submit);
        ok(awaitDialog(game.getString(R.string.qc_sdk_login_failed)));
        assertEquals("-2 {}", awaitAfter(results, before, 2));

        before = count(results);
        click(dialog, R.id.btn_guest_login);
        ok(awaitDialog(game.getString(R.string.qc_sdk_login_create_guest_failed)));
        assertEquals("-2 {}", awaitAfter(results, before, 2));

        // No code was sent, so the button offers it again at once.
        click(dialog, R.id.btn_switch_code_login);
        // The label is read before the click. The same label afterwards shows the button stayed
        // ready to request a code.
        Button request = dialog.findViewById(R.id.btn_request_security_code);
        String label = request.getText().toString();
        click(dialog, R.id.btn_request_security_code);
        ok(awaitDialog(game.getString(R.string.qc_sdk_register_fetchsms_failed)));
        assertEquals(label, request.getText().toString());
    }
}
