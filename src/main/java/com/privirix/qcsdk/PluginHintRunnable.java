/*
 * Reports the end of init to the owner on the UI thread, passing the stored success flag along
 * with a live activity.
 */
package com.privirix.qcsdk;

import android.app.Activity;

import com.privirix.qcsdk.core.TaskDispatcher;
import com.privirix.qcsdk.util.ActivityUtil;

class PluginHintRunnable implements Runnable {
    final PluginHintTask task;

    PluginHintRunnable(PluginHintTask pluginHintTask) {
        this.task = pluginHintTask;
    }

    @Override
    public void run() {
        Activity newActivity = task.activity;
        // Uses the same three-step choice as the login runnables: keep the captured activity
        // unless it is null or finishing, then try ActivityUtil's current activity, then the
        // dispatcher's fallback.
        if (newActivity == null || newActivity.isFinishing()) {
            newActivity = ActivityUtil.getCurrentActivity();
        }
        if (newActivity == null || newActivity.isFinishing()) {
            newActivity = TaskDispatcher.getInstance().getFallbackActivity();
        }
        task.owner.onInitEnd(newActivity, task.isSuccess);
    }
}
