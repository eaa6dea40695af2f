/*
 * Shows a dialog with the server's title, message and button text for a non-200 user-info reply;
 * the button runs ErrorNoticeCallback, which reads this object's code and message.
 */
package com.privirix.qcsdk.core;

import android.app.Activity;

import com.privirix.qcsdk.activity.AlertDialogBuilder;
import com.privirix.qcsdk.util.ActivityUtil;

class ErrorNoticeRunnable implements Runnable {
    final String title;
    final String message;
    final String buttonText;
    final int code;
    final UserInfoCallback callback;

    ErrorNoticeRunnable(UserInfoCallback callback, String title, String message, String buttonText, int code) {
        this.callback = callback;
        this.title = title;
        this.message = message;
        this.buttonText = buttonText;
        this.code = code;
    }

    @Override
    public void run() {
        Activity currentActivity = callback.task.getActivity();

        // Falls back from the task's activity to the current activity, then to the dispatcher's
        // fallback activity, each time the previous one is null or finishing; the fallback
        // activity is used as is.
        if (currentActivity == null || currentActivity.isFinishing()) {
            currentActivity = ActivityUtil.getCurrentActivity();
        }
        if (currentActivity == null || currentActivity.isFinishing()) {
            currentActivity = TaskDispatcher.getInstance().getFallbackActivity();
        }

        AlertDialogBuilder.create(currentActivity, title, message)
                .setPositiveButton(buttonText, new ErrorNoticeCallback(this)).show();
    }
}
