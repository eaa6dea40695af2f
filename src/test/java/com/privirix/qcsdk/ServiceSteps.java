package com.privirix.qcsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.privirix.qcsdk.activity.NormalLoginDialogActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.testing.Sdk;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The steps the service tests (jobs 18-25) share: the game's privacy check and init with its
 * options, and answering the SDK's message dialogs.
 */
final class ServiceSteps {
    /** The SDK's singletons outlive a test; they stay initialised for the later tests of a class. */
    private static boolean started;

    private ServiceSteps() {
    }

    /**
     * Privacy check agreed and initSdk done with these options (with "guest_mode":2 the SDK then
     * logs a guest in by itself); returns the game's activity. In a later test of the same class
     * the calls only hand the SDK the new activity and callback, as a game's second call does.
     */
    static Activity start(Sdk.Results results, String options) {
        Activity game = Sdk.gameActivity();
        if (started) {
            QCPlatform.getInstance().checkPrivacy(game, options, results);
            QCPlatform.getInstance().initSdk(game, options, results);
            return game;
        }
        started = true;
        QCPlatform.getInstance().checkPrivacy(game, options, results);
        Sdk.await("welcome dialog", () -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        results.await(25);
        QCPlatform.getInstance().initSdk(game, options, results);
        assertTrue(results.await(1).startsWith("0 "));
        return game;
    }

    /**
     * Waits for the SDK to start its next activity (some start after a round trip, e.g. the login
     * screen after one-click login found no SIM) and opens it; it must be of this class.
     */
    static <T extends Activity> T open(Class<T> type) {
        Intent[] next = new Intent[1];
        Sdk.await(type.getSimpleName(), () -> (next[0] = Sdk.nextStarted()) != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /** Clicks the guest button of the login screen that a game's login call opens. */
    static void guestLogin(Activity game) {
        QCPlatformEx.getInstance().loginWithParams(game, "{}");
        NormalLoginDialogActivity login = open(NormalLoginDialogActivity.class);
        login.findViewById(R.id.layout_check_box_protocol).performClick();
        login.findViewById(R.id.btn_guest_login).performClick();
    }

    /** The message dialog that the SDK shows next (any dialog other than the given one). */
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

    /** Closes a message dialog with its button, as the player would. */
    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Sdk.await("dialog closed", () -> !dialog.isShowing());
    }
}
