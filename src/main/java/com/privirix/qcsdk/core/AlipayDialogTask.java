/*
 * Shows a server-supplied title, message and single button in a dialog for PreorderCallback. It
 * uses the owner's activity, but moves to the current activity when that one is null or finishing,
 * and then to the dispatcher's fallback activity when the current one is also unusable.
 */
package com.privirix.qcsdk.core;

import android.app.Activity;

import com.privirix.qcsdk.activity.AlertDialogBuilder;
import com.privirix.qcsdk.util.ActivityUtil;

class AlipayDialogTask implements Runnable {
    final PreorderCallback owner;
    final String button;
    final String message;
    final String title;
    AlipayDialogTask(PreorderCallback owner, String title, String message, String button) {
        this.owner = owner;
        this.title = title;
        this.message = message;
        this.button = button;
    }
    @Override
    public void run() {
        Activity targetActivity = owner.activity;
        if (targetActivity == null || targetActivity.isFinishing()) {
            targetActivity = ActivityUtil.getCurrentActivity();
        }
        if (targetActivity == null || targetActivity.isFinishing()) {
            targetActivity = TaskDispatcher.getInstance().getFallbackActivity();
        }
        // ButtonListener receives this task as its argument, which gives it access to the owner.
        AlertDialogBuilder.create(targetActivity, title, message)
                .setButton(button, new ButtonListener(this))
                .show();
    }
}
