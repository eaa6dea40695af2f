/*
 * Shows a real-name dialog with a failure message and uses InputCancelTask as its button action.
 * RealNameCallback posts it to the UI thread, and it first picks a live activity to host the
 * dialog.
 */
package com.privirix.qcsdk.core;

import android.app.Activity;

import com.privirix.qcsdk.activity.AlertDialogBuilder;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.util.ActivityUtil;

class InputDialogTask implements Runnable {
    final RealNameCallback callback;

    final Activity activity;

    final String message;

    InputDialogTask(RealNameCallback callback, Activity activity, String message) {
        this.callback = callback;
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        // Tries hosts in order: the given activity, then the current activity, then the
        // dispatcher's fallback activity. A null or finishing activity is skipped at each step.
        Activity diaActivity = activity;
        if (diaActivity == null || diaActivity.isFinishing()) {
            diaActivity = ActivityUtil.getCurrentActivity();
        }

        if (diaActivity == null || diaActivity.isFinishing()) {
            diaActivity = TaskDispatcher.getInstance().getFallbackActivity();
        }

        // diaActivity is used here with no further null check, so the fallback activity must be
        // non-null whenever both earlier choices fail.
        AlertDialogBuilder.create(diaActivity, diaActivity.getString(R.string.qc_sdk_real_name), message)
                .setButton(null, new InputCancelTask(this)).show();
    }
}
