/*
 * On the UI thread, sets the owner's initState to 4 and picks a live activity. It then starts
 * PluginInstallHintWorker on a new thread, so that asset extraction stays off the UI thread.
 */
package com.privirix.qcsdk;

import android.app.Activity;

import com.privirix.qcsdk.core.TaskDispatcher;
import com.privirix.qcsdk.util.ActivityUtil;

class PluginInstallHintRunnable implements Runnable {
    final PluginInstallHintTask task;

    PluginInstallHintRunnable(PluginInstallHintTask pluginInstallHintTask) {
        this.task = pluginInstallHintTask;
    }

    @Override
    public void run() {
        // The state is set before the worker thread starts, so anything reading initState during
        // extraction sees 4.
        task.owner.initState = 4;
        Activity target = task.activity;
        // Falls back from the captured activity to ActivityUtil's current one, then to the
        // dispatcher's fallback.
        if (target == null || target.isFinishing()) {
            target = ActivityUtil.getCurrentActivity();
        }
        if (target == null || target.isFinishing()) {
            target = TaskDispatcher.getInstance().getFallbackActivity();
        }
        new Thread(new PluginInstallHintWorker(this, target)).start();
    }
}
