/*
 * Drives the user center as a player would. After init and a verified login, it checks the account
 * the center shows, what real name and bind say, the change-password and customer-service entries,
 * and logout from the center. Then it reopens the center to check the logged-out text.
 */
package com.privirix.qcsdk;

import android.app.Activity;
import android.widget.TextView;

import com.privirix.qcsdk.activity.ChangePasswordDialogActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.UserCenterDialogActivity;
import com.privirix.qcsdk.misc.UserSession;
import com.privirix.qcsdk.testing.Sdk;
import com.privirix.qcsdk.testing.SdkTestRunner;
import com.qiyukf.unicorn.api.Unicorn;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The user center and the account's screens it leads to. */
@RunWith(SdkTestRunner.class)
public class UserCenterTest {

    @Test
    public void theUserCenterLeadsToTheAccountsScreensAndLogsOut() {
        Activity game = Sdk.gameActivity();
        Sdk.Results results = Steps.init(game, new Sdk.Results(), "{}");
        // verifiedLogin logs in a new numbered account only when no session exists and returns its
        // name, which the center must show after its prefix.
        String account = Steps.verifiedLogin(game, results);

        QCPlatformEx.getInstance().showUserCenter(game);
        UserCenterDialogActivity userCenter = Steps.open(UserCenterDialogActivity.class);
        String shown = ((TextView) userCenter.findViewById(R.id.tv_current_account)).getText().toString();
        assertEquals(game.getString(R.string.qc_sdk_user_center_current_acct) + ": " + account, shown);

        // a verified, bound account: real name and bind say so instead of opening their screens
        Steps.click(userCenter.findViewById(R.id.btn_real_name));
        Steps.ok(Steps.awaitDialog(game.getString(R.string.qc_sdk_real_name_already)));
        Steps.click(userCenter.findViewById(R.id.btn_bind_account));
        Steps.ok(Steps.awaitDialog(game.getString(R.string.qc_sdk_bind_binded)));

        Steps.click(userCenter.findViewById(R.id.btn_change_password));
        assertNotNull(Steps.open(ChangePasswordDialogActivity.class));

        Steps.click(userCenter.findViewById(R.id.btmWidget));
        // A non-null opened title from Unicorn is taken as proof that the bottom widget opened
        // customer service; the null after logout is taken as proof that it closed.
        assertNotNull(Unicorn.getOpenedTitle());

        Steps.click(userCenter.findViewById(R.id.btn_logout));
        // Logout through the center reports callback 3 with "0 {}" and finishes the center. It
        // also sets the session type back to 0, the value Steps treats as logged out.
        assertEquals("0 {}", results.await(3));
        assertEquals(0, UserSession.getInstance().getType());
        assertTrue(userCenter.isFinishing());
        assertNull(Unicorn.getOpenedTitle());

        QCPlatformEx.getInstance().showUserCenter(game);
        UserCenterDialogActivity again = Steps.open(UserCenterDialogActivity.class);
        assertEquals(game.getString(R.string.qc_sdk_user_center_not_login),
                ((TextView) again.findViewById(R.id.tv_current_account)).getText().toString());
    }
}
