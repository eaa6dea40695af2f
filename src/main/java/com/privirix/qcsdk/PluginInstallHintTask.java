/*
 * Captures the owner and the activity. When run, it posts PluginInstallHintRunnable to the UI
 * thread, which sets the state and starts the worker.
 */
package com.privirix.qcsdk;

import android.app.Activity;

import com.privirix.android.channel.util.CtxUtil;

class PluginInstallHintTask implements Runnable {
    final QCPlatformEx owner;
    final Activity activity;

    PluginInstallHintTask(QCPlatformEx owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public void run() {
        CtxUtil.runOnUIThread(new PluginInstallHintRunnable(this));
    }
}
