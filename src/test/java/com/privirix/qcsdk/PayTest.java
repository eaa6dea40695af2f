/*
 * Runs the game's pay call from order JSON through the pay config request, the pay screen and the
 * Alipay, WeChat or QR order, and checks what callback 4 tells the game. Most tests init, log in a
 * verified account, count the "4 " results before acting and wait for that count to rise, so each
 * result is tied to its own action. Server behaviour is varied through Sdk.server() fields and
 * HttpUtil.READ_TIME_OUT, and each change is undone in a finally because those values outlive the
 * test. Alipay's answer is preset with PayTask.setNextResult, and WeChat's API is swapped in by
 * reflection.
 */
package com.privirix.qcsdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.alipay.sdk.app.PayTask;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.activity.PayNewDialogActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.RegisterBindDialogActivity;
import com.privirix.qcsdk.core.BaseTask;
import com.privirix.qcsdk.core.TaskDispatcher;
import com.privirix.qcsdk.core.WechatPayDelegate;
import com.privirix.qcsdk.misc.UserSession;
import com.privirix.qcsdk.testing.Sdk;
import com.privirix.qcsdk.testing.SdkTestRunner;
import com.privirix.qcsdk.util.QCSdkToolkit;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Pay → pay config → pay screen → Alipay, WeChat or QR order → callback 4. */
@RunWith(SdkTestRunner.class)
public class PayTest {
    /**
     * Counter behind gameOrderId. order() increments it before use, so the latest order is always
     * "G" + orders. It is static, so numbering carries on from test to test in the same JVM.
     */
    private static int orders;

    /** A new order of the game's, for 6 yuan unless a price is given. */
    static String order(String account, String price) {
        // For account a1 and price 6, the first call gives
        // {"account":"a1","roleId":"r1","productId":"gem60","productDesc":"60
        // gems","price":"6","gameOrderId":"G1"}.
        return "{\"account\":\"" + account + "\",\"roleId\":\"r1\",\"productId\":\"gem60\",\"productDesc\":\"60 gems\","
                + "\"price\":\"" + price + "\",\"gameOrderId\":\"G" + (++orders) + "\"}";
    }

    @Test
    public void aQrOrderIsReportedPaidOnceTheServerHasItPaidAndBackCancels() throws Exception {
        Activity game = Sdk.gameActivity();
        Sdk.Results results = Steps.init(game, new Sdk.Results(), "{}");
        String account = Steps.verifiedLogin(game, results);

        // the game forgets roleId: the pay screen refuses to pay, and back reports the cancel
        QCPlatformEx.getInstance().pay(game, order(account, "6").replace("\"roleId\":\"r1\",", ""));
        PayNewDialogActivity refused = Steps.open(PayNewDialogActivity.class);
        Steps.click(refused.findViewById(R.id.btn_submit));
        Steps.ok(Steps.awaitDialog(game.getString(R.string.qc_sdk_errcode_pay_fail)));
        Steps.click(refused.findViewById(R.id.btnBack));
        assertEquals("-1 {}", results.await(4));
        assertTrue(refused.isFinishing());

        QCPlatformEx.getInstance().pay(game, order(account, "6"));
        PayNewDialogActivity pay = Steps.open(PayNewDialogActivity.class);
        Steps.click(pay.findViewById(R.id.layout_pay_qrcode_zfb));
        ImageView qr = pay.findViewById(R.id.img_qrcode);
        Sdk.await("QR code", () -> qr.getDrawable() != null);
        // Choosing the QR sends no callback 4 yet. The one counted is the -1 from the refused
        // order.
        assertEquals(1, Steps.count(results, "4 "));

        // markPaid flags the latest order, which the screen's order queries then find paid. The
        // sleep lets several answers pile up, and a count of exactly 2 shows that paid is reported
        // only once.
        assertTrue(Sdk.server().markPaid("G" + orders));
        // the answers to the order queries come late (the main thread is busy): paid is told once
        Thread.sleep(7000);
        Sdk.await("paid", () -> Steps.count(results, "4 ") >= 2);
        assertEquals(2, Steps.count(results, "4 "));
        String paid = results.last(4);
        assertTrue(paid, paid.startsWith("0 {") && paid.contains("\"channel\":\"alipay\"")
                && paid.contains("\"gameOrderId\":\"G" + orders + "\""));
        assertTrue(pay.isFinishing());
    }

