/*
 * Picks a live activity, then either starts login or reports failure, depending on whether the
 * plugin package is installed.
 */
package com.privirix.qcsdk;

import android.app.Activity;

import com.privirix.qcsdk.core.TaskDispatcher;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.QrCodeUtil;

class LoginFallbackRunnable implements Runnable {
    final LoginFallbackTask task;

    LoginFallbackRunnable(LoginFallbackTask loginFallbackTask) {
        this.task = loginFallbackTask;
    }

    @Override
    public void run() {
        Activity currentActivity = task.activity;
        // Each step replaces the activity only when it is null or finishing. The order is the
        // captured activity, then ActivityUtil's current one, then the dispatcher's fallback, and
        // the last choice is used without another check.
        if (currentActivity == null || currentActivity.isFinishing()) {
            currentActivity = ActivityUtil.getCurrentActivity();
        }
        if (currentActivity == null || currentActivity.isFinishing()) {
            currentActivity = TaskDispatcher.getInstance().getFallbackActivity();
        }
        if (QrCodeUtil.isPackageInstalled(currentActivity.getApplicationContext(), "com.qc.play.plugin")) {
            task.owner.loginWithParams(currentActivity, task.params);
        } else {
            // If the plugin is missing, the owner gets callback code 2 with -1 and an empty JSON
            // object instead of a login attempt.
            task.owner.callback(2, -1, "{}");
        }
    }
}
