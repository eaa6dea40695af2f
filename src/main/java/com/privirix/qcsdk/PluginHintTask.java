package com.privirix.qcsdk;

import android.app.Activity;

import com.privirix.android.channel.util.CtxUtil;

/**
 * Retry button of the fingerprint-mismatch dialog in onInitEnd. It reruns the plugin checks.
 */
class PluginHintTask implements Runnable {
    final QCPlatformEx owner;
    final Activity activity;
    final boolean isSuccess;

    PluginHintTask(QCPlatformEx gameSignInfo, Activity activity, boolean z) {
        this.owner = gameSignInfo;
        this.activity = activity;
        this.isSuccess = z;
    }

    @Override
    public void run() {
        CtxUtil.runOnUIThread(new PluginHintRunnable(this));
    }
}
