package com.privirix.qcsdk.core;

import android.app.Activity;

import com.privirix.android.channel.util.CtxUtil;

import org.json.JSONObject;

/**
 * Close action of the error dialog for a non-200 user-info or token-refresh reply. It carries the
 * response code and error JSON to the UI-thread handler of its flow, which chooses a logout by the
 * task's initialType: ErrorDialogCallbackRunnable for user info, ErrorActionRunnable for refresh.
 */
class ErrorDialogRunnable implements Runnable {
    final Activity activity;
    final JSONObject errorInfo;
    final int code;
    final BaseTask task;
    private final boolean fromRefresh;

    ErrorDialogRunnable(UserInfoCallback callback, int code, Activity activity, JSONObject errorInfo) {
        this(callback.task, code, activity, errorInfo, false);
    }

    ErrorDialogRunnable(RefreshTokenCallback callback, int code, Activity activity, JSONObject errorJson) {
        this(callback.task, code, activity, errorJson, true);
    }

    private ErrorDialogRunnable(BaseTask task, int code, Activity activity, JSONObject errorInfo, boolean fromRefresh) {
        this.task = task;
        this.code = code;
        this.activity = activity;
        this.errorInfo = errorInfo;
        this.fromRefresh = fromRefresh;
    }

    @Override
    public void run() {
        if (fromRefresh) {
            CtxUtil.runOnUIThread(new ErrorActionRunnable(this));
        } else {
            CtxUtil.runOnUIThread(new ErrorDialogCallbackRunnable(this));
        }
    }
}
