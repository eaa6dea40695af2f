/*
 * Runs on the UI thread after PluginInstallWorker has extracted the APK. If the plugin package is
 * present, it continues login with the worker's activity and the params of the originating
 * PluginInstallTask.
 */
package com.privirix.qcsdk;

import com.privirix.qcsdk.util.QrCodeUtil;

class PluginInstallCheckTask implements Runnable {
    final PluginInstallWorker worker;

    PluginInstallCheckTask(PluginInstallWorker pluginInstallWorker) {
        this.worker = pluginInstallWorker;
    }

    @Override
    public void run() {
        // When the package is not installed, nothing further happens here.
        if (QrCodeUtil.isPackageInstalled(worker.activity.getApplicationContext(), "com.qc.play.plugin")) {
            PluginInstallTask task = worker.runnable.task;
            task.owner.loginWithParams(worker.activity, task.params);
        }
    }
}
