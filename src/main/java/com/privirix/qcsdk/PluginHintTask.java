/*
 * Carries the owner, the activity and the init success flag. When run, it posts PluginHintRunnable
 * to the UI thread so that onInitEnd runs there.
 */
package com.privirix.qcsdk;

import android.app.Activity;

import com.privirix.android.channel.util.CtxUtil;

class PluginHintTask implements Runnable {
    final QCPlatformEx owner;
    final Activity activity;
    final boolean isSuccess;

    PluginHintTask(QCPlatformEx owner, Activity activity, boolean isSuccess) {
        this.owner = owner;
        this.activity = activity;
        this.isSuccess = isSuccess;
    }

    @Override
    public void run() {
        CtxUtil.runOnUIThread(new PluginHintRunnable(this));
    }
}
