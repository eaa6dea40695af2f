package com.privirix.qcsdk.core;

import android.app.Activity;

import com.privirix.android.channel.util.CtxUtil;

import org.json.JSONObject;

/**
 * Dialog action for a non-200 refresh reply. It keeps the server code and error JSON so
 * ErrorActionRunnable can choose a logout on the UI thread.
 */
class ErrorDialogRunnable implements Runnable {
    final RefreshTokenCallback callback;
    final int code;
    final Activity activity;
    final JSONObject errorJson;

    ErrorDialogRunnable(RefreshTokenCallback callback, int code, Activity activity, JSONObject errorJson) {
        this.callback = callback;
        this.code = code;
        this.activity = activity;
        this.errorJson = errorJson;
    }

    @Override
    public void run() {
        CtxUtil.runOnUIThread(new ErrorActionRunnable(this));
    }
}
