package com.privirix.qcsdk.core;

import android.app.Activity;

import com.privirix.android.channel.util.CtxUtil;

import org.json.JSONObject;

/**
 * Close action of the plain error dialog. It carries the response code and error info to the
 * UI-thread handler.
 */
class ErrorDialogRunnable implements Runnable {
    final Activity activity;
    final JSONObject errorInfo;
    final int code;
    final UserInfoCallback callback;

    ErrorDialogRunnable(UserInfoCallback callback, int code, Activity activity, JSONObject errorInfo) {
        this.callback = callback;
        this.code = code;
        this.activity = activity;
        this.errorInfo = errorInfo;
    }

    @Override
    public void run() {
        CtxUtil.runOnUIThread(new ErrorDialogCallbackRunnable(this));
    }
}
