/*
 * Button action used when manual certification is disabled. It reports -2 for code 10 through the
 * platform callback, and logs the user out only when the response code was 401.
 */
package com.privirix.qcsdk.core;

import android.app.Activity;

import com.privirix.qcsdk.AccountManager;
import com.privirix.qcsdk.QCPlatformEx;

import java.net.HttpURLConnection;

class RetryRelogTask implements Runnable {
    final RetryDialogTask dialogTask;

    final Activity activity;

    RetryRelogTask(RetryDialogTask dialogTask, Activity activity) {
        this.dialogTask = dialogTask;
        this.activity = activity;
    }

    @Override
    public void run() {
        QCPlatformEx.getInstance().callback(10, -2, "{}");

        if (HttpURLConnection.HTTP_UNAUTHORIZED == dialogTask.code) {
            AccountManager.getInstance().logoutWithCallback(activity, null);
        }
    }
}
