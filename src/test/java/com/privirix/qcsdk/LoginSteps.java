package com.privirix.qcsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.TextView;

import com.privirix.qcsdk.activity.NormalLoginDialogActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.misc.UserSession;
import com.privirix.qcsdk.testing.Sdk;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Steps the login tests share: init as a game does it, the SDK's dialogs, its screens. */
final class LoginSteps {
    private static boolean initialised;
    private static long lastClick;
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    private LoginSteps() {
    }

    /**
     * Brings the SDK to "initialised" (welcome dialog agreed, callback 1 0) with these options;
     * later calls in the same class only hand the SDK a fresh recorder, as a repeated initSdk does.
     * The log host turns the heartbeat switch off, so that an account without a real name gets its
     * login reported at once (real-name holds are job 13's).
     */
    static Sdk.Results init(Activity game, String params) {
        Sdk.Results results = new Sdk.Results();
        if (!initialised) {
            Sdk.server().logConfig = "{\"heart\":{\"second\":60,\"switch\":0},"
                    + "\"action\":{\"second\":5,\"number\":5},\"bug\":{\"type\":1,\"qc\":{\"second\":5,\"number\":5}}}";
        }
        QCPlatform.getInstance().initSdk(game, params, results);
        if (!initialised) {
            Sdk.await("welcome dialog", () -> ShadowDialog.getLatestDialog() != null);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals("0 ", results.await(1));
            initialised = true;
        }
        return results;
    }

    /** Ends a session that an earlier test left, as the game's logout does. */
    static void loggedOut(Sdk.Results results) {
        if (UserSession.getInstance().getLoginState() != 0) {
            int before = count(results);
            QCPlatform.getInstance().logout();
            awaitAfter(results, before, 3);
        }
    }

    /** Opens the login dialog as the game's login call does, with the agreement ticked. */
    static NormalLoginDialogActivity loginDialog(Activity game, String params) {
        QCPlatformEx.getInstance().loginWithParams(game, params);
        NormalLoginDialogActivity dialog = openStarted(NormalLoginDialogActivity.class);
        click(dialog, R.id.layout_check_box_protocol);
        return dialog;
    }

    /** Submits the dialog and returns the session JSON of the successful login callback. */
    static JSONObject submitForSession(Sdk.Results results, Activity dialog) throws Exception {
        int before = count(results);
        click(dialog, R.id.btn_submit);
        String result = awaitAfter(results, before, 2);
        assertTrue(result, result.startsWith("0 {"));
        return new JSONObject(result.substring(2));
    }

    static JSONObject passwordLogin(Activity game, Sdk.Results results, String account, String password) throws Exception {
        NormalLoginDialogActivity dialog = loginDialog(game, "{}");
        type(dialog, R.id.input_account, account);
        type(dialog, R.id.input_password, password);
        return submitForSession(results, dialog);
    }

    /** An SMS-code login in the dialog; the phone must not have an unused code waiting. */
    static JSONObject smsLogin(Activity game, Sdk.Results results, String phone) throws Exception {
        NormalLoginDialogActivity dialog = loginDialog(game, "{}");
        click(dialog, R.id.btn_switch_code_login);
        type(dialog, R.id.input_account, phone);
        click(dialog, R.id.btn_request_security_code);
        Sdk.await("SMS code", () -> Sdk.server().lastSmsCode(phone) != null);
        type(dialog, R.id.input_security_code, Sdk.server().lastSmsCode(phone));
        return submitForSession(results, dialog);
    }

    /** The showing SDK dialog whose message holds this text. */
    static AlertDialog awaitDialog(String text) {
        AlertDialog[] found = new AlertDialog[1];
        Sdk.await("dialog \"" + text + "\"", () -> (found[0] = dialogWith(text)) != null);
        return found[0];
    }

    static AlertDialog dialogWith(String text) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                TextView message = dialog.findViewById(android.R.id.message);
                if (message != null && message.getText().toString().contains(text)) {
                    return (AlertDialog) dialog;
                }
            }
        }
        return null;
    }

    static void confirm(String text) {
        awaitDialog(text).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Opens the next activity of this class that the SDK started, passing over others. */
    static <T extends Activity> T openStarted(Class<T> type) {
        Intent[] found = new Intent[1];
        Sdk.await(type.getSimpleName() + " started", () -> {
            Intent intent;
            while ((intent = Sdk.nextStarted()) != null) {
                if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        ActivityController<T> controller = Robolectric.buildActivity(type, found[0]).setup();
        screens.add(controller);
        return controller.get();
    }

    /** What Android does after a finish(): the finished screens opened here are destroyed. */
    static void destroyFinished() {
        for (ActivityController<?> controller : new ArrayList<>(screens)) {
            if (controller.get().isFinishing()) {
                screens.remove(controller);
                controller.pause().stop().destroy();
            }
        }
    }

    /** The class names of the activities started since the last look. */
    static List<String> drainStarted() {
        List<String> names = new ArrayList<>();
        Intent intent;
        while ((intent = Sdk.nextStarted()) != null) {
            names.add(intent.getComponent() != null ? intent.getComponent().getClassName() : String.valueOf(intent));
        }
        return names;
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * A player's click: a second after the last one, so no fast-click guard swallows it. The
     * sandbox clock starts afresh with each test while the guard's times stay, hence the wait
     * from the last click rather than from now.
     */
    static void click(Activity screen, int id) {
        ShadowLooper.idleMainLooper(Math.max(1000, lastClick + 1000 - SystemClock.elapsedRealtime()), TimeUnit.MILLISECONDS);
        lastClick = SystemClock.elapsedRealtime();
        if (!screen.findViewById(id).performClick()) {
            fail("nothing handles the click on " + screen.getResources().getResourceEntryName(id));
        }
        ShadowLooper.idleMainLooper();
        destroyFinished();
    }

    /** The callback of this request made after the given number of reports. */
    static String awaitAfter(Sdk.Results results, int before, int request) {
        String[] found = new String[1];
        Sdk.await("callback " + request, () -> {
            synchronized (results) {
                for (int i = before; i < results.all.size(); i++) {
                    if (results.all.get(i).startsWith(request + " ")) {
                        found[0] = results.all.get(i).substring(String.valueOf(request).length() + 1);
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    static int count(Sdk.Results results) {
        synchronized (results) {
            return results.all.size();
        }
    }
}
