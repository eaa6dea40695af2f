/*
 * Handles the precharge reply for AlipayDelegate.requestPreorder. Failures of any kind dismiss the
 * loading dialog, show an error dialog and give jsonCallback null. A success either returns the
 * QR-code data to jsonCallback, when the caller asked for a pay method, or starts AlipayPayTask
 * with the returned order string. In that second case jsonCallback is not called, and the outcome
 * reaches the caller later through the delegate's payCallback. The null-response, server-error and
 * QR-code outcomes also add a pay log entry.
 */
package com.privirix.qcsdk.core;

import android.app.Activity;
import android.text.TextUtils;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class PreorderCallback implements HttpUtil.Callback {
    final AlipayDelegate delegate;
    final Activity activity;
    final AsyncCallback stringCallback;
    final AsyncCallback jsonCallback;
    /**
     * Holds the caller's original inputData, not the mapped body that was sent to the server, so
     * its keys are the caller's names.
     */
    final JSONObject request;
    /**
     * Passed on to AlipayPayTask, which sends it to the handler alongside the payment result.
     */
    final String productId;
    PreorderCallback(AlipayDelegate delegate, Activity activity, AsyncCallback stringCallback, AsyncCallback jsonCallback, JSONObject request, String productId) {
        this.delegate = delegate;
        this.activity = activity;
        this.stringCallback = stringCallback;
        this.jsonCallback = jsonCallback;
        this.request = request;
        this.productId = productId;
    }
    @Override
    public void onError(int statusCode, String errMsg, Exception e) {
        // Transport failures are not retried here: the caller gets null and the user sees the
        // generic preorder failure dialog.
        if (jsonCallback != null) {
            jsonCallback.execute(null);
        }
        QCPlatformEx.getInstance().dismissLoadingDialog(activity);
        QCSdkToolkit.printHttpError("ApliayDelegate", statusCode, errMsg, e);
        QCPlatformEx.getInstance().dialogToMessage(activity, CtxUtil.getLocalizedString(R.string.qc_sdk_errcode_preorder_fail1), new HttpErrorListener(this));
    }

    @Override
    public void onSuccess(String response) {
        // Dismissed before any parsing, so no branch below leaves the loading dialog showing.
        QCPlatformEx.getInstance().dismissLoadingDialog(activity);
        try{
            if (response == null) {
                QCPlatformEx.getInstance().dialogToMessage(activity, CtxUtil.getLocalizedString(R.string.qc_sdk_errcode_preorder_fail1), new NullResponseListener(this));
                if (jsonCallback != null) {
                    jsonCallback.execute(null);
                }
                long currentTime = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();

                Map<String, Object> logData = new LinkedHashMap();
                logData.put("message", "支付宝下单成功失败: s == null");
                logData.put("level", "debug");
                logData.put("timestamp", String.valueOf(currentTime / 1000L));
                logData.put("time", String.valueOf(currentTime));
                logData.put("event", "pay");
                QCPlatformEx.getInstance().addSlsLog(logData);
                return;
            }

            JSONObject responseData = new JSONObject(response);
            if (200 != responseData.getInt("code")) {
                String title = responseData.optString("title");
                String card = responseData.optString("button");
                // A missing "message" throws here. Control then reaches the catch below, which
                // reports the failure as the other errors do.
                String message = responseData.getString("message");
                // The custom dialog needs both a title and button text; if either is empty, the
                // plain dialog shows only the message.
                if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(card)) {
                    // Posted to the UI thread; AlipayDialogTask may show the dialog on another
                    // activity if this one is finishing.
                    CtxUtil.runOnUIThread(new AlipayDialogTask(this, title, message, card));
                } else {
                    QCPlatformEx.getInstance().dialogToMessage(activity, responseData.getString("message"), new ServerErrorListener(this));
                }
                if (jsonCallback != null) {
                    jsonCallback.execute(null);
                }
                long currentTime = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
                Map<String, Object> logData = new LinkedHashMap();

                logData.put("message", "支付宝下单成功失败: " + responseData);
                logData.put("level", "debug");
                logData.put("timestamp", String.valueOf(currentTime / 1000L));
                logData.put("time", String.valueOf(currentTime));
                logData.put("event", "pay");
                QCPlatformEx.getInstance().addSlsLog(logData);
                return;
            } else {
                JSONObject data = responseData.getJSONObject("data");
                // A pay_method in the caller's input marks a QR-code order, so the data object
                // goes to jsonCallback and no app payment starts.
                if (request.has("pay_method")) {
                    // throws JSONException when the response carries no QR code
                    data.getString("qrcode");
                    if (jsonCallback != null) {
                        jsonCallback.execute(data);
                    }
                    long currentTime = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
                    Map<String, Object> logData = new LinkedHashMap();

                    logData.put("message", "支付宝扫码下单成功: " + request);
                    logData.put("level", "debug");
                    logData.put("timestamp", String.valueOf(currentTime / 1000L));
                    logData.put("time", String.valueOf(currentTime));
                    logData.put("event", "pay");
                    QCPlatformEx.getInstance().addSlsLog(logData);
                    return;
                }
                // An app order needs the order string; if it is missing, the JSONException catch
                // reports the failure.
                String order = data.getString("order");
                // the payment itself runs on a worker thread
                AlipayPayTask payTask = new AlipayPayTask(this, order);
                new Thread(payTask).start();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (jsonCallback != null) {
                jsonCallback.execute(null);
            }
            QCPlatformEx.getInstance().dialogToMessage(activity, CtxUtil.getLocalizedString(R.string.qc_sdk_errcode_preorder_fail1), new ServerErrorListener(this));
        }
    }
}