    @Test
    public void onlyTheChosenQrIsShownAndAnAnswerAfterTheScreenClosedIsDropped() throws Exception {
        Activity game = Sdk.gameActivity();
        Sdk.Results results = Steps.init(game, new Sdk.Results(), "{}");
        String account = Steps.verifiedLogin(game, results);

        // Alipay's QR, then WeChat's before Alipay's code has come: only WeChat's is shown
        QCPlatformEx.getInstance().pay(game, order(account, "6"));
        PayNewDialogActivity pay = Steps.open(PayNewDialogActivity.class);
        List<Bitmap> shown = new ArrayList<>();
        // Puts a view into the screen's imgQrcode field that records every bitmap it is given, not
        // only the last.
        ReflectionHelpers.setField(pay, "imgQrcode", new ImageView(pay) {
            @Override
            public void setImageBitmap(Bitmap bitmap) {
                shown.add(bitmap);
            }
        });
        Steps.click(pay.findViewById(R.id.layout_pay_qrcode_zfb));
        Steps.forgetClicks();
        // WeChat is chosen right after Alipay, before Alipay's code can come back.
        pay.findViewById(R.id.layout_pay_qrcode_wx).performClick();
        Sdk.await("a QR code", () -> !shown.isEmpty());
        // The wait and the looper run give Alipay's late answer time to arrive. A list holding
        // only the WeChat bitmap shows that answer was not shown.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList(ReflectionHelpers.getField(pay, "wechatQrBitmap")), shown);
        Steps.click(pay, R.id.btnBack);

        // the player closes the screen right after choosing a QR; the server refuses the order later
        QCPlatformEx.getInstance().pay(game, order(account, "0"));
        PayNewDialogActivity closed = Steps.open(PayNewDialogActivity.class);
        Steps.click(closed.findViewById(R.id.layout_pay_qrcode_zfb));
        closed.findViewById(R.id.btnBack).performClick();
        Steps.destroyFinished();
        Steps.ok(Steps.awaitDialog("订单金额不正确"));
    }

    @Test
    public void thePayConfigIsAskedForTheExactPriceInCents() {
        Activity game = Sdk.gameActivity();
        Sdk.Results results = Steps.init(game, new Sdk.Results(), "{}");
        String account = Steps.verifiedLogin(game, results);

        QCPlatformEx.getInstance().pay(game, order(account, "19.99"));
        Steps.open(PayNewDialogActivity.class);
        List<String> prices = Sdk.server().payConfigPrices();
        // The last price asked for is "1999" for "19.99". Truncating the double product 19.99 *
        // 100 would give 1998.
        assertEquals("1999", prices.get(prices.size() - 1));
    }

    @Test
    public void onlyALoggedInAccountMayPayAGuestIsAskedToBind() {
        Activity game = Sdk.gameActivity();
        Sdk.Results results = Steps.init(game, new Sdk.Results(), "{}");
        QCPlatformEx.getInstance().logout(game);
        // Waits for callback 3, so no account is logged in when the pay call comes.
        Sdk.await("logged out", () -> results.last(3) != null);
        // The refused payload echoes the order with status 2 and an empty channel. %d takes the
        // latest order number after each pay.
        String refused = "-1 {\"account\":\"guest\",\"roleId\":\"r1\",\"productId\":\"gem60\",\"productDesc\":\"60 gems\","
                + "\"price\":\"6\",\"gameOrderId\":\"G%d\",\"status\":\"2\",\"channel\":\"\"}";

        QCPlatformEx.getInstance().pay(game, order("guest", "6"));
        Steps.ok(Steps.awaitDialog(game.getString(R.string.qc_sdk_user_center_not_login)));
        assertEquals(String.format(refused, orders), results.await(4));

        // the login screen's guest button
        TaskDispatcher.getInstance().dispatch(game, BaseTask.TaskType.CreateGuest, null, BaseTask.TaskType.CreateGuest);
        Sdk.await("guest login", () -> UserSession.getInstance().getType() == 2 && results.last(2) != null);
        try {
            QCPlatformEx.getInstance().pay(game, order("guest", "6"));
            // The negative button declines the bind and reports the same -1 refusal on callback 4.
            Steps.awaitDialog(game.getString(R.string.qc_sdk_guest_cannot_pay))
                    .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            Sdk.await("callback 4", () -> Steps.count(results, "4 ") == 2);
            assertEquals(String.format(refused, orders), results.last(4));

            // The positive button opens the register-bind screen instead and reports nothing, so
            // the count stays at 2.
            QCPlatformEx.getInstance().pay(game, order("guest", "6"));
            Steps.awaitDialog(game.getString(R.string.qc_sdk_guest_cannot_pay))
                    .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertNotNull(Steps.open(RegisterBindDialogActivity.class));
            assertEquals(2, Steps.count(results, "4 "));
        } finally {
            // Logs the guest out in any case, so the later tests do not start with a guest
            // session.
            QCPlatformEx.getInstance().logout(game);
            Sdk.await("logged out", () -> UserSession.getInstance().getType() == 0);
        }
    }

