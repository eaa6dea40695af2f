/*
 * Used as the dialog button action when remote config enables manual certification. A response
 * code of 401 logs the user out. Otherwise, once the shared form's attempts exceed 2, it opens
 * ArtificialCertificationDialogActivity with the entered name and card number.
 */
package com.privirix.qcsdk.core;

import android.app.Activity;
import android.content.Intent;

import com.privirix.qcsdk.AccountManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.activity.ArtificialCertificationDialogActivity;
import com.privirix.qcsdk.util.ActivityUtil;

import java.net.HttpURLConnection;

/**
 * Button action for the manual-certification branch. It always sends status -2 first.
 */
class RetryCertifyTask implements Runnable {
    final RetryDialogTask dialogTask;

    final Activity activity;

    RetryCertifyTask(RetryDialogTask dialogTask, Activity activity) {
        this.dialogTask = dialogTask;
        this.activity = activity;
    }

    @Override
    public void run() {
        QCPlatformEx.getInstance().callback(10, -2, "{}");

        // 401 is checked first, and RetryDialogTask never counts 401 toward attempts. So an
        // unauthorized response leads to logout and never to manual certification.
        if (HttpURLConnection.HTTP_UNAUTHORIZED == dialogTask.code) {
            AccountManager.getInstance().logoutWithCallback(activity, null);
        } else if (dialogTask.callback.form.attempts > 2) {
            // 失败次数大于2次，跳转到人工认证
            Intent intent = new Intent(activity, ArtificialCertificationDialogActivity.class);
            intent.putExtra("name", dialogTask.callback.form.realName);
            intent.putExtra("idCard", dialogTask.callback.form.cardNo);
            intent.putExtra("isBackState", true);
            // Request code 0 is used, with the activity that RetryDialogTask chose as the host.
            ActivityUtil.startBaseActivity(activity, intent, 0);
        }
    }
}
