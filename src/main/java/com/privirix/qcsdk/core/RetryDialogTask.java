/*
 * Runs on the UI thread to show the real-name error dialog for a non-200 response code. It counts
 * the failed attempt on the shared form and picks a live activity to host the dialog. It then
 * chooses the button action from remote config: RetryCertifyTask when manual certification is
 * enabled, RetryRelogTask otherwise.
 */
package com.privirix.qcsdk.core;

import android.app.Activity;

import com.privirix.qcsdk.ConfigManager;
import com.privirix.qcsdk.activity.AlertDialogBuilder;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.util.ActivityUtil;

import java.net.HttpURLConnection;

class RetryDialogTask implements Runnable {
    final RealNameCallback callback;

    final int code;

    final String message;

    RetryDialogTask(RealNameCallback realNameCallback, int responseCode, String message) {
        callback = realNameCallback;
        this.code = responseCode;
        this.message = message;
    }

    @Override
    public void run() {
        // 401 means the session is unauthorized, not that the input was bad, so it is not counted.
        // For example, three responses with code 400 take attempts from 0 to 3.
        if (HttpURLConnection.HTTP_UNAUTHORIZED != code) {
            ++callback.form.attempts;
        }

        // The same host fallback chain as InputDialogTask: task activity, then current activity,
        // then the dispatcher's fallback activity.
        Activity diaActivity = callback.taskRealName.getActivity();
        if (diaActivity == null || diaActivity.isFinishing()) {
            diaActivity = ActivityUtil.getCurrentActivity();
        }

        if (diaActivity == null || diaActivity.isFinishing()) {
            diaActivity = TaskDispatcher.getInstance().getFallbackActivity();
        }

        boolean certificationEnabled = ConfigManager.getInstance().getRemoteConfig().isArtificialCertificationEnabled();
        AlertDialogBuilder dialogBuilder;
        String cancelText = null;
        Runnable cancelTask = null;
        if (certificationEnabled) {
            String errorMsg = message;
            // From the third counted failure on (attempts of 3 or more), the message gets an input
            // tip appended and the button gets the manual-certification label. Before that,
            // cancelText stays null.
            if (callback.form.attempts > 2) {
                errorMsg += diaActivity.getString(R.string.qc_sdk_real_name_error_input_tip);
                cancelText = diaActivity.getString(R.string.qc_sdk_go_artificial_certification);
            }

            dialogBuilder = AlertDialogBuilder.create(diaActivity,
                    diaActivity.getString(R.string.qc_sdk_real_name), errorMsg);
            cancelTask = new RetryCertifyTask(this, diaActivity);
        } else {
            dialogBuilder = AlertDialogBuilder.create(diaActivity,
                    diaActivity.getString(R.string.qc_sdk_real_name), message);
            cancelTask = new RetryRelogTask(this, diaActivity);
        }
        // Between the two branches only the message and the button label differ; with
        // certification disabled, the label is always null.
        dialogBuilder.setButton(cancelText, cancelTask).show();
    }
}
