/*
 * Receives WeChat's payment response and reports it to the SDK. onCreate and onNewIntent hand the
 * launching intent to the WeChat API, which calls back onResp. onResp maps the error code to a
 * status string and a message, shows the message, and sends {"status": ...} to WechatPayDelegate
 * on the UI thread before finishing the activity.
 */
package com.privirix.qcsdk.plugin.wechat.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.core.WechatPayDelegate;
import com.privirix.qcsdk.util.QCLog;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

/**
 * 接收微信端支付结果
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXPayEntryActivity";

    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        api = WXAPIFactory.createWXAPI(this, null);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest delivery when the existing activity is
        // reused instead of being recreated.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        QCLog.d(TAG, "onReq.");
    }

    @Override
    public void onResp(BaseResp resp) {
        // The status is "1" for success, "2" for a user cancel and "0" for any other error code,
        // and only the failure message carries details. For example, errCode -1 with an empty
        // errStr adds "(-1)" to the fail text, and with errStr "x" it adds "(-1,x)".
        String ok;
        String message;
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            ok = "1";
            message = getString(R.string.qc_sdk_errcode_pay_ok);
        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            ok = "2";
            message = getString(R.string.qc_sdk_errcode_pay_cancel);
        } else {
            ok = "0";
            message = getString(R.string.qc_sdk_errcode_pay_fail);
            message += "(" + resp.errCode;
            if (!TextUtils.isEmpty(resp.errStr)) {
                message += "," + resp.errStr;
            }
            message += ")";
        }
        QCLog.d(TAG, "onResp: ok = " + ok + ", errCode = " + resp.errCode + ", errStr = " + resp.errStr);
        try {
            JSONObject result = new JSONObject();
            result.put("status", ok);
            // On failure, the delegate is notified and the activity finished only inside the
            // callback passed to dialogToMessage, so the report waits until that callback runs.
            // Success and cancel show a toast and report straight away.
            if ("0".equals(ok)) {
                String finalMessage = message;
                QCPlatformEx.getInstance().dialogToMessage(this, finalMessage, new Runnable() {
                    @Override
                    public void run() {
                        CtxUtil.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                WechatPayDelegate.getInstance().onPayResult(result.toString());
                                finish();
                            }
                        });
                    }
                });
            } else {
                String finalMessage = message;
                CtxUtil.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        QCPlatformEx.getInstance().toastMessageCenter(finalMessage);
                        WechatPayDelegate.getInstance().onPayResult(result.toString());
                        finish();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }
}
