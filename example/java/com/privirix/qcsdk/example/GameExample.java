package com.privirix.qcsdk.example;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.privirix.qcsdk.QCPlatform;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.activity.NormalLoginDialogActivity;
import com.privirix.qcsdk.activity.PayNewDialogActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.RealNameDialogActivity;
import com.privirix.qcsdk.activity.RegisterDialogActivity;
import com.privirix.qcsdk.misc.QCSDKUnityCallback;
import com.privirix.qcsdk.testing.Sdk;
import com.privirix.qcsdk.testing.SdkTestRunner;
import com.unity3d.player.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the SDK the way a Unity game does, under Robolectric, against the stand-in server that
 * SdkTestRunner starts in this JVM (qcsdk.host points the SDK at it). The player's part is done
 * on the SDK's own screens: typing into their fields and clicking their buttons. Every result
 * that reaches the game is printed by the UnityPlayer stand-in as a "UnitySendMessage" line.
 *
 *   mvn -B -q test -Dtest=GameExample -Dsurefire.failIfNoSpecifiedTests=false \
 *       -Daccount=13800000000 -Dpassword=abc12345
 *
 * Not a test: its name is outside surefire's default includes, so plain "mvn test" skips it.
 */
@RunWith(SdkTestRunner.class)
public class GameExample {
    private static final String ACCOUNT = System.getProperty("account", "13800000000");
    private static final String PASSWORD = System.getProperty("password", "abc12345");
    private static final String REAL_NAME = System.getProperty("realName", "张三");
    /** A made-up number of the right form: 18 digits, a birth date and a valid check digit. */
    private static final String ID_CARD = System.getProperty("idCard", "11010519491231002X");

    /** The game's callback: QCSDKUnityCallback sends each result on; this copy lets the game wait. */
    private final List<String> results = new ArrayList<>();
    private final QCSDKUnityCallback unityCallback = new QCSDKUnityCallback() {
        @Override
        public void callback(int type, int result, String payload) {
            super.callback(type, result, payload);
            synchronized (results) {
                results.add(type + " " + result);
            }
        }
    };

    @Test
    public void playTheGame() {
        say("Account " + ACCOUNT + ", password " + PASSWORD + " (set them with -Daccount=... -Dpassword=...)");
        Activity game = Sdk.gameActivity();

        say("MainApplication.Init / initJPush: share SDK and push callback set up");
        MainApplication.Init();
        MainApplication.initJPush();

        say("checkPrivacy: the player agrees on the welcome dialog");
        QCPlatform.getInstance().checkPrivacy(game, "{\"login_after_init\":false}", unityCallback);
        Sdk.await("welcome dialog", () -> ShadowDialog.getLatestDialog() != null);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitResult(25);

        say("initSdk");
        QCPlatform.getInstance().initSdk(game, "{\"login_after_init\":false}", unityCallback);
        awaitResult(1);

        say("login: the login screen opens; the player registers " + ACCOUNT);
        QCPlatformEx.getInstance().loginWithParams(game, "{}");
        NormalLoginDialogActivity login = open(NormalLoginDialogActivity.class);
        click(login, R.id.btn_register);
        RegisterDialogActivity register = open(RegisterDialogActivity.class);
        type(register, R.id.input_account, ACCOUNT);
        click(register, R.id.btn_request_security_code);
        Sdk.await("SMS code", () -> Sdk.server().lastSmsCode(ACCOUNT) != null);
        String code = Sdk.server().lastSmsCode(ACCOUNT);
        say("the player reads the SMS code " + code + " and types it with the password");
        type(register, R.id.input_security_code, code);
        type(register, R.id.input_password, PASSWORD);
        click(register, R.id.layout_check_box_protocol);
        click(register, R.id.btn_submit);

        say("the new account has no real name yet: the SDK asks for it, and holds the login until then");
        RealNameDialogActivity realName = open(RealNameDialogActivity.class);
        type(realName, R.id.input_name, REAL_NAME);
        type(realName, R.id.input_id_card, ID_CARD);
        click(realName, R.id.btn_submit);
        awaitResult(2);

        say("MainApplication.openAppPage(\"notice\"): the server's jump config for that flag opens a page");
        Sdk.server().jumpConfigs.put("notice", "{\"url\":\"" + Sdk.server().baseUrl()
                + "/standin/page/notice\",\"type\":\"webview\",\"appid\":\"\"}");
        MainApplication.openAppPage("notice");
        Sdk.await("page", () -> peekStarted() != null);
        Intent page = Sdk.nextStarted();
        say("the SDK opened " + page.getComponent().getShortClassName() + " on "
                + page.getStringExtra("extra_url"));

        say("pay 6.00 for 60 gems: the player picks Alipay on the pay screen");
        QCPlatformEx.getInstance().pay(game, "{\"account\":\"" + ACCOUNT + "\",\"roleId\":\"r1\",\"productId\":\"gems60\","
                + "\"productDesc\":\"60 gems\",\"gameOrderId\":\"G" + System.currentTimeMillis() + "\",\"price\":\"6.00\"}");
        PayNewDialogActivity pay = open(PayNewDialogActivity.class);
        click(pay, R.id.layout_pay_alipay);
        click(pay, R.id.btn_submit);
        Sdk.await("Alipay's answer", () -> ShadowLog.getLogsForTag("ApliayDelegate").stream()
                .anyMatch(log -> log.msg.startsWith("pay result")));
        say("Alipay (a stand-in: nothing is paid here) answers unpaid; the pay screen stays, the player closes it");
        click(pay, R.id.btnBack);
        awaitResult(4);

        say("logout");
        QCPlatform.getInstance().logout();
        awaitResult(3);

        say("Results that reached the game (request result): " + results);
    }

    private static void say(String line) {
        System.out.println();
        System.out.println("[game] " + line);
    }

    private void awaitResult(int request) {
        Sdk.await("result " + request, () -> {
            synchronized (results) {
                for (String r : results) {
                    if (r.startsWith(request + " ")) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /** The next screen the SDK starts, built as Android would build it. */
    private static <T extends Activity> T open(Class<T> screen) {
        Sdk.await(screen.getSimpleName(), () -> peekStarted() != null);
        return Sdk.openNext(screen);
    }

    private static Intent peekStarted() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    /** A player's tap: a moment passes first, as between real taps (the screens drop double taps). */
    private static void click(Activity screen, int id) {
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        screen.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }
}