    /** Pays one order through the Alipay app, which answers resultStatus; returns callback 4. */
    private static String alipay(Activity game, Sdk.Results results, String account, String resultStatus,
                                 String dialog) throws Exception {
        // Counting first ties the wait to this payment. The dialog named by the caller is the one
        // the SDK shows for resultStatus.
        long before = Steps.count(results, "4 ");
        PayTask.setNextResult(resultStatus);
        AccountManager.getInstance().pay(game, "alipay", new JSONObject(order(account, "6")));
        Steps.ok(Steps.awaitDialog(dialog));
        Sdk.await("callback 4", () -> Steps.count(results, "4 ") > before);
        return results.last(4);
    }

    @Test
    public void theAlipayResultDecidesWhatTheGameIsTold() throws Exception {
        Activity game = Sdk.gameActivity();
        Sdk.Results results = Steps.init(game, new Sdk.Results(), "{}");
        String account = Steps.verifiedLogin(game, results);

        // Result 9000 is reported as 0 with status 1, the alipay channel and this order's id.
        PayTask.setNextResult("9000");
        AccountManager.getInstance().pay(game, "alipay", new JSONObject(order(account, "6")));
        String paid = results.await(4);
        assertTrue(paid, paid.startsWith("0 {") && paid.contains("\"status\":\"1\"")
                && paid.contains("\"channel\":\"alipay\"") && paid.contains("\"gameOrderId\":\"G" + orders + "\""));

        // 8000, 4000 and 6002 each show their own dialog, the last with the status in brackets,
        // and all report -2 with status 0.
        String failed = "-2 {\"status\":\"0\"";
        assertTrue(alipay(game, results, account, "8000", game.getString(R.string.qc_sdk_errcode_pay_confirm)).startsWith(failed));
        assertTrue(alipay(game, results, account, "4000", game.getString(R.string.qc_sdk_errcode_sys_busy)).startsWith(failed));
        assertTrue(alipay(game, results, account, "6002",
                game.getString(R.string.qc_sdk_errcode_pay_fail) + "(6002)").startsWith(failed));

        // the player cancels in Alipay (the stand-in's own answer): told nothing, the order stays open
        long before = Steps.count(results, "4 ");
        AccountManager.getInstance().pay(game, "alipay", new JSONObject(order(account, "6")));
        Steps.awaitToast(game.getString(R.string.qc_sdk_errcode_pay_cancel));
        // Idling the main looper runs whatever was queued, so an unchanged count shows that no
        // callback 4 was sent after the cancel toast.
        ShadowLooper.idleMainLooper();
        assertEquals(before, Steps.count(results, "4 "));
    }

    /** The game pays and the pay config fails: a dialog, then a failed payment. */
    private static void payConfigFails(Activity game, Sdk.Results results, String account) {
        long before = Steps.count(results, "4 ");
        QCPlatformEx.getInstance().pay(game, order(account, "6"));
        Steps.ok(Steps.awaitDialog(game.getString(R.string.qc_sdk_errcode_preorder_fail2)));
        Sdk.await("callback 4", () -> Steps.count(results, "4 ") > before);
        // The failure echoes price, productDesc and productId from the order, leaves out account,
        // roleId and gameOrderId, and adds status 0 with an empty channel and an empty extra.
        assertEquals("-2 {\"price\":\"6\",\"productDesc\":\"60 gems\",\"status\":\"0\",\"channel\":\"\",\"extra\":\"\","
                + "\"productId\":\"gem60\"}", results.last(4));
    }

