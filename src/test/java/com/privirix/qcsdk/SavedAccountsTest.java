/*
 * Tests AccountManager's saved-account list, which keeps accounts from past logins and supplies
 * the login dialog's account field and its account list. Both tests log several accounts in
 * through Steps with yj_switch false, logging out after each. They then call loadAccounts before
 * reading the list. The first test checks newest-first order, the dialog's prefill and list pick,
 * and removal. The second checks that a repeated account keeps one row with its latest password,
 * that an SMS login adds no row, and that a guest is saved with the password the server holds for
 * it.
 */
package com.privirix.qcsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.privirix.qcsdk.activity.NormalLoginDialogActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.misc.UserSession;
import com.privirix.qcsdk.testing.Sdk;
import com.privirix.qcsdk.testing.SdkTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import static com.privirix.qcsdk.Steps.click;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The saved accounts (qclogin table) behind the login dialog. */
@RunWith(SdkTestRunner.class)
public class SavedAccountsTest {

    private static String text(Activity screen, int id) {
        // Reads an EditText's current text, to check what the dialog filled in.
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theSavedAccountsAreListedOfferedAndRemoved() throws Exception {
        Activity game = Sdk.gameActivity();
        Steps.heartSwitch(0);
        Sdk.Results results = Steps.init(game, new Sdk.Results(), "{\"login_after_init\":false,\"yj_switch\":false}");
        Steps.loggedOut(results);
        Sdk.server().addAccount("13800000091", "secret91");
        Sdk.server().addAccount("13800000092", "secret92");
        Steps.passwordLogin(game, results, "13800000091", "secret91");
        Steps.loggedOut(results);
        Steps.passwordLogin(game, results, "13800000092", "secret92");
        Steps.loggedOut(results);

        AccountManager accounts = AccountManager.getInstance();
        // Loads the stored accounts into the manager before the count and getters are read.
        accounts.loadAccounts(game);
        int saved = accounts.getAccountCount();
        // Newest first: index 0 is the account logged in last.
        assertEquals("13800000092", accounts.getAccount(0).account);
        assertEquals("13800000091", accounts.getAccount(1).account);
        assertEquals("secret91", accounts.getAccount(1).password);

        // The login dialog offers the last account; the list gives the other one.
        NormalLoginDialogActivity dialog = Steps.loginDialog(game, "{}");
        // The account field is prefilled from index 0.
        assertEquals("13800000092", text(dialog, R.id.input_account));
        click(dialog, R.id.tv_account_list);
        // Item 1 of the list dialog is the older account, and picking it fills both fields.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals("13800000091", text(dialog, R.id.input_account));
        assertEquals("secret91", text(dialog, R.id.input_password));

        // Removing an unknown name changes nothing; a saved one leaves the list and the table.
        accounts.removeAccount("13899999999");
        // Removing an unknown name leaves the count unchanged.
        assertEquals(saved, accounts.getAccountCount());
        accounts.removeAccount("13800000091");
        // Reloaded so the count reflects the stored table, not only memory.
        accounts.loadAccounts(game);
        assertEquals(saved - 1, accounts.getAccountCount());
        assertEquals("13800000092", accounts.getAccount(0).account);
        assertNotEquals("13800000091", accounts.getAccount(1).account);
    }

    @Test
    public void oneRowPerAccountAndOnlyAccountsWithAPassword() throws Exception {
        Activity game = Sdk.gameActivity();
        Steps.heartSwitch(0);
        Sdk.Results results = Steps.init(game, new Sdk.Results(), "{\"login_after_init\":false,\"yj_switch\":false}");
        Steps.loggedOut(results);
        Sdk.server().addAccount("13800000093", "old93");
        Steps.passwordLogin(game, results, "13800000093", "old93");
        Steps.loggedOut(results);
        // The same number is registered again with a new password, then logged in again.
        Sdk.server().addAccount("13800000093", "new93");
        Steps.passwordLogin(game, results, "13800000093", "new93");
        Steps.loggedOut(results);
        Steps.smsLogin(game, results, "13800000094");
        Steps.loggedOut(results);
        NormalLoginDialogActivity dialog = Steps.loginDialog(game, "{\"guest_mode\":1}");
        int before = Steps.count(results);
        click(dialog, R.id.btn_guest_login);
        Steps.awaitAfter(results, before, 2);
        // The guest's open id is also its key in the saved list below.
        String guest = UserSession.getInstance().getOpenId();

        Map<String, String> saved = new HashMap<>();
        AccountManager accounts = AccountManager.getInstance();
        accounts.loadAccounts(game);
        for (int i = 0; i < accounts.getAccountCount(); i++) {
            // put returns null only for a new key, so each account name appears once.
            assertNull(saved.put(accounts.getAccount(i).account, accounts.getAccount(i).password));
        }
        assertEquals("new93", saved.get("13800000093"));
        // The SMS-only account has no password, so it has no row.
        assertFalse(saved.containsKey("13800000094"));
        // The guest row stores the password the server holds for that guest.
        assertEquals(Sdk.server().account(guest).get("password"), saved.get(guest));
    }
}
