/*
 * Drives the SDK's page and app jumps against the test server and checks the outcome of each one.
 * Each test first initialises the SDK through Steps.init. It then calls a public jump method and
 * checks either the Intent that Robolectric recorded as started or the dialog the SDK showed. Jump
 * targets come from the server's jumpConfigs map, keyed by flag. Failures are collected as strings
 * through an HttpReqFailCb lambda. The started() helper polls Sdk.nextStarted until an Intent
 * arrives, so each expected launch is consumed in order. install() registers fake packages with
 * the shadow package manager so that app-presence checks pass.
 */
package com.privirix.qcsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.SDKBrowserActivity;
import com.privirix.qcsdk.misc.HttpReqFailCb;
import com.privirix.qcsdk.testing.Sdk;
import com.privirix.qcsdk.testing.SdkTestRunner;
import com.unity3d.player.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** Join QQ group, and jump / open page / open channel. */
@RunWith(SdkTestRunner.class)
public class JumpTest {

    @Test
    public void pagesOpenByTheServersJumpConfigAndFailuresReachTheFailCallback() {
        StandInServer server = Sdk.server();
        String page = server.baseUrl() + "/standin/page/notice";
        // Each config maps a flag to a JSON reply with url, type and appid, and the type picks the
        // opener. The no-url and broken entries exercise a missing url and an unparsable body.
        server.jumpConfigs.put("notice", "{\"url\":\"" + page + "\",\"type\":\"webview\",\"appid\":\"\"}");
        server.jumpConfigs.put("site", "{\"url\":\"" + page + "\",\"type\":\"url\",\"appid\":\"\"}");
        server.jumpConfigs.put("mini", "{\"url\":\"pages/index\",\"type\":\"wechat\",\"appid\":\"gh_0001\"}");
        server.jumpConfigs.put("no-url", "{\"type\":\"webview\",\"appid\":\"\"}");
        server.jumpConfigs.put("broken", "not json");
        // Steps.init returns the game activity that the jumps below are launched from.
        Activity game = Steps.init(new Sdk.Results(), "{\"login_after_init\":false}");

        // Unity's MainApplication.openAppPage: a web page opens in the SDK's browser.
        MainApplication.openAppPage("notice");
        // started() waits until the config reply arrives and the SDK launches its browser, so the
        // asserts below see that first Intent.
        Intent browser = started();
        assertEquals(SDKBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(page, browser.getStringExtra("extra_url"));

        // A flag the server does not know: its message is shown and the fail callback told.
        List<String> fails = new ArrayList<>();
        // The lambda joins message, code and exception text with spaces, so each failure becomes
        // one comparable string.
        HttpReqFailCb failCb = (msg, code, e) -> fails.add(msg + " " + code + " " + e.getMessage());
        QCPlatform.getInstance().openAppPage("nope", failCb);
        AlertDialog dialog = Steps.nextDialog(null);
        assertEquals("未找到跳转配置", Steps.message(dialog));
        // The expected string shows the split: the jump-config URL arrives as the message, 404 as
        // the code, and the server's text as the exception message.
        assertEquals("[" + ServerUrls.jumpConfigUrl + " 404 未找到跳转配置]", fails.toString());
        Steps.ok(dialog);

        // type url: the system browser; wechat: the mini program, here WeChat is not installed.
        QCPlatformEx.getInstance().jumpThirdParty(game, "site", "from-test", failCb);
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(page, view.getDataString());
        QCPlatformEx.getInstance().jumpThirdParty(game, "mini", failCb);
        dialog = Steps.nextDialog(dialog);
        // No package for the mini-program target is installed in the shadow package manager, so
        // the SDK shows its not-installed string instead of launching.
        assertEquals(game.getString(R.string.qc_sdk_wechat_not_install), Steps.message(dialog));
        Steps.ok(dialog);

        // A reply without the target (-2), a server failure (its HTTP code) and a refusal without
        // data (its code and message) reach failCb too.
        fails.clear();
        QCPlatformEx.getInstance().jumpThirdParty(game, "no-url", failCb);
        // Sdk.await polls because the failure is reported only after the config request returns.
        Sdk.await("fail -2", () -> fails.size() == 1);
        assertTrue(fails.get(0), fails.get(0).startsWith(ServerUrls.jumpConfigUrl + " -2 "));
        QCPlatformEx.getInstance().jumpThirdParty(game, "broken", failCb);
        Sdk.await("fail 500", () -> fails.size() == 2);
        // The body that is not JSON ends in a 500 failure, as this assert checks, rather than in
        // the -2 of a reply without a url.
        assertTrue(fails.get(1), fails.get(1).startsWith(ServerUrls.jumpConfigUrl + " 500 "));
        // Overriding the body for the jump path turns every jump-config reply into a refusal. The
        // finally block removes it so that a failed wait does not leave the override in place for
        // later requests.
        server.bodies.put("/v3/config/jump", "{\"code\":403,\"message\":\"活动已结束\"}");
        try {
            QCPlatformEx.getInstance().jumpThirdParty(game, "notice", failCb);
            Sdk.await("fail 403", () -> fails.size() == 3);
        } finally {
            server.bodies.remove("/v3/config/jump");
        }
        assertEquals(ServerUrls.jumpConfigUrl + " 403 活动已结束", fails.get(2));
        // None of the failing jumps may launch anything; the earlier launches were already
        // consumed by started().
        assertNull(Sdk.nextStarted());
    }

    @Test
    public void joiningTheQQGroupOpensQQWithTheConfiguredKeyOrSaysQQIsMissing() {
        StandInServer server = Sdk.server();
        Activity game = Steps.init(new Sdk.Results(), "{\"login_after_init\":false}");

        // No group configured: the server's message, nothing opened.
        server.qqGroupKey = "";
        QCPlatformEx.getInstance().joinQQGroup(game);
        AlertDialog dialog = Steps.nextDialog(null);
        assertEquals("暂未开放QQ群", Steps.message(dialog));
        Steps.ok(dialog);
        assertNull(Sdk.nextStarted());

        // QQ missing: the "not installed" message.
        server.qqGroupKey = "k0001";
        // checkActivities(true) makes Robolectric's startActivity throw when no registered
        // activity resolves the Intent, so opening the group page fails as if the app were absent.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        QCPlatformEx.getInstance().joinQQGroup(game);
        dialog = Steps.nextDialog(dialog);
        assertEquals(game.getString(R.string.qc_sdk_qq_not_install), Steps.message(dialog));
        Steps.ok(dialog);

        // QQ installed: its group page opens with the key.
        ComponentName qq = new ComponentName("com.tencent.mobileqq", "com.tencent.open.agent.JumpActivity");
        // The filter matches a VIEW Intent with this scheme, so the SDK's Intent now resolves to
        // the added component and the launch goes through.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mqqopensdkapi");
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(qq);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(qq, filter);
        QCPlatformEx.getInstance().joinQQGroup(game);
        Intent join = started();
        assertTrue(join.getDataString(), join.getDataString().startsWith("mqqopensdkapi://bizAgent/qm/qr?url="));
        // The key k0001 appears at the end of the data string in URL-encoded form, inside the url
        // query value.
        assertTrue(join.getDataString(), join.getDataString().endsWith("%26k%3Dk0001"));
    }

    @Test
    public void liveRoomsOpenInTheirAppsOrFallBack() {
        Activity game = Steps.init(new Sdk.Results(), "{\"login_after_init\":false}");
        QCPlatformEx sdk = QCPlatformEx.getInstance();
        String room = "https://live.example/room/1";

        // Not installed: the "not installed" message, nothing opened.
        sdk.openChannel(game, room, "douyin", null);
        AlertDialog dialog = Steps.nextDialog(null);
        assertEquals(game.getString(R.string.qc_sdk_no_install), Steps.message(dialog));
        Steps.ok(dialog);
        assertNull(Sdk.nextStarted());

        // Weibo missing but a web room given: the web room opens instead.
        sdk.openChannel(game, room, "weibo", "https://m.live.example/room/1");
        assertEquals("https://m.live.example/room/1", started().getDataString());

        // install() makes the package visible to the SDK's presence check for the matching
        // channel.
        install(game, "com.ss.android.ugc.aweme");
        sdk.openChannel(game, room, "douyin", null);
        Intent douyin = started();
        assertEquals(Intent.ACTION_VIEW, douyin.getAction());
        assertEquals(room, douyin.getDataString());

        install(game, "tv.danmaku.bili");
        sdk.openChannel(game, room, "bilibili", null);
        Intent bili = started();
        // This channel is opened through an explicit component in its package, not only by action
        // and data.
        assertEquals(new ComponentName("tv.danmaku.bili", "tv.danmaku.bili.ui.intent.IntentHandlerActivity"), bili.getComponent());
        assertEquals(room, bili.getDataString());

        // Toutiao not running: its app is woken with a first scheme, the room follows 1 s later.
        install(game, "com.ss.android.article.news");
        sdk.openChannel(game, room, "toutiao", null);
        assertTrue(started().getDataString().startsWith("snssdk141://"));
        assertNull(Sdk.nextStarted());
        // Advancing the main looper by 1 s runs the delayed post that sends the room Intent.
        idleMainLooper(1, TimeUnit.SECONDS);
        Intent toutiao = started();
        assertEquals("com.ss.android.article.news", toutiao.getComponent().getPackageName());
        assertEquals(room, toutiao.getDataString());

        // Unknown or empty channel types open nothing.
        sdk.openChannel(game, room, "webview", null);
        sdk.openChannel(game, room, "", null);
        assertNull(Sdk.nextStarted());
        // The identity check shows that no dialog appeared after the first not-installed message,
        // so unknown and empty types fail silently.
        assertTrue(dialog == ShadowDialog.getLatestDialog());
    }

    /**
     * A one-element array lets the lambda store the polled Intent, because a lambda cannot assign
     * a local variable. Each call consumes one started Intent.
     */
    private static Intent started() {
        Intent[] next = new Intent[1];
        Sdk.await("an activity started", () -> (next[0] = Sdk.nextStarted()) != null);
        return next[0];
    }

    private static void install(Activity game, String packageName) {
        // Setting applicationInfo alongside packageName lets the shadow package manager list the
        // package for lookups by name.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(game.getPackageManager()).installPackage(info);
    }
}
