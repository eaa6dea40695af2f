/*
 * Retries login on the UI thread, first swapping a null or finishing activity for a live one.
 */
package com.privirix.qcsdk;

import android.app.Activity;

import com.privirix.qcsdk.core.TaskDispatcher;
import com.privirix.qcsdk.util.ActivityUtil;

class LoginRetryRunnable implements Runnable {
    final LoginRetryTask task;

    LoginRetryRunnable(LoginRetryTask loginRetryTask) {
        this.task = loginRetryTask;
    }

    @Override
    public void run() {
        Activity newActivity = task.activity;
        // The fallback order is the captured activity, then ActivityUtil's current activity, then
        // the dispatcher's fallback activity, which is passed on without a further check.
        if (newActivity == null || newActivity.isFinishing()) {
            newActivity = ActivityUtil.getCurrentActivity();
        }
        if (newActivity == null || newActivity.isFinishing()) {
            newActivity = TaskDispatcher.getInstance().getFallbackActivity();
        }
        task.owner.loginWithParams(newActivity, task.params);
    }
}
