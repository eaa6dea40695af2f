/*
 * Starts an app payment through the Alipay SDK and turns its result into user feedback and a JSON
 * status for the caller. requestPreorder checks and maps the caller's order fields, adds auth and
 * device headers, shows a loading dialog and posts the precharge request. PreorderCallback then
 * handles the reply and, for an app order, starts AlipayPayTask on a worker thread. That task
 * sends the SDK result back through handler, whose callback reads it and calls payCallback.
 * handler and payCallback are shared by every request on the single instance, so each
 * requestPreorder call replaces the callback of any earlier one.
 */
package com.privirix.qcsdk.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.DeviceInfo;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.ServerUrls;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.misc.UserSession;
import com.privirix.qcsdk.util.HttpRequest;
import com.privirix.qcsdk.util.QCLog;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AlipayDelegate {

    /**
     * Created lazily by getInstance on its first call and kept from then on.
     */
    private static AlipayDelegate instance;
    /**
     * resultStatus values checked by the handler: 9000 gives status 1 and 6001 gives status 2.
     * Every other value, 8000 and 4000 included, gives status 0 with a dialog whose text depends
     * on the code.
     */
    private final String successCode = "9000";
    private final String confirmCode = "8000";
    private final String cancelCode = "6001";
    private final String failCode = "4000";
    /**
     * Set by each requestPreorder call and read when the payment result arrives, so only the
     * latest caller is notified.
     */
    private AsyncCallback<String> payCallback;
    /**
     * Receives the message that AlipayPayTask sends. Because the constructor is given no Looper,
     * it runs on the looper of the thread that called initHandler.
     */
    Handler handler;

    private AlipayDelegate() {
    }

    public static AlipayDelegate getInstance() {
        if (instance == null) {
            instance = new AlipayDelegate();
        }
        return instance;
    }

    public void initHandler(final Activity activity) {
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try{
                    // The message must carry {result map, productId}; an array of any other length
                    // is ignored, and only the map is read here.
                    Object[] objs = (Object[]) msg.obj;
                    if(objs.length != 2) {
                        return false;
                    }
                    Map<String, String> result = (Map<String, String>) (objs[0]);
                    String resultStatus = result.get("resultStatus");
                    JSONObject resultJson = new JSONObject();
                    // Success and cancel show a toast and notify payCallback at once, on the
                    // handler's thread.
                    if (TextUtils.equals(resultStatus, successCode)) {
                        QCPlatformEx.getInstance().toastMessageCenter(CtxUtil.getLocalizedString(R.string.qc_sdk_errcode_pay_ok));
                        resultJson.put("status", "1");
                        if (payCallback != null) {
                            payCallback.execute(resultJson.toString());
                        }
                    } else if (TextUtils.equals(resultStatus, cancelCode)) {
                        QCPlatformEx.getInstance().toastMessageCenter(CtxUtil.getLocalizedString(R.string.qc_sdk_errcode_pay_cancel));
                        resultJson.put("status", "2");
                        if (payCallback != null) {
                            payCallback.execute(resultJson.toString());
                        }
                    } else {
                        resultJson.put("status", "0");
                        // For other codes, payCallback is notified only when the dialog invokes
                        // this runnable, and the call is then posted to the UI thread.
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                CtxUtil.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (payCallback != null) {
                                            payCallback.execute(resultJson.toString());
                                        }
                                    }
                                });
                            }
                        };
                        if (TextUtils.equals(resultStatus, confirmCode)) {
                            QCPlatformEx.getInstance().dialogToMessage(activity, CtxUtil.getLocalizedString(R.string.qc_sdk_errcode_pay_confirm), runnable);
                        } else if (TextUtils.equals(resultStatus, failCode)) {
                            QCPlatformEx.getInstance().dialogToMessage(activity, CtxUtil.getLocalizedString(R.string.qc_sdk_errcode_sys_busy), runnable);
                        } else {
                            // Unknown codes append the raw status; for example, 6002 gives the
                            // pay_fail text followed by "(6002)".
                            QCPlatformEx.getInstance().dialogToMessage(activity, CtxUtil.getLocalizedString(R.string.qc_sdk_errcode_pay_fail) + "(" + resultStatus + ")", runnable);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

                // Returning false in every case lets Handler also run its own handleMessage.
                return false;
            }
        });
    }

    public void requestPreorder(final Activity activity,
                                final JSONObject inputData,
                                final AsyncCallback<String> stringCallback,
                                final AsyncCallback<JSONObject> jsonCallback) {
        QCLog.d("ApliayDelegate", "pay parmas = " + inputData.toString());
        // Covers a call made before initHandler; the new handler then binds to the calling
        // thread's looper.
        if (handler == null) {
            QCLog.w("ApliayDelegate", "mHandler is null.");
            initHandler(activity);
        }
        this.payCallback = stringCallback;

        // Authorization is always sent. The device id is added only when non-null, and the channel
        // mark only when non-empty.
        final HashMap<String, String> aliHeaders = new HashMap();
        aliHeaders.put("Authorization", UserSession.getInstance().getBearerToken());
        String devId = DeviceInfo.getInstance().getDevId();
        if (devId != null) {
            aliHeaders.put("X-Device-Id", devId);
        }
        String channelMark = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
        if (!TextUtils.isEmpty(channelMark)) {
            aliHeaders.put("X-Channel-Mark", channelMark);
        }

        final String productId;
        JSONObject request;
        // productId, gameOrderId, productDesc and price are required, because getString throws on
        // a missing key and the catch then aborts before any network call. notifyUrl defaults to
        // an empty string, and the other keys are copied only if present.
        try {
            request = new JSONObject();
            productId = inputData.getString("productId");
            request.put("sku_id", productId);
            request.put("trade_no", inputData.getString("gameOrderId"));
            request.put("sku_desc", inputData.getString("productDesc"));
            request.put("price", inputData.getString("price"));
            String notifyUrl = inputData.optString("notifyUrl", "");
            request.put("notify_url", notifyUrl);
            String aliMethod = inputData.optString("alipay_method");
            if (!TextUtils.isEmpty(aliMethod)) {
                request.put("alipay_method", aliMethod);
            }
            if (inputData.has("extra")) {
                request.put("extra", inputData.getString("extra"));
            }
            if (inputData.has("serverId")) {
                request.put("server_id", inputData.getString("serverId"));
            }
            if (inputData.has("currency")) {
                request.put("currency", inputData.getString("currency"));
            }
            if (inputData.has("pay_method")) {
                request.put("pay_method", inputData.getString("pay_method"));
            }
        }catch (Exception e){
            e.printStackTrace();
            QCPlatformEx.getInstance().dialogToMessage(activity, CtxUtil.getLocalizedString(R.string.qc_sdk_errcode_preorder_fail1));
            if (jsonCallback != null) {
                jsonCallback.execute(null);
            }
            return;
        }

        // PreorderCallback dismisses this dialog on both error and success.
        QCPlatformEx.getInstance().showLoadingDialog(activity);
        // The third and fourth base URLs both take the same precharge path.
        new HttpRequest().request(
                new String[] {ServerUrls.alipayPrechargeUrl, ServerUrls.thirdBaseUrl+"/v3/pay/precharge/alipay", ServerUrls.fourthBaseUrl+"/v3/pay/precharge/alipay"},
                aliHeaders,
                request.toString(),
                HttpUtil.Method.POST,
                new PreorderCallback(this, activity, stringCallback, jsonCallback, inputData, productId),
                true
        );

    }
}
