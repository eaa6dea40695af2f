/*
 * Stand-in for the Alipay SDK's com.alipay.sdk.app.PayTask (com.alipay.sdk:alipaysdk-android). The
 * served PayTask.payV2 blocks until the Alipay app or Alipay's H5 cashier page returns, which can
 * never happen here. This is a billing stand-in: nothing is ever paid through it. payV2 answers
 * resultStatus "6001" (not paid) with a memo saying there is no Alipay app; only a test's own call
 * to setNextResult sets the status that the next payV2 returns.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static String nextResultStatus;

    /** The activity would host Alipay's screens; none are shown here. */
    public PayTask(Activity activity) {
    }

    /** Sets the resultStatus that the next payV2 call returns, once (for tests). */
    public static synchronized void setNextResult(String resultStatus) {
        nextResultStatus = resultStatus;
    }

    private static synchronized String takeNextResult() {
        String status = nextResultStatus;
        nextResultStatus = null;
        return status;
    }

    /** Returns the result map with the keys resultStatus, result and memo. */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        String status = takeNextResult();
        if (status == null) {
            result.put("resultStatus", "6001");
            result.put("memo", "no Alipay app to pay with");
        } else {
            result.put("resultStatus", status);
            result.put("memo", "");
        }
        result.put("result", "");
        return result;
    }
}
