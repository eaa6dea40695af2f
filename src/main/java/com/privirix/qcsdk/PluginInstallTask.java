/*
 * Captures the owner, the activity and the login params that PluginInstallCheckTask later reads
 * back through the worker chain. Running it posts PluginInstallRunnable to the UI thread.
 */
package com.privirix.qcsdk;

import android.app.Activity;

import com.privirix.android.channel.util.CtxUtil;

class PluginInstallTask implements Runnable {
    final QCPlatformEx owner;
    final Activity activity;
    final String params;

    PluginInstallTask(QCPlatformEx owner, Activity activity, String params) {
        this.owner = owner;
        this.activity = activity;
        this.params = params;
    }

    @Override
    public void run() {
        CtxUtil.runOnUIThread(new PluginInstallRunnable(this));
    }
}
