/*
 * Plays WeChat's side of the OpenSDK channel: it builds the intents WeChat would send to the pay
 * and share entry activities and starts those activities with them. It then checks what reaches
 * the game's recorder and whether the entry screen finishes. The pay tests first init, log in a
 * verified account and open a WeChat QR order through weChatOrder. The share test needs no init.
 */
package com.privirix.qcsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.privirix.qcsdk.activity.PayNewDialogActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.basewx.wxapi.WXEntryActivity;
import com.privirix.qcsdk.plugin.wechat.wxapi.WXPayEntryActivity;
import com.privirix.qcsdk.testing.Sdk;
import com.privirix.qcsdk.testing.SdkTestRunner;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * WeChat hands its answers to WXPayEntryActivity (pay results → callback 4) and
 * WXEntryActivity (share results, mini programs, messages), through the OpenSDK's own channel.
 */
@RunWith(SdkTestRunner.class)
public class WechatResultTest {

    /** The intent that WeChat sends this app's entry activity with this message, built by the OpenSDK. */
    private static Intent fromWeChat(Class<? extends Activity> entry, Bundle message) {
        Context app = RuntimeEnvironment.getApplication();
        // The token key marks the bundle as coming through WeChat's channel; the first test
        // removes it again to check that the entry activity ignores such an intent.
        message.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = entry.getName();
        args.content = "weixin://sendresp?appid=wx0000000000000000";
        args.bundle = message;
        args.launchMode = 0;
        // The intent that send starts is read back from the queue of started activities by
        // Steps.started, which passes over any other starts queued before it.
        assertTrue(MMessageActV2.send(app, args));
        return Steps.started(entry);
    }

    private static Bundle bundle(BaseResp resp) {
        Bundle bundle = new Bundle();
        // Serialises the response into the bundle form that the OpenSDK reads back on the
        // receiving side.
        resp.toBundle(bundle);
        return bundle;
    }

    private static Bundle payResult(int errCode, String errStr) {
        // A pay response with the given error code and text; prepayId is a fixed value that no
        // test checks.
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.errStr = errStr;
        resp.prepayId = "wx-prepay";
        return bundle(resp);
    }

    private static <T extends Activity> T deliver(Class<T> entry, Intent intent) {
        // setup() takes the entry activity through creation and resume with WeChat's intent, as a
        // delivery would, so the answer is handled before this returns the activity.
        return Robolectric.buildActivity(entry, intent).setup().get();
    }

    /** A WeChat order of the game's is waiting for WeChat's answer: a WeChat QR order on the pay screen. */
    private static void weChatOrder(Activity game, String account) {
        QCPlatformEx.getInstance().pay(game, PayTest.order(account, "6"));
        PayNewDialogActivity pay = Steps.open(PayNewDialogActivity.class);
        // Choosing the WeChat QR option makes the pay screen draw a QR code; waiting for the
        // drawable makes sure the order exists before any answer is delivered.
        Steps.click(pay.findViewById(R.id.layout_pay_qrcode_wx));
        ImageView qr = pay.findViewById(R.id.img_qrcode);
        Sdk.await("QR code", () -> qr.getDrawable() != null);
    }

    @Test
    public void weChatsPayResultReachesTheGameAndOtherSendersAreIgnored() {
        Activity game = Sdk.gameActivity();
        Sdk.Results results = Steps.init(game, new Sdk.Results(), "{}");
        weChatOrder(game, Steps.verifiedLogin(game, results));

        Intent forged = fromWeChat(WXPayEntryActivity.class, payResult(BaseResp.ErrCode.ERR_OK, null));
        forged.removeExtra("wx_token_key");
        WXPayEntryActivity ignored = deliver(WXPayEntryActivity.class, forged);
        // Idling the main looper first lets any posted work run, so the still-open screen and the
        // missing callback 4 show that the intent without a token was not acted on.
        ShadowLooper.idleMainLooper();
        assertFalse(ignored.isFinishing());
        assertNull(results.last(4));

        // The same answer with its token reaches the game as callback 4, with status 1 and channel
        // wxpay, and the entry screen finishes.
        WXPayEntryActivity entry = deliver(WXPayEntryActivity.class,
                fromWeChat(WXPayEntryActivity.class, payResult(BaseResp.ErrCode.ERR_OK, null)));
        String paid = results.await(4);
        assertTrue(paid, paid.startsWith("0 {\"status\":\"1\"") && paid.contains("\"channel\":\"wxpay\""));
        assertTrue(entry.isFinishing());
    }

    @Test
    public void aCancelledWeChatPaymentIsNotReportedAndAFailedOneIs() {
        Activity game = Sdk.gameActivity();
        Sdk.Results results = Steps.init(game, new Sdk.Results(), "{}");
        weChatOrder(game, Steps.verifiedLogin(game, results));

        WXPayEntryActivity cancelled = deliver(WXPayEntryActivity.class,
                fromWeChat(WXPayEntryActivity.class, payResult(BaseResp.ErrCode.ERR_USER_CANCEL, null)));
        // A user cancel closes the entry screen and shows the cancel toast, but even after pending
        // main-thread work has run, nothing is reported to the game.
        Sdk.await("closed", cancelled::isFinishing);
        Steps.awaitToast(game.getString(R.string.qc_sdk_errcode_pay_cancel));
        ShadowLooper.idleMainLooper();
        assertNull(results.last(4));

        WXPayEntryActivity failed = deliver(WXPayEntryActivity.class,
                fromWeChat(WXPayEntryActivity.class, payResult(BaseResp.ErrCode.ERR_COMM, "签名错误")));
        // ERR_COMM is -1, so the failure dialog's message ends with that code and WeChat's text in
        // brackets. The test dismisses it, then expects callback 4 with code -2 and status 0.
        Steps.ok(Steps.awaitDialog(game.getString(R.string.qc_sdk_errcode_pay_fail) + "(-1,签名错误)"));
        String result = results.await(4);
        assertTrue(result, result.startsWith("-2 {\"status\":\"0\"") && result.contains("\"channel\":\"wxpay\""));
        assertTrue(failed.isFinishing());
    }

    @Test
    public void weChatsShareResultsMiniProgramAnswersAndMessagesCloseTheEntryScreen() {
        // A share result, a mini-program answer and a message request each make WXEntryActivity
        // finish on delivery; none of them needs init or a login.
        SendMessageToWX.Resp shared = new SendMessageToWX.Resp();
        shared.errCode = BaseResp.ErrCode.ERR_OK;
        assertTrue(deliver(WXEntryActivity.class, fromWeChat(WXEntryActivity.class, bundle(shared))).isFinishing());

        WXLaunchMiniProgram.Resp miniProgram = new WXLaunchMiniProgram.Resp();
        miniProgram.extMsg = "from mini program";
        assertTrue(deliver(WXEntryActivity.class, fromWeChat(WXEntryActivity.class, bundle(miniProgram))).isFinishing());

        // ShowMessageFromWX is a request rather than a response, so it goes through its own
        // toBundle into a fresh bundle instead of the bundle helper.
        ShowMessageFromWX.Req show = new ShowMessageFromWX.Req();
        WXAppExtendObject extend = new WXAppExtendObject();
        extend.extInfo = "level=3";
        show.message = new WXMediaMessage(extend);
        Bundle message = new Bundle();
        show.toBundle(message);
        assertTrue(deliver(WXEntryActivity.class, fromWeChat(WXEntryActivity.class, message)).isFinishing());
    }
}
