package com.privirix.qcsdk;

import android.app.Activity;

import com.privirix.android.channel.util.CtxUtil;

/**
 * Agree button of the plugin-update dialog in loginWithParams. It installs the bundled plugin on
 * the UI thread.
 */
class PluginInstallTask implements Runnable {
    final QCPlatformEx owner;
    final Activity activity;
    final String params;

    PluginInstallTask(QCPlatformEx gameSignInfo, Activity activity, String str) {
        this.owner = gameSignInfo;
        this.activity = activity;
        this.params = str;
    }

    @Override
    public void run() {
        CtxUtil.runOnUIThread(new PluginInstallRunnable(this));
    }
}
