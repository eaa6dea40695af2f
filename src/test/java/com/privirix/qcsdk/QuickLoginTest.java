/*
 * Drives one-click carrier login from the public login call through QuickLoginAuthActivity, with
 * the SIM set up on Robolectric's telephony shadow by simOf. Each test first initialises with
 * login_after_init false and logs out, so the next loginWithParams decides which screen opens.
 * With a readable SIM number that is the one-click screen; without one it is the normal login
 * dialog. Results are read by position: a test records count before an action and awaitAfter waits
 * only for entries added after it, so earlier results such as a -1 are not mistaken for the new
 * one.
 */
package com.privirix.qcsdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;

import com.privirix.qcsdk.activity.NormalLoginDialogActivity;
import com.privirix.qcsdk.activity.QuickLoginAuthActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.misc.UserSession;
import com.privirix.qcsdk.testing.Sdk;
import com.privirix.qcsdk.testing.SdkTestRunner;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.LocalPrefs;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import static com.privirix.qcsdk.Steps.awaitAfter;
import static com.privirix.qcsdk.Steps.click;
import static com.privirix.qcsdk.Steps.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One-click login with the carrier (stand-in JVerification, the SIM of the device). */
@RunWith(SdkTestRunner.class)
public class QuickLoginTest {

    /** A ready China Mobile SIM with its line-1 number. */
    private static void simOf(String number) {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions, SIM state, operator and number are all set on the shadows of the same
        // application whose TelephonyManager the SDK reads.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        ShadowTelephonyManager sim = shadowOf(app.getSystemService(TelephonyManager.class));
        sim.setSimState(TelephonyManager.SIM_STATE_READY);
        sim.setSimOperator("46000");
        sim.setLine1Number(number);
    }

    @Test
    public void theOneClickLoginWithTheSimNumber() throws Exception {
        simOf("13912345678");
        Activity game = Sdk.gameActivity();
        Steps.heartSwitch(0);
        Sdk.Results results = Steps.init(game, new Sdk.Results(), "{\"login_after_init\":false}");
        Steps.loggedOut(results);

        // The player leaves the one-click screen: the login ends with -1.
        QCPlatformEx.getInstance().loginWithParams(game, "{}");
        QuickLoginAuthActivity auth = Steps.open(QuickLoginAuthActivity.class);
        // The number is masked to its first three and last four digits, so 13912345678 shows as
        // 139****5678.
        assertEquals("139****5678", auth.titleView.getText().toString());
        // The login button is scaled once by the panel's height (design height 450).
        assertEquals(ActivityUtil.dp2Pix(auth, auth.portraitHeight * 51 / 450),
                auth.findViewById(R.id.btn_submit_layout).getLayoutParams().height);
        // Backing out of the screen reports -1 under key 2.
        click(auth, R.id.btnBack);
        assertEquals("-1 {}", results.await(2));

        // Next time the player logs in with the number, agreeing to the terms when asked.
        QCPlatformEx.getInstance().loginWithParams(game, "{}");
        auth = Steps.open(QuickLoginAuthActivity.class);
        // Taken before the click so awaitAfter skips the -1 already reported.
        int before = count(results);
        click(auth, R.id.btn_submit);
        // Submitting without the terms box ticked shows a terms dialog instead of logging in
        // straight away.
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String result = awaitAfter(results, before, 2);
        assertTrue(result, result.startsWith("0 {"));
        // The reported user_id is the token the test server holds for the SIM number, showing the
        // login used that number.
        assertEquals(Sdk.server().account("13912345678").get("token"), new JSONObject(result.substring(2)).getString("user_id"));
        assertEquals("4", LocalPrefs.getInstance().getString("last_login_type"));
    }

    @Test
    public void withoutAVerifiableSimTheLoginDialogOpensInstead() {
        // No simOf call here, so no verifiable SIM number exists.
        Activity game = Sdk.gameActivity();
        Steps.heartSwitch(0);
        Sdk.Results results = Steps.init(game, new Sdk.Results(), "{\"login_after_init\":false}");
        Steps.loggedOut(results);
        int before = count(results);
        QCPlatformEx.getInstance().loginWithParams(game, "{}");
        Steps.open(NormalLoginDialogActivity.class);
        // Opening the fallback dialog reports nothing, so the count is unchanged.
        assertEquals(before, count(results));
    }

    @Test
    public void otherLoginAndTheOneClickReplay() throws Exception {
        simOf("13912345679");
        Sdk.server().addAccount("13800000801", "secret801");
        Activity game = Sdk.gameActivity();
        Steps.heartSwitch(0);
        Sdk.Results results = Steps.init(game, new Sdk.Results(), "{\"login_after_init\":false}");
        Steps.loggedOut(results);

        // "Other login" from the one-click screen; that login closes both screens.
        QCPlatformEx.getInstance().loginWithParams(game, "{}");
        QuickLoginAuthActivity auth = Steps.open(QuickLoginAuthActivity.class);
        click(auth, R.id.btn_OtherLogin);
        NormalLoginDialogActivity other = Steps.open(NormalLoginDialogActivity.class);
        // The protocol box is ticked before typing, so submit logs in without a terms prompt.
        click(other, R.id.layout_check_box_protocol);
        Steps.type(other, R.id.input_account, "13800000801");
        Steps.type(other, R.id.input_password, "secret801");
        Steps.submitForSession(results, other);
        // Finished activities are destroyed here so isDestroyed can show that the other login also
        // closed the one-click screen.
        Steps.destroyFinished();
        assertTrue(auth.isDestroyed());

        // After a logout the one-click screen comes again; its login is replayed in the next run.
        Steps.loggedOut(results);
        QCPlatformEx.getInstance().loginWithParams(game, "{}");
        auth = Steps.open(QuickLoginAuthActivity.class);
        click(auth, R.id.layout_check_box_protocol);
        JSONObject session = Steps.submitForSession(results, auth);
        // Only the in-memory session is reset, without a logout, so the next loginWithParams
        // replays the stored one-click login.
        UserSession.getInstance().reset();
        int before = count(results);
        QCPlatformEx.getInstance().loginWithParams(game, "{}");
        String replayed = awaitAfter(results, before, 2);
        assertEquals(session.getString("user_id"), new JSONObject(replayed.substring(2)).getString("user_id"));
        // The replay completes without starting another one-click screen.
        assertFalse(Steps.drainStarted().contains(QuickLoginAuthActivity.class.getName()));
    }
}
