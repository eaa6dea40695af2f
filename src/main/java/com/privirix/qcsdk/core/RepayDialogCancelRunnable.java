/*
 * Cancel-button action of the repayment dialog for a 423 reply: it keeps the activity and error
 * JSON and hands itself to ServiceChatRunnable on the UI thread.
 */
package com.privirix.qcsdk.core;

import android.app.Activity;

import com.privirix.android.channel.util.CtxUtil;

import org.json.JSONObject;

class RepayDialogCancelRunnable implements Runnable {
    final Activity activity;
    final JSONObject errorInfo;
    final UserInfoCallback callback;

    RepayDialogCancelRunnable(UserInfoCallback callback, Activity activity, JSONObject errorInfo) {
        this.callback = callback;
        this.activity = activity;
        this.errorInfo = errorInfo;
    }

    @Override
    public void run() {
        CtxUtil.runOnUIThread(new ServiceChatRunnable(this));
    }
}
