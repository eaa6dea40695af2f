/*
 * Background body for the login install path. It extracts the plugin APK from assets off the UI
 * thread and posts the install when extraction yields a path. It then always posts
 * PluginInstallCheckTask.
 */
package com.privirix.qcsdk;

import android.app.Activity;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.util.QrCodeUtil;

class PluginInstallWorker implements Runnable {
    /**
     * Links back to PluginInstallRunnable, through which the check task reaches the original
     * task's owner and params.
     */
    final PluginInstallRunnable runnable;
    final Activity activity;

    PluginInstallWorker(PluginInstallRunnable pluginInstallRunnable, Activity activity) {
        this.runnable = pluginInstallRunnable;
        this.activity = activity;
    }

    @Override
    public void run() {
        String assetFile = QrCodeUtil.extractAsset(activity.getApplicationContext(), "qcsdk-plugin.apk");
        if (assetFile != null) {
            CtxUtil.runOnUIThread(new PluginInstallApkTask(this, assetFile));
        }
        CtxUtil.runOnUIThread(new PluginInstallCheckTask(this));
    }
}
