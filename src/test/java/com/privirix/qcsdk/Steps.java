package com.privirix.qcsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import com.privirix.qcsdk.activity.NormalLoginDialogActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.RealNameDialogActivity;
import com.privirix.qcsdk.core.LogConfigManager;
import com.privirix.qcsdk.misc.UserSession;
import com.privirix.qcsdk.testing.Sdk;
import com.privirix.qcsdk.util.ActivityUtil;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
 * The steps the tests share, taken as a game and a player take them: privacy check and init,
 * logins, the SDK's screens and dialogs, typing and clicking.
 */
final class Steps {
    /** The SDK's singletons outlive a test; they stay initialised for the later tests of a class. */
    private static boolean initialised;
    private static int accounts;
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    private Steps() {
    }

    /**
     * Privacy check agreed (welcome dialog) and initSdk done with these options (with
     * "guest_mode":2 the SDK then logs a guest in by itself). In a later test of the same class
     * init only hands the SDK the new activity and callback, as a game's second call does. Each
     * call forgets the fast-click guard's times, as a new app start would.
     */
    static Sdk.Results init(Activity game, Sdk.Results results, String options) {
        forgetClicks();
        if (!initialised) {
            QCPlatform.getInstance().checkPrivacy(game, options, results);
            ok(nextDialog(null));
            results.await(25);
        }
        QCPlatform.getInstance().initSdk(game, options, results);
        if (!initialised) {
            assertTrue(results.await(1).startsWith("0 "));
            initialised = true;
        }
        return results;
    }

    /** init on a fresh game screen; returns it. */
    static Activity init(Sdk.Results results, String options) {
        Activity game = Sdk.gameActivity();
        init(game, results, options);
        return game;
    }

    /** init with no options, logged out; returns the game's screen. */
    static Activity initLoggedOut(Sdk.Results results) {
        Activity game = Sdk.gameActivity();
        if (initialised) {
            // the logout of a session an earlier test left reports to a recorder of its own
            loggedOut(init(game, new Sdk.Results(), "{}"));
        }
        init(game, results, "{}");
        return game;
    }

    /** Ends the session (if any), as the game's logout does, and waits for its callback 3. */
    static void loggedOut(Sdk.Results results) {
        if (UserSession.getInstance().getLoginState() != 0 || UserSession.getInstance().getType() != 0) {
            int before = count(results);
            QCPlatform.getInstance().logout();
            awaitAfter(results, before, 3);
        }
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
     * The login screen: the one that init opened (login_after_init) if it is next, else the one
     * that the game's login call with these options opens.
     */
    static NormalLoginDialogActivity openLogin(Activity game, String params) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (next == null || next.getComponent() == null
                || !NormalLoginDialogActivity.class.getName().equals(next.getComponent().getClassName())) {
            QCPlatformEx.getInstance().loginWithParams(game, params);
        }
        return open(NormalLoginDialogActivity.class);
    }

    /** The login screen with the agreement ticked. */
    static NormalLoginDialogActivity loginDialog(Activity game, String params) {
        NormalLoginDialogActivity login = openLogin(game, params);
        click(login, R.id.layout_check_box_protocol);
        return login;
    }

    /** Logs in with account and password on the login screen; the result is not awaited. */
    static void passwordLogin(Activity game, String account, String password) {
        NormalLoginDialogActivity login = openLogin(game, "{}");
        type(login, R.id.input_account, account);
        type(login, R.id.input_password, password);
        click(login.findViewById(R.id.layout_check_box_protocol));
        click(login.findViewById(R.id.btn_submit));
    }

    /** A password login; returns the session JSON of its successful callback. */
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

    /** Clicks the guest button of this login screen, agreement ticked; the result is not awaited. */
    static void guestLogin(NormalLoginDialogActivity login) {
        click(login.findViewById(R.id.layout_check_box_protocol));
        click(login.findViewById(R.id.btn_guest_login));
    }

    /** Submits the screen and returns the session JSON of the successful login callback. */
    static JSONObject submitForSession(Sdk.Results results, Activity screen) throws Exception {
        int before = count(results);
        click(screen, R.id.btn_submit);
        String result = awaitAfter(results, before, 2);
        assertTrue(result, result.startsWith("0 {"));
        return new JSONObject(result.substring(2));
    }

    /**
     * Logs a new account in with its password, unless one is, and fills in the real-name screen
     * that follows the first login of an account; returns the account name.
     */
    static String verifiedLogin(Activity game, Sdk.Results results) {
        if (UserSession.getInstance().getType() != 0) {
            return UserSession.getInstance().getOpenId();
        }
        String account = "1380013" + String.format("%04d", ++accounts);
        Sdk.server().addAccount(account, "pass1234");
        AccountManager.getInstance().loginWithPassword(game, account, "pass1234");
        RealNameDialogActivity realName = open(RealNameDialogActivity.class);
        type(realName, R.id.input_name, "张三");
        type(realName, R.id.input_id_card, idCard("11010119900307" + String.format("%03d", accounts)));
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

    /** Waits until the SDK starts an activity of this class (passing over others); its intent. */
    static Intent started(Class<? extends Activity> type) {
        Intent[] found = new Intent[1];
        Sdk.await(type.getSimpleName() + " started", () -> {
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
        ActivityController<T> controller = Robolectric.buildActivity(type, started(type)).setup();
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

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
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

    /** A player's click: a second after the last one, so that no fast-click guard swallows it. */
    static void click(View view) {
        pause();
        assertTrue("nothing handles the click on " + view, view.performClick());
    }

    /** A click on a screen opened here; the screens it finishes are destroyed. */
    static void click(Activity screen, int id) {
        click(screen.findViewById(id));
        ShadowLooper.idleMainLooper();
        destroyFinished();
    }

    /** The latest dialog once it is showing and is not the one given. */
    static AlertDialog nextDialog(Dialog previous) {
        Sdk.await("a dialog", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d != previous && d.isShowing();
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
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
            if (d instanceof AlertDialog && d.isShowing() && String.valueOf(message((AlertDialog) d)).contains(text)) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    static String message(AlertDialog dialog) {
        CharSequence m = shadowOf(dialog).getMessage();
        return m == null ? null : m.toString();
    }

    /** Presses a button of the dialog, as the player would, and waits for it to close. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        Sdk.await("dialog closed", () -> !dialog.isShowing());
    }

    static void ok(AlertDialog dialog) {
        press(dialog, DialogInterface.BUTTON_POSITIVE);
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

    /** How many reports start with this prefix. */
    static int count(Sdk.Results results, String prefix) {
        synchronized (results) {
            return (int) results.all.stream().filter(r -> r.startsWith(prefix)).count();
        }
    }
}
