package com.privirix.qcsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.RealNameDialogActivity;
import com.privirix.qcsdk.misc.UserSession;
import com.privirix.qcsdk.testing.Sdk;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

/**
 * The game's side for the pay, logout, user-center and WeChat tests: privacy check and init once
 * per JVM, a password login of a real-name verified account (the real-name screen that follows the
 * first login of an account is filled in as a player would), and finding what the SDK shows.
 */
final class GameSession {
    private static boolean initialized;
    private static int accounts;
    private static long lastClick;

    private GameSession() {
    }

    /** A fresh game screen's callback; after the first time, init only hands the SDK both. */
    static Sdk.Results start(Activity game) {
        Sdk.Results results = new Sdk.Results();
        if (!initialized) {
            QCPlatform.getInstance().checkPrivacy(game, "{}", results);
            Sdk.await("welcome dialog", () -> ShadowDialog.getLatestDialog() != null);
            clickPositive(ShadowDialog.getLatestDialog());
            results.await(25);
            QCPlatform.getInstance().initSdk(game, "{}", results);
            assertTrue(results.await(1).startsWith("0"));
            initialized = true;
        } else {
            QCPlatform.getInstance().initSdk(game, "{}", results);
        }
        return results;
    }

    /** Logs a new verified account in, unless one is, and returns the account name. */
    static String login(Activity game, Sdk.Results results) {
        if (UserSession.getInstance().getType() != 0) {
            return UserSession.getInstance().getOpenId();
        }
        String account = "1380013" + String.format("%04d", ++accounts);
        Sdk.server().addAccount(account, "pass1234");
        AccountManager.getInstance().loginWithPassword(game, account, "pass1234");
        RealNameDialogActivity realName = open(RealNameDialogActivity.class);
        ((EditText) realName.findViewById(R.id.input_name)).setText("张三");
        ((EditText) realName.findViewById(R.id.input_id_card)).setText(idCard("11010119900307" + String.format("%03d", accounts)));
        click(realName.findViewById(R.id.btn_submit));
        Sdk.await("login", () -> results.last(2) != null && UserSession.getInstance().isBound());
        return account;
    }

    private static String idCard(String first17) {
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (first17.charAt(i) - '0') * weights[i];
        }
        return first17 + "10X98765432".charAt(sum % 11);
    }

    /** Waits until an activity of this class is started (skipping others); its intent. */
    static Intent started(Class<? extends Activity> type) {
        Intent[] found = new Intent[1];
        Sdk.await(type.getSimpleName(), () -> {
            Intent next;
            while ((next = Sdk.nextStarted()) != null) {
                if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Waits until the SDK starts an activity of this class and builds it. */
    static <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type, started(type)).setup().get();
    }

    /**
     * Clicks as a player would: not so soon after the last click that the SDK drops it. The SDK
     * keeps its click times across tests, while each test starts the clock afresh.
     */
    static void click(View view) {
        long wait = Math.max(600, lastClick + 600 - SystemClock.elapsedRealtime());
        ShadowLooper.idleMainLooper(wait, TimeUnit.MILLISECONDS);
        lastClick = SystemClock.elapsedRealtime();
        assertTrue(view.performClick());
    }

    /** Waits for a showing SDK dialog whose message contains this text. */
    static AlertDialog awaitDialog(String text) {
        AlertDialog[] found = new AlertDialog[1];
        Sdk.await("dialog \"" + text + "\"", () -> (found[0] = dialog(text)) != null);
        return found[0];
    }

    /** The latest showing dialog whose message contains this text, or null. */
    static AlertDialog dialog(String text) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d instanceof AlertDialog && d.isShowing()) {
                CharSequence message = Shadows.shadowOf((AlertDialog) d).getMessage();
                if (message != null && message.toString().contains(text)) {
                    return (AlertDialog) d;
                }
            }
        }
        return null;
    }

    static void clickPositive(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Sdk.await("dialog closed", () -> !dialog.isShowing());
    }

    /** Waits for a toast (a window of its own) with this text. */
    static void awaitToast(String text) {
        Sdk.await("toast \"" + text + "\"", () -> {
            for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
                if (hasText(root, text)) {
                    return true;
                }
            }
            return false;
        });
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
