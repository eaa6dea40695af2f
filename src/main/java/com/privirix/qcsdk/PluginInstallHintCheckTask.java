/*
 * Runs on the UI thread after PluginInstallHintWorker. It checks the plugin package against an
 * expected signature value and, on a match, reports function-init success for the worker's
 * activity.
 */
package com.privirix.qcsdk;

import com.privirix.qcsdk.util.QrCodeUtil;

class PluginInstallHintCheckTask implements Runnable {
    final PluginInstallHintWorker worker;

    PluginInstallHintCheckTask(PluginInstallHintWorker pluginInstallHintWorker) {
        this.worker = pluginInstallHintWorker;
    }

    @Override
    public void run() {
        // On a false result the owner is not called at all.
        if (QrCodeUtil.checkSignature(worker.activity.getApplicationContext(),
                "com.qc.play.plugin", "948fbccc9fe70dae87a2f9cdf2490e31")) {
            worker.runnable.task.owner.onFuncInitSuccess(worker.activity);
        }
    }
}