    @Test
    public void failedOrdersAndAMissingWeChatEndInAFailedPayment() throws Exception {
        Activity game = Sdk.gameActivity();
        Sdk.Results results = Steps.init(game, new Sdk.Results(), "{}");
        String account = Steps.verifiedLogin(game, results);

        // the pay config cannot be had, cannot be read, or keeps timing out
        String payConfig = Sdk.server().payConfig;
        int readTimeout = HttpUtil.READ_TIME_OUT;
        try {
            // Three failures in turn: a config that is not JSON, an HTML body in place of the
            // reply, and a reply held 1000 ms against a 300 ms read timeout. bodies is cleared
            // before the hold, so the third failure comes from the timeout alone.
            Sdk.server().payConfig = "not json";
            payConfigFails(game, results, account);
            Sdk.server().bodies.put("/v3/pay/config", "<html>502 Bad Gateway</html>");
            payConfigFails(game, results, account);
            Sdk.server().bodies.remove("/v3/pay/config");
            Sdk.server().holds.put("/v3/pay/config", 1000L);
            HttpUtil.READ_TIME_OUT = 300;
            payConfigFails(game, results, account);
        } finally {
            Sdk.server().payConfig = payConfig;
            Sdk.server().bodies.remove("/v3/pay/config");
            Sdk.server().holds.remove("/v3/pay/config");
            HttpUtil.READ_TIME_OUT = readTimeout;
        }

        // the server refuses the order: its message is shown
        long before = Steps.count(results, "4 ");
        // Price 0 is refused by the server, whose message is shown, and the failure carries the
        // alipay channel.
        AccountManager.getInstance().pay(game, "alipay", new JSONObject(order(account, "0")));
        Steps.ok(Steps.awaitDialog("订单金额不正确"));
        Sdk.await("callback 4", () -> Steps.count(results, "4 ") > before);
        assertTrue(results.last(4), results.last(4).startsWith("-2 {\"status\":\"0\"")
                && results.last(4).contains("\"channel\":\"alipay\""));

        // WeChat is not installed here
        long before2 = Steps.count(results, "4 ");
        // Channel "wechat" is reported with channel "wxpay" in the payload.
        AccountManager.getInstance().pay(game, "wechat", new JSONObject(order(account, "6")));
        Steps.ok(Steps.awaitDialog(game.getString(R.string.qc_sdk_wechat_not_install)));
        Sdk.await("callback 4", () -> Steps.count(results, "4 ") > before2);
        assertTrue(results.last(4), results.last(4).startsWith("-2 {\"status\":\"0\"")
                && results.last(4).contains("\"channel\":\"wxpay\""));
    }

    @Test
    public void aWeChatOrderIsHandedToWeChatForTheGamesApp() throws Exception {
        Activity game = Sdk.gameActivity();
        Sdk.Results results = Steps.init(game, new Sdk.Results(), "{}");
        String account = Steps.verifiedLogin(game, results);

        // WeChat, which is not installed here: its API takes the request that the SDK hands it
        List<PayReq> sent = new ArrayList<>();
        WechatPayDelegate wechat = WechatPayDelegate.getInstance();
        // init creates the API, which is kept so the finally can restore it. The proxy records the
        // PayReq given to sendReq and answers true to every other call.
        wechat.init();
        IWXAPI api = ReflectionHelpers.getField(wechat, "wxApi");
        ReflectionHelpers.setField(wechat, "wxApi", Proxy.newProxyInstance(IWXAPI.class.getClassLoader(),
                new Class<?>[]{IWXAPI.class}, (proxy, method, args) ->
                        "sendReq".equals(method.getName()) ? sent.add((PayReq) args[0]) : true));
        try {
            AccountManager.getInstance().pay(game, "wechat", new JSONObject(order(account, "6")));
            Sdk.await("PayReq", () -> !sent.isEmpty());
            // The request carries the app id read from the manifest's WechatAppID entry.
            assertEquals(QCSdkToolkit.getManifestData("WechatAppID"), sent.get(0).appId);
        } finally {
            ReflectionHelpers.setField(wechat, "wxApi", api);
        }
    }
}
