package com.privirix.qcsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.privirix.qcsdk.activity.NormalLoginDialogActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.core.LogConfigManager;
import com.privirix.qcsdk.misc.UserSession;
import com.privirix.qcsdk.testing.Sdk;
import com.privirix.qcsdk.util.ActivityUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The steps the account-screen tests (jobs 10-14) share: privacy check, init and a login as a
 * game and a player take them, and reading or answering the SDK's dialogs.
 */
final class AccountSteps {
    private AccountSteps() {
    }

    private static boolean initialised;

    /**
     * Privacy check agreed and the SDK initialised; returns the game's activity. The SDK stays
     * initialised for the later tests of a class: they hand in their callback and start logged
     * out.
     */
    static Activity initSdk(Sdk.Results results) {
        Activity game = Sdk.gameActivity();
        if (initialised) {
            if (UserSession.getInstance().getType() != 0) {
                Sdk.Results before = new Sdk.Results();
                QCPlatform.getInstance().initSdk(game, "{}", before);
                QCPlatformEx.getInstance().logout(game);
                before.await(3);
            }
            QCPlatform.getInstance().initSdk(game, "{}", results);
            return game;
        }
        QCPlatform.getInstance().checkPrivacy(game, "{}", results);
        Sdk.await("welcome dialog", () -> ShadowDialog.getLatestDialog() != null);
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        results.await(25);
        QCPlatform.getInstance().initSdk(game, "{}", results);
        assertTrue(results.await(1).startsWith("0 "));
        initialised = true;
        return game;
    }

    /**
     * The log host's heart switch, which init fetches once (/v2/config): on, the login of an
     * account without real name is held back until the real name is done. Set on both sides so
     * that a fetch still under way cannot bring the other value.
     */
    static void heartSwitch(int on) {
        Sdk.server().logConfig = Sdk.server().logConfig.replaceAll("\"switch\":\\d", "\"switch\":" + on);
        LogConfigManager.getInstance().setHeartSwitch(on);
    }

    /**
     * Fills a phone + SMS code + password form (register, bind, change password): asks for the
     * code and types the one that the server sent.
     */
    static void fillCodeForm(Activity screen, String phone, String password) {
        type(screen, R.id.input_account, phone);
        View codeButton = screen.findViewById(R.id.btn_request_security_code);
        codeButton.performClick();
        Sdk.await("SMS code countdown", () -> !codeButton.isEnabled());
        type(screen, R.id.input_security_code, Sdk.server().lastSmsCode(phone));
        type(screen, R.id.input_password, password);
        pause();
    }

    /** The login screen: the one that init opened (login_after_init), else a game's login call's. */
    static NormalLoginDialogActivity openLogin(Activity game) {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (started == null || started.getComponent() == null
                || !NormalLoginDialogActivity.class.getName().equals(started.getComponent().getClassName())) {
            QCPlatformEx.getInstance().loginWithParams(game, "{}");
        }
        return awaitNext(NormalLoginDialogActivity.class);
    }

    /** Waits for the next activity that the SDK starts and opens it; it must be of this class. */
    static <T extends Activity> T awaitNext(Class<T> type) {
        Sdk.await(type.getSimpleName(),
                () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return Sdk.openNext(type);
    }

    /** Runs the action and returns the text of the toast it shows (drawn in a window of its own). */
    static String toastOf(Runnable action) {
        ShadowWindowManagerImpl windows = Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE));
        List<View> before = new ArrayList<>(windows.getViews());
        action.run();
        String[] text = new String[1];
        Sdk.await("a toast", () -> {
            for (View view : windows.getViews()) {
                if (!before.contains(view) && view instanceof TextView && view.getId() == android.R.id.message) {
                    text[0] = ((TextView) view).getText().toString();
                    return true;
                }
            }
            return false;
        });
        return text[0];
    }

    /**
     * Robolectric starts each test's clock afresh, while the SDK's fast-click guard keeps the
     * click times of the tests before; forgets them, as a new app start would.
     */
    static void forgetClicks() {
        try {
            Field clicks = ActivityUtil.class.getDeclaredField("lastClickTimes");
            clicks.setAccessible(true);
            ((SparseArray<?>) clicks.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the SDK's short throttles (fast-click window, toast delay) pass. */
    static void pause() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Logs in with account and password on the login screen (agreement box ticked). */
    static void passwordLogin(Activity game, String account, String password) {
        NormalLoginDialogActivity login = openLogin(game);
        type(login, R.id.input_account, account);
        type(login, R.id.input_password, password);
        login.findViewById(R.id.layout_check_box_protocol).performClick();
        pause();
        login.findViewById(R.id.btn_submit).performClick();
    }

    /** Logs in as a guest from the login screen; returns when login is reported. */
    static void guestLogin(Activity game, Sdk.Results results) {
        NormalLoginDialogActivity login = openLogin(game);
        login.findViewById(R.id.layout_check_box_protocol).performClick();
        pause();
        login.findViewById(R.id.btn_guest_login).performClick();
        assertTrue(results.await(2).startsWith("0 "));
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The latest dialog once it is showing and is not the one given. */
    static AlertDialog nextDialog(Dialog previous) {
        Sdk.await("a dialog", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d != previous && d.isShowing();
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog dialog) {
        CharSequence m = shadowOf(dialog).getMessage();
        return m == null ? null : m.toString();
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        Sdk.await("dialog closed", () -> !dialog.isShowing());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
