/*
 * Confirm-button action of the repayment dialog for a 423 reply; it carries the error JSON and the
 * reply's data object, whose url field RepayOpenUrlRunnable opens on the UI thread.
 */
package com.privirix.qcsdk.core;

import android.app.Activity;

import com.privirix.android.channel.util.CtxUtil;

import org.json.JSONObject;

class RepayDialogConfirmRunnable implements Runnable {
    final Activity activity;
    final JSONObject errorInfo;
    final JSONObject repayData;
    final UserInfoCallback callback;

    RepayDialogConfirmRunnable(UserInfoCallback callback, Activity activity, JSONObject errorInfo, JSONObject repayData) {
        this.callback = callback;
        this.activity = activity;
        this.errorInfo = errorInfo;
        this.repayData = repayData;
    }

    @Override
    public void run() {
        CtxUtil.runOnUIThread(new RepayOpenUrlRunnable(this));
    }
}
