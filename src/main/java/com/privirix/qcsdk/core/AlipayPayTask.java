/*
 * Runs one Alipay app payment on the worker thread that PreorderCallback starts, hands the result
 * to AlipayDelegate's handler and records a pay log entry.
 */
package com.privirix.qcsdk.core;

import android.os.Message;

import com.alipay.sdk.app.PayTask;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.util.QCLog;

import java.util.LinkedHashMap;
import java.util.Map;

class AlipayPayTask implements Runnable {
    final PreorderCallback owner;
    final String orderInfo;
    AlipayPayTask(PreorderCallback owner, String orderInfo) {
        this.owner = owner;
        this.orderInfo = orderInfo;
    }
    @Override
    public void run() {
        PayTask payTask = new PayTask(TaskDispatcher.getInstance().getActivity());
        // payV2 blocks until the payment flow ends, then returns the result map that the handler
        // reads resultStatus from.
        Map<String, String> result = payTask.payV2(orderInfo, true);
        QCLog.d("ApliayDelegate", "pay result = " + result.toString());

        Message msg = new Message();
        // The two-element array matches the handler's length check. The handler must already
        // exist, which requestPreorder makes sure of before the request is sent.
        msg.obj = new Object[] { result, owner.productId };
        owner.delegate.handler.sendMessage(msg);
        long currentTime = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();

        Map<String, Object> logData = new LinkedHashMap();
        logData.put("message", "调用支付宝支付接口");
        logData.put("level", "debug");
        // timestamp is in seconds and time is in milliseconds; for example, 12345678 ms gives a
        // timestamp of "12345".
        logData.put("timestamp", String.valueOf(currentTime / 1000L));
        logData.put("time", String.valueOf(currentTime));
        logData.put("event", "pay");
        logData.put("order_info", orderInfo);
        logData.put("zfb_pay_result", result.toString());
        QCPlatformEx.getInstance().addSlsLog(logData);
    }
}
