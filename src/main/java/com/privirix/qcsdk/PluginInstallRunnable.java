/*
 * Login-path twin of PluginInstallHintRunnable. On the UI thread it sets initState to 5, chooses a
 * live activity, and starts PluginInstallWorker on a new thread.
 */
package com.privirix.qcsdk;

import android.app.Activity;

import com.privirix.qcsdk.core.TaskDispatcher;
import com.privirix.qcsdk.util.ActivityUtil;

class PluginInstallRunnable implements Runnable {
    final PluginInstallTask task;

    PluginInstallRunnable(PluginInstallTask pluginInstallTask) {
        this.task = pluginInstallTask;
    }

    @Override
    public void run() {
        // The state is set before the worker thread starts, so readers see 5 while extraction
        // runs.
        task.owner.initState = 5;
        Activity newActivity = task.activity;
        // Falls back from the captured activity to ActivityUtil's current one, then to the
        // dispatcher's fallback.
        if (newActivity == null || newActivity.isFinishing()) {
            newActivity = ActivityUtil.getCurrentActivity();
        }
        if (newActivity == null || newActivity.isFinishing()) {
            newActivity = TaskDispatcher.getInstance().getFallbackActivity();
        }
        new Thread(new PluginInstallWorker(this, newActivity)).start();
    }
}
