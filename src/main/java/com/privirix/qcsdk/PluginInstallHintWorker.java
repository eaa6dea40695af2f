/*
 * Background-thread body for the hint path. It copies the bundled plugin APK out of assets, then
 * queues the install task and the signature-check task on the UI thread.
 */
package com.privirix.qcsdk;

import android.app.Activity;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.util.QrCodeUtil;

class PluginInstallHintWorker implements Runnable {
    final PluginInstallHintRunnable runnable;
    final Activity activity;

    PluginInstallHintWorker(PluginInstallHintRunnable pluginInstallHintRunnable, Activity activity) {
        this.runnable = pluginInstallHintRunnable;
        this.activity = activity;
    }

    @Override
    public void run() {
        String assetFile = QrCodeUtil.extractAsset(activity.getApplicationContext(), "qcsdk-plugin.apk");
        // A null path means there is no file to install, so only the install task is skipped.
        if (assetFile != null) {
            CtxUtil.runOnUIThread(new PluginInstallHintApkTask(this, assetFile));
        }
        // The signature check is posted whether or not extraction succeeded.
        CtxUtil.runOnUIThread(new PluginInstallHintCheckTask(this));
    }
}
